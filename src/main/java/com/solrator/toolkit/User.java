package com.solrator.toolkit;

import com.solrator.toolkit.credentials.CMPCredentialReader;
import com.solrator.toolkit.credentials.CredentialAccess;
import com.solrator.toolkit.credentials.CredentialReader;
import com.solrator.toolkit.credentials.CredentialWriter;
import com.solrator.toolkit.credentials.FilenameProfileReader;
import com.solrator.toolkit.credentials.LogoutListener;
import com.solrator.toolkit.credentials.PKIXCMPUtils;
import com.solrator.toolkit.credentials.UserStatus;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserCertificateRevokedException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A user of the toolkit: logs in with a credential reader and a password, then hands out the
 * user's signing key, certificates and decryption keys, the CA certificates, and a certificate
 * verifier rooted at the user's CA. A credential writer, set before the action, writes the
 * credential that a login creates or imports, a password change or a key update.
 */
public class User implements KeyAndCertContainer {

    /** The authentication method login reports: a password. */
    private static final int PASSWORD_AUTHENTICATION = 0;

    private CredentialReader credentialReader;
    private CredentialWriter credentialWriter;
    private boolean loggedIn;
    private UserStatus status = new UserStatus();
    private final List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

    private ClientSettings clientSettings = new ClientSettings();
    private UserConfigSettings userConfigSettings = new UserConfigSettings();
    private LdapDirectory directory;
    private CertVerifier certVerifier;
    private IniFile policyCertificate;
    private ManagerTransport managerTransport;

    public User() {
        clientSettings.setUser(this);
    }

    /**
     * Logs a user in from a profile file, with the connections of the given file (none if null).
     */
    public User(String profilePath, SecureStringBuffer password, String connectionsPath)
            throws UserFatalException, FileNotFoundException, UserBadPasswordException {
        this();
        if (connectionsPath != null) {
            setConnections(connectionsPath);
        }
        try {
            login(new FilenameProfileReader(profilePath), password);
        } catch (CertificateException e) {
            throw new UserFatalException("The user's certificates cannot be used", e);
        } catch (UserCertificateRevokedException e) {
            throw new UserFatalException("The user's certificate is revoked", e);
        }
    }

    /**
     * Reads the user's credential with the password.
     *
     * @return the authentication method (a password)
     */
    public synchronized int login(CredentialReader reader, SecureStringBuffer password)
            throws UserFatalException, UserBadPasswordException, CertificateException, UserCertificateRevokedException {
        if (loggedIn) {
            throw new UserFatalException("The user is already logged in");
        }
        status.clear();
        CredentialAccess.login(this, reader, password);
        credentialReader = reader;
        X509Certificate ca = CredentialAccess.getCaCertificate(reader);
        clientSettings.setCaCertificates(ca, CredentialAccess.getRootCaCertificate(reader));
        certVerifier = new CertVerifier(ca, directory, clientSettings);
        loggedIn = true;
        if (isOnline() && !(reader instanceof CMPCredentialReader)) {
            // an existing credential: the CA's client settings, as enrolment and recovery take them
            try {
                clientSettings.init(new PKIXCMPUtils(managerTransport).getGeneralMessageInfo(this).getClientSettings());
            } catch (Exception e) {
                status.reportStatus("CLIENT_SETTINGS_NOT_AVAILABLE", "The client policy settings could not be retrieved from the CA: " + e.getMessage());
            }
        }
        try {
            CredentialAccess.writeNewCredential(this, reader);
        } catch (UserFatalException e) {
            logout();
            throw e;
        }
        return PASSWORD_AUTHENTICATION;
    }

    /**
     * Forgets the credential and tells the logout listeners.
     */
    public synchronized void logout() {
        if (!loggedIn) {
            return;
        }
        loggedIn = false;
        for (Iterator<LogoutListener> i = logoutListeners.iterator(); i.hasNext();) {
            i.next().logout();
        }
        logoutListeners.clear();
        CredentialAccess.logout(credentialReader);
        certVerifier = null;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public synchronized void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public UserStatus getStatus() {
        return status;
    }

    public CredentialReader getCredentialReader() {
        return credentialReader;
    }

    public CredentialWriter getCredentialWriter() {
        return credentialWriter;
    }

    /**
     * Sets where the credential is written by what changes it next: a login that reads a new
     * credential (created, recovered or imported), a password change or a key update.
     */
    public synchronized void setCredentialWriter(CredentialWriter writer) throws UserFatalException {
        credentialWriter = writer;
    }

    /**
     * Changes the password: the old one must be the user's, the new one must meet the password
     * rules; the credential writer, if set, writes the credential under the new password.
     */
    public synchronized void changePassword(SecureStringBuffer oldPassword, SecureStringBuffer newPassword)
            throws UserNotLoggedInException, UserBadPasswordException, UserFatalException {
        checkLoggedIn();
        try {
            credentialReader.checkPwd(this, oldPassword);
            CredentialAccess.changePassword(this, credentialReader, newPassword);
        } catch (CertificateException e) {
            throw new UserFatalException("The password cannot be changed", e);
        }
        if (credentialWriter != null) {
            CredentialAccess.setPasswords(credentialReader, credentialWriter, oldPassword, newPassword);
            CredentialAccess.write(credentialReader, credentialWriter);
        }
    }

    /**
     * Reads the directory and connection settings from the file (its 'Entrust Settings' section;
     * the directory as "Server=host+port", the CA as "Authority=host+port").
     */
    public void setConnections(String connectionsPath) throws FileNotFoundException, UserFatalException {
        IniFile ini = new IniFile(connectionsPath);
        userConfigSettings = new UserConfigSettings(ini);
        String authority = ini.getString("Entrust Settings", "Authority", null);
        if (authority != null) {
            int n = authority.lastIndexOf('+');
            if (n < 0) {
                throw new UserFatalException("The CA address '" + authority + "' names no port (host+port)");
            }
            try {
                managerTransport = new ManagerTransport(authority.substring(0, n).trim(), authority.substring(n + 1).trim());
            } catch (NumberFormatException e) {
                throw new UserFatalException("The CA port in '" + authority + "' is not a number", e);
            }
        }
        String server = ini.getString("Entrust Settings", "Server", null);
        if (server != null) {
            int n = server.lastIndexOf('+');
            try {
                directory = (n < 0) ? new JNDIDirectory(server, 389)
                        : new JNDIDirectory(server.substring(0, n), Integer.parseInt(server.substring(n + 1).trim()));
            } catch (NumberFormatException e) {
                throw new UserFatalException("The directory port in '" + server + "' is not a number", e);
            }
            if (certVerifier != null) {
                certVerifier.setDirectory(directory);
            }
        }
    }

    /**
     * Sets the directory and the connection to the CA.
     */
    public void setConnections(LdapDirectory directory, ManagerTransport managerTransport) {
        this.directory = directory;
        this.managerTransport = managerTransport;
        if (certVerifier != null) {
            certVerifier.setDirectory(directory);
        }
    }

    public ManagerTransport getManagerTransport() {
        return managerTransport;
    }

    /**
     * Whether the user has both a directory and a connection to the CA.
     */
    public boolean isOnline() {
        return directory != null && managerTransport != null;
    }

    public LdapDirectory getDirectory() {
        return directory;
    }

    /**
     * Whether PKIX-CMP general messages go straight to the version of the CA that knows
     * certificate types (the credential option "V2KeyPairUpgrade" set to "true").
     */
    public boolean isV2KeyPairUpgradeEnabled() throws UserNotLoggedInException {
        return "true".equalsIgnoreCase(getOption("V2KeyPairUpgrade"));
    }

    /**
     * Replaces the signing key pair with a new one certified by the CA (PKIX-CMP key update); the
     * credential writer, if set, writes the credential with it.
     *
     * @return true when the new key pair was installed
     */
    public synchronized boolean updateSigningKeys() throws UserNotLoggedInException, UserFatalException {
        checkLoggedIn();
        return CredentialAccess.updateKeys(this, credentialReader, credentialWriter, true);
    }

    /**
     * Replaces the encryption key pair with a new one certified by the CA; the old decryption key
     * is kept for what was encrypted for it.
     *
     * @return true when the new key pair was installed
     */
    public synchronized boolean updateEncryptionKeys() throws UserNotLoggedInException, UserFatalException {
        checkLoggedIn();
        return CredentialAccess.updateKeys(this, credentialReader, credentialWriter, false);
    }

    /** Whether the verification certificate is due for a key update. */
    public boolean signingKeyUpdateRequired() throws UserNotLoggedInException {
        return CredentialAccess.keyUpdateRequired(getVerificationCertificate());
    }

    /** Whether the encryption certificate is due for a key update. */
    public boolean encryptionKeyUpdateRequired() throws UserNotLoggedInException {
        return CredentialAccess.keyUpdateRequired(getEncryptionCertificate());
    }

    public PrivateKey getSigningKey() throws UserNotLoggedInException {
        checkLoggedIn();
        return CredentialAccess.getSigningKey(credentialReader);
    }

    public X509Certificate getVerificationCertificate() throws UserNotLoggedInException {
        checkLoggedIn();
        return CredentialAccess.getVerificationCertificate(credentialReader);
    }

    public X509Certificate getEncryptionCertificate() throws UserNotLoggedInException {
        checkLoggedIn();
        return CredentialAccess.getEncryptionCertificate(credentialReader);
    }

    /**
     * The private key whose certificate has the issuer and serial number (a current or an older
     * decryption key, or the signing key), or null.
     */
    public PrivateKey getUserPrivateKey(Name issuer, BigInteger serialNumber) throws UserNotLoggedInException {
        checkLoggedIn();
        return CredentialAccess.getPrivateKey(credentialReader, issuer, serialNumber);
    }

    /**
     * The private key that belongs to the given certificate of this user, or null.
     */
    public PrivateKey getUserPrivateKey(X509Certificate certificate) throws UserNotLoggedInException {
        return getUserPrivateKey((Name) certificate.getIssuerDN(), certificate.getSerialNumber());
    }

    public PrivateKey getDecryptionKey(Name issuer, BigInteger serialNumber) throws UserNotLoggedInException {
        return getUserPrivateKey(issuer, serialNumber);
    }

    /**
     * The current decryption key, or null.
     */
    public PrivateKey getDecryptionKey() throws UserNotLoggedInException {
        X509Certificate c = getEncryptionCertificate();
        return c == null ? null : getUserPrivateKey((Name) c.getIssuerDN(), c.getSerialNumber());
    }

    public X509Certificate getUserCertificate(Name issuer, BigInteger serialNumber) throws UserNotLoggedInException {
        checkLoggedIn();
        return CredentialAccess.getCertificate(credentialReader, issuer, serialNumber);
    }

    public X509Certificate getCaCertificate() throws UserNotLoggedInException {
        checkLoggedIn();
        return CredentialAccess.getCaCertificate(credentialReader);
    }

    /**
     * The user's CA certificate, the intermediate CA certificates and the root CA certificate,
     * from the user's CA up.
     */
    public X509Certificate[] getCaCertificateChain() throws UserNotLoggedInException {
        checkLoggedIn();
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        chain.add(CredentialAccess.getCaCertificate(credentialReader));
        List<X509Certificate> intermediates = CredentialAccess.getIntermediateCaCertificates(credentialReader);
        if (intermediates != null) {
            for (X509Certificate c : intermediates) {
                if (!chain.contains(c)) {
                    chain.add(c);
                }
            }
        }
        X509Certificate root = CredentialAccess.getRootCaCertificate(credentialReader);
        if (root != null && !chain.contains(root)) {
            chain.add(root);
        }
        return chain.toArray(new X509Certificate[chain.size()]);
    }

    public Name getUserDN() throws UserNotLoggedInException {
        checkLoggedIn();
        return CredentialAccess.getUserDN(credentialReader);
    }

    public String getOption(String name) throws UserNotLoggedInException {
        checkLoggedIn();
        return CredentialAccess.getOption(credentialReader, name);
    }

    public CertVerifier getCertVerifier() throws UserNotLoggedInException {
        checkLoggedIn();
        return certVerifier;
    }

    public CollectionCS getCertificateStore() throws UserNotLoggedInException {
        return getCertVerifier().getCertificateStore();
    }

    public ClientSettings getClientSettings() {
        return clientSettings;
    }

    public UserConfigSettings getUserConfigSettings() {
        return userConfigSettings;
    }

    public IniFile getPolicyCertificate() {
        return policyCertificate;
    }

    public void setPolicyCertificate(IniFile policyCertificate) {
        this.policyCertificate = policyCertificate;
    }

    private void checkLoggedIn() throws UserNotLoggedInException {
        if (!loggedIn) {
            throw new UserNotLoggedInException("The user is not logged in");
        }
    }
}

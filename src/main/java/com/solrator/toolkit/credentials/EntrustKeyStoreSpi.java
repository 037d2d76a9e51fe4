/*
 * Adapts a logged-in user to the standard KeyStoreSpi contract. engineLoad empties three maps,
 * optionally reads a key store ini file that builds and logs in a new User, and then fills the key
 * and chain maps and the certificate map from the user's accessors. Every lookup reads only those
 * maps, so entries reflect the user as of the last load. Each setter, the delete and engineStore
 * throw. When key protection was requested, engineGetKey checks the password again through the
 * user's credential reader.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.keystore.CertStore;
import com.solrator.toolkit.keystore.KSIniFileCreator;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard Java key store view of a logged-in user: the signing key and the decryption key
 * (each with its certificate and the CA chain), the verification, encryption and CA certificates,
 * and the certificates of the certificate stores a key store ini file names. Loaded either from
 * a user given at construction (a null stream), or from a key store ini file (see
 * {@link KSIniFileCreator}) with its password, which logs its user in. Read only.
 */
public class EntrustKeyStoreSpi extends KeyStoreSpi {

    /**
     * Set by the second constructor, or replaced by the user that loadIniFile logs in.
     */
    private User user;
    /**
     * Only the two-argument constructor sets this; the no-argument constructor leaves it false, so
     * keys are returned without a password check.
     */
    private boolean keyProtectionRequested;
    /**
     * Certificate-only entries; insertion order is kept so that engineAliases lists them in the
     * order they were added.
     */
    private final Map<String, Certificate> certificates = new LinkedHashMap<String, Certificate>();
    private final Map<String, Key> keys = new LinkedHashMap<String, Key>();
    /**
     * Keyed by the same aliases as keys; element 0 is the key's own certificate, followed by the
     * CA chain.
     */
    private final Map<String, Certificate[]> chains = new LinkedHashMap<String, Certificate[]>();

    public EntrustKeyStoreSpi() {
    }

    public EntrustKeyStoreSpi(User user, boolean keyProtectionRequested) {
        this.user = user;
        this.keyProtectionRequested = keyProtectionRequested;
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
        try {
            // Clearing first makes a repeated load replace the earlier entries rather than merge
            // with them.
            certificates.clear();
            keys.clear();
            chains.clear();
            SecureStringBuffer pwd = (password == null) ? null : new SecureStringBuffer(password);
            if (stream != null) {
                loadIniFile(stream, pwd);
            }
            // With a null stream and the no-argument constructor, user is still null here and the
            // load fails.
            if (user == null || !user.isLoggedIn()) {
                throw new IOException("The key store needs a logged-in user or a key store ini file");
            }
            X509Certificate[] caChain = user.getCaCertificateChain();
            // addKey skips a key lacking either the key or its certificate, so a user with only a
            // signing key yields a single key entry.
            addKey(EntrustKeyStore.SIGNING_KEY, user.getSigningKey(), user.getVerificationCertificate(), caChain);
            addKey(EntrustKeyStore.DECRYPTION_KEY, user.getDecryptionKey(), user.getEncryptionCertificate(), caChain);
            // The verification certificate is also added as a certificate entry under its own
            // alias, so the same certificate can appear under two aliases.
            addCertificate(EntrustKeyStore.VERIFICATION_CERTIFICATE, user.getVerificationCertificate());
            addCertificate(EntrustKeyStore.ENCRYPTION_CERTIFICATE, user.getEncryptionCertificate());
            addCertificate(EntrustKeyStore.CA_CERTIFICATE, user.getCaCertificate());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("The key store cannot be loaded: " + e.getMessage(), e);
        }
    }

    /**
     * Checks the ini file with the password, logs its user in with the same password (or the one
     * its UAL file or password class gives) and reads the certificate stores it names.
     */
    private void loadIniFile(InputStream stream, SecureStringBuffer password) throws Exception {
        // The stream is copied into memory because its bytes are read twice, once by IniFile and
        // once by KSIniFileCreator.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        IniFile ini = new IniFile(new ByteArrayInputStream(b.toByteArray()));
        // With no password given, the one recorded for the key store in the ini file is used.
        if (password == null) {
            password = KSIniFileCreator.readPasswordFromKeystore(ini);
        }
        // The instance is not kept; only its constructor's work on the file and password matters
        // here.
        new KSIniFileCreator(new ByteArrayInputStream(b.toByteArray()), password);

        String type = ini.getString("Credential Store", "CRType");
        String path = ini.getString("Credential Store", "CRPath");
        CredentialReader reader;
        // Only these two store types are recognised; any other type ends the load.
        if (type.equals("EntrustProfile")) {
            reader = new FilenameProfileReader(path);
        } else if (type.equals("PKCS12")) {
            reader = new PKCS12Reader(new FileInputStream(path));
        } else {
            throw new KeyStoreException("The credential store type '" + type + "' is not supported");
        }
        // The new User replaces any user given at construction, and is logged in with the same
        // password.
        user = new User();
        user.setConnections(KSIniFileCreator.getDirectoryFromKeystore(ini), KSIniFileCreator.getManagerFromKeystore(ini));
        user.login(reader, password);

        // The stores are numbered from 1 to the count, which defaults to 0, so with no entry no
        // store is read. A later store overwrites an earlier alias, and the user's own
        // certificates added after the ini file is read overwrite any alias they share.
        int count = ini.getInt("Certificate Store", "CSP12ReadCount", 0);
        for (int i = 1; i <= count; i++) {
            CertStore store = new CertStore(ini.getString("Certificate Store", "CSP12Read" + i), password, false);
            String[] aliases = store.getAliases();
            for (int j = 0; j < aliases.length; j++) {
                certificates.put(aliases[j], store.getCertificate(aliases[j]));
            }
        }
    }

    private void addKey(String alias, Key key, X509Certificate certificate, X509Certificate[] caChain) {
        if (key != null && certificate != null) {
            keys.put(alias, key);
            // The chain is one longer than the CA chain; with two CA certificates it holds the
            // user certificate followed by both.
            Certificate[] chain = new Certificate[caChain.length + 1];
            chain[0] = certificate;
            System.arraycopy(caChain, 0, chain, 1, caChain.length);
            chains.put(alias, chain);
        }
    }

    private void addCertificate(String alias, X509Certificate certificate) {
        if (certificate != null) {
            certificates.put(alias, certificate);
        }
    }

    /**
     * A key of the user; when key protection was asked for, only with the user's password.
     */
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        // The two version-6 aliases are mapped to the current key aliases for the key lookup; the
        // chain and certificate lookups get no such mapping.
        String name = alias.equals(EntrustKeyStore.SIGNING_KEY_PAIR_JTK_VERSION_6) ? EntrustKeyStore.SIGNING_KEY
                : alias.equals(EntrustKeyStore.ENCRYPTION_KEY_PAIR_JTK_VERSION_6) ? EntrustKeyStore.DECRYPTION_KEY : alias;
        Key key = keys.get(name);
        // A missing key returns null without a password check. Otherwise any exception from the
        // check, including one caused by a null password, becomes an UnrecoverableKeyException.
        if (key != null && keyProtectionRequested) {
            try {
                user.getCredentialReader().checkPwd(user, password == null ? null : new SecureStringBuffer(password));
            } catch (Exception e) {
                throw new UnrecoverableKeyException("The password does not unlock the key '" + alias + "'");
            }
        }
        return key;
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        return chains.get(alias);
    }

    public Certificate engineGetCertificate(String alias) {
        Certificate[] chain = chains.get(alias);
        // For a key alias this returns the key's own certificate, the first element of its chain.
        return chain != null ? chain[0] : certificates.get(alias);
    }

    public Date engineGetCreationDate(String alias) {
        Certificate c = engineGetCertificate(alias);
        // The certificate's notBefore date stands in as the creation date; other certificate types
        // and unknown aliases give null.
        return (c instanceof java.security.cert.X509Certificate) ? ((java.security.cert.X509Certificate) c).getNotBefore() : null;
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("The user's key store is read only");
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("The user's key store is read only");
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("The user's key store is read only");
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("The user's key store is read only");
    }

    public Enumeration<String> engineAliases() {
        // Key aliases are listed first, then certificate aliases, each group in insertion order.
        List<String> aliases = new ArrayList<String>(keys.keySet());
        aliases.addAll(certificates.keySet());
        return Collections.enumeration(aliases);
    }

    public boolean engineContainsAlias(String alias) {
        return keys.containsKey(alias) || certificates.containsKey(alias);
    }

    public int engineSize() {
        return keys.size() + certificates.size();
    }

    public boolean engineIsKeyEntry(String alias) {
        return keys.containsKey(alias);
    }

    public boolean engineIsCertificateEntry(String alias) {
        return certificates.containsKey(alias);
    }

    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Certificate[]> e : chains.entrySet()) {
            // Key chains are searched before certificate entries, so a certificate stored under
            // both kinds of alias is reported under its key alias.
            if (e.getValue()[0].equals(cert)) {
                return e.getKey();
            }
        }
        for (Map.Entry<String, Certificate> e : certificates.entrySet()) {
            if (e.getValue().equals(cert)) {
                return e.getKey();
            }
        }
        return null;
    }

    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("The user's key store is read only");
    }
}

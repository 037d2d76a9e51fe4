/*
 * Holds the keys and certificates needed to sign, encrypt and decrypt: a signing key with its
 * verification certificate, an encryption certificate, a CA chain, and a table of decryption keys
 * with their certificates keyed by serial number and issuer. When built from a User, it copies the
 * user's material once and keeps the user. Decryption keys and certificates are then asked of the
 * user first, and looked up in the local table only when the user yields nothing or is not logged
 * in. A CertVerifier, when present, supplies the certificate store and, when no chain was set, a
 * one-element chain holding its root of trust.
 */
package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.util.Hashtable;
import java.util.Map;

public class KeyAndCertificateSource
    implements KeyAndCertContainer
{

    /**
     * Starts with no verifier, no keys and an empty decryption table, so everything else must come
     * through the setters.
     */
    public KeyAndCertificateSource()
    {
        decryptionKeyInfos = new Hashtable();
    }

    public KeyAndCertificateSource(CertVerifier cv)
    {
        decryptionKeyInfos = new Hashtable();
        certVerifier = cv;
    }

    /**
     * Fetches the user's verifier, signing key, certificates and CA chain once and keeps them. The
     * user is consulted again only by getDecryptionKey and getCertificate. A UserFatalException or
     * UserNotLoggedInException from any of these calls aborts construction.
     */
    public KeyAndCertificateSource(User user)
        throws UserFatalException, UserNotLoggedInException
    {
        decryptionKeyInfos = new Hashtable();
        certVerifier = (CertVerifier)user.getCertVerifier();
        signingKey = user.getSigningKey();
        verificationCertificate = user.getVerificationCertificate();
        encryptionCertificate = user.getEncryptionCertificate();
        caCertificateChain = user.getCaCertificateChain();
        this.user = user;
    }

    /**
     * Returns null when no verifier was given; getCertificateStore below behaves the same way.
     */
    public CollectionCS getCertStore()
    {
        if(certVerifier != null)
            return certVerifier.getCertificateStore();
        else
            return null;
    }

    public CollectionCS getCertificateStore()
    {
        if(certVerifier != null)
            return certVerifier.getCertificateStore();
        else
            return null;
    }

    public CertVerifier getCertVerifier()
    {
        return certVerifier;
    }

    public PrivateKey getSigningKey()
    {
        return signingKey;
    }

    public X509Certificate getVerificationCertificate()
    {
        return verificationCertificate;
    }

    public X509Certificate getEncryptionCertificate()
    {
        return encryptionCertificate;
    }

    /**
     * Asks the user first, and swallows a UserNotLoggedInException there so the local table still
     * gets a chance. The table is searched only if the user gave null. Null is returned when
     * neither source knows the issuer and serial pair.
     */
    public PrivateKey getDecryptionKey(Name issuer, BigInteger serialNumber)
    {
        PrivateKey prkv = null;
        if(user != null)
            try
            {
                prkv = user.getUserPrivateKey(issuer, serialNumber);
            }
            catch(UserNotLoggedInException ex) { }
        if(prkv == null)
        {
            String issuerDNofCert = issuer.getComparableString();
            String byteStream = new String(serialNumber.toString());
            // The key is the decimal serial, a colon, then the issuer's comparable string, e.g.
            // serial 255 gives "255:" first. It must be built the same way as in addDecryptionKeyInfo.
            String key = (new StringBuffer(byteStream)).append(':').append(String.valueOf(issuerDNofCert)).toString();
            CertificateAndKey ckv = (CertificateAndKey)decryptionKeyInfos.get(key);
            if(ckv != null)
                prkv = ckv.getPrivateKey();
        }
        return prkv;
    }

    /**
     * Uses the same two-step lookup as getDecryptionKey, but returns the certificate stored beside
     * the key. A certificate is found here only if the user knows it or it was registered together
     * with a decryption key.
     */
    public X509Certificate getCertificate(Name issuer, BigInteger serialNumber)
    {
        X509Certificate certv = null;
        if(user != null)
        {
            try
            {
                certv = user.getUserCertificate(issuer, serialNumber);
            }
            catch(UserNotLoggedInException ex) { }
        }
        if(certv == null)
        {
            String issuerDNofCert = issuer.getComparableString();
            String byteStream = new String(serialNumber.toString());
            String key = (new StringBuffer(byteStream)).append(':').append(String.valueOf(issuerDNofCert)).toString();
            CertificateAndKey ckv = (CertificateAndKey)decryptionKeyInfos.get(key);
            if(ckv != null)
                certv = ckv.getCertificate();
        }
        return certv;
    }

    /**
     * Lazily builds a one-element chain from the verifier's root of trust and caches it in
     * caCertificateChain, so later calls return the same array until setCaChain replaces it. With
     * neither a chain nor a verifier, a fresh empty array is returned each time and nothing is
     * cached.
     */
    public X509Certificate[] getCertificateChain()
    {
        if(caCertificateChain == null)
        {
            if(certVerifier == null)
                return new X509Certificate[0];
            caCertificateChain = new X509Certificate[1];
            caCertificateChain[0] = certVerifier.getRootOfTrust();
        }
        return caCertificateChain;
    }

    public void setSigningInfo(PrivateKey signingKey, X509Certificate verCert)
        throws InvalidKeyException, NullPointerException
    {
        // Both arguments are required before the key usage check can run.
        if(signingKey == null || verCert == null)
            throw new NullPointerException("null parameter");
        // A certificate without a key usage extension is accepted. With one, at least one of the
        // two lowest usage bits must be set: a value of 4 alone is rejected, while 5 passes
        // because 5 & 1 is 1.
        KeyUsage ku = verCert.getKeyUsageExtension();
        if(ku != null && (ku.get() & 1) == 0 && (ku.get() & 2) == 0)
            throw new InvalidKeyException("The given key is not appropriate for signing.");
        this.signingKey = signingKey;
        verificationCertificate = verCert;
    }

    public void setEncryptionCertificate(X509Certificate encCert)
    {
        encryptionCertificate = encCert;
    }

    /**
     * Registers the pair under the same serial:issuer key that the lookups build, so a later
     * certificate with the same issuer and serial replaces the earlier entry.
     */
    public void addDecryptionKeyInfo(PrivateKey kd, X509Certificate certd)
    {
        Name issuerDN = (Name)certd.getIssuerDN();
        BigInteger serial = certd.getSerialNumber();
        String issuerDNofCert = issuerDN.getComparableString();
        String byteStream = new String(serial.toString());
        String key = (new StringBuffer(byteStream)).append(':').append(String.valueOf(issuerDNofCert)).toString();
        decryptionKeyInfos.put(key, new CertificateAndKey(certd, kd));
    }

    public void setCaChain(X509Certificate cach[])
    {
        caCertificateChain = cach;
    }

    public X509Certificate[] getCaCertificateChain()
    {
        if(caCertificateChain == null)
        {
            if(certVerifier == null)
                return new X509Certificate[0];
            caCertificateChain = new X509Certificate[1];
            caCertificateChain[0] = certVerifier.getRootOfTrust();
        }
        return caCertificateChain;
    }

    /**
     * Parses the serial as a decimal number, so "255" finds the entry stored for serial 255; a
     * non-numeric string makes the BigInteger constructor throw NumberFormatException.
     */
    public PrivateKey getDecryptionKey(Name issuer, String serial)
        throws UserNotLoggedInException
    {
        return getDecryptionKey(issuer, new BigInteger(serial));
    }

    /**
     * Set only by the User constructor; when present it is asked first for decryption keys and
     * certificates.
     */
    private User user;
    private CertVerifier certVerifier;
    private PrivateKey signingKey;
    private X509Certificate verificationCertificate;
    private X509Certificate encryptionCertificate;
    private X509Certificate caCertificateChain[];
    /**
     * Maps "serial:issuer" strings to CertificateAndKey entries and is filled only by
     * addDecryptionKeyInfo.
     */
    private Map decryptionKeyInfos;
}

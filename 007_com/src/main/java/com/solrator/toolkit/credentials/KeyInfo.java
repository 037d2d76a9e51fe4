/*
 * Bundles a private key with its certificate, a string identifier, usage attributes, an optional
 * encrypted value and an event reason. When no identifier is supplied, buildIdentifier derives one
 * from the certificate's issuer name and serial number. equals and hashCode compare only that
 * identifier, so two entries for the same certificate are equal whatever key they hold.
 * setCertificate copies the certificate's key-usage bits into the attributes, and convertKey later
 * reads them to decide whether the rewrapped key may sign, encrypt or both.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.PEMString;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PrivateKey;

/**
 * Holds a private key together with its certificate, identifier and attributes.
 */
final class KeyInfo {


    private EntrustEventReason reason;
    private KeyInfoAttributes attributes;
    private X509Certificate certificate;
    private String keyIdentifier;
    /**
     * Set only by the constructor that takes it; the other constructors, the copy constructor
     * included, leave it null.
     */
    private EncryptedValue encryptedValue;
    private PrivateKey key;


    /**
     * Only the toolkit's own provider key type has critical data to wipe; any other key type
     * raises ClassCastException, which is swallowed so the key is simply dropped.
     */
    void destroyKey() {
        try {
            if (key != null) {
                ((com.solrator.toolkit.security.provider.PrivateKey)
                 key).destroyCriticalData();
            }
        } catch (ClassCastException e) {
            // do nothing
        } finally { 
            // Runs in finally so the reference is cleared even if wiping fails, leaving getKey
            // returning null afterwards.
            key = null;
        }
    }


    void convertKey() throws KeyException {

        // Keys already of the toolkit's provider type need no conversion, so repeated calls do
        // nothing.
        if (key instanceof com.solrator.toolkit.security.provider.PrivateKey)
            return;


        // With no key-usage value recorded, the converted key is allowed both roles.
        boolean signing = true;
        boolean encrypting = true;

        Integer iUsage = attributes.getKeyUsage();

        if (iUsage != null) {

            // Example: usage 5 (bits 4 and 1) gives signing and encrypting both true; usage 2
            // gives signing true and encrypting false.
            int iCurrentKeyUsage = iUsage.intValue();
            // bits 1 and 2 mark a signing key
            signing = (
                       ((iCurrentKeyUsage & 2) != 0) ||
                       ((iCurrentKeyUsage & 1) != 0)
                       );

            // bits 4 and 8 mark an encryption key
            encrypting = (
                          ((iCurrentKeyUsage & 4) != 0) ||
                          ((iCurrentKeyUsage & 8) != 0)
                          );
        }

        String keytype = key.getAlgorithm();

        // Algorithm names other than RSA, DSA and ECDSA, compared case-insensitively, leave the
        // type code at 0.
        int keytypevalue = 0;

        if (keytype.equalsIgnoreCase("RSA")) {
            keytypevalue = 1;
        } else {
            if (keytype.equalsIgnoreCase("DSA")) {
                keytypevalue = 2;
            } else {
                if (keytype.equalsIgnoreCase("ECDSA")) {
                    keytypevalue = 3;
                }
            }
        }

        // The new key is built from the old key's encoded bytes and the two usage flags; the
        // previous key object is dropped by this reassignment.
        this.key = new EntrustPrivateKey( keytypevalue, key.getEncoded(),  signing, encrypting, null); 
    }


    /**
     * Usual compare object behavior.
     */
    public boolean equals(Object object) {

        if (this == object)
            return true;
        if ((null == object) || (object.getClass() != this.getClass()))
            return false;
        KeyInfo c = (KeyInfo) object;
        // Equal when both identifiers are null or the strings match; key, certificate and
        // attributes play no part.
        return ((this.keyIdentifier == c.getKeyIdentifier()) ||
                ((this.keyIdentifier != null) &&
                 (this.keyIdentifier.equals(c.getKeyIdentifier())))
                );

    }

    /**
     * Consistent with equals: based on keyIdentifier alone.
     */
    public int hashCode() {
        return (keyIdentifier == null) ? 0 : keyIdentifier.hashCode();
    }

    void setReason(EntrustEventReason reason) {
        this.reason = reason;
    }

    void setCertificate(X509Certificate cert) {

        if (cert == null)
            throw new IllegalArgumentException("'cert' cannot be null");

        this.certificate = cert;
        // The identifier is rebuilt from the new certificate, replacing any identifier set
        // earlier.
        this.keyIdentifier = KeyInfo.buildIdentifier(cert);
        // Any exception while reading the KeyUsage extension or storing it is swallowed, leaving
        // the previous usage value in the attributes.
        try {
            KeyUsage keyUsage =
                (KeyUsage) cert.getExtension(KeyUsage.oid);

            attributes.setKeyUsage(new Integer(keyUsage.get()));

        } catch (Exception e) {
            // do nothing
        }

    }

    /**
     * Stores the certificate without rebuilding the identifier or touching key usage, and accepts
     * null.
     */
    void setCertificateRaw(X509Certificate cert) {
        this.certificate = cert;
    }

    void setAttributes(KeyInfoAttributes otherData) {

        if (otherData == null)
            throw 
                new IllegalArgumentException("'otherData'  cannot be null");
        this.attributes = otherData;
    }


    void setKeyIdentifier(String keyIdentifier) {

        if (keyIdentifier == null)
            throw 
                new IllegalArgumentException("'keyIdentifier'  cannot be null");
        this.keyIdentifier = keyIdentifier;
    }


    void setKey(PrivateKey key) {

        if (key == null)
            throw 
                new IllegalArgumentException("'key' cannot be null");

        this.key = key;
    }


    EntrustEventReason getReason() {
        return reason;
    }
    
    KeyInfoAttributes getAttributes() {
        return attributes;
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    String getKeyIdentifier() {
        return keyIdentifier;
    }

    EncryptedValue getEncryptedValue() {
        return encryptedValue;
    }

    PrivateKey getKey() {
        return key;
    }
    
    
    /**
     * Shares the key, certificate and reason with the source but builds a new KeyInfoAttributes
     * from the source's attributes.
     */
    KeyInfo(KeyInfo KeyInfo) {

        if (KeyInfo == null)
            throw 
                new IllegalArgumentException("'keyInfo' cannot be null");
        
        this.key = KeyInfo.key;
        this.keyIdentifier = KeyInfo.keyIdentifier;
        this.certificate = KeyInfo.certificate;
        this.attributes = new KeyInfoAttributes(KeyInfo.attributes);
        this.reason = KeyInfo.reason; 
    }

    KeyInfo(PrivateKey key,
            String keyIdentifier,
            X509Certificate certificate,
            KeyInfoAttributes attributes) {

        // At least one is required because a missing identifier is derived from the certificate;
        // key and attributes are checked by their setters below.
        if ((keyIdentifier == null) && (certificate == null))
            throw 
                new IllegalArgumentException("Both 'keyIdentifier' and " +
                                             "'cert' cannot be null");

        setKey(key);

        this.certificate = certificate;

        if (keyIdentifier == null)
            this.keyIdentifier = KeyInfo.buildIdentifier(this.certificate);
        else
            this.keyIdentifier = keyIdentifier;

        // will throw IllegalArgumentException if attributes is null
        setAttributes(attributes);
    }
    
    /**
     * Unlike the other key-taking constructors, accepts a null key; the certificate must not be
     * null because setCertificate rejects it.
     */
    KeyInfo(PrivateKey key,
            EncryptedValue encryptedValue,
            X509Certificate certificate)
    {
        this.key = key;
        this.encryptedValue = encryptedValue;
        this.attributes = new KeyInfoAttributes();
        setCertificate(certificate);
    }

    KeyInfo(PrivateKey key,
            X509Certificate certificate) {
        setKey(key);
        // Attributes must exist before setCertificate runs, because setCertificate stores the key
        // usage into them.
        this.attributes = new KeyInfoAttributes();
        setCertificate(certificate);
    }
    
    KeyInfo(PrivateKey key,
            String keyIdentifier) {
        setKey(key);
        setKeyIdentifier(keyIdentifier);
        this.attributes = new KeyInfoAttributes();
    }

    /**
     * Produces the same form as the certificate overload: the DER-encoded issuer name in Base64
     * passed through PEMString, a comma, then the serial number in decimal, so serial 0x1234 ends
     * the identifier with ",4660".
     */
    static String buildIdentifier(Name issuerDN, BigInteger cert) {

        if (issuerDN == null)
            throw new IllegalArgumentException("'issuerDN' cannot be null");

        if (cert == null)
            throw new IllegalArgumentException("'serialNumber' cannot be null");

        String issuer = Util.toASCIIString(Util.Base64Encode(DerCoder.encode(issuerDN.toASN1Object())));
        
        StringBuffer idBuf = new StringBuffer();
        idBuf.append(new PEMString(issuer).getPemString());
        idBuf.append(",");
        idBuf.append(cert);

        return idBuf.toString();
    }


    static String buildIdentifier(X509Certificate certificate) {


        if (certificate == null)
            throw new IllegalArgumentException("'certificate' cannot be null");

        // The issuer is cast to the IAIK Name type, so an issuer of any other Principal type fails
        // with ClassCastException.
        String issuer = Util.toASCIIString(Util.Base64Encode(
            DerCoder.encode(((Name) certificate.getIssuerDN()).toASN1Object())));

        StringBuffer idBuf = new StringBuffer();
        idBuf.append(new PEMString(issuer).getPemString());
        idBuf.append(",");
        idBuf.append(certificate.getSerialNumber());

        return idBuf.toString();
    }

}

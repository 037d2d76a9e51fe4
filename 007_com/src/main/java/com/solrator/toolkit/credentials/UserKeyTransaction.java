/*
 * Runs the client side of CMP certificate transactions for one user: it builds and protects
 * requests, sends them through the inherited transport, and turns the replies into KeyInfo entries
 * in the inherited requestList. Each request builder first resets the nonce, the transaction id,
 * the two private-key maps and encCertPop. The matching response handler then reads those maps and
 * the protocol keyPair to find or decrypt private keys. It also records hashes of decrypted
 * encryption certificates in encCertPop, which buildConfirmationMessage later sends. Public entry
 * points check preconditions, pair a builder with a handler, and call resetTransaction on failure;
 * a separate event path fetches and verifies an event certificate and extracts a 4-bit event
 * indicator from it.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.CertOrEncCert;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.CertResponse;
import com.solrator.toolkit.asn1.cmpv1.CertifiedKeyPair;
import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.KeyRecRepContent;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertHash;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeAndDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEncCertPOP;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventCertificate;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventVerCert;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustNewCertDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustReqReason;
import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;
import com.solrator.toolkit.asn1.crmf.CertId;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.CertRequest;
import com.solrator.toolkit.asn1.crmf.CertTemplate;
import com.solrator.toolkit.asn1.crmf.Controls;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.ProofOfPossession;
import com.solrator.toolkit.asn1.crmf.regCtrl.OldCertId;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.crmf.regCtrl.ProtocolEncrKey;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Extends BaseTransaction and relies on its fields requestList, keyPair, certTypeSettings,
 * clientSettings, cmpSigningKeyInfo, refNum, authCode and the nonces. The fields declared here
 * carry per-transaction state from a request builder to its response handler, so a request and its
 * response must be handled by the same instance.
 */
class UserKeyTransaction extends BaseTransaction {

    /**
     * Event-verification certificate returned by the event server. processEventServerStatus sets
     * it only when the reply contains one, resetState clears it, and getEventVerCert2 exposes it.
     */
    private X509Certificate eventVerCert;
    /**
     * Four-bit value from 0 to 15, read from the event certificate's event list by
     * extractEventIndicator. It stays null until an event-server-status exchange passes every
     * verification step, and resetState clears it.
     */
    private BigInteger eventIndicator;
    /**
     * Collects one EntrustCertHash for each encryption certificate that arrived encrypted and was
     * decrypted here. Every request builder resets it to null, and buildConfirmationMessage puts
     * it in the header when it is non-null.
     */
    private EntrustEncCertPOP encCertPop;
    /**
     * Maps a certificate-definition id to the client-generated private key of each
     * encryption-usage definition, as filled by buildCertReqMsg. When extractKeysFromKeyRecRep
     * must decrypt an encrypted certificate, it tries every value in this map. Each request
     * builder recreates it empty.
     */
    private HashMap sigPrivateKeys;
    /**
     * Maps a certificate-definition id to the client-generated private key of each definition
     * whose usage is not encryption, as filled by buildCertReqMsg. Lookups elsewhere try this map
     * first and then sigPrivateKeys, so a key is found whichever map holds it.
     */
    private HashMap encPrivateKeys;
    /**
     * One-shot reason set by setRequestReason. buildCertReqMsg uses it only when no per-request
     * reason is passed, and every request builder clears it in its finally block, so it applies to
     * at most one request build.
     */
    private EntrustReqReason requestReason;
    /**
     * Placeholder type-and-definition built in the static block with the id 'Unknown' and serial
     * zero. It is given to keys recovered from backup when the response names no type or
     * definition for them.
     */
    private static final EntrustCertTypeAndDefn unknownTypeAndDefn;
    /**
     * Cloned AES-256-CBC identifier whose parameters are set once in the static block.
     * encryptValue uses it to wrap a client-generated private key that is sent for backup.
     */
    private static final AlgorithmID symmAlgorithm;
    /**
     * Extended-key-usage purpose that verifyEventVerCert requires to be present in the
     * event-verification certificate.
     */
    private static ObjectID eventSigningPurposeOid = new ObjectID("2.16.840.1.114027.40.3", "entrustEventSigning");
    /**
     * Clock-skew allowance of 2 × 60 × 60 × 1000 = 7,200,000 ms, that is two hours, applied only
     * to the start of a validity period.
     */
    private static final int validitySkewMillis = 2 * 60 * 60 * 1000;

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private void checkValidityPeriod(Date notBefore, Date notAfter) throws EntrustPKIXCMPException {
        // Accepts the current time when it is no later than notAfter and no earlier than notBefore
        // minus two hours; a notBefore of 10:00 admits a check made at 08:30 but not one made at
        // 07:30. Both failures are raised as the standard certificate exceptions and then
        // rewrapped, so callers only ever see EntrustPKIXCMPException.
        try {
            Date current = new Date(); // current date and time.
            // Only the start of the window is widened; notAfter is compared exactly as given.
            Date notBeforeSkewed = new Date(notBefore.getTime() - validitySkewMillis);
            if (current.after(notAfter))
                throw new CertificateExpiredException("Certificate expired on " + notAfter);
            if (current.before(notBeforeSkewed))
                throw new CertificateNotYetValidException("Certificate not valid until " + notBefore);
        } catch (CertificateException ex) {
            throw new EntrustPKIXCMPException("Currently not in validity period", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private void addKeyInfo(KeyInfo keyInfo) {
        // Appends keyInfo to requestList and numbers it against the entries already there. Every
        // stored entry with an equal certificate definition is marked superseded, and the number
        // of such entries becomes the new entry's renewal count. With two earlier entries for the
        // same definition, the new one gets renewal count 2 and both earlier ones become
        // superseded, so the order of calls decides which entry is current.
        KeyInfoAttributes attributes = (KeyInfoAttributes) keyInfo.getAttributes();
        if (attributes.getCertDefn() != null) {
            // Mark every stored key/certificate of the same certificate-definition as superseded
            int renewalCount = 0;
            // Checks every stored entry, including those already superseded, so the count covers
            // all earlier keys of this definition in the list, not only the latest one.
            for (int i = 0; i < requestList.size(); i++) {
                KeyInfo storedKeyInfo = (KeyInfo) requestList.get(i);
                KeyInfoAttributes storedAttributes = (KeyInfoAttributes) storedKeyInfo.getAttributes();
                if (attributes.getCertDefn().equals(storedAttributes.getCertDefn())) {
                    storedAttributes.setSuperseded(Boolean.TRUE);
                    renewalCount += 1;
                }
            }
            attributes.setRenewalCount(new Integer(renewalCount));
        }
        else {
            // Without a definition there is nothing to supersede, so the entry starts at renewal
            // count zero.
            attributes.setRenewalCount(new Integer(0));
        }
        // In both branches the newly added entry is the current one.
        attributes.setSuperseded(Boolean.FALSE);
        requestList.add(keyInfo);
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    void resetState() {
        // Clears the event results after the inherited reset. This stops a failed
        // event-server-status exchange from leaving a stale indicator or certificate from an
        // earlier run.
        super.resetState();
        eventIndicator = null;
        eventVerCert = null;
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private void addEncCertHash(X509Certificate cert, BigInteger certRepId) throws EntrustPKIXCMPException {
        try {
            // Picks the digest that the certificate's own signature algorithm uses; for example, a
            // certificate signed with sha256WithRSAEncryption is hashed with SHA-256. Any
            // signature algorithm not listed below is refused.
            ObjectID signingId = cert.getSignatureAlgorithm().getAlgorithm();
            MessageDigest digestUsed = null;

            // The digest algorithm follows the certificate's signature algorithm
            if (signingId.equals(ObjectID.Algorithms.sha1WithRSASignature) ||
                signingId.equals(ObjectID.Algorithms.shaWithRSASignature) ||
                signingId.equals(ObjectID.Algorithms.sha1WithRSAEncryption) ||
                signingId.equals(ObjectID.Algorithms.dsaWithSHA1) ||
                signingId.equals(ObjectID.Algorithms.dsaWithSHA) ||
                signingId.equals(ObjectID.Algorithms.dsaCommonWithSHA) ||
                signingId.equals(ObjectID.Algorithms.dsaCommonWithSHA1) ||
                signingId.equals(ObjectID.Algorithms.id_dsa_with_sha1) ||
                signingId.equals(ObjectID.Algorithms.ecdsaWithSHA1)
               ) {
                digestUsed = AlgorithmID.MessageDigestAlgs.id_sha1.getMessageDigestInstance();
            }
            else if (signingId.equals(ObjectID.Algorithms.sha256WithRSAEncryption)) {
                digestUsed = AlgorithmID.MessageDigestAlgs.id_sha256.getMessageDigestInstance();
            }
            else if (signingId.equals(ObjectID.Algorithms.sha384WithRSAEncryption)) {
                digestUsed = AlgorithmID.MessageDigestAlgs.id_sha384.getMessageDigestInstance();
            }
            else if (signingId.equals(ObjectID.Algorithms.sha512WithRSAEncryption)) {
                digestUsed = AlgorithmID.MessageDigestAlgs.id_sha512.getMessageDigestInstance();
            }
            else if (signingId.equals(ObjectID.Algorithms.md5WithRSA) ||
                     signingId.equals(ObjectID.Algorithms.md5WithRSAEncryption) || 
                     signingId.equals(ObjectID.Algorithms.md5WithRSASignature)
                    ) {
                digestUsed = AlgorithmID.MessageDigestAlgs.md5.getMessageDigestInstance();
            }
            else if (signingId.equals(ObjectID.Algorithms.md2WithRSAEncryption) ||
                     signingId.equals(ObjectID.Algorithms.md2WithRSASignature)
                    ) {
                digestUsed = AlgorithmID.MessageDigestAlgs.md2.getMessageDigestInstance();
            }
            else {
                throw new EntrustPKIXCMPException("Unsupported signing algorithm: " + cert.getSignatureAlgorithm().toString());
            }
            // The digest covers getEncoded(), the whole signed certificate, not only its
            // to-be-signed part.
            byte[] hash = digestUsed.digest(cert.getEncoded());
            // The first hash creates the container and later hashes in the same transaction are
            // appended. One confirmation can therefore cover several encryption certificates, each
            // tagged with the request id it answered.
            if (encCertPop == null) {
                encCertPop = new EntrustEncCertPOP(new EntrustCertHash(hash, certRepId));
            }
            else {
                encCertPop.addEncCertPOP(new EntrustCertHash(hash, certRepId));
            }
        } catch (GeneralSecurityException ex) {
            throw new EntrustPKIXCMPException("Unable to compute hash of the client-nobackup encryption certificate '" + cert.getSerialNumber() + "'", ex);
        } catch (EntrustPKIXCMPException ex) {
            // This catch also receives the unsupported-algorithm exception thrown above, so that
            // case reaches the caller wrapped with the certificate's serial number as well.
            throw new EntrustPKIXCMPException("Unable to compute hash of the client-nobackup encryption certificate '" + cert.getSerialNumber() + "'", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private EncryptedValue encryptValue(byte[] plainData, AlgorithmID symmAlgorithm, Key publicKey) throws EntrustPKIXCMPException {
        // Builds a CRMF EncryptedValue by hybrid encryption. A fresh symmetric key from
        // symmAlgorithm encrypts plainData, then publicKey encrypts the encoded bytes of that
        // symmetric key. The result carries the symmetric algorithm and the wrapped key, so the
        // holder of the matching private key can undo both steps.
        try {
            byte[] encryptedValue = null;
            byte[] encryptedSymmKey = null;

            Key symmKey = null;
            try {
                // A new symmetric key is generated on each call, so no two wrapped values share
                // one.
                KeyGenerator generator = symmAlgorithm.getKeyGeneratorInstance();
                symmKey = generator.generateKey();
            } catch (NoSuchAlgorithmException ex) {
                throw new EntrustPKIXCMPException("Unable to generate symmetric encryption key", ex);
            }
            // 'encValue' is computed using the symmetric-encryption key
            try {
                Cipher encryptionCipher = symmAlgorithm.getCipherInstance();
                // The cipher is initialised with the parameters stored on the AlgorithmID, which
                // are the same ones written into the result through setSymmAlg.
                encryptionCipher.init(Cipher.ENCRYPT_MODE, symmKey, symmAlgorithm.getAlgorithmParameterSpec());
                encryptedValue = encryptionCipher.doFinal(plainData);
            }
            catch (GeneralSecurityException ex) {
                throw new EntrustPKIXCMPException("Unable to create 'encValue'", ex);
            }

            // 'encSymmKey' is computed using the recipients public verification/encryption key
            try {
                Cipher encryptionCipher;
                try {
                    // First asks the provider named in the call for a cipher matching the public
                    // key's algorithm name. Any failure there falls back to the default provider
                    // list, and a failure there too reaches the outer catch as an 'encSymmKey'
                    // error.
                    encryptionCipher = Cipher.getInstance(publicKey.getAlgorithm(), "Entrust");
                }
                catch (GeneralSecurityException ex) {
                    // fall back to the default provider
                    encryptionCipher = Cipher.getInstance(publicKey.getAlgorithm());
                }
                encryptionCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                encryptedSymmKey = encryptionCipher.doFinal(symmKey.getEncoded());
            }
            catch (GeneralSecurityException ex) {
                throw new EntrustPKIXCMPException("Unable to create 'encSymmKey'", ex);
            }
            // Packs the ciphertext, the symmetric algorithm and the wrapped key into one value; no
            // other field of EncryptedValue is set here.
            EncryptedValue enc = new EncryptedValue(encryptedValue);
            enc.setSymmAlg(symmAlgorithm);
            enc.setEncSymmKey(encryptedSymmKey);
            return enc;
        } catch (EntrustPKIXCMPException ex) {
            // Failures from key generation or from either encryption step all leave through this
            // wrapper, so callers get one message with the specific step as its cause.
            throw new EntrustPKIXCMPException("Unable to create EncryptedValue", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private void initProtocolKeyPair(boolean includeKeys) throws EntrustPKIXCMPException {
        // Determine the largest required key size
        int keyLength = 1024;
        // Sets the inherited keyPair to a fresh protocol encryption key pair. Its algorithm comes
        // from the user-encryption setting, and its size is the largest of 1024, that setting's
        // strength and, when includeKeys is true, the strength of every definition's key type.
        // With definitions parsing to 2048 and 3072 and a user setting of 2048, the pair is 3072
        // bits. Response handlers later decrypt returned private keys with keyPair.getPrivate().
        if (includeKeys) {
            Iterator iterator = certTypeSettings.getCertdefns();
            while (iterator.hasNext()) {
                EntrustCertDefnSettings certdefn = (EntrustCertDefnSettings) iterator.next();
                String keyType = certdefn.getKeyType();
                // A definition with no key type of its own takes the client-wide signing type when
                // its usage is verification, and the encryption type for any other usage.
                if (keyType == null) {
                    String keyUsage = certdefn.getKeyUsage();
                    if (keyUsage.equalsIgnoreCase("verification"))
                        keyType = clientSettings.getSigningKeyType();
                    else
                        keyType = clientSettings.getEncryptionKeyType();
                }
                try {
                    int len = parseKeyStrength(keyType);
                    if (len > keyLength)
                        keyLength = len;
                } catch (Exception ex) {
                    // The error names the policy setting that supplied the bad value, following
                    // the same fallback order used to choose keyType above.
                    if (certdefn.getKeyType() != null)
                        throw new EntrustPKIXCMPException("Invalid format for 'entrustCertDefnKeyType' in the certificate-definition policy certificate", ex);
                    if (certdefn.getKeyUsage().equalsIgnoreCase("verification"))
                        throw new EntrustPKIXCMPException("Invalid format for 'entrustSignKeyType' in the role policy certificate", ex);
                    throw new EntrustPKIXCMPException("Invalid format for 'entrustEncKeyType' in the main policy certificate", ex);
                }
            }
        }
        // The algorithm always comes from this one setting; the definitions can only raise the key
        // length, never change the algorithm.
        String userEncKeyType = clientSettings.getUserEncKeyAlgm();
        String keyAlgm = null;
        try {
            keyAlgm = stripKeyStrength(userEncKeyType);
            int len = parseKeyStrength(userEncKeyType);
            if (len > keyLength)
                keyLength = len;
        } catch (Exception ex) {
            throw new EntrustPKIXCMPException("Invalid format for 'entrustUserEncAlgm' in the main policy certificate", ex);
        }
        // Generate key-pair
        try {
            // Passes null as the third argument of the inherited newKeyPair. A failure there is
            // reported as a protocol key-pair error.
            keyPair = newKeyPair(keyAlgm, keyLength, null);
        } catch (GeneralSecurityException ex) {
            throw new EntrustPKIXCMPException("Unable to generate protocol encryption key-pair", ex);
        }
    }

    // ---------------------------------------------------------------------
    // event certificate validation
    // ---------------------------------------------------------------------
    private void verifyEventCertificate(AttributeCertificate eventCert, X509Certificate verCert, EntrustEventIdentifier eventId, Name userDN) throws EntrustPKIXCMPException {
        // Accepts the event certificate only if four checks pass, in this order. It must be within
        // its validity period (with the two-hour start skew). Its authority key id must equal the
        // verification certificate's subject key id. Its holder must name the directory name
        // 'cn=partitionN, ' followed by userDN. Its signature must verify under the verification
        // certificate's public key. For partition 3 and a DN 'o=x', the expected holder is
        // 'cn=partition3, o=x'.
        try {
            checkValidityPeriod(eventCert.getNotBeforeTime(), eventCert.getNotAfterTime());

            SubjectKeyIdentifier verCertSki = null;
            AuthorityKeyIdentifier eventCertAki = null;
            try {
                verCertSki = (SubjectKeyIdentifier) verCert.getExtension(SubjectKeyIdentifier.oid);
                eventCertAki = (AuthorityKeyIdentifier) eventCert.getExtension(AuthorityKeyIdentifier.oid);
            } catch (Exception ex) {
                throw new EntrustPKIXCMPException("Unable to extract extensions from the certificate", ex);
            }
            // verify Ski of ver cert and Aki of event cert are non-null and are same.
            if (verCertSki == null || eventCertAki == null)
                throw new EntrustPKIXCMPException("Must be signed with the event-verification-certificate");

            // The identifiers are compared as raw bytes. A missing extension or a missing
            // key-identifier field is treated the same as a mismatch.
            byte[] verCertSkiValid = verCertSki.get();
            byte[] eventCertAkiValue = eventCertAki.getKeyIdentifier();
            if (verCertSkiValid == null || eventCertAkiValue == null || !Arrays.equals(verCertSkiValid, eventCertAkiValue))
                throw new EntrustPKIXCMPException("Must be signed with the event-verification-certificate");
    
            int partition = eventId.getEventPartition().intValue();
    
            // The partition number comes from eventId, so the holder check ties the certificate to
            // the event the caller asked about.
            Name partition2 = new Name("cn=partition" + partition + ", " + userDN);

            GeneralNames names = eventCert.getHolder().getEntityName();
            if (names == null)
                throw new EntrustPKIXCMPException("Invalid holder (owner), must contain DN '" + partition2 + "'");

            // Scans the holder names for the first directory name equal to the expected DN. A
            // matching directory name breaks out of the switch with generalName kept. A
            // non-matching one falls through to default, as does any other name type, and clears
            // generalName so the scan goes on. After the loop, generalName is non-null only if a
            // match was found.
            Enumeration enumeration = names.getNames();
            GeneralName generalName = null;
            while (enumeration.hasMoreElements()) {
                generalName = (GeneralName) enumeration.nextElement();
                switch (generalName.getType()) {
                    case GeneralName.directoryName:
                        if (partition2.equals(generalName.getName()))
                            break;
                    default:
                        generalName = null;
                }
                if (generalName != null)
                    break;
            }
            if (generalName == null)
                throw new EntrustPKIXCMPException("Invalid holder (owner), must contain DN '" + partition2 + "'");
            
            // Verify signature
            try {
                // The signature is checked last, after the structural checks.
                eventCert.verify(verCert.getPublicKey());
            } catch (GeneralSecurityException ex) {
                throw new EntrustPKIXCMPException("Unable to verify using the event verification certificate", ex);
            }
        } catch (EntrustPKIXCMPException ex) {
            // Any failure above is rewrapped with the event certificate's serial number.
            throw new EntrustPKIXCMPException("An invalid event-certificate '" + eventCert.getSerialNumber() + "' was received", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private void verifyEventVerCert(X509Certificate verCert, Name caDN, ValidationInfo certVerifier) throws EntrustPKIXCMPException {
        // Accepts the verification certificate only if five checks pass. It must be within its
        // validity period and list the event-signing purpose in its extended key usage. It must
        // also name caDN as issuer, be marked as a CA in basic constraints, and validate against
        // certVerifier's certificate store. Each failure is rewrapped with the certificate's
        // serial number.
        try {
            checkValidityPeriod(verCert.getNotBefore(), verCert.getNotAfter());

            ExtendedKeyUsage extKeyUsage = null;
            try {
                extKeyUsage = (ExtendedKeyUsage) verCert.getExtension(ExtendedKeyUsage.oid);
            } catch (Exception ex) {
                throw new EntrustPKIXCMPException("Unable to extract extensions from the certificate", ex);
            }
            if (extKeyUsage == null)
                throw new EntrustPKIXCMPException("Must contain the 'entrustEventSigning' extend key-usage");

            ObjectID[] keyPurposes = extKeyUsage.getKeyPurposeIDs();
            int len = keyPurposes.length;
            // Linear search for the event-signing purpose; ending with i == len means the purpose
            // is absent.
            int i = 0;
            while (i < len && !keyPurposes[i].equals(eventSigningPurposeOid))
                i += 1;
            if (i == len)
                throw new EntrustPKIXCMPException("Must contain the 'entrustEventSigning' extend key-usage");

            Principal issuerDN = verCert.getIssuerDN();
            // Compares the issuer Principal with caDN using equals; processEventServerStatus
            // passes the CA certificate's subject as caDN.
            if (!issuerDN.equals(caDN))
                throw new EntrustPKIXCMPException("Must be issued by the user's CA; issuer = '" + issuerDN + "', expected '" + caDN + "'");

            BasicConstraints basicConstraints = null;
            try {
                basicConstraints = (BasicConstraints) verCert.getExtension(BasicConstraints.oid);
            } catch (Exception ex) {
                throw new EntrustPKIXCMPException("Unable to extract extensions from the certificate", ex);
            }

            // A missing basic-constraints extension counts the same as not being a CA.
            if (basicConstraints == null || !basicConstraints.ca())
                throw new EntrustPKIXCMPException("Must be a CA certificate");

            // Validate against the certificate store
            try {
                // Chain validation is left to the certificate store, and its
                // CertificationException becomes the cause of the rethrown error.
                certVerifier.getCertificateStore().validate(verCert);
            } catch (CertificationException ex) {
                throw new EntrustPKIXCMPException("Verification/Validation failed", ex);
            }
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("An invalid event-verification-certificate '" + verCert.getSerialNumber() + "' was received", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private BigInteger extractEventIndicator(AttributeCertificate eventCert, EntrustEventIdentifier eventId) throws EntrustPKIXCMPException {
        // Reads the event-list attribute, decodes its first value as an EntrustEventList, and
        // returns one 4-bit entry chosen by the 1-based event position in eventId. Any further
        // attribute values are ignored.
        try {
            Attribute eventListAttr = eventCert.getAttribute(EntrustEventList.oid);
            if (eventListAttr == null)
                throw new EntrustPKIXCMPException("The event certificate does not contain an event list");
    
            ASN1Object[] eventListAttrValues = eventListAttr.getValue();
            if (eventListAttrValues == null || eventListAttrValues.length == 0)
                throw new EntrustPKIXCMPException("The event certificate contains an empty event list");
    
            byte[] eventList = null;
            try {
                eventList = new EntrustEventList(eventListAttrValues[0]).getEventList();
            } catch (CodingException ex) {
                throw new EntrustPKIXCMPException("Unable to extract the event list from the event certificate", ex);
            }
    
            // Each byte holds two 4-bit entries, the even position in the high nibble
            int eventPosition = eventId.getEventPosition().intValue() - 1;
            int shift = 0;
            int value = 0;
            try {
                // Position p becomes 0-based index p-1, and two entries share each byte, so the
                // byte index is (p-1) >> 1. Position 4 gives index 3 and byte 1; position 1 gives
                // index 0 and byte 0. A position past the end of the list, or below 1, raises the
                // array exception caught here.
                value = (int) eventList[eventPosition >> 1];
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new EntrustPKIXCMPException("The event certificate does not contain an entry that corresponds to eventPosition = " + eventPosition);
            }
    
            // An even 0-based index selects the high nibble (shift 4) and an odd one the low
            // nibble (shift 0). Index 3 is odd, so position 4 reads the low nibble of byte 1.
            if ((eventPosition & 0x1) == 0)
                shift = 4;
    
            // Casting the byte to int sign-extends it, but masking with 0xF after the shift
            // removes those extra bits. Byte 0xA5 is -91 as an int, -91 >> 4 is -6, and -6 & 0xF
            // is 0xA, which is the high nibble.
            return BigInteger.valueOf((value >> shift) & 0xF);
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Unable to extract the event indicator from the event certificate", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    EntrustCertDefnList getCertDefnList(PKIHeader pkiHeader) throws EntrustPKIXCMPException {
        // Decodes the EntrustCertDefnList from the general info in the response header. The
        // response handlers use it to map each returned certificate, by CertId, to its certificate
        // type and definition. If the entry is absent or cannot be decoded, response handling
        // stops.
        InfoTypeAndValue infoElement = pkiHeader.getGeneralInfo(EntrustCertDefnList.oid);
        if (infoElement == null)
            throw new EntrustPKIXCMPException("The EntrustCertDefnList general information is missing from the PKI header");
        EntrustCertDefnList entrustCertDefns = null;
        try {
            entrustCertDefns = new EntrustCertDefnList(infoElement.getValue());
        } catch (CodingException ex) {
            throw new EntrustPKIXCMPException("An invalid format of the EntrustCertDefnList general information was found in the PKI header", ex);
        }
        return entrustCertDefns;
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private void extractKeysFromKeyRecRep(CertReqMsg[] requests, KeyRecRepContent keyRecRepContent, EntrustCertDefnList entrustCertDefns, boolean backupReturn, Map keyInjectionMap) throws EntrustPKIXCMPException {
        // Turns a key-recovery-style response into KeyInfo entries in a new requestList. When
        // backupReturn is true, the key history must hold at least one entry per backed-up
        // definition; when false, at least as many certificates as requests must come back. A
        // non-null keyInjectionMap leaves private keys encrypted in the KeyInfo and skips
        // backed-up keys whose definition is not being injected.
        int requestCount = requests.length;
        // When nothing is requested, the builders send a single CertReqMsg with an empty template
        // and no Controls. That case counts as zero requests, so every returned key counts as
        // recovered from backup.
        if (requestCount == 1 && requests[0].getCertReq().getControls() == null) {
            // the request was empty, which is indicated by a single CertReqMsg with Controls == null
            requestCount = 0;
        }

        try {
            // The overall status, checked by the inherited checkStatus, is verified before any
            // content is read.
            checkStatus(keyRecRepContent.getStatus());

            CertifiedKeyPair[] keyPairs = keyRecRepContent.getKeyPairHist();
            X509Certificate sigCert = keyRecRepContent.getNewSigCert();
            int keyPairCount = 0;
            if (keyPairs != null)
                keyPairCount = keyPairs.length;
            // responseCount also counts the new signing certificate, because it answers a request
            // just as a key-history entry does.
            int responseCount = keyPairCount;
            if (sigCert != null)
                responseCount += 1;

            if (backupReturn) {
                // Counts the definitions that require key backup; a key history shorter than that
                // count fails the response.
                Iterator iterator = certTypeSettings.getCertdefns();
                int keyBackupCount = 0;
                EntrustCertDefnSettings certdefn;
                while (iterator.hasNext()) {
                    certdefn = (EntrustCertDefnSettings) iterator.next();
                    if (certdefn.isKeyBackup())
                        keyBackupCount += 1;
                }
                if (keyPairCount < keyBackupCount)
                    throw new EntrustPKIXCMPException("The response must contain at least as many keys/certificates as there are certificate definition policies that specify key-backup: found = " + keyPairCount + ", expected = " + keyBackupCount);
            }
            else {
                if (responseCount < requestCount)
                    throw new EntrustPKIXCMPException("The response must contain at least as many keys/certificates as were requested: found = " + keyPairCount + ", expected = " + requestCount);
            }
            // requestList is replaced, not appended to, so entries from an earlier transaction are
            // dropped and addKeyInfo only supersedes entries from this response.
            requestList = new ArrayList(responseCount);

            KeyInfo sigKeyInfo = null;
            PrivateKey sigKey = null;
            // A new signing certificate outside the key history is accepted only when exactly one
            // request was sent. That request must be for a client-generated definition whose usage
            // is not encryption. Its private key must be found locally, or its definition must be
            // in the injection map.
            if (sigCert != null) {
                // Get and verify the certificate-type-and-definition-id
                EntrustNewCertDefn newCertDefn = entrustCertDefns.getReturnedCertInfo(new CertId(sigCert));
                if (newCertDefn == null)
                    throw new EntrustPKIXCMPException("The verification certificate '" + sigCert.getSerialNumber() + "' was received for which an EntrustCertDefnList entry does not exist");
                EntrustCertTypeAndDefn typeAndDefn = newCertDefn.getTypeAndDefn();
                if (typeAndDefn == null)
                    throw new EntrustPKIXCMPException("The verification certificate '" + sigCert.getSerialNumber() + "' was received for which the certificate-type and certificate-definition is unknown");
                EntrustCertInfoId certdefn = typeAndDefn.getCertDefnId();
                EntrustCertDefnSettings certdefnSettings = certTypeSettings.getCertdefn(certdefn);
                if (certdefnSettings == null)
                    throw new RuntimeException("Logic error: Unknown certificate-definition policy found in response'" + certdefn.toMessageString() + "'");

                // The certificate request must be for a client-generated key, and only one per request
                try {
                    if (requestCount != 1)
                        throw new EntrustPKIXCMPException("The request contains " + requestCount + " certificate requests");
                    if (certdefnSettings.getKeyUsage().equalsIgnoreCase("encryption"))
                        throw new EntrustPKIXCMPException("The certificate request was not for a verification certificate");
                    if (!certdefnSettings.isKeyClientGen())
                        throw new EntrustPKIXCMPException("The certificate request was for server-generated keys");
                } catch (EntrustPKIXCMPException ex) {
                    throw new EntrustPKIXCMPException("The response contains a verification certificate, which was not expected; a verification certificate is only expected in response to a request that contains a single certificate request for a client-generated no-backup key/certificate", ex);
                }

                // Tries encPrivateKeys and then sigPrivateKeys, because buildCertReqMsg stores
                // each key in only one of them, chosen by usage.
                sigKey = (PrivateKey) encPrivateKeys.get(certdefnSettings.getCertdefn());
                if (sigKey == null)
                    sigKey = (PrivateKey) sigPrivateKeys.get(certdefnSettings.getCertdefn());
                if (sigKey == null) {
                    // The private key for the new signing certificate must be held locally unless
                    // a key was injected for its definition.
                    if (keyInjectionMap == null || keyInjectionMap.get(certdefn) == null) {
                        throw new RuntimeException("Logic Error: Unable to find the client-generated private-key");
                    }
                }

                // Create the corresponding KeyInfo object
                sigKeyInfo = new KeyInfo(sigKey, null, sigCert);
                // The signing entry is built now but added only after the key history, so
                // addKeyInfo numbers it after every history entry of the same definition.
                KeyInfoAttributes keyAttribs = (KeyInfoAttributes) sigKeyInfo.getAttributes();
                keyAttribs.setTypeAndDefn(typeAndDefn);
                keyAttribs.setSuperseded(Boolean.FALSE);
                keyAttribs.setRenewalCount(new Integer(0));
            }

            // The keys/certificates returned from backup are expected first, followed by the ones that were requested
            int recoveredKeyCount = responseCount - requestCount;

            // Iterate through all key-pairs
            for (int idx = 0; idx < keyPairCount; idx++) {

                // Entries come backups first, then answers to requests, with recoveredKeyCount =
                // responseCount - requestCount. With 3 history entries, no signing certificate and
                // 1 request, indices 0 and 1 are backups and index 2 answers the request. With 2
                // history entries plus a signing certificate and 1 request, both history entries
                // are backups.
                boolean backupKey = idx < recoveredKeyCount;

                // Get the certificate
                CertOrEncCert certOrEncCert = keyPairs[idx].getCertOrEncCert();
                X509Certificate cert = null;

                // A non-zero type means the certificate arrived as an EncryptedValue. That is
                // accepted only for a freshly requested certificate, and only when keys are not
                // being injected.
                if (certOrEncCert.getType() != 0) {
                    // Certificates recovered from backup are expected in plain-text
                    if (backupKey) {
                        throw new EntrustPKIXCMPException("A certificate being recovered from backup was received in encrypted format, expected plain-text format");
                    }

                    if (keyInjectionMap != null) {
                        throw new EntrustPKIXCMPException("Key injection is not supported for a user with any no-backup client generated private decryption keys");
                    }

                    // Decrypt the certificate with the first key that works
                    EncryptedValue encCert = (EncryptedValue) certOrEncCert.getValue();
                    byte[] plainEncCert = null;
                    // Tries each key in sigPrivateKeys, the map that holds keys of
                    // encryption-usage definitions, and keeps the first result that decrypts.
                    // Failures for single keys are swallowed; only failure with every key is
                    // reported. HashMap iteration order is unspecified, so with several keys the
                    // trial order is not fixed.
                    for (Iterator iterator = this.sigPrivateKeys.values().iterator(); iterator.hasNext();) {
                        try {
                            plainEncCert = BaseTransaction.decryptValue(encCert, (PrivateKey) iterator.next());
                            break;
                        } catch (EntrustPKIXCMPException ex) {
                        }
                    }
                    if (plainEncCert == null)
                        throw new EntrustPKIXCMPException("Unable to decrypt one of the user's latest encryption certificates with any of the user's client-generated encryption keys");

                    // Build Java X509Certificate from encoded bytes
                    try {
                        cert = new X509Certificate(plainEncCert);
                    }
                    catch (CertificateException ex) {
                        throw new EntrustPKIXCMPException("Invalid certificate received", ex);
                    }
                    // Finds the request that carried this certificate's public key by comparing
                    // encoded forms, and records the certificate hash under that request's id for
                    // the confirmation. If no request template matches, no hash is recorded and
                    // processing continues.
                    for (int i = 0; i < requestCount; i++) {
                        CertRequest request = requests[i].getCertReq();
                        CertTemplate template = request.getCertTemplate();
                        Key publicKey = template.getPublicKey();
                        if (publicKey != null) {
                            if (Arrays.equals(publicKey.getEncoded(), cert.getPublicKey().getEncoded())) {
                                addEncCertHash(cert, request.getCertReqId());
                                break;
                            }
                        }
                    }
                }
                else {
                    // Type zero holds the certificate itself, which is cast without further
                    // checks.
                    cert = (X509Certificate) certOrEncCert.getValue();
                }

                // Get and verify the certificate-type-and-definition
                EntrustNewCertDefn newCertDefn = entrustCertDefns.getReturnedCertInfo(new CertId(cert));
                if (newCertDefn == null)
                    throw new EntrustPKIXCMPException("The certificate '" + cert.getSerialNumber() + "' was received for which an EntrustCertDefnList entry does not exist");

                EntrustCertTypeAndDefn typeAndDefn = newCertDefn.getTypeAndDefn();
                EntrustCertInfoId certdefn = null;
                EntrustCertDefnSettings certdefnSettings = null;
                // A known type-and-definition that is not configured locally is tolerated only for
                // backup keys, and certdefnSettings stays null for them.
                if (typeAndDefn != null) {
                    certdefn = typeAndDefn.getCertDefnId();
                    certdefnSettings = (EntrustCertDefnSettings) certTypeSettings.getCertdefn(certdefn);
                    // Only a key returned from backup may have an unknown certificate-definition
                    if (!backupKey && certdefnSettings == null) {
                        throw new RuntimeException("Logic error: Unknown certificate-definition policy found in response'" + certdefn.toMessageString() + "'");
                    }
                }
                else {
                    if (!backupKey) {
                        throw new EntrustPKIXCMPException("The certificate '" + cert.getSerialNumber() + "', which was not returned from backup, was received for which the certificate-type and certificate-definition is unknown");
                    }

                    // Replace the missing typeAndDefn with the unknown certificate typeAndDefn
                    typeAndDefn = unknownTypeAndDefn;
                    certdefn = typeAndDefn.getCertDefnId();
                }

                // When injecting, skip keys returned from backup that are not being injected
                if (backupKey && keyInjectionMap != null && !keyInjectionMap.containsKey(certdefn)) {
                    // Keys skipped here never reach requestList, so addKeyInfo neither counts them
                    // nor supersedes anything with them.
                    continue;
                }

                KeyBackupInfo keyBackupInfo = null;
                // keyBackupInfo stays null when not injecting, or when this definition has no
                // injection entry. Below, it decides whether a locally generated key is used.
                if (keyInjectionMap != null) {
                    keyBackupInfo = (KeyBackupInfo) keyInjectionMap.get(certdefn);
                }

                PrivateKey privateKey = null;
                EncryptedValue encryptedPrivateKey = keyPairs[idx].getPrivateKey();
                try {
                    // A response without a private key is valid only for a freshly requested
                    // client-generated key; backups and server-generated keys must carry one. In
                    // that case the local key is used, unless an injected public key replaced
                    // local generation, and then privateKey stays null.
                    if (encryptedPrivateKey == null) {
                        if (backupKey || (certdefnSettings != null && !certdefnSettings.isKeyClientGen()))
                            throw new EntrustPKIXCMPException("A private key was not found in the response, but required");
                        // Use the locally generated key unless a public key was injected
                        if (certdefnSettings.isKeyClientGen() && (keyBackupInfo == null || keyBackupInfo.getPublicKey() == null) ) {
                            privateKey = (PrivateKey) encPrivateKeys.get(certdefnSettings.getCertdefn());
                            if (privateKey == null) {
                                privateKey = (PrivateKey) sigPrivateKeys.get(certdefnSettings.getCertdefn());
                                if (privateKey == null) {
                                    throw new RuntimeException("Logic Error: Unable to find the client-generated private-key");
                                }
                            }                        
                        }
                    }
                    else {
                        // The opposite case: a private key returned for a fresh client-generated
                        // key is accepted only when its definition has key backup.
                        if (!backupKey && ( certdefnSettings != null && certdefnSettings.isKeyClientGen() == true ) && !certdefnSettings.isKeyBackup())
                            throw new EntrustPKIXCMPException("A private key was found in the response, but not expected");
                        // Does the user need to decrypt the private-key?
                        if (keyInjectionMap == null) {
                            // decrypt the private key with the protocol encryption key
                            byte[] data = null;
                            try {
                                // Decrypts with the protocol key pair generated by the request
                                // builder, so this same instance must have built the request. When
                                // injecting, this step is skipped and only encryptedPrivateKey is
                                // stored.
                                data = BaseTransaction.decryptValue(encryptedPrivateKey, keyPair.getPrivate());
                            } catch (EntrustPKIXCMPException ex) {
                                throw new EntrustPKIXCMPException("Failed to decrypt the encrypted private key", ex);
                            }
                            String keyAlgorithm = cert.getPublicKey().getAlgorithm();
                            try {
                                // The algorithm passed to createPrivateKey is the one of the
                                // certificate's public key.
                                privateKey = createPrivateKey(data, keyAlgorithm);
                            } catch (InvalidKeyException ex) {
                                throw new EntrustPKIXCMPException("Invalid private key received", ex);
                            }
                        }
                    }
                } catch (EntrustPKIXCMPException ex) {
                    throw new EntrustPKIXCMPException("A error occured while parsing the private key that corresponds to certificate '" + cert.getSerialNumber() + "'", ex);
                }

                // Create the KeyInfo object
                KeyInfo keyInfo = new KeyInfo(privateKey, encryptedPrivateKey, cert);
                // Both the plain key and the encrypted form are stored, and either may be null, so
                // callers can tell a still-encrypted injected key from a decrypted one.
                KeyInfoAttributes keyAttribs = (KeyInfoAttributes) keyInfo.getAttributes();
                keyAttribs.setTypeAndDefn(typeAndDefn);
                // Entries are added in response order, so for a repeated definition each later
                // entry supersedes the earlier ones.
                addKeyInfo(keyInfo);
            }
            if (sigKeyInfo != null) {
                // Added last, which makes the new signing certificate the newest entry for its
                // definition.
                addKeyInfo(sigKeyInfo);
            }

            // Get the current CA certificate
            findCaCertificate(keyRecRepContent.getCaCerts());
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    void handleCertResponse(CertReqMsg[] inReqMsgs, CertRepMessage certRepMsg, Map keyInjectionMap) throws EntrustPKIXCMPException {
        // Pairs each sent CertReqMsg with its CertResponse by certReqId and checks the status. It
        // then gets the certificate and private key according to the definition's usage and key
        // origin, and appends one KeyInfo per request to a new requestList in request order. The
        // counts must match exactly, and any failure aborts the whole response.
        try {
            CertResponse[] certResponses = certRepMsg.getResponse();
            int requestCount = inReqMsgs.length;
            int requestIdx = 0;
            int responseCount = certResponses.length;

            // Check response count
            if (requestCount != responseCount)
                throw new EntrustPKIXCMPException("Wrong number of certificate responses received; expecting one certificate response for every certificate request sent: found = " + responseCount + ", expected = " + requestCount);

            requestList = new ArrayList(responseCount);
            CertResponse certResponse = null;

            // Iterate through messages
            while (requestIdx < requestCount) {
                certResponse = null;

                // Get the certificate-request-id
                CertReqMsg inCertReqMsg = inReqMsgs[requestIdx];
                BigInteger certReqId = inCertReqMsg.getCertReq().getCertReqId();

                // Get the certificate-response
                if (certReqId.compareTo(certResponses[requestIdx].getCertReqId()) != 0) {
                    // The response at the same index is used when its id matches. Otherwise all
                    // responses are searched and the first one with that id wins. requestIdx
                    // advances only after a KeyInfo has been added.
                    for (int i = 0; i < responseCount; i++) {
                        if (certReqId.compareTo(certResponses[i].getCertReqId()) == 0) {
                            certResponse = certResponses[i];
                            break;
                        }
                    }
                    if (certResponse == null)
                        throw new EntrustPKIXCMPException("A certificate response was not received for the certificate request sent with ID = " + certReqId);
                }
                else {
                    certResponse = certResponses[requestIdx];
                }

                // Get the certificate-type-and-definition-id from the request, which will correspond to the response
                EntrustCertInfoId certdefn = null;
                try {
                    // Reads back the type-and-definition control that buildCertReqMsg puts in
                    // every non-empty request. A request without it is treated as a programming
                    // error rather than a server error, hence the RuntimeException.
                    EntrustCertTypeAndDefn inCertTypeAndDefn = new EntrustCertTypeAndDefn(inCertReqMsg.getCertReq().getControls().getControl(EntrustCertTypeAndDefn.oid).getValue());
                    certdefn = inCertTypeAndDefn.getCertDefnId();
                } catch (Exception ex) {
                    throw new RuntimeException("Logic error: Unable to extract EntrustCertTypeAndDefn control from the request '" + certReqId + "'");
                }

                // Retrieve the policy settings that correspond to the response
                EntrustCertDefnSettings certdefnSettings = certTypeSettings.getCertdefn(certdefn);
                if (certdefnSettings == null)
                    throw new RuntimeException("Logic error: Response '" + certReqId + "' corresponds to an unknown certificate-definition policy '" + certdefn.toMessageString() + "'");

                try {
                    checkStatus(certResponse.getStatus());

                    // Check if the response contains the certificate
                    CertifiedKeyPair certifiedKeyPair = certResponse.getCertifiedKeyPair();
                    CertOrEncCert certOrEncCert;
                    try {
                        certOrEncCert = certifiedKeyPair.getCertOrEncCert();
                    } catch (NullPointerException ex) {
                        throw new EntrustPKIXCMPException("The response does not contain a certificate", ex);
                    }
    
                    // Get the client-generated private key
                    PrivateKey certPrivKey = null;

                    // A client-generated key is looked up locally unless its definition is being
                    // injected; in that case certPrivKey stays null.
                    if (certdefnSettings.isKeyClientGen() && ( keyInjectionMap == null || keyInjectionMap.get(certdefn) == null)) {

                        certPrivKey = (PrivateKey) encPrivateKeys.get(certdefnSettings.getCertdefn());
                        if (certPrivKey == null) {
                            certPrivKey = (PrivateKey) sigPrivateKeys.get(certdefnSettings.getCertdefn());
                            if (certPrivKey == null) {
                                throw new RuntimeException("Logic Error: Unable to find the client-generated private key");
                            }
                        }
                    }
                    X509Certificate cert = null;
                    if (certdefnSettings.getKeyUsage().equalsIgnoreCase("encryption")) {
                        // An encryption-usage certificate of type 1 arrives encrypted. It is
                        // decrypted with the private key generated for this request, and its hash
                        // is recorded in encCertPop under this request's id.
                        if (certOrEncCert.getType() == 1) {
                            // An injected definition has no local private key to decrypt with, so
                            // that combination is rejected.
                            if (keyInjectionMap != null) {
                                if (keyInjectionMap.get(certdefn) != null) {
                                    throw new EntrustPKIXCMPException("Key injection is not supported for users with any not backed up client generated private decryption keys when proof-of-possession checking is enabled at the EASM");
                                }
                            }
                            // Decrypt the certificate
                            EncryptedValue encCert = (EncryptedValue) certOrEncCert.getValue();
                            byte[] plainEncCert = null;
                            try {
                                // Use the private-key generated for this response
                                plainEncCert = decryptValue(encCert, certPrivKey);
                            } catch (EntrustPKIXCMPException ex) {
                                throw new EntrustPKIXCMPException("Failed to decrypt the encrypted encryption certificate", ex);
                            }
    
                            // Build Java X509Certificate from encoded bytes
                            try {
                                cert = new X509Certificate(plainEncCert);
                            }
                            catch (CertificateException ex) {
                                throw new EntrustPKIXCMPException("Invalid encryption certificate received", ex);
                            }
                            addEncCertHash(cert, certReqId);
                        }
                        else {
                            cert = (X509Certificate) certOrEncCert.getValue();
                        }
                    }
                    else {
                        // Certificates for any other usage must arrive in plain form.
                        if (certOrEncCert.getType() == 0) {
                            cert = (X509Certificate) certOrEncCert.getValue();
                        }
                        else {
                            throw new EntrustPKIXCMPException("The verification certificate was received in encrypted format, expected plaintext format");
                        }
                    }

                    // Server-Generated: The response must contain the corresponding private-key
                    EncryptedValue serverKey = null;
                    // A server-generated definition must return its private key. It is decrypted
                    // with the protocol key pair unless keys are being injected, in which case
                    // only the encrypted form is kept.
                    if (!certdefnSettings.isKeyClientGen()) {
                        serverKey = certifiedKeyPair.getPrivateKey();
                        if (serverKey == null)
                            throw new EntrustPKIXCMPException("The certificate response for did not contain the private key, however, one was expected");

                        // Does the user need to decrypt the private-key?
                        if (keyInjectionMap == null) {
                            byte[] data = null;
                            try {
                                // Use the client's private-key
                                data = decryptValue(serverKey, keyPair.getPrivate());
                            } catch (EntrustPKIXCMPException ex) {
                                throw new EntrustPKIXCMPException("Failed to decrypt the encrypted server-generated private key", ex);
                            }
                            String keyAlgorithm = cert.getPublicKey().getAlgorithm();
                            try {
                                certPrivKey = createPrivateKey(data, keyAlgorithm);
                            } catch (InvalidKeyException ex) {
                                throw new EntrustPKIXCMPException("Invalid server-generated private key received", ex);
                            }
                        }
                    }

                    // Create the KeyInfo object
                    KeyInfo keyInfo = new KeyInfo(certPrivKey, serverKey, cert);
                    // Unlike the recovery path, these entries are appended directly rather than
                    // through addKeyInfo, so nothing is superseded and each renewal count starts
                    // at zero.
                    KeyInfoAttributes keyAttribs = (KeyInfoAttributes) keyInfo.getAttributes();
                    keyAttribs.setCertType(userSettings.getCertType());
                    keyAttribs.setCertDefn(certdefnSettings.getCertdefn());
                    keyAttribs.setSuperseded(Boolean.FALSE);
                    keyAttribs.setRenewalCount(new Integer(0));
                    requestList.add(keyInfo);
                    // Next response
                    requestIdx += 1;
                } catch (EntrustPKIXCMPException ex) {
                    throw new EntrustPKIXCMPException("There is a problem with certificate response '" + certReqId + "', corresponding to certificate-definition '" + certdefn.toMessageString() + "'", ex);
                }
            }

            // Get the current CA certificate
            findCaCertificate(certRepMsg.getCaPubs());
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Unable to extract keys and certificates from response", ex);
        }
    }

    // ---------------------------------------------------------------------
    // event certificate validation
    // ---------------------------------------------------------------------
    private void processEventServerStatus(PKIMessage sentMessage, PKIMessage receivedMessage, EntrustEventIdentifier eventId, X509Certificate inEventVerCert, ValidationInfo certVerifier, X509Certificate caCert) throws EntrustPKIXCMPException {
        // Verify the CMP response
        validateResponse(sentMessage, receivedMessage, (SecureStringBuffer) null, (ValidationInfo) null);

        // Extract event server response information
        InfoTypeAndValue[] infoElements = (InfoTypeAndValue[]) ((PKIBody) receivedMessage.getBody()).getValue();
        // Validates the event-server reply without a certificate verifier. It collects the event
        // certificate, and possibly a new verification certificate, from the general-message
        // items, and verifies both against the CA certificate. Only then does it set
        // eventIndicator, so the indicator is never taken from an unverified certificate.
        AttributeCertificate eventCert = null;
        X509Certificate verCert = inEventVerCert;
        try {
            int count = infoElements.length;
            // Items with no value are skipped and items of other types are ignored; a later item
            // of the same type overwrites an earlier one.
            for (int i = 0; i < count; i++) {
                ObjectID type = ((InfoTypeAndValue) infoElements[i]).getType();
                ASN1Object elementValue = ((InfoTypeAndValue) infoElements[i]).getValue();
                if (elementValue == null)
                    continue; // skip this entry

                if (type.equals(EntrustEventCertificate.oid)) {
                    eventCert = new EntrustEventCertificate(elementValue).getEventCertificate();
                }
                else if (type.equals(EntrustEventVerCert.oid)) {
                    // store the returned event-verification-certificate
                    verCert = new EntrustEventVerCert(elementValue).getEventVerCert();
                    // Stored before it is verified, so if verification below fails this field
                    // still holds the returned certificate.
                    this.eventVerCert = verCert;
                }
            }
        } catch (CodingException ex) {
            throw new EntrustPKIXCMPException("Unable to extract the information from the event-server-status response", ex);
        }

        // Check whether the event certificate has been requested and received
        try {
            // If the caller supplied a verification certificate and the server returned none, the
            // caller's certificate is used.
            if (eventCert == null)
                throw new Exception("Entrust Event Certificate");
            if (verCert == null)
                throw new Exception("Entrust Event Verification Certificate");
        } catch (Exception ex) {
            throw new EntrustPKIXCMPException("'" + ex.getMessage() + " 'was requested by not returned by the Event Server");
        }

        // Verify the event-verification-certificate
        Name caDN = (Name) caCert.getSubjectDN();
        verifyEventVerCert(verCert, caDN, certVerifier);

        // Verify the event certificate
        verifyEventCertificate(eventCert, verCert, eventId, caDN);

        // Extract the event indicator
        eventIndicator = extractEventIndicator(eventCert, eventId);
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private void processCompleteUserExportResponse(PKIMessage sentMessage, PKIMessage receivedMessage, ValidationInfo certVerifier) throws EntrustPKIXCMPException {
        // Verify the CMP response
        validateResponse(sentMessage, receivedMessage, (SecureStringBuffer) null, certVerifier);

        // Retrieve the PKI body
        PKIBody pkiBody = (PKIBody) sentMessage.getBody();

        // Extract request information
        CertReqMsg[] inReqMsgs = (CertReqMsg[]) pkiBody.getValue();

        // Extract response information
        pkiBody = (PKIBody) receivedMessage.getBody();
        // After validating against certVerifier, reads the requests from the message this class
        // built and extracts keys with backupReturn true and no injection. Every backed-up
        // definition must therefore be returned.
        KeyRecRepContent keyRecRepContent = (KeyRecRepContent) pkiBody.getValue();
        EntrustCertDefnList entrustCertDefns = getCertDefnList(receivedMessage.getHeader());

        extractKeysFromKeyRecRep(inReqMsgs, keyRecRepContent, entrustCertDefns, true, null);
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private void processCertStoreSyncResponse(PKIMessage sentMessage, PKIMessage receivedMessage, ValidationInfo certVerifier) throws EntrustPKIXCMPException {
        // Verify the CMP response
        validateResponse(sentMessage, receivedMessage, (SecureStringBuffer) null, certVerifier);

        // Retrieve the PKI body
        PKIBody pkiBody = (PKIBody) sentMessage.getBody();

        // Extract request information
        CertReqMsg[] inReqMsgs = (CertReqMsg[]) pkiBody.getValue();

        // Extract response information
        pkiBody = (PKIBody) receivedMessage.getBody();
        // Processed exactly like the complete-user-export response; the single empty request from
        // buildCertStoreSyncRequest counts as zero requests.
        KeyRecRepContent keyRecRepContent = (KeyRecRepContent) pkiBody.getValue();
        EntrustCertDefnList entrustCertDefns = getCertDefnList(receivedMessage.getHeader());

        extractKeysFromKeyRecRep(inReqMsgs, keyRecRepContent, entrustCertDefns, true, null);
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private void processInitResponse(PKIMessage sentMessage, PKIMessage receivedMessage, ValidationInfo certVerifier) throws EntrustPKIXCMPException {
        // Verify the CMP response
        validateResponse(sentMessage, receivedMessage, (SecureStringBuffer) null, certVerifier);

        // Retrieve the PKI body
        PKIBody pkiBody = (PKIBody) sentMessage.getBody();

        // Extract request information
        CertReqMsg[] inReqMsgs = (CertReqMsg[]) pkiBody.getValue();

        // Extract response information
        pkiBody = (PKIBody) receivedMessage.getBody();
        // Handed to handleCertResponse, which expects one response per request and no key
        // injection.
        CertRepMessage certRepMsg = (CertRepMessage) pkiBody.getValue();

        handleCertResponse(inReqMsgs, certRepMsg, null);
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    void handleRecoveryResponse(PKIMessage sentMessage, PKIMessage receivedMessage, SecureStringBuffer authCode, Map keyInjectionMap) throws EntrustPKIXCMPException {
        // Verify the CMP response
        validateResponse(sentMessage, receivedMessage, authCode, (ValidationInfo) null);

        // Retrieve the PKI body
        PKIBody pkiBody = (PKIBody) sentMessage.getBody();

        // Extract request information
        CertReqMsg[] inReqMsgs = (CertReqMsg[]) pkiBody.getValue();

        // Extract response information
        pkiBody = (PKIBody) receivedMessage.getBody();
        // Validated with the authorization code instead of a certificate verifier, then extracted
        // with backupReturn false and the caller's injection map.
        KeyRecRepContent keyRecRepContent = (KeyRecRepContent) pkiBody.getValue();
        EntrustCertDefnList entrustCertDefns = getCertDefnList(receivedMessage.getHeader());

        extractKeysFromKeyRecRep(inReqMsgs, keyRecRepContent, entrustCertDefns, false, keyInjectionMap);
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private CertReqMsg buildCertReqMsg(int idx, EntrustCertDefnSettings certdefnSettings, SecureStringBuffer authCode, Principal subjectDN, KeyInfo keyInfo, EntrustReqReason requestReason, KeyBackupInfo keyBackupInfo) throws EntrustPKIXCMPException {
        try {
            // Builds one request for a certificate definition. It covers the key pair (generated
            // or injected), the certificate template, and controls for type-and-definition,
            // archive options, the old certificate and the reason. For non-encryption usages it
            // adds a proof of possession. idx becomes the certReqId that handleCertResponse later
            // matches against.
            EntrustCertInfoId certdefn = certdefnSettings.getCertdefn();
            String keyUsage = certdefnSettings.getKeyUsage();
            // Every usage other than encryption, including a combined one, counts as signing here
            // and gets a proof of possession.
            boolean isSigningCert = !keyUsage.equalsIgnoreCase("encryption");
            KeyPair keyPair = null;
            PublicKey publicKey = null;
            // Client-Generated: Generate a new key-pair
            if (certdefnSettings.isKeyClientGen()) {
                // Is the public-key injected
                if (keyBackupInfo != null) {
                    // An injected public key replaces local generation, and then no private key is
                    // stored in either map.
                    publicKey = keyBackupInfo.getPublicKey();
                }

                if (publicKey == null) {
                    String keyType = certdefnSettings.getKeyType();
                    if (keyType == null) {
                        if (keyUsage.equalsIgnoreCase("verification"))
                            keyType = clientSettings.getSigningKeyType();
                        else
                            keyType = clientSettings.getEncryptionKeyType();
                    }
                    String keyAlgm = null;
                    int keyLength = 0;
                    try {
                        keyAlgm = stripKeyStrength(keyType);
                        keyLength = parseKeyStrength(keyType);
                    } catch (Exception ex) {
                        if (certdefnSettings.getKeyType() != null)
                            throw new EntrustPKIXCMPException("Invalid format for 'entrustCertDefnKeyType' in the certificate-definition policy certificate", ex);
                        if (keyUsage.equalsIgnoreCase("verification"))
                            throw new EntrustPKIXCMPException("Invalid format for 'entrustSignKeyType' in the role policy certificate", ex);
                        throw new EntrustPKIXCMPException("Invalid format for 'entrustEncKeyType' in the main policy certificate", ex);
                    }
    
                    // keyInfo is null except during key updates, where it is the entry being
                    // replaced.
                    keyPair = generateUserKeyPair(keyAlgm, keyLength, keyUsage, keyInfo);
                    publicKey = keyPair.getPublic();
                    
                    // Keys of non-encryption definitions go into encPrivateKeys and encryption
                    // keys into sigPrivateKeys. The response handlers search both maps, and the
                    // encrypted-certificate path searches sigPrivateKeys.
                    if (isSigningCert)
                        encPrivateKeys.put(certdefnSettings.getCertdefn(), keyPair.getPrivate());
                    else
                        sigPrivateKeys.put(certdefnSettings.getCertdefn(), keyPair.getPrivate());
                }
            }

            // Create and add the public-key to the certificate-template
            CertTemplate certTemplate = new CertTemplate();
            // Only the version, the public key and, below, a KeyUsage extension are set in the
            // template; no subject or validity is set here.
            certTemplate.setVersion(2);

            if (publicKey != null)
                certTemplate.setPublicKey(publicKey);

            // A KeyUsage extension is added only when the definition has no key-usage policy
            // attribute. The value is 4 for encryption, 1 for verification, and 5, the bitwise OR
            // of those two, for any other usage.
            if (certdefnSettings.getAttribute(ObjectID.EntrustCertDefn.keyUsagePolicy) == null){
                // Add the certificates KeyUsage extension
                String key = certdefnSettings.getKeyUsage();
                try {
                    if (key.equalsIgnoreCase("encryption")) {
                        certTemplate.addExtension(new KeyUsage(4));
                    }
                    else if (key.equalsIgnoreCase("verification")) {
                        certTemplate.addExtension(new KeyUsage(1));
                    }
                    else {
                        certTemplate.addExtension(new KeyUsage(5));
                    }
                }
                catch (X509ExtensionException ex) {
                    throw new RuntimeException("Logic error:" + ex.toString());
                }
            }

            // Create the certificate-request
            CertRequest certRequest = new CertRequest(BigInteger.valueOf(idx), certTemplate);

            // Create and add Controls to the certificate-request
            EntrustCertTypeAndDefn typeAndDefn = new EntrustCertTypeAndDefn(certdefn);
            // Every request carries this control. The response handlers decode it to find the
            // definition, and without it handleCertResponse raises a logic error.
            typeAndDefn.setCertTypeId(certTypeSettings.getCerttype());
            Controls controls = new Controls(new AttributeTypeAndValue(EntrustCertTypeAndDefn.oid, typeAndDefn.toASN1Object()));

            PKIArchiveOptions options = null;

            // Does the user wish to return a client-generated key that requires backup?
            if (publicKey != null && certdefnSettings.isKeyBackup()) {
                // Does the user wish to inject a key
                if (keyBackupInfo != null && keyBackupInfo.getPublicKey() != null) {
                    // No encrypted private key is available for an injected key
                    byte[] encodedValue = null;
                    if (encodedValue == null)
                        throw new EntrustPKIXCMPException("A client-generated key that requires backup was injected, but the required encrypted private key was not injected");
                    options = new PKIArchiveOptions(0, encodedValue);
                }
                else {
                    // A locally generated key that needs backup is encrypted by encryptValue to
                    // the CA encryption certificate's public key and sent inside the archive
                    // options.
                    EncryptedValue value = null;
                    Key privateKey = keyPair.getPrivate();
                    try {
                        // Only the toolkit's own PrivateKey type reports a type. Other key classes
                        // fail the cast and skip this check, and a key reported as a token key is
                        // refused.
                        String type = ((com.solrator.toolkit.security.provider.PrivateKey) privateKey).getType();
                        if (type.equals("TokenPrivateKey"))
                            throw new EntrustPKIXCMPException("A client-generated private key that requires backup was found; this case is not supported for keys that were generated on tokens since private key material can never be extracted from a token");
                    } catch (ClassCastException ex) {
                    }
                    // Encrypt the private-key
                    try {
                        value = encryptValue(privateKey.getEncoded(), symmAlgorithm, caEncryptionCert.getPublicKey());
                    } catch (EntrustPKIXCMPException ex) {
                        throw new EntrustPKIXCMPException("Unable to encrypt the client-generated private key that requires backup", ex);
                    }
                    options = new PKIArchiveOptions(0, value);
                }
            }
            else {
                // Server-Generated, or the user does not wish to return their client-generated key
                options = new PKIArchiveOptions(2, new Boolean(certdefnSettings.isKeyBackup()));
            }

            // Archive options are added in every case: either the encrypted private key, or just
            // the definition's backup flag as a Boolean.
            controls.addControl(options);

            // Add the id of the certificate being replaced
            if (keyInfo != null)
                controls.addControl(new OldCertId(keyInfo.getCertificate()));

            // A reason passed for this request takes precedence over the one-shot field; with
            // neither, no reason control is added.
            if (requestReason != null)
                controls.addControl(new AttributeTypeAndValue(EntrustReqReason.oid, requestReason.toASN1Object()));
            else if (this.requestReason != null)
                controls.addControl(new AttributeTypeAndValue(EntrustReqReason.oid, this.requestReason.toASN1Object()));

            certRequest.setControls(controls);

            CertReqMsg certReqMsg = new CertReqMsg(certRequest);

            // Client-Generated Signature Certificate: find or create the proof-of-possession
            if (isSigningCert) {
                ProofOfPossession popo = null;
                // An injected verification key must come with its own proof of possession, because
                // no private key is at hand to sign one. Otherwise the inherited
                // createProofOfPossession builds it from the new key pair, authCode and subjectDN.
                if (keyBackupInfo != null && keyBackupInfo.getPublicKey() != null) {
                    POPOSigningKey popoSigningKey = keyBackupInfo.getPOPOSigningKey();

                    if (popoSigningKey == null) {
                        throw new EntrustPKIXCMPException("A client-generated public verification key was injected, but the required proof-of-possession was not injected");
                    }

                    popo = new ProofOfPossession(1, popoSigningKey);
                }
                else {
                    popo = createProofOfPossession(keyPair, authCode, subjectDN);
                }

                certReqMsg.setPOP(popo);
            }

            return certReqMsg;
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Error occured while generating a certificate request that corresponds to the '" + certdefnSettings.getCertdefn().toMessageString() + "' certificate-definition policy", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    PKIMessage buildErrorMessage(String errorDetails) throws EntrustPKIXCMPException {
        // Builds and protects an error message for the server. The header comes from the reference
        // number when one is set; otherwise it comes from the CMP signing certificate plus the
        // event identifier. Protection is a password MAC over the DER encoding when authCode is
        // set, and otherwise a signature with the CMP signing key.
        try {
            PKIHeader pkiHeader = null;
            if (refNum != null) {
                // Header based on the reference number
                pkiHeader = createHeader(refNum, (X509Certificate) null, (Name) null, (Name) null);
            }
            else {
                // Header based on the CMP signing certificate
                pkiHeader = createHeader((SecureStringBuffer) null, cmpSigningKeyInfo.getCertificate(), userDN, caDN);
                // With no reference number, the header identifies the user by certificate and
                // carries the event identifier, as the initialized-user request builders do.
                pkiHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));
            }

            // Build the ErrorMsgContent
            ErrorMsgContent errorMsgContent = new ErrorMsgContent(new PKIStatusInfo(2));
            errorMsgContent.setErrorCode(sentinelValue);
            errorMsgContent.addErrorDetails(errorDetails);

            // build the PKIBody
            PKIBody pkiBody = new PKIBody(23, errorMsgContent);

            // build the response PKIMessage, protect and return it
            PKIMessage errorMsg = new PKIMessage(pkiHeader, pkiBody);
            // The protection covers the encoding of the complete message as built, before the
            // protection itself is attached.
            byte[] encodedData = DerCoder.encode(errorMsg.toASN1Object());
    
            // authCode is the inherited field; when it is null, cmpSigningKeyInfo must hold a
            // private key for signing.
            if ( authCode != null ) {            
                int protectionAlgm = pkiHeader.getProtectionAlg();
                errorMsg.setProtection(computePasswordMac( encodedData, authCode.toUSASCIIByteArray(), protectionAlgm ));
             }
            else {
                byte[] signature = signData(encodedData, cmpSigningKeyInfo.getPrivateKey());
                errorMsg.setProtection(signature);
            }

            return errorMsg;
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Unable to generate the error", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    PKIMessage buildConfirmationMessage() throws EntrustPKIXCMPException {
        // Uses the same header and protection choices as buildErrorMessage, with an empty body.
        // The encCertPop hashes gathered while handling the response are added to the header. It
        // must therefore run after the response has been processed and before the next request
        // builder resets encCertPop.
        try {
            PKIHeader pkiHeader = null;
            if (refNum != null) {
                // Header based on the reference number
                pkiHeader = createHeader(refNum, (X509Certificate) null, (Name) null, (Name) null);
            }
            else {
                // Header based on the CMP signing certificate
                pkiHeader = createHeader((SecureStringBuffer) null, cmpSigningKeyInfo.getCertificate(), userDN, caDN);
                pkiHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));
            }

            // add the encCertPop into header when present
            if (encCertPop != null) {
                pkiHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEncCertPOP.oid, encCertPop.toASN1Object()));
            }

            // build the PKIBody
            PKIBody pkiBody = new PKIBody(19, null);

            // build the response PKIMessage, protect and return it
            PKIMessage confMsg = new PKIMessage(pkiHeader, pkiBody);
            byte[] encodedData = DerCoder.encode(confMsg.toASN1Object());
    
            if ( authCode != null ) {            
                int protectionAlgm = pkiHeader.getProtectionAlg();
                confMsg.setProtection(computePasswordMac( encodedData, authCode.toUSASCIIByteArray(), protectionAlgm ));
             }
            else {
                byte[] signature = signData(encodedData, cmpSigningKeyInfo.getPrivateKey());
                confMsg.setProtection(signature);
            }

            return confMsg;
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Unable to generate the confirmation", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private PKIMessage buildEventServerStatusRequest(EntrustEventIdentifier eventId, X509Certificate verCert) {
        // Build CMP header
        Name emptyName = new Name();
        // Sender and recipient are both an empty directory name, and this message gets no
        // signature or MAC here.
        GeneralName genName = new GeneralName(GeneralName.directoryName, emptyName);
        PKIHeader pkiHeader = new PKIHeader(genName, genName);
        pkiHeader.addGeneralInfo(applicationInfo);

        // Build CMP body
        ArrayList entrustGenMsgContent = new ArrayList();
        entrustGenMsgContent.add(new InfoTypeAndValue(EntrustEventCertificate.oid));
        // Asks for the verification certificate only when the caller has none;
        // processEventServerStatus then falls back to the caller's certificate.
        if (verCert == null) {
            entrustGenMsgContent.add(new InfoTypeAndValue(EntrustEventVerCert.oid));
        }
        // The event identifier is always the last item.
        entrustGenMsgContent.add(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventId.toASN1Object()));
        InfoTypeAndValue[] itvs = (InfoTypeAndValue[]) entrustGenMsgContent.toArray(new InfoTypeAndValue[entrustGenMsgContent.size()]);
        PKIBody pkiBody = new PKIBody(21, itvs);

        return new PKIMessage(pkiHeader, pkiBody);
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private PKIMessage buildCompleteUserExportRequest(KeyInfo keyInfo) throws EntrustPKIXCMPException {
        // Starts a new transaction with 16 random nonce bytes, a cleared response nonce and a new
        // transaction id. It sends one request per definition except server-generated ones with
        // backup, adds the protocol encryption key, and signs the whole message with keyInfo's
        // private key.
        try {
            // Generate a new nonce
            requestNonce = new byte[16];
            random.nextBytes(requestNonce);
            responseNonce = null;

            // Generate a new transaction-id
            byte[] number = new byte[4];
            random.nextBytes(number);
            // The id is four random bytes read as a signed integer, made non-negative and written
            // as decimal ASCII; bytes FF FF FF FB read as -5 and give the id '5'. Values range
            // from 0 to 2147483648, so the id has at most ten digits.
            BigInteger bigInt = new BigInteger(number);
            bigInt = bigInt.abs();
            transactionId = Util.toASCIIBytes(bigInt.toString());

            PKIHeader pkiHeader = createHeader((SecureStringBuffer) null, keyInfo.getCertificate(), userDN, caDN);
            pkiHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));

            // Create the hashmaps
            encPrivateKeys = new HashMap();
            // Fresh maps and a null encCertPop keep keys and hashes from an earlier transaction
            // out of this one's response handling.
            sigPrivateKeys = new HashMap();
            encCertPop = null;

            // Create the certificate-request-messages
            ArrayList reqMessages = new ArrayList(certTypeSettings.countCertdefns());
            Iterator iterator = certTypeSettings.getCertdefns();
            int cRMIdx = 0;
            EntrustCertDefnSettings certdefnSettings = null;
            while (iterator.hasNext()) {
                certdefnSettings = (EntrustCertDefnSettings) iterator.next();
                // Skip server-generated keys that are backed up
                if (certdefnSettings.isKeyBackup() && (!certdefnSettings.isKeyBackup() || !certdefnSettings.isKeyClientGen()))
                    continue;

                // The skip condition above reduces to: key backup required and key not
                // client-generated. cRMIdx gives consecutive request ids 0, 1, 2 over the
                // definitions that are kept.
                reqMessages.add(buildCertReqMsg(cRMIdx++, certdefnSettings, (SecureStringBuffer) null, keyInfo.getCertificate().getSubjectDN(), null, null, null));
            }

            // If no C(R)MF messages have been added then the user has chosen to recover no keys, so add an empty Certificate-Request-Message
            if (cRMIdx == 0) {
                // The empty request has id zero, an empty template and no controls, which
                // extractKeysFromKeyRecRep reads as a request for nothing.
                reqMessages.add(new CertReqMsg(new CertRequest(BigInteger.ZERO, new CertTemplate())));
            }

            // Add Entrust protocol encryption key
            initProtocolKeyPair(true);
            try {
                // The public key's encoding is decoded back to ASN.1 so it can be embedded as the
                // header's protocol-encryption-key value.
                ASN1Object asn1Object = DerCoder.decode(keyPair.getPublic().getEncoded());
                pkiHeader.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, asn1Object));
            } catch (CodingException ex) {
                throw new EntrustPKIXCMPException("Unable to add the client protocol encryption key to the PKI header", ex);
            }

            PKIBody pkiBody = new PKIBody(9, reqMessages.toArray(new CertReqMsg[reqMessages.size()]));
            PKIMessage pkiMessage = new PKIMessage(pkiHeader, pkiBody);
            // Signing happens last, once the header is complete, because the protection covers the
            // encoded header and body.
            byte[] signature = signData(DerCoder.encode(pkiMessage.toASN1Object()), keyInfo.getPrivateKey());
            pkiMessage.setProtection(signature);
            return pkiMessage;
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Unable to generate the 'complete user export' request", ex);
        } finally {
            // Runs on both success and failure, so a reason set by setRequestReason never carries
            // over to a later request.
            requestReason = null;
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private PKIMessage buildCertStoreSyncRequest(KeyInfo keyInfo) throws EntrustPKIXCMPException {
        // Works like the complete-user-export request but always sends one empty request, so the
        // whole key history in the response is treated as recovered keys.
        try {
            // Generate a new nonce
            requestNonce = new byte[16];
            random.nextBytes(requestNonce);
            responseNonce = null;

            // Generate a new transaction-id
            byte[] number = new byte[4];
            random.nextBytes(number);
            BigInteger bigInt = new BigInteger(number);
            bigInt = bigInt.abs();
            transactionId = Util.toASCIIBytes(bigInt.toString());

            PKIHeader pkiHeader = createHeader((SecureStringBuffer) null, keyInfo.getCertificate(), userDN, caDN);
            pkiHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));

            // Create the hashmaps
            encPrivateKeys = new HashMap();
            sigPrivateKeys = new HashMap();
            encCertPop = null;

            // Create the single, empty certificate-request-message
            CertReqMsg certReqMsg = new CertReqMsg(new CertRequest(BigInteger.ZERO, new CertTemplate()));

            // Add Entrust protocol encryption key
            initProtocolKeyPair(true);
            try {
                // initProtocolKeyPair(true) sizes the key to the largest strength among the
                // definitions, because the key history may hold a key of any definition.
                ASN1Object asn1Object = DerCoder.decode(keyPair.getPublic().getEncoded());
                pkiHeader.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, asn1Object));
            } catch (CodingException ex) {
                throw new EntrustPKIXCMPException("Unable to add the client protocol encryption key to the PKI header", ex);
            }

            PKIBody pkiBody = new PKIBody(9, new CertReqMsg[] { certReqMsg });
            PKIMessage pkiMessage = new PKIMessage(pkiHeader, pkiBody);
            byte[] signature = signData(DerCoder.encode(pkiMessage.toASN1Object()), keyInfo.getPrivateKey());
            pkiMessage.setProtection(signature);
            return pkiMessage;
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Unable to generate the certificate-store-synchronization request", ex);
        } finally {
            requestReason = null;
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    PKIMessage buildKeyUpdateRequest(List requestInfo, List requestReasons, KeyInfo keyInfo) throws EntrustPKIXCMPException {
        // Builds a key-update request signed with keyInfo's private key. It holds one CertReqMsg
        // per requestInfo entry, each paired with the matching entry of requestReasons when that
        // list is given.
        try {
            // Generate a new nonce
            requestNonce = new byte[16];
            random.nextBytes(requestNonce);
            responseNonce = null;

            // Generate a new transaction-id
            byte[] number = new byte[4];
            random.nextBytes(number);
            BigInteger bigInt = new BigInteger(number);
            bigInt = bigInt.abs();
            transactionId = Util.toASCIIBytes(bigInt.toString());

            PKIHeader pkiHeader = createHeader((SecureStringBuffer) null, keyInfo.getCertificate(), userDN, caDN);
            pkiHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));

            // When requestReasons is non-null it must be at least as long as requestInfo;
            // requestKeyUpdateWithReasons checks that the two are equal in length.
            int size = requestInfo.size();

            // Create the hashmaps
            encPrivateKeys = new HashMap();
            sigPrivateKeys = new HashMap();
            encCertPop = null;

            // Create the certificate-request-messages
            CertReqMsg[] reqMessages = new CertReqMsg[size];
            EntrustCertInfoId certdefn = null;
            EntrustCertDefnSettings certdefnSettings = null;
            KeyInfo oldKeyInfo = null;
            // This local shadows the field inside the try block. The finally block lies outside
            // that scope, so it clears the field.
            EntrustReqReason requestReason = null;
            boolean includeKeys = false;
            Object reqInfo = null;
            for (int i = 0; i < size; i++) {
                reqInfo = requestInfo.get(i);

                // Get the certificate-definition-id
                oldKeyInfo = null;
                try {
                    // Each entry is either a KeyInfo, whose stored definition is used and which is
                    // sent as the old certificate, or an EntrustCertInfoId, detected by the failed
                    // cast. oldKeyInfo was reset just before, so it stays null for an id entry.
                    oldKeyInfo = (KeyInfo) reqInfo;
                    certdefn = ((KeyInfoAttributes) oldKeyInfo.getAttributes()).getCertDefn();
                } catch (ClassCastException ex) {
                    certdefn = (EntrustCertInfoId) reqInfo;
                }

                // Retrieve the certificate-definition settings
                certdefnSettings = (EntrustCertDefnSettings) certTypeSettings.getCertdefn(certdefn);
                if (certdefnSettings == null)
                    throw new EntrustPKIXCMPException("One of the keys being updated has an unknown certificate definition policy '" + certdefn.toMessageString() + "'");

                // Build the CertReqMsg
                requestReason = null;
                if (requestReasons != null)
                    requestReason = (EntrustReqReason) requestReasons.get(i);
                reqMessages[i] = buildCertReqMsg(i, certdefnSettings, (SecureStringBuffer) null, keyInfo.getCertificate().getSubjectDN(), oldKeyInfo, requestReason, null);

                // Only server-generated definitions need the protocol encryption key, to receive
                // their private keys.
                if (!certdefnSettings.isKeyClientGen())
                    includeKeys = true;
            }

            // Create and add Entrust protocol encryption key
            if (includeKeys) {
                // Called with false, so the key size is the larger of 1024 and the user-encryption
                // setting's strength.
                initProtocolKeyPair(false);
                try {
                    ASN1Object encodedData = DerCoder.decode(keyPair.getPublic().getEncoded());
                    pkiHeader.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, encodedData));
                } catch (CodingException ex) {
                    throw new EntrustPKIXCMPException("Unable to add client protocol encryption key to the PKI header", ex);
                }
            }

            // Build the PKI body
            PKIBody pkiBody = new PKIBody(7, reqMessages);
            PKIMessage pkiMessage = new PKIMessage(pkiHeader, pkiBody);
            byte[] signature = signData(DerCoder.encode(pkiMessage.toASN1Object()), keyInfo.getPrivateKey());
            pkiMessage.setProtection(signature);
            return pkiMessage;
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Unable to generate the key-update request", ex);
        } finally {
            requestReason = null;
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    PKIMessage buildKeyUpdateRequestNoReasons(List requestInfo, KeyInfo keyInfo) throws EntrustPKIXCMPException {
        // Same as buildKeyUpdateRequest with no per-request reasons, so only the one-shot field
        // can supply a reason.
        return buildKeyUpdateRequest(requestInfo, null, keyInfo);
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    private PKIMessage buildKeyCertificationRequest(EntrustCertInfoId[] certDefns, KeyInfo keyInfo) throws EntrustPKIXCMPException {
        // Requests new certificates for the given definitions, with request ids equal to array
        // positions and no old certificates or reasons, signed with keyInfo's private key. The
        // protocol key is added only when some definition is server-generated.
        try {
            // Generate a new nonce
            requestNonce = new byte[16];
            random.nextBytes(requestNonce);
            responseNonce = null;

            // Generate a new transaction-id
            byte[] number = new byte[4];
            random.nextBytes(number);
            BigInteger bigInt = new BigInteger(number);
            bigInt = bigInt.abs();
            transactionId = Util.toASCIIBytes(bigInt.toString());

            PKIHeader pkiHeader = createHeader((SecureStringBuffer) null, keyInfo.getCertificate(), userDN, caDN);
            pkiHeader.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, eventIdentifier.toASN1Object()));

            // An empty array gives a body with no requests; requestKeyCertification only checks
            // for null.
            int size = certDefns.length;

            // Create the hashmaps
            encPrivateKeys = new HashMap();
            sigPrivateKeys = new HashMap();
            encCertPop = null;

            // Create the certificate-request-messages
            CertReqMsg[] reqMessages = new CertReqMsg[size];
            EntrustCertInfoId certdefn = null;
            EntrustCertDefnSettings certdefnSettings = null;
            boolean includeKeys = false;
            for (int i = 0; i < size; i++) {
                // Get the certificate-definition
                certdefn = certDefns[i];

                // Retrieve the certificate-definition settings
                certdefnSettings = (EntrustCertDefnSettings) certTypeSettings.getCertdefn(certdefn);
                if (certdefnSettings == null)
                    throw new EntrustPKIXCMPException("One of the keys being certified has an unknown certificate definition policy '" + certdefn.toMessageString() + "'");

                // Build the CertReqMsg
                reqMessages[i] = buildCertReqMsg(i, certdefnSettings, (SecureStringBuffer) null, keyInfo.getCertificate().getSubjectDN(), null, null, null);
                if (!certdefnSettings.isKeyClientGen())
                    includeKeys = true;
            }

            // Create and add Entrust protocol encryption key
            if (includeKeys) {
                initProtocolKeyPair(false);
                try {
                    ASN1Object encodedData = DerCoder.decode(keyPair.getPublic().getEncoded());
                    pkiHeader.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, encodedData));
                } catch (CodingException ex) {
                    throw new EntrustPKIXCMPException("Unable to add client protocol encryption key to the PKI header", ex);
                }
            }

            // Build the PKI body
            PKIBody pkiBody = new PKIBody(2, reqMessages);
            PKIMessage pkiMessage = new PKIMessage(pkiHeader, pkiBody);
            byte[] signature = signData(DerCoder.encode(pkiMessage.toASN1Object()), keyInfo.getPrivateKey());
            pkiMessage.setProtection(signature);
            return pkiMessage;
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Unable to generate the key-certification request", ex);
        } finally {
            requestReason = null;
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    PKIMessage buildKeyRecoveryRequest(SecureStringBuffer refNum, SecureStringBuffer authCode, Map keyInjectionMap, X509Certificate keyInjectionEncCert) throws EntrustPKIXCMPException {
        // Builds a recovery request whose header comes from refNum and which is protected by a
        // password MAC from authCode. With an injection map, only definitions in the map are
        // requested and the protocol key must come from keyInjectionEncCert. Without one, a fresh
        // protocol key pair is generated.
        try {
            // Generate a new nonce
            requestNonce = new byte[16];
            random.nextBytes(requestNonce);
            responseNonce = null;

            // Generate a new transaction-id
            byte[] number = new byte[4];
            random.nextBytes(number);
            BigInteger bigInt = new BigInteger(number);
            bigInt = bigInt.abs();
            transactionId = Util.toASCIIBytes(bigInt.toString());

            PKIHeader pkiHeader = createHeader(refNum, (X509Certificate) null, (Name) null, (Name) null);

            // Create the hashmaps
            encPrivateKeys = new HashMap();
            sigPrivateKeys = new HashMap();
            encCertPop = null;

            // Iterate through all certificate-definitions
            ArrayList reqMessages = new ArrayList(certTypeSettings.countCertdefns());
            int cRMIdx = 0;
            Iterator iterator = certTypeSettings.getCertdefns();
            EntrustCertDefnSettings certdefnSettings = null;
            while (iterator.hasNext()) {
                certdefnSettings = (EntrustCertDefnSettings) iterator.next();
                EntrustCertInfoId certdefn = certdefnSettings.getCertdefn();
                KeyBackupInfo keyInfo = null;

                // Is the user injecting the key?
                if (keyInjectionMap != null) {
                    keyInfo = (KeyBackupInfo) keyInjectionMap.get(certdefn);

                    // A definition missing from the injection map is not requested at all.
                    if (keyInfo == null) {
                        continue;
                    }
                }

                // Skip server-generated keys that are backed up
                if (certdefnSettings.isKeyBackup() && (!certdefnSettings.isKeyBackup() || !certdefnSettings.isKeyClientGen()))
                    continue;

                // Build a new CertRequestMessage
                reqMessages.add(buildCertReqMsg(cRMIdx++, certdefnSettings, authCode, null, null, null, keyInfo));
            }

            // If no C(R)MR messages have been added then the user has chosen to recover no keys, so add an empty Certificate-Request-Message
            if (cRMIdx == 0) {
                reqMessages.add(new CertReqMsg(new CertRequest(BigInteger.ZERO, new CertTemplate())));
            }

            // Add Entrust protocol encryption key
            Key key = null;
            // A supplied encryption certificate is used even without an injection map, and then no
            // new keyPair is generated here.
            if (keyInjectionEncCert != null) {
                key = keyInjectionEncCert.getPublicKey();
            }
            else if (keyInjectionMap != null) {
                throw new EntrustPKIXCMPException("The client protocol encryption certificate must be provided when injecting keys");
            }
            else {
                // With false, the key size comes only from the user-encryption setting, with 1024
                // as the minimum.
                initProtocolKeyPair(false);
                key = keyPair.getPublic();
            }
            
            try {
                ASN1Object asn1Object = DerCoder.decode(key.getEncoded());
                pkiHeader.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, asn1Object));
            } catch (CodingException ex) {
                throw new EntrustPKIXCMPException("Unable to add client protocol encryption key to the PKI header", ex);
            }

            // Create the request message with the password-authentication-code
            PKIBody pkiBody = new PKIBody(9, reqMessages.toArray(new CertReqMsg[reqMessages.size()]));
            PKIMessage pkiMessage = new PKIMessage(pkiHeader, pkiBody);
            // authCode is required here: its bytes key the MAC, and it is dereferenced without a
            // null check.
            byte[] macValue = computePasswordMac(DerCoder.encode(pkiMessage.toASN1Object()), authCode.toUSASCIIByteArray(), pkiHeader.getProtectionAlg());
            pkiMessage.setProtection(macValue);
            return pkiMessage;
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Unable to generate the key-recovery request", ex);
        } finally {
            requestReason = null;
        }
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    PKIMessage buildInitializationRequest(SecureStringBuffer refNum, SecureStringBuffer authCode, Map keyInjectionMap, X509Certificate keyInjectionEncCert) throws EntrustPKIXCMPException {
        // Builds an initialization request for every configured definition, or only the injected
        // ones, protected by a password MAC from authCode. Unlike recovery, it does not skip
        // backed-up server-generated definitions. It adds a protocol encryption key only when some
        // requested definition is server-generated.
        try {
            // Generate a new nonce
            requestNonce = new byte[16];
            random.nextBytes(requestNonce);
            responseNonce = null;

            // Generate a new transaction-id
            byte[] number = new byte[4];
            random.nextBytes(number);
            BigInteger bigInt = new BigInteger(number);
            bigInt = bigInt.abs();
            transactionId = Util.toASCIIBytes(bigInt.toString());

            PKIHeader pkiHeader = createHeader(refNum, (X509Certificate) null, (Name) null, (Name) null);

            // Create the hashmaps
            encPrivateKeys = new HashMap();
            sigPrivateKeys = new HashMap();
            encCertPop = null;

            // Iterate through the supported certificate-definitions
            ArrayList reqMessages = new ArrayList(certTypeSettings.countCertdefns());
            int cRMIdx = 0;

            // Set when a server-generated key is requested, which needs the protocol encryption key
            boolean injectedKeysExist = false;

            Iterator iterator = certTypeSettings.getCertdefns();
            EntrustCertDefnSettings certdefnSettings = null;
            while (iterator.hasNext()) {
                certdefnSettings = (EntrustCertDefnSettings) iterator.next();
                EntrustCertInfoId certdefn = certdefnSettings.getCertdefn();
                KeyBackupInfo keyInfo = null;
                
                // Get the injected key information if we are injecting it
                if (keyInjectionMap != null) {
                    // The injection map is keyed by definition id; a definition without an entry
                    // is left out of the request.
                    keyInfo = (KeyBackupInfo) keyInjectionMap.get(certdefn);

                    if (keyInfo == null)
                        continue;
                }

                // Build a new CertRequestMessage
                reqMessages.add(buildCertReqMsg(cRMIdx++, certdefnSettings, authCode, null, null, null, keyInfo));

                if (!certdefnSettings.isKeyClientGen()) {
                    // The flag is set for any requested definition that is not client-generated,
                    // because handleCertResponse decrypts those private keys with the protocol key
                    // pair.
                    injectedKeysExist = true;
                }
            }

            // Add the protocol encryption key to the PKI header
            if (injectedKeysExist) {
                Key key = null;
                // With injection, the protocol key must come from the supplied certificate;
                // without it, a fresh pair is generated.
                if (keyInjectionEncCert != null) {
                    key = keyInjectionEncCert.getPublicKey();
                }
                else if (keyInjectionMap != null) {
                    throw new EntrustPKIXCMPException("The client protocol encryption certificate must be provided when injecting keys for a user that has one or more server generated keys");
                }
                else {
                    initProtocolKeyPair(false);
                    key = keyPair.getPublic();
                }

                try {
                    ASN1Object asn1Object = DerCoder.decode(key.getEncoded());
                    pkiHeader.addGeneralInfo(new InfoTypeAndValue(ProtocolEncrKey.oid, asn1Object));
                } catch (CodingException ex) {
                    throw new EntrustPKIXCMPException("Unable to add client protocol encryption key to the PKI header", ex);
                }
            }

            // Create the request message with the password-authentication-code
            PKIBody pkiBody = new PKIBody(0, reqMessages.toArray(new CertReqMsg[reqMessages.size()]));
            PKIMessage pkiMessage = new PKIMessage(pkiHeader, pkiBody);
            byte[] macValue = computePasswordMac(DerCoder.encode(pkiMessage.toASN1Object()), authCode.toUSASCIIByteArray(), pkiHeader.getProtectionAlg());
            pkiMessage.setProtection(macValue);
            return pkiMessage;
        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("Unable to generate the initialization request", ex);
        } finally {
            requestReason = null;
        }
    }

    /**
     * Returns the verification certificate stored by the last event-server-status exchange, set
     * only when the server sent one.
     */
    X509Certificate getEventVerCert2() {
        return eventVerCert;
    } // Returns null if not set.

    /**
     * Set only after both the verification certificate and the event certificate have been
     * verified.
     */
    BigInteger getEventIndicator() {
        return eventIndicator;
    } // Returns null if not set.

    /**
     * Matches the protocolVersion that both constructors set.
     */
    int getProtocolVersion() {
        return 7;
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------
    void setRequestReason(EntrustEventReason reqReason) {

        // Wraps the reason for the next request build only, since every builder clears it
        // afterwards.
        if (reqReason == null) {
            throw new IllegalArgumentException("'requestReason' cannot be null");
        }
        this.requestReason = new EntrustReqReason(reqReason);
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------
    void requestEventServerStatus(EntrustEventIdentifier eventId, X509Certificate verCert, ValidationInfo certVerifier, X509Certificate caCert) throws EntrustPKIXCMPException {
        // Runs one complete event-server-status exchange: reset the event state, build and send
        // the request, then receive and process the reply. The transport session is ended in
        // finally whether or not the exchange succeeded, and failures are not reported to the
        // server.
        if (eventId == null)
            throw new IllegalArgumentException("'eventIdentifier' cannot be null");
        if (certVerifier == null)
            throw new IllegalArgumentException("'certVerifier' cannot be null");
        if (caCert == null)
            throw new IllegalArgumentException("'caCert' cannot be null");

        resetState();

        PKIMessage pkiMsg = null;
        try {
            pkiMsg = buildEventServerStatusRequest(eventId, verCert);

            sendPkiMessage(pkiMsg);

            PKIMessage repMsg = receiveMessage();
            processEventServerStatus(pkiMsg, repMsg, eventId, verCert, certVerifier, caCert);

        } catch (EntrustPKIXCMPException ex) {
            throw new EntrustPKIXCMPException("PKIX-CMP error during the Event Server Status", ex);
        } finally {
            managerTransport.endSession();
        }
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------
    void requestCompleteUserExport(KeyInfo keyInfo) throws EntrustPKIXCMPException {
        // Requires a completed general-message exchange (cmpSigningKeyInfo set), no results held
        // from an earlier transaction (requestList null), and definition settings. A supplied
        // keyInfo replaces the signing key for this and later transactions.
        if (cmpSigningKeyInfo == null || requestList != null) {
            throw new IllegalStateException("Before a Complete User Export transaction can be done, a General Message transaction for an initialized user must be successfully completed");
        }

        if (certTypeSettings == null) {
            throw new IllegalStateException("A Complete User Export transaction cannot be done with a pre-7.0 Entrust Security Manager");
        }

        if (keyInfo != null) {
            cmpSigningKeyInfo = keyInfo;
        }

        PKIMessage pkiMsg = null;
        try {
            pkiMsg = buildCompleteUserExportRequest(cmpSigningKeyInfo);
            sendPkiMessage(pkiMsg);
        } catch (EntrustPKIXCMPException ex) {
            // A failure while building or sending only resets the transaction; nothing is reported
            // to the server.
            resetTransaction();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Complete User Export", ex);
        }
        try {
            PKIMessage repMsg = receiveMessage();
            processCompleteUserExportResponse(pkiMsg, repMsg, certVerifier);
        } catch (EntrustPKIXCMPException ex) {
            // Errors found locally in the response are reported to the server before the reset;
            // errors that the server itself sent are not reported back.
            if (!ex.causedBySecurityManagerError()) {
                reportError(ex.getMessageChain());
            }
            resetTransaction();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Complete User Export", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------
    void requestCertStoreSync(KeyInfo keyInfo) throws EntrustPKIXCMPException {
        // Same flow as requestCompleteUserExport, except that an existing requestList does not
        // block it; the list is replaced when the response is processed.
        if (cmpSigningKeyInfo == null) {
            throw new IllegalStateException("Before a Certificate Store Synchronization transaction can be done, a General Message transaction for an initialized user must be successfully completed");
        }

        if (certTypeSettings == null) {
            throw new IllegalStateException("A Certificate Store Synchronization transaction cannot be done with a pre-7.0 Entrust Security Manager");
        }

        if (keyInfo != null) {
            cmpSigningKeyInfo = keyInfo;
        }

        PKIMessage pkiMsg = null;
        try {
            pkiMsg = buildCertStoreSyncRequest(cmpSigningKeyInfo);
            sendPkiMessage(pkiMsg);
        } catch (EntrustPKIXCMPException ex) {
            resetTransaction();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Certificate Store Synchronization", ex);
        }
        try {
            PKIMessage repMsg = receiveMessage();
            processCertStoreSyncResponse(pkiMsg, repMsg, certVerifier);
        } catch (EntrustPKIXCMPException ex) {
            if (!ex.causedBySecurityManagerError()) {
                reportError(ex.getMessageChain());
            }
            resetTransaction();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Certificate Store Synchronization", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------
    void requestKeyUpdateWithReasons(List requestInfo, List requestReasons, KeyInfo keyInfo) throws EntrustPKIXCMPException {
        // Checks the arguments before any state. requestInfo must be non-empty with no null
        // entries, each being a non-superseded KeyInfo with a certificate, or an
        // EntrustCertInfoId. requestReasons must have the same length and hold EntrustReqReason
        // objects or nulls.
        if (requestInfo == null)
            throw new IllegalArgumentException("'requestInfo' cannot be null");
        int size = requestInfo.size();
        if (size < 1)
            throw new IllegalArgumentException("'requestInfo' must contain at least on entry");
        if (requestReasons == null)
            throw new IllegalArgumentException("'requestReasons' cannot be null");
        if (size != requestReasons.size())
            throw new IllegalArgumentException("'requestReasons' must contain the same number of entries as 'currentKeyInfo'");

        // Check the integrity of the input list
        KeyInfo keyInfo2 = null;
        Iterator iterator = requestInfo.iterator();
        Object requestEntry = null;
        while (iterator.hasNext()) {
            requestEntry = iterator.next();
            if (requestEntry == null)
                throw new IllegalArgumentException("'requestInfo' entries cannot be null");
            // A non-KeyInfo entry is detected by the failed cast; an EntrustCertInfoId then passes
            // without the certificate checks.
            try {
                keyInfo2 = (KeyInfo) requestEntry;
            } catch (ClassCastException ex) {
                if (!(requestEntry == null || requestEntry instanceof EntrustCertInfoId)) {
                    throw new IllegalArgumentException("'requestInfo' must contain only EntrustKeyInfo and EntrustCertInfoId objects, found " + requestEntry.getClass());
                }
                continue;
            }
            if (keyInfo2.getCertificate() == null)
                throw new IllegalArgumentException("Every entry in 'requestInfo' must contain a certificate; key/certificate '" + keyInfo2.getLabel() + "+ does not");
            if (((KeyInfoAttributes) keyInfo2.getAttributes()).isSuperseded())
                throw new IllegalArgumentException("'requestInfo' must only contain keys/certificates that have not been superseded; however key/certificate '" + keyInfo2.getLabel() + "' indicates that it has been superseeded");
        }

        iterator = requestReasons.iterator();
        while (iterator.hasNext()) {
            requestEntry = iterator.next();
            // A null reason is allowed; that request then gets a reason control only if the
            // one-shot field is set.
            if (requestEntry != null && !(requestEntry instanceof EntrustReqReason))
                throw new IllegalArgumentException("'requestReasons' must contain only EntrustReqReason objects, found " + requestEntry.getClass());
        }

        // State is checked after the arguments, so bad arguments are reported even before
        // initialization.
        if (cmpSigningKeyInfo == null)
            throw new IllegalStateException("Before a Key-Update transaction can be done, a General Message transaction for an initialized user must be successfully completed");

        if (keyInfo != null)
            cmpSigningKeyInfo = keyInfo;

        PKIMessage pkiMsg = null;
        try {
            pkiMsg = buildKeyUpdateRequest(requestInfo, requestReasons, cmpSigningKeyInfo);
            sendPkiMessage(pkiMsg);
        } catch (EntrustPKIXCMPException ex) {
            resetTransaction();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update", ex);
        }

        try {
            PKIMessage repMsg = receiveMessage();
            // The response goes to the inherited processCertResponses together with the original
            // requestInfo.
            processCertResponses(pkiMsg, repMsg, certVerifier, requestInfo);
        } catch (EntrustPKIXCMPException ex) {
            if (!ex.causedBySecurityManagerError())
                reportError(ex.getMessageChain());
            resetTransaction();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------
    void requestKeyUpdate(List requestInfo, KeyInfo keyInfo) throws EntrustPKIXCMPException {
        // Same flow as requestKeyUpdateWithReasons without reasons, but stricter: every entry must
        // be a KeyInfo.
        if (requestInfo == null)
            throw new IllegalArgumentException("'currentKeyInfo' cannot be null");
        if (requestInfo.size() < 1)
            throw new IllegalArgumentException("'currentKeyInfo' must contain at least on entry");

        // Check the integrity of the input list
        KeyInfo keyInfo2 = null;
        Iterator iterator = requestInfo.iterator();
        Object requestEntry = null;
        while (iterator.hasNext()) {
            requestEntry = iterator.next();
            if (requestEntry == null)
                throw new IllegalArgumentException("'currentKeyInfo' entries cannot be null");
            try {
                keyInfo2 = (KeyInfo) requestEntry;
            } catch (ClassCastException ex) {
                throw new IllegalArgumentException("'currentKeyInfo' must contain only EntrustKeyInfo objects, found " + requestEntry.getClass());
            }
            if (keyInfo2.getCertificate() == null)
                throw new IllegalArgumentException("Every entry in 'currentKeyInfo' must contain a certificate; key/certificate '" + keyInfo2.getLabel() + "+ does not");
            if (((KeyInfoAttributes) keyInfo2.getAttributes()).isSuperseded())
                throw new IllegalArgumentException("'currentKeyInfo' must only contain keys/certificates that have not been superseded; however key/certificate '" + keyInfo2.getLabel() + "' indicates that it has been superseeded");
        }

        if (cmpSigningKeyInfo == null)
            throw new IllegalStateException("Before a Key-Update transaction can be done, a General Message transaction for an initialized user must be successfully completed");

        if (keyInfo != null)
            cmpSigningKeyInfo = keyInfo;

        PKIMessage pkiMsg = null;
        try {
            pkiMsg = buildKeyUpdateRequestNoReasons(requestInfo, cmpSigningKeyInfo);
            sendPkiMessage(pkiMsg);
        } catch (EntrustPKIXCMPException ex) {
            resetTransaction();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update", ex);
        }

        try {
            PKIMessage repMsg = receiveMessage();
            processCertResponses(pkiMsg, repMsg, certVerifier, requestInfo);
        } catch (EntrustPKIXCMPException ex) {
            if (!ex.causedBySecurityManagerError())
                reportError(ex.getMessageChain());
            resetTransaction();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Key Update", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------
    void requestKeyCertification(EntrustCertInfoId[] certDefns, KeyInfo keyInfo) throws EntrustPKIXCMPException {
        // Requires non-null certDefns, a completed general-message exchange and definition
        // settings; the response is processed as an initialization response.
        if (certDefns == null) {
            throw new IllegalArgumentException("'certDefns' cannot be null");
        }

        if (cmpSigningKeyInfo == null) {
            throw new IllegalStateException("Before a Key-Certification transaction can be done, a General Message transaction for an initialized user must be successfully completed");
        }

        if (certTypeSettings == null) {
            throw new IllegalStateException("A Key-Certification transaction cannot be done with a pre-7.0 Entrust Security Manager");
        }

        if (keyInfo != null) {
            cmpSigningKeyInfo = keyInfo;
        }

        PKIMessage pkiMsg = null;
        try {
            pkiMsg = buildKeyCertificationRequest(certDefns, cmpSigningKeyInfo);
            sendPkiMessage(pkiMsg);
        } catch (EntrustPKIXCMPException ex) {
            resetTransaction();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Key Certification", ex);
        }

        try {
            PKIMessage repMsg = receiveMessage();
            processInitResponse(pkiMsg, repMsg, certVerifier);
        } catch (EntrustPKIXCMPException ex) {
            if (!ex.causedBySecurityManagerError()) {
                reportError(ex.getMessageChain());
            }
            resetTransaction();
            throw new EntrustPKIXCMPException("PKIX-CMP error during Key Certification", ex);
        }
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------
    void requestEventStatusCheck(KeyInfo keyInfo, ValidationInfo certVerifier, Name caDN, Name userDN, EntrustEventIdentifier eventId) throws EntrustPKIXCMPException {
        // Delegates entirely to the inherited startInitializedSession.
        startInitializedSession(keyInfo, certVerifier, caDN, userDN, eventId);
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    UserKeyTransaction() {
        // protocolVersion is set on the base class after its constructor has run, here and in the
        // transport constructor below.
        super.protocolVersion = 7;
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    UserKeyTransaction(ManagerTransport managerTransport) {
        super(managerTransport);
        super.protocolVersion = 7;
    }

    // ---------------------------------------------------------------------
    // Transaction
    // ---------------------------------------------------------------------
    static {
        // Clones the library's AES-256-CBC identifier, so setting parameters on the copy leaves
        // the shared constant unchanged. The encoded parameters then travel with each
        // EncryptedValue through setSymmAlg.
        symmAlgorithm = (AlgorithmID) AlgorithmID.CipherAlgs.id_aes256_CBC.clone();
        byte[] ivBytes = new byte[16];
        IvParameterSpec ivParamSpec = new IvParameterSpec(ivBytes);
        symmAlgorithm.setParameters(ivParamSpec.toASN1Object());

        // Allocate the unknownTypeAndDefn object
        EntrustCertInfoId unknownCertDefn = new EntrustCertInfoId("Unknown", BigInteger.ZERO);
        // The unknown definition id doubles as the certificate-type id, so both parts of the
        // placeholder read 'Unknown' with serial zero.
        unknownTypeAndDefn = new EntrustCertTypeAndDefn(unknownCertDefn);
        unknownTypeAndDefn.setCertTypeId(unknownCertDefn);
    }
}

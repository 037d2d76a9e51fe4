package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.CAProtEncCert;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustApplicationIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilities;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertPolicy;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertType;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustClientInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustRoleId;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.PKMACValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.POPOSigningKeyInput;
import com.solrator.toolkit.asn1.crmf.ProofOfPossession;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.security.provider.ConfinablePrivateKey;
import com.solrator.toolkit.security.provider.ConfinedKey;
import com.solrator.toolkit.security.provider.ECDSAPrivateKey;
import com.solrator.toolkit.security.provider.ECDSAPublicKey;
import com.solrator.toolkit.security.provider.ECParameters;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.CAST128MacParameterSpec;
import com.solrator.toolkit.security.spec.MacParameterSpec;
import com.solrator.toolkit.security.spec.PasswordBasedMacParameterSpec;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * Subclasses supply the request builders and response handlers, while the base keeps all
 * conversation state in package-private fields that subclasses and the upgrade step read and copy
 * directly. Each request overwrites the nonce, transaction-id and salt fields that the matching
 * reply check reads, so one exchange must finish before the next one starts.
 */
abstract class BaseTransaction {
    // conversation-state members:
    // shared state
    SecureStringBuffer authCode;
    /**
     * Together with authCode above, holds the credentials of an uninitialized user.
     * startUninitializedSession sets both, and resetTransaction or a successful sendConfirmation
     * wipes and nulls them. A non-null refNum is the state test used by initialize and
     * recoverKeys, and it is one of two accepted states in sendErrorMessage and sendConfirmation.
     */
    SecureStringBuffer refNum;
    // per-transaction state (depending on the current state of the transaction)
    KeyPair keyPair;
    /**
     * Signing key and certificate of an initialized user, set by startInitializedSession and
     * nulled by resetTransaction; in the send methods' state checks it is the alternative to
     * refNum.
     */
    KeyInfo cmpSigningKeyInfo;
    /**
     * Must be null before initialize or recoverKeys and non-null before sendConfirmation;
     * resetState clears it, and processCertResponses indexes it in step with the list it is given.
     */
    ArrayList requestList;
    /**
     * Validation data used by startInitializedSession to check the certificate that signed a
     * general-message reply; resetTransaction drops it.
     */
    ValidationInfo certVerifier;
    Name userDN;
    Name caDN;
    /**
     * CA certificates from a reply's extra certs whose subject differs from the reply's sender.
     * sortExtraCerts rebuilds it for every reply whose protection is checked, and resetState sets
     * it to null.
     */
    ArrayList extraCerts;
    /**
     * Filled by sortExtraCerts, when a CA certificate's subject equals the reply's sender, or by
     * findCaCertificate; secondCaCert is set only when findCaCertificate finds a root while caCert
     * is already set.
     */
    X509Certificate caCert;
    X509Certificate secondCaCert;
    EntrustEventIdentifier eventIdentifier;
    EntrustEventInfo eventInfo;
    EntrustRoleId roleId;
    EntrustCertType certType;
    EntrustCertTypeSettings certTypeSettings;
    /**
     * Taken from the general-message reply; processGeneralResponse fails if the reply does not
     * supply it.
     */
    X509Certificate caProtEncCert;
    EntrustCapabilities capabilities;
    ClientSettings clientSettings;
    // CMS-state members:
    int protocolVersion;
    /**
     * Source of the nonces, transaction ids and salts. The transport constructor sets it and
     * upgradeSession copies it, so an object made with the no-argument constructor has none until
     * the copy. The field above, protocolVersion, controls how many info types are requested and
     * accepted.
     */
    SecureRandom random;
    ManagerTransport managerTransport;
    /**
     * Shared by all instances; only its basic-trace switch is consulted, to decide whether
     * messages are dumped to files.
     */
    private static TraceLog traceLog;
    /**
     * Number embedded in trace file names. It is static, so all instances share one sequence; it
     * starts at 1 and advances in traceMessage.
     */
    private static int fileCounter;
    /**
     * The extra certificate whose subject key identifier equals the reply header's senderKID.
     * sortExtraCerts resets and refills it for each reply, and verifyProtection needs it for
     * signature checks.
     */
    private X509Certificate cmpVerificationCert;
    /**
     * Optional key-generation hook; when null, generateUserKeyPair falls back to newKeyPair.
     */
    KeyGenerationUtil keyGenerator;
    /**
     * Explicit EC domain parameters; when set, resolveParameterSpec prefers them over parameters
     * taken from the signing certificate.
     */
    AlgorithmParameterSpec ecParameters;
    /**
     * Default key strength keyed by upper-case algorithm name, used by parseKeyStrength when the
     * algorithm string has no "-strength" suffix.
     */
    private static final HashMap keySizes;
    /**
     * MAC algorithm nested inside every password-based MAC id that createProtectionAlgorithm
     * builds; its parameters are filled in by the static initializer.
     */
    private static final AlgorithmID macAlgorithm;
    /**
     * One-way function written into the password-based MAC parameters that this class creates.
     */
    private static final AlgorithmID digestAlgorithm;
    /**
     * Identifies the password-based MAC. computePasswordMac rejects any other algorithm id, and
     * createProtectionAlgorithm and verifyProtection build ids from it.
     */
    private static ObjectID passwordBasedMacOid = new ObjectID(
            "1.2.840.113533.7.66.13", "passwordBasedMac");
    /**
     * Hash iteration count written into outgoing MAC parameters; when checking a reply,
     * computePasswordMac uses the count carried in the reply's own parameters.
     */
    private static final int iterationCount = 1000;
    /**
     * Set anew for each general message as the ASCII decimal text of a random value;
     * validateHeader rejects a reply that carries a different id.
     */
    byte[] transactionId;
    /**
     * Copied from each checked reply's sender nonce, echoed by createHeader as the recipient nonce
     * of the next request, and cleared by createGeneralMessage.
     */
    byte[] recipientNonce;
    /**
     * Random 16-byte nonce put in each header; validateHeader requires a reply's recipient nonce,
     * when present, to equal it.
     */
    byte[] senderNonce;
    /**
     * Salt from the last MAC-protected header built by this object; verifyProtection substitutes
     * it when a reply's MAC parameters carry an empty salt.
     */
    private byte[] protectionSalt;
    private static final int maxTimeSkewMillis = 300000 * 25; /* 7500000 = 125 minutes */
    /**
     * Frame header size: a 4-byte length plus a 1-byte flag. sendMessage also writes this value as
     * the flag for body types 19 and 23.
     */
    private static final byte messageHeaderLength = 5;
    private static final byte defaultFlag = 0x00;
    static final BigInteger sentinelValue = BigInteger
            .valueOf(-1558L);
    /**
     * When protocolVersion equals this value, headers get no application info, the general message
     * asks for two info types instead of eight, and processGeneralResponse stops after the two
     * required ones.
     */
    static final int version6Value = 6;
    /**
     * Initial capacity of the info-type list only; the list grows past it when eight types are
     * requested.
     */
    static final int infoCapacity = 7;
    /**
     * Byte length of each sender nonce.
     */
    static final int nonceLength = 16;
    /**
     * Byte length of every salt generated for password-based MACs, both in headers and in
     * proof-of-possession input.
     */
    static final int saltLength = 10;
    /**
     * Tag passed to GeneralName for every sender, recipient and proof-of-possession name built
     * here.
     */
    static final int directoryNameTag = 4;
    /**
     * Built once at class load and added to each header's general info unless the protocol version
     * is version 6.
     */
    static final InfoTypeAndValue applicationInfo;
    /**
     * Set as the free text of every header created by createHeader.
     */
    static final String freeText[] = { "Entrust Version 5.0",
            "Entrust User 5.0" };
    static {
        // The static block runs once per class load and fixes all shared protocol constants before
        // any instance can build a header.
        digestAlgorithm = AlgorithmID.MessageDigestAlgs.id_sha1;

        fileCounter = 1;
        traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
                "com.solrator.toolkit.credentials.EntrustPKIXCMPv1",
                "EntrustPKIXCMPv1");

        // define the application-name
        EntrustApplicationIdentifier applicationIdentifier = new EntrustApplicationIdentifier(
                new byte[] { (byte) 0x33 });
        // The identifier bytes given above are used as they stand; only the application name is
        // set on top of them before encoding.
        applicationIdentifier
                .setApplicationName("Entrust Authority(TM) Security Toolkit for the Java(R) Platform (JTK)");
        // Encoded once so every header can share the same info value instead of rebuilding it per
        // message.
        applicationInfo = new InfoTypeAndValue(
                EntrustApplicationIdentifier.oid, applicationIdentifier
                        .toASN1Object());
        // use 3DES for password based MAC
        macAlgorithm = (AlgorithmID) AlgorithmID.MacAlgs.desEDEMAC.clone();
        // The parameters go on the clone made above, so the library's shared DES-EDE MAC constant
        // itself is not modified.
        macAlgorithm.setParameters(new MacParameterSpec().toASN1Object());
        // Example: "ECDSA" with no suffix resolves to 192, and "RSA" resolves to 2048.
        keySizes = new HashMap();
        keySizes.put("RSA", new Integer(2048));
        keySizes.put("DSA", new Integer(1024));
        keySizes.put("ECDSA", new Integer(192));
    }

    // the specific message being sent/received is passed as well as it cannot be
    // determined correctly for certain specific messages (e.g. initReq will look
    // the same as pkcs10)
    void traceMessage(byte[] data, int bodyType) {
        // With basic tracing off nothing touches the file system, so the normal path has no disk
        // cost.
        if (!traceLog.isBasicTraceEnabled())
            return;
        // The name is the body type's name plus the counter, for example a type name followed by
        // "3.bin", and it is relative to the working directory, so a later message with the same
        // type and counter overwrites the earlier dump.
        String filename = PKIBody.typeName[bodyType] + (fileCounter)
                + ".bin";
        // Write failures are swallowed so that tracing cannot abort a protocol exchange.
        try {
            FileOutputStream fOut = new FileOutputStream(filename);
            fOut.write(data);
            fOut.flush();
            fOut.close();
        } catch (IOException ioe) { /* ignore */
        }

        // Only after body types 19, 22 or 23 does the counter advance, so the messages leading up
        // to one of them share its number. For example, with the counter at 1, a request is dumped
        // with 1 in its name, a reply of type 22 also gets 1, and the counter then becomes 2.
        if (bodyType == 19
                || bodyType == 22
                || bodyType == 23)
            ++fileCounter;
    }

    /**
     * Clears the reply-derived state before a new general message. refNum, authCode, keys, DNs,
     * capabilities and nonces are left untouched; the session-start methods set those themselves.
     */
    void resetState() {
        extraCerts = null;
        caCert = secondCaCert = null;
        caProtEncCert = null;
        certTypeSettings = null;
        certType = null;
        roleId = null;
        eventIdentifier = null;
        eventInfo = null;
        requestList = null;
        clientSettings = null;
    }

    /**
     * Returns null for any algorithm other than ECDSA, and newKeyPair then initializes by
     * strength. For ECDSA, explicit ecParameters win; otherwise the parameters come from the
     * public key in the authenticated signing certificate.
     */
    AlgorithmParameterSpec resolveParameterSpec(String algorithm,
            KeyInfo authenticatedSigningKeyInfo) {
        AlgorithmParameterSpec ap = null;
        if (algorithm.equalsIgnoreCase("ECDSA")) {
            if (ecParameters != null)
                ap = ecParameters;
            else if (authenticatedSigningKeyInfo != null)
                try {
                    // A missing certificate or a non-EC key makes this fail, and the catch below
                    // turns any such failure into a null result rather than an error.
                    ECDSAPublicKey pk = (ECDSAPublicKey) authenticatedSigningKeyInfo
                            .getCertificate().getPublicKey();
                    if (pk.getAlgorithm().equalsIgnoreCase("ECDSA"))
                        ap = pk.getECParameters();
                } catch (Exception e) { /* no parameters to get */
                }
        }
        return ap;
    }

    /**
     * The subject key identifier bytes become the senderKID of signed headers. Any failure is
     * wrapped, including a certificate without the extension, where the null extension fails on
     * get().
     */
    private byte[] extractKeyId(X509Certificate cert)
            throws EntrustPKIXCMPException {
        try {
            SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert
                    .getExtension(SubjectKeyIdentifier.oid);
            return ski.get();
        } catch (Exception e) {
            throw new EntrustPKIXCMPException(
                    "Unable to extract keyID from the certificate", e);
        }
    }

    // maps the key's algorithm to the matching SHA-1 signature algorithm
    static AlgorithmID signatureAlgorithmFor(Key signatureKey)
            throws EntrustPKIXCMPException {
        AlgorithmID aid = null;
        String algorithm = signatureKey.getAlgorithm();
        // Names are compared case-sensitively here, while createPrivateKey ignores case; "rsa"
        // therefore fails here but is accepted there.
        if (algorithm.equals("RSA"))
            aid = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption;
        else if (algorithm.equals("DSA"))
            aid = AlgorithmID.SignatureAlgs.dsaWithSHA1;
        else if (algorithm.equals("ECDSA"))
            aid = AlgorithmID.SignatureAlgs.ecdsaWithSHA1;
        else
            throw new EntrustPKIXCMPException(
                    "Unsupported signing algorithm: found = '"
                            + algorithm
                            + ", supported = 'RSA' 'DSA' 'ECDSA'");

        return aid;
    }

    // create a private key of the given algorithm from its encoding
    PrivateKey createPrivateKey(byte[] encoded, String algorithm)
            throws InvalidKeyException {
        PrivateKey privateKey = null;

        // Case is ignored, so "ecdsa" and "ECDSA" both select the EC key class; the encoding is
        // handed to that key class as it is.
        if (algorithm.equalsIgnoreCase("RSA"))
            privateKey = new RSAPrivateKey(encoded);
        else if (algorithm.equalsIgnoreCase("DSA"))
            privateKey = new DSAPrivateKey(encoded);
        else if (algorithm.equalsIgnoreCase("ECDSA"))
            privateKey = new ECDSAPrivateKey(encoded);
        else
            throw new InvalidKeyException(
                    "Unsupported algorithm: found = '"
                            + algorithm
                            + ", supported = 'RSA' 'DSA' 'ECDSA'");
        return privateKey;
    }

    // clear all per-transaction state variables
    void resetTransaction() {
        // The buffer's contents are wiped before the reference is dropped, which also clears the
        // buffer object the caller passed in.
        if (refNum != null) {
            refNum.wipe();
            refNum = null;
        }
        if (authCode != null) {
            authCode.wipe();
            authCode = null;
        }

        // With refNum and cmpSigningKeyInfo both null, the state checks in sendErrorMessage,
        // sendConfirmation, initialize and recoverKeys all fail until a new session starts.
        cmpSigningKeyInfo = null;
        certVerifier = null;

        // always reset the transport
        managerTransport.endSession();
    }

    /**
     * Builds a key pair with the standard JCA generator, trying the provider named here first and
     * any installed provider second.
     */
    static KeyPair newKeyPair(String jcaName, int strength,
            AlgorithmParameterSpec ap) throws GeneralSecurityException {
        KeyPairGenerator generator = null;
        try {
            generator = KeyPairGenerator.getInstance(jcaName, "Entrust");
        } catch (GeneralSecurityException e) { // fallback to default provider
            generator = KeyPairGenerator.getInstance(jcaName);
        }
        // When a parameter spec is given, the strength is ignored; for example, ECDSA with
        // explicit EC parameters does not use the default 192.
        if (ap == null)
            generator.initialize(strength);
        else
            generator.initialize(ap);
        return generator.generateKeyPair();
    }

    /**
     * Resolves EC parameters first, then generates the key pair with the optional hook or with
     * newKeyPair. Any provider error is wrapped with the purpose text so the failing key usage
     * shows in the message.
     */
    KeyPair generateUserKeyPair(String cpAlgorithmName, int strength,
            String purpose, KeyInfo authenticatedSigningKeyInfo)
            throws EntrustPKIXCMPException {
        KeyPair kp = null;
        try {
            // need to resolve algorithm parameters from
            // 'authenticatedSigningKeyInfo'
            AlgorithmParameterSpec ap = resolveParameterSpec(cpAlgorithmName,
                    authenticatedSigningKeyInfo);
            if (keyGenerator != null)
                kp = keyGenerator.generateKeyPair(cpAlgorithmName, strength,
                        ap, purpose);
            else
                kp = newKeyPair(cpAlgorithmName, strength, ap);
        } catch (GeneralSecurityException gse) {
            throw new EntrustPKIXCMPException(
                    "Unable to generate user's key-pair (key-usage = '"
                            + purpose + "')", gse);
        }
        return kp;
    }

    // Utility methods for EncryptedValue
    // given an EncryptedValue and the symmetric key, decrypt the value.
    // the symmetric algorithm must be set on the object, otherwise an
    // exception is thrown.
    static byte[] decryptEncValue(EncryptedValue enc, byte[] symmetricKey)
            throws EntrustPKIXCMPException {
        // The symmetric key bytes normally come from decryptEncSymmKey. The key object is built
        // under the algorithm's JCA key name, and the cipher's mode and IV come from the algorithm
        // id's own parameters.
        AlgorithmID cipherAlg = enc.getSymmAlg();
        byte[] encryptedValue = enc.getEncValue();
        if (cipherAlg == null)
            throw new EntrustPKIXCMPException(
                    "'symmAlg' was not set, but required for decryption");
        try {
            SecretKey sk = new SecretKey(symmetricKey, cipherAlg
                    .getJCAKeyName());
            Cipher c = cipherAlg.getCipherInstance();
            c.init(Cipher.DECRYPT_MODE, sk, cipherAlg
                    .getAlgorithmParameterSpec());
            return c.doFinal(encryptedValue);
        } catch (GeneralSecurityException pkcse) {
            throw new EntrustPKIXCMPException(
                    "Unable to decrypt 'encValue'", pkcse);
        }
    }

    // decrypt the symmetric key of an EncryptedValue with the private key
    static byte[] decryptEncSymmKey(EncryptedValue enc, PrivateKey uk)
            throws EntrustPKIXCMPException {
        // Missing fields are thrown inside the outer try, so they, like cipher failures, end up
        // wrapped under "Unable to decrypt EncryptedValue".
        try {
            AlgorithmID keyAlg = enc.getSymmAlg();
            byte[] encryptedKey = enc.getEncSymmKey();
            if (keyAlg == null)
                throw new EntrustPKIXCMPException(
                        "'symmAlg' was not set, but required for decryption");
            if (encryptedKey == null)
                throw new EntrustPKIXCMPException(
                        "'encSymmKey' was not set, but required for decryption");
            Cipher c = null;
            try {
                try {
                    // The cipher is named after the private key's algorithm, for example "RSA",
                    // and the named provider is tried before any installed provider.
                    c = Cipher.getInstance(uk.getAlgorithm(), "Entrust");
                } catch (GeneralSecurityException e) { // fallback to default
                    // provider
                    c = Cipher.getInstance(uk.getAlgorithm());
                }
                c.init(Cipher.DECRYPT_MODE, uk);
                return c.doFinal(encryptedKey);
            } catch (GeneralSecurityException pkcse) {
                throw new EntrustPKIXCMPException(
                        "Unable to decrypt 'encSymmKey'", pkcse);
            }
        } catch (EntrustPKIXCMPException fue) {
            throw new EntrustPKIXCMPException(
                    "Unable to decrypt EncryptedValue", fue);
        }
    }

    // decrypt the key and then decrypt the value.
    static byte[] decryptValue(EncryptedValue enc, PrivateKey uk)
            throws EntrustPKIXCMPException {
        // Order matters: the asymmetric step recovers the symmetric key, and only then can the
        // value itself be decrypted.
        byte[] sk = decryptEncSymmKey(enc, uk);
        return decryptEncValue(enc, sk);
    }

    /**
     * The engine name is "SHA-1/" plus the key's algorithm, for example "SHA-1/RSA", the same
     * naming signData uses, so a signature made there verifies here. A mismatch throws instead of
     * returning false, and every failure is wrapped under "Unable to verify signature".
     */
    private void verifySignature(byte[] message, byte[] signature,
            PublicKey vk) throws EntrustPKIXCMPException {
        try {
            Signature s = null;
            String algorithm = vk.getAlgorithm();
            try {
                try {
                    s = Signature.getInstance(new StringBuffer("SHA-1/")
                            .append(algorithm).toString(), "Entrust");
                } catch (Exception e) { // fallback to default provider
                    s = Signature.getInstance(new StringBuffer("SHA-1/")
                            .append(algorithm).toString());
                }
            } catch (NoSuchAlgorithmException e) {
                throw new EntrustPKIXCMPException("Unknown signing algorithm - SHA-1/"
                        + algorithm, e);
            }
            try {
                s.initVerify(vk);
            } catch (InvalidKeyException ike) {
                throw new EntrustPKIXCMPException(
                        "Verification key not valid", ike);
            }
            s.update(message);
            if (!s.verify(signature)) {
                throw new EntrustPKIXCMPException(
                        "Signed data has been modified");
            }
        } catch (SignatureException se) {
            throw new EntrustPKIXCMPException(
                    "Unable to verify signature", se);
        } catch (EntrustPKIXCMPException ue) {
            throw new EntrustPKIXCMPException(
                    "Unable to verify signature", ue);
        }
    }

    /**
     * Signs with the "SHA-1/<key algorithm>" engine, the naming that matches
     * signatureAlgorithmFor, so the id placed beside the signature describes how it was made.
     */
    static byte[] signData(byte[] data, PrivateKey privateKey)
            throws EntrustPKIXCMPException {
        try {
            Signature sig = null;
            String algorithm = privateKey.getAlgorithm();
            try {
                try {
                    sig = Signature.getInstance(new StringBuffer("SHA-1/")
                            .append(algorithm).toString(), "Entrust");
                } catch (Exception e) { // fallback to default provider
                    sig = Signature.getInstance(new StringBuffer("SHA-1/")
                            .append(algorithm).toString());
                }
            } catch (NoSuchAlgorithmException e) {
                throw new EntrustPKIXCMPException(
                        "Unknown signing algorithm: 'SHA-1/" + algorithm + "'", e);
            }
            try {
                // wrap confinable keys in a confined-key before signing
                if (privateKey instanceof ConfinablePrivateKey) {
                    privateKey = new ConfinedKey((ConfinablePrivateKey) privateKey);
                }
                sig.initSign(privateKey);
            } catch (GeneralSecurityException ike) {
                throw new EntrustPKIXCMPException("Signing key not valid",
                        ike);
            }
            sig.update(data);
            return sig.sign();
        } catch (EntrustPKIXCMPException ue) {
            throw new EntrustPKIXCMPException(
                    "Unable to sign data", ue);
        } catch (SignatureException se) {
            throw new EntrustPKIXCMPException(
                    "Unable to sign data", se);
        }
    }

    // password-based MAC: the key is derived by iterated hashing of the
    // secret and salt, then the message is MACed with it
    byte[] computePasswordMac(byte[] message, byte[] secret, AlgorithmID passAlg)
            throws EntrustPKIXCMPException {
        // The secret array is wiped in the finally block, so every caller here passes a fresh
        // array from toUSASCIIByteArray and never reads it again. The salted secret and the hasher
        // are wiped on every path as well.
        ExtendedHasher hash = null;
        byte[] tempSecret = null;
        try {
            // compute the input for the hash from the secret and salt
            int secretLen = secret.length;
            AlgorithmID owf;

            // parse the parameters
            if (!passAlg.getAlgorithm().equals(passwordBasedMacOid)) {
                throw new EntrustPKIXCMPException(
                        "Invalid algorithm identifier, must be a 'passwordBasedMac'");
            }

            PasswordBasedMacParameterSpec pbmParameters;
            try {
                // The parameters carry the salt, the one-way function, the iteration count and the
                // inner MAC algorithm, all of which are read from the id rather than from this
                // class's constants.
                pbmParameters = new PasswordBasedMacParameterSpec(passAlg
                        .getParameters());
            } catch (CodingException e) {
                throw new EntrustPKIXCMPException(
                        "Invalid passwordBasedMac algorithm parameters, must be 'pbmParameters'", e);
            }

            // apply the salt
            byte[] salt = pbmParameters.getSalt();
            // The hash input is the secret followed by the salt; for example, a 6-byte secret and
            // a 10-byte salt give a 16-byte input.
            int saltLen = salt.length;
            tempSecret = new byte[secretLen + saltLen];
            System.arraycopy(secret, 0, tempSecret, 0, secretLen);
            System.arraycopy(salt, 0, tempSecret, secretLen, saltLen);

            // perform the digest with the selected owf
            owf = pbmParameters.getOwf();
            try {
                // The one-way function comes from the parameters, so a reply may name a digest
                // other than the one this class writes.
                hash = new ExtendedHasher(owf.getMessageDigestInstance());
            } catch (NoSuchAlgorithmException nsae) {
                throw new EntrustPKIXCMPException(
                        "Unknown digest algorithm (one-way-function) specified in the passwordBasedMac algorithm parameters", nsae);
            }
            hash.setInput(tempSecret);

            // set the macAlg eg. desMAC
            AlgorithmID macAlg = pbmParameters.getMac();
            AlgorithmParameterSpec ap = null;
            try {
                // The MAC's own parameter spec is needed twice: for the CAST key length and again
                // when the MAC is initialized.
                ap = macAlg.getAlgorithmParameterSpec();
            } catch (InvalidAlgorithmParameterException iape) {
                throw new EntrustPKIXCMPException(
                        "Unsupported mac algorithm parameters found in passwordBasedMac algorithm parameters", iape);
            }

            // perform the iteration of the hash.
            int desiredKeyLength = 0;
            byte[] hashedKey = null;
            // CAST takes its key length from its spec in bits divided by 8, for example 128 gives
            // 16 bytes and 80 gives 10. If the spec is not a CAST spec, the cast fails and the
            // 16-byte default stays.
            if (macAlg.equalOIDs(AlgorithmID.MacAlgs.cast5MAC)) {
                desiredKeyLength = 16; /* 128 bits */
                try {
                    desiredKeyLength = ((CAST128MacParameterSpec) ap)
                            .getKeyLength() / 8; /* in bytes */
                } catch (ClassCastException cce) { /* use default */
                }
                hashedKey = hash.getOutput(desiredKeyLength, pbmParameters
                        .getIterationCount());
            } else if (macAlg.equalOIDs(AlgorithmID.MacAlgs.desEDEMAC)) {
                // DES-EDE needs three 8-byte keys, so 24 bytes are drawn from the iterated hash.
                desiredKeyLength = 24; /* 192 bits/3keys */
                hashedKey = hash.getOutput(desiredKeyLength, pbmParameters
                        .getIterationCount());
            } else if (macAlg.equalOIDs(AlgorithmID.MacAlgs.desMAC)) {
                // Single DES takes 8 bytes; any other MAC algorithm is rejected below before any
                // key is derived.
                desiredKeyLength = 8; /* 64 bits */
                hashedKey = hash.getOutput(desiredKeyLength, pbmParameters
                        .getIterationCount());
            } else {
                throw new EntrustPKIXCMPException(
                        "Unsupported mac algorithm found in the passwordBasedMac algorithm parameters: "
                                + macAlg.toMessageString());
            }

            // hash is complete, time to mac the message
            SecretKey sk = new SecretKey(hashedKey, macAlg.getJCAKeyName());
            // The MAC instance comes from the algorithm id and is keyed with the hash output under
            // the algorithm's JCA key name.
            Mac mac = macAlg.getMacInstance();
            mac.init(sk, ap);
            return mac.doFinal(message);
        } catch (EntrustPKIXCMPException pkuee) {
            throw new EntrustPKIXCMPException(
                    "MAC creation failed", pkuee);
        } catch (GeneralSecurityException gse) {
            throw new EntrustPKIXCMPException("MAC creation failed",
                    gse);
        } finally {
            // These wipes run on success and failure alike; the secret wiped here is the caller's
            // array itself.
            SecureUtils.wipe(secret);
            secret = null;
            SecureUtils.wipe(tempSecret);
            tempSecret = null;
            if (hash != null) {
                hash.wipe();
            }
        }
    }

    void sendMessage(byte[] message, int bodyType)
            throws EntrustPKIXCMPException {
        // Body types 19 and 23 continue the current session with flag 5; every other type first
        // begins a new transport session and is sent with flag 0.
        byte flag = defaultFlag;
        // determine if this is the start of a new session
        if (bodyType == 19
                || bodyType == 23)
            flag = messageHeaderLength;
        else
            // starting a new session
            managerTransport.beginNewSession();

        // the message sent to the manager must have a prepended length and flag
        // field
        int length = message.length;
        // 32-bit length + 1 byte flag
        byte[] completeMessage = new byte[length + messageHeaderLength];
        // add 1 byte to 'length' for the flag
        int accLength = length + 1;
        // The length is big-endian and counts the flag byte too. For example, a 300-byte message
        // gives 301, that is 0x0000012D, written as 00 00 01 2D, and the whole frame is 305 bytes.
        completeMessage[0] = (byte) (accLength >>> 24);
        completeMessage[1] = (byte) (accLength >>> 16);
        completeMessage[2] = (byte) (accLength >>> 8);
        completeMessage[3] = (byte) (accLength);
        // fill in the flag
        completeMessage[4] = flag;
        // The payload follows the 5-byte header unchanged.
        System.arraycopy(message, 0, completeMessage, messageHeaderLength,
                length);

        // The output stream comes from the transport at send time, so the connection check happens
        // here rather than when the message is built.
        try {
            OutputStream oStream = managerTransport.getOutputStream();
            oStream.write(completeMessage);
            oStream.flush();
        } catch (IOException ioe) {
            throw new EntrustPKIXCMPException(
                    "Failed sending PKIX-CMP message", ioe);
        } catch (NullPointerException npe) {
            // this exception will be thrown if 'oStream' is null.
            throw new EntrustPKIXCMPException(
                    "The connection with the Security Manager is not open; IP/port may be invalid or the Security Manager may not be running");
        }
    }

    /**
     * Reads one response from the transport, DER-decodes it, and traces the raw bytes under the
     * body type found in the decoded message.
     */
    PKIMessage receiveMessage() throws EntrustPKIXCMPException {
        PKIMessage msg = null;
        byte[] message = null;

        try {
            message = managerTransport.readPKIXCMPResponse(true);
        } catch (Exception ce) {
            throw new EntrustPKIXCMPException(
                    "Failed receiving PKIX-CMP message", ce);
        }
        try {
            // A transport failure and a decoding failure are reported separately so the caller can
            // tell a broken connection from a malformed reply.
            msg = new PKIMessage(DerCoder.decode(message));
        } catch (CodingException ce) {
            throw new EntrustPKIXCMPException(
                    "Error occured while ANS1 decoding PKIX-CMP response", ce);
        }
        traceMessage(message, msg.getBody().getType());
        return msg;
    }

    /**
     * The message is encoded once, and the same bytes are both traced and sent.
     */
    void sendPkiMessage(PKIMessage pkiMsg) throws EntrustPKIXCMPException {
        int bodyType = pkiMsg.getBody().getType();
        byte[] asn1Encoding = null;
        asn1Encoding = DerCoder.encode(pkiMsg.toASN1Object());
        traceMessage(asn1Encoding, bodyType);
        sendMessage(asn1Encoding, bodyType);
    }

    /**
     * Any status other than 0 or 1, for example 2, throws with the full status text.
     */
    void checkStatus(PKIStatusInfo status) throws EntrustPKIXCMPException {
        int self = status.getStatus();
        if (self != 0 /* GRANTED */
                && self != 1 /* GRANTED_WITH_MODS */)
            throw new EntrustPKIXCMPException(
                    "The certificate request was not granted, the following status information was returned: "
                            + status.toMessageString());
    }

    // verify the protection on a response
    // password: password to be used for MAC verification
    // vi: used to validate the certificate whose key signed the response
    // ...if both are null then only the extra-certs are sorted
    // ...if both have values, then both the MAC and the signature are verified
    private void verifyProtection(PKIMessage pkiMsg,
            SecureStringBuffer password, ValidationInfo vi)
            throws EntrustPKIXCMPException {
        // Checks happen in a fixed order: sender name form, extra-certificate sorting, presence of
        // the protection, then the MAC check, then the signature and signer-certificate checks.
        // Both checks run when both arguments are given.
        PKIHeader header = pkiMsg.getHeader();
        Name recipientTempName = null;
        try {
            // The sender must decode to a directory name; any other name form fails the cast and
            // is rejected.
            GeneralName recipient = header.getSender();
            recipientTempName = (Name) recipient.getName();
        } catch (Exception e) {
            throw new EntrustPKIXCMPException(
                    "The sender of the message must be a 'directoryName'");
        }

        // the extra-certs are sorted onto the fields of the class
        X509Certificate[] extraCerts = pkiMsg.getExtraCerts();
        // Sorting runs before any protection check, so caCert, extraCerts and cmpVerificationCert
        // reflect this reply even when its protection later fails.
        sortExtraCerts(extraCerts, header.getSenderKID(), recipientTempName);
        AlgorithmID protAlg;

        try {
            protAlg = header.getProtectionAlg();
            if (protAlg == null) {
                throw new EntrustPKIXCMPException(
                        "Response does not contain a protection algorithm");
            }
            // Both the algorithm and the protection value must be present; an unprotected reply is
            // rejected rather than accepted.
            byte[] protection = pkiMsg.getProtection();
            if (protection == null) {
                throw new EntrustPKIXCMPException(
                        "Response was not protected");
            }

            // recreate the input for the mac calculation i.e. DER
            // (PKIMessage)
            byte[] inputToMac = DerCoder.encode(new PKIMessage(pkiMsg
                    .getHeader(), pkiMsg.getBody()).toASN1Object());
            // The MAC is recomputed over the DER of a message rebuilt from only the header and
            // body, matching the input that createGeneralMessage protects.
            if (password != null) {
                // if the salt is zero length in the algID, then create a new
                // one using original salt
                PasswordBasedMacParameterSpec pbmParameters = null;
                try {
                    pbmParameters = new PasswordBasedMacParameterSpec(protAlg
                            .getParameters());
                } catch (CodingException ce) {
                    throw new EntrustPKIXCMPException(
                            "Protection algorithm identifier contains an invalid PBMParameter",
                            ce);
                }
                // When the reply's parameters carry an empty salt, the salt this object sent in
                // its own header is used, while the reply's one-way function, iteration count and
                // MAC are kept.
                byte[] tempProtSalt = pbmParameters.getSalt();
                if (tempProtSalt.length == 0) {
                    pbmParameters = new PasswordBasedMacParameterSpec(
                            protectionSalt, pbmParameters.getOwf(),
                            pbmParameters.getIterationCount(), pbmParameters
                                    .getMac());
                    protAlg = new AlgorithmID(passwordBasedMacOid);
                    protAlg.setParameters(pbmParameters.toASN1Object());
                }

                byte[] verifyValue = null;
                try {
                    // The password is turned into a fresh byte array here because
                    // computePasswordMac wipes whatever array it is given.
                    verifyValue = computePasswordMac(inputToMac, password
                            .toUSASCIIByteArray(), protAlg);
                } catch (EntrustPKIXCMPException uee) {
                    throw new EntrustPKIXCMPException(
                            "Error occured while recalculatiing the MAC on the response",
                            uee);
                }
                // The recomputed MAC is compared with the protection through
                // MessageDigest.isEqual; any difference rejects the reply.
                if (!MessageDigest.isEqual(verifyValue, protection)) {
                    throw new EntrustPKIXCMPException(
                            "Response has been tampered");
                }
            }
            // The signature path needs the certificate matched by senderKID during sorting. The
            // signature is checked first, then that certificate is validated against the store
            // held by vi.
            if (vi != null) {
                if (cmpVerificationCert == null) {
                    throw new EntrustPKIXCMPException(
                            "Response does not contain a CMP-Verification certificate");
                }
                verifySignature(inputToMac, protection, cmpVerificationCert
                        .getPublicKey());
                // the CMP-Verification certificate that signed the message
                // must itself be valid
                try {
                    vi.getCertificateStore().validate(cmpVerificationCert);
                } catch (CertificationException ce) {
                    throw new EntrustPKIXCMPException(
                            "Could not validate the a CMP-Verification certificate '"
                                    + cmpVerificationCert.getSerialNumber()
                                    + "' that signed the message", ce);
                }

            }
        } catch (EntrustPKIXCMPException ue) {
            throw new EntrustPKIXCMPException(
                    "The protection on the response could not be verified", ue);
        }
    }

    private void validateHeader(PKIHeader header)
            throws EntrustPKIXCMPException {
        try {
            // The protocol version must be exactly 1; any other value rejects the header.
            int expected = 1;
            int version;
            version = header.getPvno();
            if (version != expected) {
                throw new EntrustPKIXCMPException(
                        "Invalid PKIX message version: found = " + version
                                + ", expected = " + expected);
            }

            Date messageTime;
            messageTime = header.getMessageTime();
            // An absent message time skips the check. Example: a reply stamped two hours earlier
            // differs by 7,200,000 ms, which is within the limit and passes.
            if (messageTime != null) {
                long systemTime = System.currentTimeMillis();
                if (Math.abs(messageTime.getTime() - systemTime) > maxTimeSkewMillis) {
                    throw new EntrustPKIXCMPException(
                            "There is more than a "
                                    + maxTimeSkewMillis
                                    + " millisecond time difference between the client and the server");
                }
            }
            byte[] returnedTransId;
            returnedTransId = header.getTransactionID();
            // An absent transaction id skips the check; a present one must equal the id from the
            // last general message byte for byte.
            if ((returnedTransId != null)
                    && (!Arrays.equals(returnedTransId, transactionId))) {
                throw new EntrustPKIXCMPException(
                        "The transaction ID received does not match the transaction ID sent.");
            }
            byte[] returnedSenderNonce;
            returnedSenderNonce = header.getSenderNonce();
            // The reply's sender nonce is kept so that createHeader echoes it as the recipient
            // nonce of the next request.
            if (returnedSenderNonce != null) {
                recipientNonce = returnedSenderNonce;
            }
            byte[] returnedRecipientNonce;
            returnedRecipientNonce = header.getRecipNonce();
            // A present recipient nonce must equal the nonce this object last sent.
            if ((returnedRecipientNonce != null)
                    && (!Arrays.equals(returnedRecipientNonce, senderNonce))) {
                throw new EntrustPKIXCMPException(
                        "The recipient nonce received does not match the sender nonce sent.");
            }
        } catch (EntrustPKIXCMPException ue) {
            throw new EntrustPKIXCMPException(
                    "Problem with received PKIHeader", ue);
        }
    }

    // if both p and vi are null, the protection and header of the response
    // are not verified
    void validateResponse(PKIMessage pkiReq, PKIMessage pkiRsp,
            SecureStringBuffer p, ValidationInfo vi)
            throws EntrustPKIXCMPException {
        // An error body is turned into an exception before any other check, so the manager's error
        // text is reported even when protection or body type would fail.
        int bodyType = pkiRsp.getBody().getType();
        // an error response is turned into an exception
        if (bodyType == 23) {
            throwServerError((ErrorMsgContent) pkiRsp.getBody().getValue());
        }

        // Protection and header checks run only when a password or validation data is given.
        if ((p != null) || (vi != null)) {
            // verify the protection if it has it sent to us
            verifyProtection(pkiRsp, p, vi);
            validateHeader(pkiRsp.getHeader());
        }
        // A valid reply's type is the request's type plus one; for example, the general message
        // built with type 21 accepts only type 22.
        int expectedBodyType = pkiReq.getBody().getType();
        if (bodyType != expectedBodyType + 1) { // 1 must be added for valid
            // response
            throw new EntrustPKIXCMPException(
                    "Invalid response received for '"
                            + PKIBody.typeName[expectedBodyType]
                            + "' message: expecting = '"
                            + PKIBody.typeName[expectedBodyType + 1]
                            + "', found = '" + PKIBody.typeName[bodyType]
                            + "'");
        }
    }

    /**
     * Returns false when there is no senderKID or when a match has already been found, so only the
     * first matching certificate is claimed.
     */
    private boolean isVerificationCert(X509Certificate cert, byte[] senderKID)
            throws EntrustPKIXCMPException {
        if (senderKID == null)
            return false;
        if (cmpVerificationCert != null)
            return false;
        SubjectKeyIdentifier ski;
        try {
            ski = (SubjectKeyIdentifier) cert
                    .getExtension(SubjectKeyIdentifier.oid);
        } catch (Exception e) {
            throw new EntrustPKIXCMPException(
                    "Unable to extract the extensions from certificate '"
                            + cert.getSerialNumber() + "'", e);
        }
        // A certificate matches when its subject key identifier equals the header's senderKID byte
        // for byte.
        if (Arrays.equals(senderKID, ski.get())) {
            return true;
        }
        return false;
    }

    /**
     * A certificate without basic constraints, or whose extension cannot be read, counts as not a
     * CA.
     */
    private boolean isCaCertificate(X509Certificate cert) {
        try {
            BasicConstraints bc = (BasicConstraints) cert
                    .getExtension(BasicConstraints.oid);
            if (bc != null)
                return bc.ca();
        } catch (Exception e) { /* ignore */
        }
        return false;
    }

    /**
     * Treats a certificate as a root when it is self-issued by DN and has a subject key
     * identifier. It must also have no authority key identifier, or one with no key id, or one
     * whose key id equals its own subject key id.
     */
    private boolean isRootCertificate(X509Certificate certificate)
            throws EntrustPKIXCMPException {
        if (certificate == null)
            return false;

        Principal issuerDN = certificate.getIssuerDN();
        Principal subjectDN = certificate.getSubjectDN();
        // Issuer and subject are compared through Principal equality; a certificate whose DNs
        // differ is never a root.
        if (!issuerDN.equals(subjectDN))
            return false;

        SubjectKeyIdentifier ski;
        try {
            ski = (SubjectKeyIdentifier) certificate
                    .getExtension(SubjectKeyIdentifier.oid);
        } catch (Exception e) {
            throw new EntrustPKIXCMPException(
                    "Unable to extract the extensions from certificate '"
                            + certificate.getSerialNumber() + "'", e);
        }
        // A self-issued certificate without a subject key identifier is not treated as a root.
        if (ski == null)
            return false;

        AuthorityKeyIdentifier aki;
        try {
            aki = (AuthorityKeyIdentifier) certificate
                    .getExtension(AuthorityKeyIdentifier.oid);
        } catch (Exception e) {
            throw new EntrustPKIXCMPException(
                    "Unable to extract the extensions from certificate '"
                            + certificate.getSerialNumber() + "'", e);
        }

        // If no AKI exists, then this cert should be treated as a ROOT.
        if (aki == null)
            return true;
        // An authority key identifier that carries only issuer name and serial, with no key id,
        // still leaves the certificate a root.
        byte[] keyIdentifier = aki.getKeyIdentifier();
        if (keyIdentifier == null)
            return true;
        if (Arrays.equals(keyIdentifier, ski.get()))
            return true;

        return false;
    }

    /**
     * dn is the reply's sender name. Each call starts from empty results, so the fields describe
     * only the certificates of the current reply.
     */
    private void sortExtraCerts(X509Certificate[] newCerts,
            byte[] verificationKeyID, Name dn) throws EntrustPKIXCMPException {
        // The three certificate fields are reset before the loop so stale values from an earlier
        // reply cannot survive.
        cmpVerificationCert = null;
        caCert = null;
        secondCaCert = null;

        extraCerts = new ArrayList();
        // When the reply has no extra certs, extraCerts is left as an empty list rather than null.
        if (newCerts == null)
            return;
        for (int i = 0; i < newCerts.length; ++i) {
            X509Certificate cert = newCerts[i];
            // The verification certificate is set aside first and is not considered again as a CA
            // certificate.
            if (isVerificationCert(cert, verificationKeyID)) {
                cmpVerificationCert = cert;
                continue;
            }
            if (!isCaCertificate(cert))
                continue;

            // A CA certificate whose subject equals the sender becomes caCert, and a later match
            // overwrites an earlier one; other CA certificates are kept in extraCerts.
            if (dn.equals(cert.getSubjectDN())) {
                caCert = cert;
            } else { // keep the extra-cert for use later if neccessary.
                extraCerts.add(cert);
            }
        }
    }

    /**
     * Scans the CA publication certificates in order and stops at the first one that is both a CA
     * and a root. A null array is treated as empty.
     */
    void findCaCertificate(X509Certificate[] caPubCerts)
            throws EntrustPKIXCMPException {
        int len = 0;
        if (caPubCerts != null)
            len = caPubCerts.length;
        for (int i = 0; i < len; ++i) {
            X509Certificate cert = caPubCerts[i];
            if (!isCaCertificate(cert))
                continue;
            if (!isRootCertificate(cert))
                continue;
            // When caCert was already set from the extra certs, the root found here becomes
            // secondCaCert and caCert is kept.
            if (caCert == null) {
                // this is the user's caCert
                caCert = cert;
            } else {
                // there is a 2nd cert in the array so keep the CA
                // even though it is a root certificate.
                secondCaCert = cert;
            }
            return; // found rootCa cert
        }
        // The absence of a root is an error only when no CA certificate was found in the extra
        // certs either.
        if (caCert == null)
            throw new EntrustPKIXCMPException(
                    "The CA certificate of the user's immediate CA was not found in the response");
    }

    // throw exception based on error returned by manager
    private void throwServerError(ErrorMsgContent errorMsgContent)
            throws EntrustPKIXCMPException {
        // The error content travels with the exception, and initialize and recoverKeys test
        // exceptions flagged as the manager's own error so they do not send an error message back.
        throw new EntrustPKIXCMPException(
                "The CA returned the following error message: "
                        + errorMsgContent.toMessageString(),
                errorMsgContent);
    }

    /**
     * Called by checkInitResponse with the caller's map and by processCertResponses with a null
     * map; the request array comes from the sent request's body.
     */
    abstract void handleCertResponse(CertReqMsg[] crmfs, CertRepMessage certResponse,
            Map validationInfo) throws EntrustPKIXCMPException;

    /**
     * Called by recoverKeys with the session's auth code and the caller's map after the reply has
     * been received.
     */
    abstract void handleRecoveryResponse(PKIMessage pkiReq, PKIMessage pkiRsp,
            SecureStringBuffer p, Map vi) throws EntrustPKIXCMPException;

    /**
     * Builds the input that the proof-of-possession signature covers: a MAC over the public key
     * when an auth code is given, otherwise the subject's name.
     */
    POPOSigningKeyInput createPopoInput(PublicKey publicKey, SecureStringBuffer authCode,
            Principal subject) throws EntrustPKIXCMPException {
        // create POPOSigningKeyInput
        POPOSigningKeyInput pkInput;
        // MAC over the public key when an auth code is given
        if (authCode != null) {
            // A new 10-byte array is filled with random salt by createProtectionAlgorithm. The
            // salt travels inside macAlgID, so unlike protectionSalt it is not stored in a field.
            AlgorithmID macAlgID = createProtectionAlgorithm(new byte[saltLength]);
            // The MAC covers the encoded public key and is keyed by the auth code, tying the key
            // to the holder of that code.
            byte[] verifyValue = computePasswordMac(publicKey.getEncoded(), authCode
                    .toUSASCIIByteArray(), macAlgID);
            PKMACValue pkmv = new PKMACValue(macAlgID, verifyValue);
            pkInput = new POPOSigningKeyInput(pkmv, publicKey);
        }
        // otherwise identify the sender by name
        else {
            // Without an auth code, the subject is placed as a directory name and nothing is
            // MACed.
            GeneralName name = new GeneralName(directoryNameTag, subject);
            pkInput = new POPOSigningKeyInput(name, publicKey);
        }
        return pkInput;
    }

    // proof-of-possession for a signing key
    ProofOfPossession createProofOfPossession(KeyPair kp, SecureStringBuffer authCode,
            Principal subject) throws EntrustPKIXCMPException {
        // Signs the DER of the POP input with the private key of the same pair, and attaches the
        // input so the receiver can re-encode and check it.
        try {
            POPOSigningKeyInput pkInput = createPopoInput(kp.getPublic(), authCode,
                    subject);
            byte[] signed = signData(DerCoder.encode(pkInput.toASN1Object()),
                    kp.getPrivate());
            // The algorithm id is derived from the same private key that signData used, so the id
            // matches the engine that made the signature.
            AlgorithmID sigAlg = signatureAlgorithmFor(kp.getPrivate());
            POPOSigningKey sigKey = new POPOSigningKey(sigAlg, signed);
            sigKey.setPOPOSKInput(pkInput);
            return new ProofOfPossession(1,
                    sigKey);
        } catch (EntrustPKIXCMPException ue) {
            throw new EntrustPKIXCMPException(
                    "Unable to create proof-of-possession for the signing-key", ue);
        }
    }

    /**
     * Fills the caller's salt array in place with random bytes; createHeader relies on this to
     * keep the salt in protectionSalt. The parameters use SHA-1, 1000 iterations and the DES-EDE
     * MAC.
     */
    AlgorithmID createProtectionAlgorithm(byte[] salt) {
        random.nextBytes(salt);
        PasswordBasedMacParameterSpec mps = new PasswordBasedMacParameterSpec(salt,
                digestAlgorithm, iterationCount, macAlgorithm);

        AlgorithmID algoId = new AlgorithmID(passwordBasedMacOid);
        algoId.setParameters(mps.toASN1Object());
        return algoId;
    }

    /**
     * Chooses MAC or signature protection by whether authCode is given, and stamps time,
     * transaction id, nonces, free text and, unless version 6, the application info.
     */
    PKIHeader createHeader(SecureStringBuffer authCode, X509Certificate cert,
            Name senderDN, Name recipDN) throws EntrustPKIXCMPException {
        try {
            // initialize the PKIHeader with known params from variables.
            // if certificate null, then use dummy values.
            GeneralName sender = null;
            GeneralName recipient = null;
            // Without a certificate, both names are empty directory names and senderDN and recipDN
            // are ignored; this is the uninitialized-user path.
            if (cert == null) {
                sender = recipient = new GeneralName(directoryNameTag, new Name());
            } else {
                sender = new GeneralName(directoryNameTag, senderDN);
                recipient = new GeneralName(directoryNameTag, recipDN);
            }

            PKIHeader header = new PKIHeader(sender, recipient);
            // set the extra fields not in the regular constructor.
            // if there is an auth code, then use MACing, otherwise a signature.
            if (authCode != null) {
                protectionSalt = new byte[saltLength];
                header.setProtectionAlg(createProtectionAlgorithm(protectionSalt));
                header.setSenderKID(authCode.toUSASCIIByteArray());
            } else {
                // In the signature path the algorithm follows the certificate's public key, and
                // the senderKID is its subject key identifier.
                header.setProtectionAlg(signatureAlgorithmFor(cert
                        .getPublicKey()));
                header.setSenderKID(extractKeyId(cert));
            }
            header.setMessageTime(new java.util.Date());
            header.setTransactionID(transactionId);
            header.setSenderNonce(senderNonce);
            // The recipient nonce is set only after a reply has supplied one; the first request of
            // a transaction carries none.
            if (recipientNonce != null)
                header.setRecipNonce(recipientNonce);
            header.setFreeText(freeText);

            // Version 6 headers carry no application info.
            if (protocolVersion != version6Value)
                header.addGeneralInfo(applicationInfo);
            return header;
        } catch (EntrustPKIXCMPException ue) {
            throw new EntrustPKIXCMPException(
                    "Unable to create the PKIHeader", ue);
        }
    }

    abstract PKIMessage createErrorMessage(String textualReason)
            throws EntrustPKIXCMPException;

    abstract PKIMessage createConfirmation() throws EntrustPKIXCMPException;

    abstract PKIMessage createRecoveryRequest(SecureStringBuffer refNum,
            SecureStringBuffer authCode, Map map, X509Certificate prevCert)
            throws EntrustPKIXCMPException;

    abstract PKIMessage createInitRequest(SecureStringBuffer refNum,
            SecureStringBuffer authCode, Map map, X509Certificate prevCert)
            throws EntrustPKIXCMPException;

    // PRECONDITIONS
    // either refNum/authCode or sigKey/sigCert are non null and the others
    // are null
    private PKIMessage createGeneralMessage(SecureStringBuffer refNum,
            SecureStringBuffer authCode, PrivateKey sigKey,
            X509Certificate sigCert, Name sender, Name recipient,
            EntrustEventIdentifier eventIdentifier)
            throws EntrustPKIXCMPException {
        // Starts a fresh transaction: new sender nonce, cleared recipient nonce and new
        // transaction id, so no earlier reply can match this request.
        try {
            // store the sender nonce for use later during validation of use
            senderNonce = new byte[nonceLength];
            // The nonce is kept in a field because validateHeader compares the reply's recipient
            // nonce against it.
            random.nextBytes(senderNonce);

            // must clear the recipNonce
            recipientNonce = null;

            // the transaction-id is the decimal text of a random 32-bit value
            byte[] bytes = new byte[4];
            // Four random bytes are read as a signed integer, its absolute value is taken, and the
            // decimal text becomes the id. For example, FF FF FF FE reads as -2 and gives the
            // one-byte id "2"; the largest result is 2147483648.
            random.nextBytes(bytes);
            transactionId = Util.toASCIIBytes(new BigInteger(bytes).abs().toString());

            // refNum is passed as createHeader's authCode argument, so in the uninitialized path
            // the reference number becomes the senderKID and selects MAC protection, while the MAC
            // itself is keyed by authCode below.
            PKIHeader header = createHeader(refNum, sigCert, sender,
                    recipient);

            // add event-identifier if provided
            if (eventIdentifier != null) {
                InfoTypeAndValue freeEventId = new InfoTypeAndValue(
                        EntrustEventIdentifier.oid, eventIdentifier
                                .toASN1Object());
                header.addGeneralInfo(freeEventId);
            }

            // add the required return data to info type/value
            ArrayList infoValues = new ArrayList(infoCapacity);
            InfoTypeAndValue itv = null;
            itv = new InfoTypeAndValue(EntrustClientInfo.oid);
            infoValues.add(itv);
            itv = new InfoTypeAndValue(CAProtEncCert.oid);
            infoValues.add(itv);
            if (protocolVersion != version6Value) {
                itv = new InfoTypeAndValue(EntrustCertPolicy.oid);
                infoValues.add(itv);
                itv = new InfoTypeAndValue(EntrustEventInfo.oid);
                infoValues.add(itv);
                itv = new InfoTypeAndValue(EntrustEventIdentifier.oid);
                infoValues.add(itv);
                itv = new InfoTypeAndValue(EntrustRoleId.oid);
                infoValues.add(itv);
                itv = new InfoTypeAndValue(EntrustCertType.oid);
                infoValues.add(itv);
                itv = new InfoTypeAndValue(EntrustCapabilities.oid);
                infoValues.add(itv);
            }

            // Body type 21 carries the info-type requests; validateResponse therefore expects a
            // type 22 reply.
            PKIBody body = new PKIBody(21, (InfoTypeAndValue[]) infoValues
                    .toArray(new InfoTypeAndValue[] {}));
            // need to create and sign PKIMessage
            PKIMessage pkiReq = new PKIMessage(header, body);
            // sign the PKIMessage with signerKey/except for when protection is
            // done with authCode
            byte[] tbsData = DerCoder.encode(pkiReq.toASN1Object());
            // The protection covers the DER of header and body before it is set. The MAC uses the
            // header's own protection algorithm and therefore the salt that createHeader just
            // stored.
            if (refNum != null) {
                pkiReq.setProtection(computePasswordMac(tbsData, authCode
                        .toUSASCIIByteArray(), header.getProtectionAlg()));
            } else {
                pkiReq.setProtection(signData(tbsData, sigKey));
            }
            return pkiReq;
        } catch (EntrustPKIXCMPException ue) {
            throw new EntrustPKIXCMPException(
                    "Unable to generate the general message request", ue);
        }
    }

    // sender will be same as transactions initial sender.
    void sendErrorMessage(String textualReason) {
        // either state should be set
        if ((refNum == null) && (cmpSigningKeyInfo == null)
                || (clientSettings == null))
            throw new IllegalStateException("Before an Error message can be "
                    + "sent, a CMP key-management transaction must have "
                    + "been initiated");
        // The state check above groups as (refNum and cmpSigningKeyInfo both null) or
        // clientSettings null, so a credential and settings from a general message are both
        // needed. Failures while sending are ignored, and the transaction is reset in every case.
        try {
            // The subclass builds the error body; the nested bootstrap subclass throws here, which
            // the ignoring catch absorbs.
            PKIMessage pkiReq = createErrorMessage(textualReason);
            int bodyType = pkiReq.getBody().getType();
            byte[] asn1Encoding = DerCoder.encode(pkiReq.toASN1Object());
            traceMessage(asn1Encoding, bodyType);
            sendMessage(asn1Encoding, bodyType);
        } catch (EntrustPKIXCMPException pkuee) { /* ignore */
        } finally {
            // don't bother with error message return
            resetTransaction();
        }
    }

    // sender will be same as initialized user
    void sendConfirmation() throws EntrustPKIXCMPException {
        // either state should be set
        if ((refNum == null) && (cmpSigningKeyInfo == null)
                || (requestList == null))
            throw new IllegalStateException("Before a Confirmation message "
                    + "can be sent, a CMP key-management transaction "
                    + "must have been initiated");
        // The state check needs a credential and a request list. On failure an error message is
        // sent, which also resets the transaction, and the exception is then rethrown.
        try {
            PKIMessage pkiReq = createConfirmation();
            int bodyType = pkiReq.getBody().getType();
            byte[] asn1Encoding = DerCoder.encode(pkiReq.toASN1Object());
            traceMessage(asn1Encoding, bodyType);
            sendMessage(asn1Encoding, bodyType);
        } catch (EntrustPKIXCMPException pkie) {
            // always send an error message
            sendErrorMessage(pkie.getMessageChain());
            // By this point sendErrorMessage has already wiped the credentials and ended the
            // session.
            throw new EntrustPKIXCMPException(
                    "PKIX-CMP error during Confirmation",
                    pkie);
        }

        // On success only the uninitialized-user secrets are wiped; cmpSigningKeyInfo and
        // certVerifier stay set.
        if (refNum != null) {
            refNum.wipe();
            refNum = null;
        }

        if (authCode != null) {
            authCode.wipe();
            authCode = null;
        }

        // always clear the transport
        managerTransport.endSession();
    }

    /**
     * Requires a finished uninitialized general message (refNum set) and no request list yet.
     */
    void recoverKeys(Map map, X509Certificate prevCert)
            throws EntrustPKIXCMPException {
        // error if an invalid state exists
        if ((refNum == null) || (requestList != null))
            throw new IllegalStateException(
                    "Before a Key-Recovery transaction can be done, a General Message "
                            + "transaction for an uninitialized user "
                            + "must be successfully completed");
        // Kept outside the try so the second stage can hand the sent request to the response
        // handler.
        PKIMessage pkiReq = null;
        try {
            // If building or sending fails, the transaction is reset and no error message is sent,
            // since nothing reached the manager.
            pkiReq = createRecoveryRequest(refNum, authCode, map, prevCert);
            sendPkiMessage(pkiReq);
        } catch (EntrustPKIXCMPException ue) {
            // reset state so that we can begin a new transaction
            resetTransaction();
            throw new EntrustPKIXCMPException(
                    "PKIX-CMP error during Key Recovery",
                    ue);
        }
        try {
            // On a reply failure an error message goes back unless the manager itself reported the
            // error; sendErrorMessage resets the transaction, and the reset below runs as well.
            PKIMessage pkiRsp = receiveMessage();
            handleRecoveryResponse(pkiReq, pkiRsp, authCode, map);
        } catch (EntrustPKIXCMPException ue) {
            // send message to manager about invalid certificate
            if (!ue.causedBySecurityManagerError()) {
                String errorMessageChain = ue.getMessageChain();
                sendErrorMessage(errorMessageChain);
            }

            // reset state so that we can begin a new transaction
            resetTransaction();
            throw new EntrustPKIXCMPException(
                    "PKIX-CMP error during Key Recovery",
                    ue);
        }
    }

    /**
     * Follows the same two-stage shape and preconditions as recoverKeys, but builds an
     * initialization request and checks the reply with checkInitResponse.
     */
    void initialize(Map map, X509Certificate prevCert)
            throws EntrustPKIXCMPException {
        // error if an invalid state exists
        if ((refNum == null) || (requestList != null))
            throw new IllegalStateException("Before an Initialization transaction "
                    + "can be done, a General Message transaction "
                    + "for an uninitialized user must be successfully "
                    + "completed");

        PKIMessage pkiReq = null;
        // stage 1: create and send PKI request
        try {
            // The session's refNum and authCode are handed to the subclass, which builds the
            // request body.
            pkiReq = createInitRequest(refNum, authCode, map, prevCert);
            sendPkiMessage(pkiReq);
        } catch (EntrustPKIXCMPException ue) {
            // reset state so that we can begin a new transaction
            resetTransaction();
            throw new EntrustPKIXCMPException(
                    "PKIX-CMP error during Initialization", ue);
        }

        // stage 2: receive and validate PKI response
        try {
            // Any failure in receiving, checking or handling the reply takes the
            // error-message-and-reset path below.
            PKIMessage pkiRsp = receiveMessage();
            checkInitResponse(pkiReq, pkiRsp, authCode, map);
        } catch (EntrustPKIXCMPException ue) {
            // send message to manager about invalid certificate
            if (!ue.causedBySecurityManagerError()) {
                String errorMessageChain = ue.getMessageChain();
                sendErrorMessage(errorMessageChain);
            }

            // reset state so that we can begin a new transaction
            resetTransaction();
            throw new EntrustPKIXCMPException(
                    "PKIX-CMP error during Initialization", ue);
        }
    }

    /**
     * Checks the reply by MAC with the auth code only, with no signature check, then passes the
     * certificate requests and replies to the subclass.
     */
    void checkInitResponse(PKIMessage pkiReq, PKIMessage pkiRsp,
            SecureStringBuffer password, Map map) throws EntrustPKIXCMPException {
        validateResponse(pkiReq, pkiRsp, password, null);
        handleCertResponse((CertReqMsg[]) pkiReq.getBody().getValue(),
                (CertRepMessage) pkiRsp.getBody().getValue(), map);
    }

    /**
     * Checks the reply by signature only, handles it with a null map, then marks each KeyInfo
     * entry of initList as confirmed.
     */
    void processCertResponses(PKIMessage pkiReq, PKIMessage pkiRsp,
            ValidationInfo vi, List initList) throws EntrustPKIXCMPException {
        validateResponse(pkiReq, pkiRsp, null, vi);
        handleCertResponse((CertReqMsg[]) pkiReq.getBody().getValue(),
                (CertRepMessage) pkiRsp.getBody().getValue(), null);

        // mark each processed entry and increment the current user count
        // of the matching request entry
        Boolean all = Boolean.TRUE;
        // Entries in initList that are not KeyInfo objects are skipped by the cast failure below.
        int len = initList.size();
        for (int i = 0; i < len; ++i) {
            KeyInfoAttributes atts = null;
            try {
                atts = ((KeyInfo) initList.get(i)).getAttributes();
            } catch (ClassCastException cce) {
                continue;
            }
            // Every processed entry is marked confirmed with Boolean.TRUE.
            atts.setConfirmed(all);
            Integer existingCurrentUser = atts.getCurrentUserCount();
            // When an entry has a current user count n, the entry at the same index of requestList
            // gets n + 1, so requestList must have an entry at every such index.
            if (existingCurrentUser != null) {
                ((KeyInfo) requestList.get(i)).getAttributes().setCurrentUserCount(
                        new Integer(existingCurrentUser.intValue() + 1));
            }
        }
    }

    private void processGeneralResponse(PKIMessage pkiReq, PKIMessage pkiRsp,
            SecureStringBuffer p, ValidationInfo vi)
            throws EntrustPKIXCMPException {
        // The reply is checked first, so unprotected or mismatched replies never reach the parsing
        // below.
        validateResponse(pkiReq, pkiRsp, p, vi);
        // process info from response
        InfoTypeAndValue[] infoValues = (InfoTypeAndValue[]) pkiRsp.getBody()
                .getValue();
        // Unknown info types are ignored, and any decoding error is wrapped as a failure to
        // extract the reply's information.
        try {
            int length = infoValues.length;
            for (int i = 0; i < length; ++i) {
                ObjectID id = infoValues[i].getType();
                ASN1Object obj = (ASN1Object) infoValues[i].getValue();
                // An info type returned without a value is skipped and counts as not returned.
                if (obj == null)
                    continue;
                if (id.equals(EntrustClientInfo.oid)) {
                    EntrustClientInfo entrustClientInfo = new EntrustClientInfo(
                            obj);
                    clientSettings = new ClientSettings(entrustClientInfo);
                } else if (id.equals(CAProtEncCert.oid)) {
                    // Only the certificate is kept, not the wrapper structure.
                    caProtEncCert = new CAProtEncCert(obj).getCAProtEncCert();
                } else if (protocolVersion != version6Value) {
                    // These types are read only when the version is not version 6.
                    if (id.equals(EntrustCertPolicy.oid)) {
                        EntrustCertPolicy entCertPolicy = new EntrustCertPolicy(
                                obj);
                        certTypeSettings = new EntrustCertTypeSettings(
                                entCertPolicy.getCertPolicy());
                    } else if (id.equals(EntrustCertType.oid)) {
                        certType = new EntrustCertType(obj);
                    } else if (id.equals(EntrustRoleId.oid)) {
                        roleId = new EntrustRoleId(obj);
                    } else if (id.equals(EntrustEventIdentifier.oid)) {
                        eventIdentifier = new EntrustEventIdentifier(obj);
                    } else if (id.equals(EntrustEventInfo.oid)) {
                        eventInfo = new EntrustEventInfo(obj);
                    } else if (id.equals(EntrustCapabilities.oid)) {
                        capabilities = new EntrustCapabilities(obj);
                    }
                }
            }
        } catch (Exception e) {
            throw new EntrustPKIXCMPException(
                    "Unable to extract the information from the general message response",
                    e);
        }

        // post-process to determine if we have:
        // Entrust Client Settings
        // and if neccessary, the following:
        // Entrust Certificate Policy
        // Entrust Certificate Type Identifier
        // Entrust Role Identifier
        // Entrust Event Identifier
        // Entrust Event Information
        try {
            // The client settings and the CA protocol-encryption certificate are required for
            // every protocol version.
            if (clientSettings == null)
                throw new Exception("Entrust Client Information");
            if (caProtEncCert == null)
                throw new Exception("CA Protocol Encryption Certificate");
        } catch (Exception e) {
            throw new EntrustPKIXCMPException(
                    "'"
                            + e.getMessage()
                            + "' was requested by not returned by the Security Manager");
        }

        // if no additional info is expected, return
        if (protocolVersion == version6Value) {
            // Version 6 needs nothing beyond the two required values.
            return;
        }
        // if no additional info is expected, return
        if (protocolVersion == 0
                && certTypeSettings == null && certType == null
                && roleId == null && eventIdentifier == null
                && eventInfo == null) {
            // With protocolVersion 0, a reply that carries none of the five optional values is
            // accepted.
            return;
        }
        // Otherwise all five must be present; capabilities are never required.
        try {
            if (certTypeSettings == null)
                throw new Exception("Entrust Certificate Policy");
            if (certType == null)
                throw new Exception("Entrust Certificate Type Identifier");
            if (roleId == null)
                throw new Exception("Entrust Role Identifier");
            if (eventIdentifier == null)
                throw new Exception("Entrust Event Identifier");
            if (eventInfo == null)
                throw new Exception("Entrust Event Information");
        } catch (Exception e) {
            throw new EntrustPKIXCMPException(
                    "'"
                            + e.getMessage()
                            + "' was requested by not returned by the Security Manager 7.0");
        }
    }

    // general message transaction for an initialized user; the message is
    // signed with the CMP signing key
    final void startInitializedSession(KeyInfo cmpSigningKeyInfo,
            ValidationInfo certVerifier, Name userDN, Name caDN,
            EntrustEventIdentifier eventIdentifier)
            throws EntrustPKIXCMPException {
        // Rejects missing arguments before any state changes, so a bad call leaves the previous
        // session intact.
        if (cmpSigningKeyInfo == null)
            throw new IllegalArgumentException("'cmpSigningKeyInfo' cannot be null");
        if (certVerifier == null)
            throw new IllegalArgumentException("'certVerifier' cannot be null");
        if (userDN == null)
            throw new IllegalArgumentException("'userDN' cannot be null");
        if (caDN == null)
            throw new IllegalArgumentException("'caDN' cannot be null");
        if (cmpSigningKeyInfo.getCertificate() == null)
            throw new IllegalArgumentException("'cmpSigningKeyInfo' must contain a certificate");
        // refNum and authCode are nulled here without wiping; this path is protected by signature
        // only.
        resetState();
        this.cmpSigningKeyInfo = cmpSigningKeyInfo;
        this.certVerifier = certVerifier;
        this.userDN = userDN;
        this.caDN = caDN;
        refNum = null;
        authCode = null;
        try {
            // The general message is signed with the CMP signing key and addressed from userDN to
            // caDN.
            PKIMessage pkiReq = createGeneralMessage(null, null,
                    cmpSigningKeyInfo.getPrivateKey(), cmpSigningKeyInfo.getCertificate(),
                    userDN, caDN, eventIdentifier);
            sendPkiMessage(pkiReq);
            // The reply is checked by signature with certVerifier, with no MAC check.
            processGeneralResponse(pkiReq, receiveMessage(), null, certVerifier);
        } catch (EntrustPKIXCMPException ue) {
            resetTransaction();
            throw new EntrustPKIXCMPException(
                    "PKIX-CMP error during the General Message for an initialized User", ue);
        }
        // The session is ended here on success; the failure path ends it through resetTransaction.
        managerTransport.endSession();
    }

    // general message transaction for an uninitialized user; the message is
    // protected with a MAC based on the auth code
    final void startUninitializedSession(SecureStringBuffer refNum,
            SecureStringBuffer authCode) throws EntrustPKIXCMPException {
        // Both buffers are kept by reference and later wiped by resetTransaction or
        // sendConfirmation.
        if (refNum == null)
            throw new IllegalArgumentException("'refNum' cannot be null");
        if (authCode == null)
            throw new IllegalArgumentException("'authCode' cannot be null");
        // Clears the reply state from any earlier session before new values arrive.
        resetState();
        this.refNum = refNum;
        this.authCode = authCode;
        cmpSigningKeyInfo = null;
        certVerifier = null;
        try {
            // With no key, certificate or names, createHeader builds empty names and MAC
            // protection keyed by authCode.
            PKIMessage pkiReq = createGeneralMessage(refNum, authCode, null,
                    null, null, null, null);
            sendPkiMessage(pkiReq);
            // The reply is checked by MAC with the auth code only.
            processGeneralResponse(pkiReq, receiveMessage(), authCode,
                    (ValidationInfo) null);
        } catch (EntrustPKIXCMPException ue) {
            resetTransaction();
            throw new EntrustPKIXCMPException(
                    "PKIX-CMP error during the General Message for an uninitialized User", ue);
        }
        managerTransport.endSession();
    }

    final void startSession(SecureStringBuffer refNum,
            SecureStringBuffer authCode) throws EntrustPKIXCMPException {
        // Delegates to the uninitialized-user session.
        startUninitializedSession(refNum, authCode);
    }

    void setKeyGenerator(KeyGenerationUtil keyGen) {
        keyGenerator = keyGen;
    }

    void setEcParameters(AlgorithmParameterSpec ecp)
            throws IllegalArgumentException {
        try {
            // A null argument passes the cast and clears the parameters; any spec that is not
            // ECParameters is rejected.
            this.ecParameters = (ECParameters) ecp;
        } catch (ClassCastException cce) {
            throw new IllegalArgumentException("Currently only ECDSA parameters can be "
                    + "set - ECParameters");
        }
    }

    /**
     * Null until a reply's extra certs have been sorted, and an empty list when the reply had
     * none.
     */
    List getExtraCerts() {
        return extraCerts;
    }

    X509Certificate getSecondCaCert() {
        return secondCaCert;
    }

    X509Certificate getCaCert() {
        return caCert;
    }

    List getRequestList() {
        return requestList;
    }

    EntrustCapabilities getCapabilities() {
        return capabilities;
    }

    EntrustEventInfo getEventInfo() {
        return eventInfo;
    }

    EntrustEventIdentifier getEventIdentifier() {
        return eventIdentifier;
    }

    EntrustRoleId getRoleId() {
        return roleId;
    }

    EntrustCertTypeSettings getCertTypeSettings() {
        return certTypeSettings;
    }

    ClientSettings getClientSettings() {
        return clientSettings;
    }

    abstract int getProtocolVersion();

    /**
     * Example: "RSA-1024" gives 1024, "rsa" gives 2048 through the upper-case lookup, and
     * "ECDSA-x" or "RSA-" throw because the text after the dash is not a number.
     */
    static int parseKeyStrength(String algorithm)
            throws EntrustPKIXCMPException {
        if (algorithm == null) {
            throw new EntrustPKIXCMPException(
                    "Invalid asymmetric algorithm format: algorithm cannot be null");
        }
        int i = algorithm.indexOf('-');
        if (i < 0) {
            // Keys in keySizes are upper case, so case does not matter for a bare name.
            Integer defaultKeyStrength = (Integer) keySizes.get(algorithm
                    .toUpperCase());
            if (defaultKeyStrength == null) {
                throw new EntrustPKIXCMPException(
                        "Unsupported asymmetric algorithm: found = '"
                                + algorithm
                                + "'");
            }
            return defaultKeyStrength.intValue();
        }
        try {
            // Everything after the first dash is parsed, so "A-B-1" fails because "B-1" is not a
            // number.
            return Integer.parseInt(algorithm.substring(i + 1));
        } catch (NumberFormatException nfe) {
            throw new EntrustPKIXCMPException(
                    "Invalid asymmetric algorithm format: found = '"
                            + algorithm
                            + "', expected = '<algorithm>-<strength>' or '<algorithm>'");
        }
    }

    static String stripKeyStrength(String algorithm)
            throws EntrustPKIXCMPException {
        if (algorithm == null) {
            throw new EntrustPKIXCMPException(
                    "Invalid asymmetric algorithm format: algorithm cannot be null");
        }
        // Cuts at the first dash, for example "DSA-1024" gives "DSA"; a name with no dash is
        // returned unchanged.
        int i = algorithm.indexOf('-');
        if (i < 0)
            return algorithm;
        return algorithm.substring(0, i);
    }

    /**
     * The constructor first checks that the connection opens. The general message is then sent
     * with the reference number and auth code, and the reply's state moves into the subclass
     * chosen by upgradeSession.
     */
    static final BaseTransaction createSession(ManagerTransport managerTransport,
            SecureStringBuffer refNum, SecureStringBuffer authCode)
            throws EntrustPKIXCMPException {
        // The nested subclass exists only for this first exchange; its protocol hooks all throw.
        EntrustUnknownPKIXCMPv1 v1 = new EntrustUnknownPKIXCMPv1(managerTransport);
        v1.startUninitializedSession(refNum, authCode);
        return v1.upgradeSession();
    }

    /**
     * A bootstrap subclass that can run the general message defined in the base and nothing else;
     * after upgradeSession it holds no transport, random source or credentials.
     */
    private static class EntrustUnknownPKIXCMPv1 extends BaseTransaction {
        // Sole constructor
        private EntrustUnknownPKIXCMPv1(ManagerTransport mt) {
            super(mt);
        }

        /**
         * No certificate policy in the reply selects Version5PkixCmpClient; a policy selects
         * UserKeyTransaction.
         */
        BaseTransaction upgradeSession() {
            BaseTransaction pt;
            if (certTypeSettings == null)
                pt = new Version5PkixCmpClient();
            else
                pt = new UserKeyTransaction();

            // copy session state
            pt.managerTransport = managerTransport;
            // References are copied, not duplicated, so the new object shares the same transport,
            // random source and credential buffers.
            pt.random = random;
            // copy shared conversation-state data
            pt.clientSettings = clientSettings;
            pt.caProtEncCert = caProtEncCert;
            pt.certTypeSettings = certTypeSettings;
            pt.certType = certType;
            pt.roleId = roleId;
            pt.eventIdentifier = eventIdentifier;
            pt.eventInfo = eventInfo;
            pt.refNum = refNum;
            pt.authCode = authCode;
            pt.cmpSigningKeyInfo = cmpSigningKeyInfo;
            pt.certVerifier = certVerifier;
            pt.userDN = userDN;
            pt.caDN = caDN;

            // reset session-state
            managerTransport = null;
            // Dropping these references leaves the returned object as the only holder of the
            // transport, random source and secrets. Nonces, transaction id, protection salt and
            // capabilities are not copied.
            random = null;

            // reset shared conversation-state data
            clientSettings = null;
            caProtEncCert = null;
            certTypeSettings = null;
            certType = null;
            roleId = null;
            eventIdentifier = null;
            eventInfo = null;
            refNum = null;
            authCode = null;
            cmpSigningKeyInfo = null;
            certVerifier = null;
            userDN = null;
            caDN = null;

            return pt;
        }

        // The following require an upgrade in version
        final void handleCertResponse(CertReqMsg[] pkiRequests,
                CertRepMessage certResponse, Map validationInfo)
                throws EntrustPKIXCMPException {
            // Each protocol hook of the bootstrap class throws, so only the general message can
            // run before the upgrade.
            throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final void handleRecoveryResponse(PKIMessage pkiReq, PKIMessage pkiRsp,
                SecureStringBuffer p, Map vi) throws EntrustPKIXCMPException {
            throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final PKIMessage createErrorMessage(String textualReason)
                throws EntrustPKIXCMPException {
            throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final PKIMessage createConfirmation() throws EntrustPKIXCMPException {
            throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final PKIMessage createRecoveryRequest(SecureStringBuffer authCode,
                SecureStringBuffer refNum, Map skv, X509Certificate prevCert)
                throws EntrustPKIXCMPException {
            throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final PKIMessage createInitRequest(SecureStringBuffer authCode,
                SecureStringBuffer refNum, Map skv, X509Certificate prevCert)
                throws EntrustPKIXCMPException {
            throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        final void assertSupported() throws EntrustPKIXCMPException {
            throw new EntrustPKIXCMPException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

        /**
         * Throws an unchecked exception, unlike the other hooks.
         */
        final int getProtocolVersion() {
            throw new RuntimeException(
                    "This method is not implemented in EntrustUnknownPKIXCMPv1");
        }

    }

    /**
     * Used by upgradeSession; the transport and random source stay null until it copies them.
     */
    BaseTransaction() {
    }

    /**
     * Opens and closes a transport session once to check that the connection is open, so a bad
     * transport fails here instead of on the first send.
     */
    BaseTransaction(ManagerTransport mt) {
        if (mt == null)
            throw new IllegalArgumentException(
                    "'managerTransport' cannot be null");
        // The session begun here is ended before the constructor returns; each real exchange
        // begins its own session.
        mt.beginNewSession();
        OutputStream oStream = mt.getOutputStream();
        // this is, in essence, a null pointer check.
        if (oStream == null)
            throw new IllegalArgumentException(
                    "The connection with the Security Manager is not open; IP/port may be invalid or the Security Manager may not be running");
        mt.endSession();
        managerTransport = mt;
        // The random source is obtained once per object and used for every nonce, id and salt it
        // creates.
        random = Entrust.getDefaultSecureRandomInstance();
    }
}

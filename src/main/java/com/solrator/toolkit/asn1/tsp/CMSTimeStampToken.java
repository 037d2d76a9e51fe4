package com.solrator.toolkit.asn1.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSCertIDv2;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public final class CMSTimeStampToken extends TimeStampToken implements ASN1Type {

    private static final ObjectID tstInfoContentType
            = new ObjectID("1.2.840.113549.1.9.16.1.4", "id-ct-TSTInfo");

    // SHA-1 is the default digest algorithm.
    private static final AlgorithmID defaultDigestAlgorithm = AlgorithmID.sha1;

    private SignedData signedData;

    /**
     * In the form of {@link ESSCertID} or {@link ESSCertIDv2}.
     * You should use the {@link ESSCertID#identifiesCert(X509Certificate)} or
     * {@link ESSCertIDv2#identifiesCert(X509Certificate)} method to
     * check whether a certificate identifies the timestamp authority
     * certificate.
     */
    private ESSCertID essCertId;

    CMSTimeStampToken() {

    }

    /**
     * Constructs a CMSTimeStampToken instance.
     *
     * @param  tstInfo  The tstInfo content of this CMSTimeStampToken instance.
     *                  It contains the data to be time-stamped.
     * @param  tsaCert  The timestamp authority certificate.
     * @param  tsaSigningKey  The private timestamp authority key.
     */
    public CMSTimeStampToken(TSTInfo tstInfo, X509Certificate tsaCert,
            PrivateKey tsaSigningKey) throws IllegalArgumentException, SecurityException {
        this(tstInfo, tsaCert, tsaSigningKey, null, true, true);
    }

    /**
     * Constructs a CMSTimeStampToken instance.
     *
     * @param  tstInfo  The tstInfo content of this CMSTimeStampToken instance.
     *                  It contains the data to be time-stamped.
     * @param  tsaCert  The timestamp authority certificate.
     * @param  tsaSigningKey  The private timestamp authority key.
     * @param  digestAlgorithm  The id of the digest algorithm in
     *                          the form of {@link AlgorithmID}.  It
     *                          will be used for computing the digest
     *                          over the data being time-stamped and
     *                          the digest of {@link ESSCertID}.  If
     *                          null is specified, the 'SHA1'
     *                          MessageDigest algorithm is used.
     * @param  includeESSCertId  Not used; an ESS certificate
     *                           identifier identifying the timestamp
     *                           authority certificate is always
     *                           included as a signed attribute.
     * @param  includeTsaCert  true to include the timestamp authority
     *                         certificate in this TimeStampToken.
     */
    public CMSTimeStampToken(TSTInfo tstInfo,
            X509Certificate tsaCert, PrivateKey tsaSigningKey,
            AlgorithmID digestAlgorithm,
            boolean includeESSCertId,
            boolean includeTsaCert)
            throws IllegalArgumentException, SecurityException {

        if (tstInfo == null) {
            throw new IllegalArgumentException("'tstInfo' cannot be null");
        }

        if (tsaCert == null) {
            throw new IllegalArgumentException("'tsaCert' cannot be null");
        }

        if (tsaSigningKey == null) {
            throw new IllegalArgumentException("'tsaSigningKey' cannot be null");
        }

        this.tstInfo = tstInfo;

        // Create an ESS certificate identifier for the timestamp
        // authority certificate to be included in the timestamp.
        try {
            if (digestAlgorithm == null
                    || digestAlgorithm.equals(AlgorithmID.sha1)) {
                essCertId = new ESSCertID(tsaCert, true);
            } else {
                essCertId = new ESSCertIDv2(digestAlgorithm, tsaCert, true);
            }
        } catch (CertificateException e) {
            throw new IllegalArgumentException
                    ("'tsaCert' is invalid, it could not be successfully"
                    + " encoded");
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException
                    ("The an implementation for the 'SHA' MessageDigest"
                    + " algorithm is required but could not be obtained"
                    + " from any of installed JCA providers: "
                    + e.getMessage());
        }

        // The TSTInfo needs to be put in the
        // EncapsulatedContentInfo.
        byte[] tstInfoBytes = null;
        try {
            tstInfoBytes = DerCoder.encode(this.tstInfo.toASN1Object());
        } catch (CodingException e) {
            throw new IllegalArgumentException
                    ("'tstInfo' is invalid, it could not be successfully"
                    + " encoded");
        }

        // Create the EncapsulatedContentInfo.
        signedData = new SignedData(tstInfoBytes, tstInfoContentType, 1);

        // The digest algorithm to be used.
        if (digestAlgorithm == null) {
            digestAlgorithm = defaultDigestAlgorithm;
        }

        // Map the private key to an algorithm ID.
        AlgorithmID signingAlgorithm = null;
        String keyAlg = tsaSigningKey.getAlgorithm();
        if (keyAlg.equals("RSA")) {
            signingAlgorithm = AlgorithmID.rsaEncryption;
        } else if (keyAlg.equals("DSA")) {
            signingAlgorithm = AlgorithmID.dsa_With_SHA1;
        } else if ("EC".equalsIgnoreCase(keyAlg)
                || "ECDSA".equalsIgnoreCase(keyAlg)) {
            signingAlgorithm = AlgorithmID.ecdsaWithSHA1;
        } else {
            throw new IllegalArgumentException
                    ("'tsaSigningKey' contains an unsupported algorithm:"
                    + " found = '"+ keyAlg
                    + ", supported = 'RSA' 'DSA' 'ECDSA'");
        }

        // Create the signerInfo.
        SignerInfo signerInfo
                = new SignerInfo(new IssuerAndSerialNumber(tsaCert),
                        digestAlgorithm, signingAlgorithm, tsaSigningKey);

        Attribute[] signedAttributes = new Attribute[3];
        signedAttributes[0] = new Attribute(ObjectID.contentType,
                new ASN1Object[] {ObjectID.tstInfo});
        signedAttributes[1] = new Attribute(ObjectID.signingTime,
                new ASN1Object[] {new ChoiceOfTime().toASN1Object()});

        // Include the ESS certificate identifier.
        if (essCertId instanceof ESSCertIDv2) {
            ESSCertIDv2[] essCertIDv2s = new ESSCertIDv2[1];
            essCertIDv2s[0] = (ESSCertIDv2) essCertId;
            SigningCertificateV2 signingCertV2 = new SigningCertificateV2(essCertIDv2s);
            signedAttributes[2] = new Attribute(
                    ObjectID.signingCertificateV2,
                    new ASN1Object[] {signingCertV2.toASN1Object()});
        } else {
            ESSCertID[] essCertIDs = new ESSCertID[1];
            essCertIDs[0] = essCertId;
            SigningCertificate signingCert = new SigningCertificate(essCertIDs);
            signedAttributes[2] = new Attribute(
                    ObjectID.signingCertificate,
                    new ASN1Object[] {signingCert.toASN1Object()});
        }

        // Add the signed attributes to the signer info.
        signerInfo.setSignedAttributes(signedAttributes);

        // Add the signer info to the signed data.
        try {
            signedData.addSignerInfo(signerInfo);
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException
                    ("The an implementation for the '"+ digestAlgorithm.getName()
                    + "' MessageDigest algorithm is required but could not be obtained"
                    + " from any of installed JCA providers: "
                    + e.getMessage());
        }

        if (includeTsaCert) {
            // Include the timestamping authority certificate in the SignedData.
            this.tsaCert = tsaCert;
            signedData.setCertificates(new X509Certificate[] {tsaCert});
        }
    }

    /**
     * Constructs a CMSTimeStampToken instance from a TimeStampToken
     * structure.
     *
     * If one of the following errors are found in the TimeStampToken
     * structure object, a CodingException will be thrown.
     * 1- Invalid content type.
     * 2- Invalid eContentType.
     * 3- Invalid eContent (invalid TSTinfo).
     * 4- None or more than 1 signature.
     * 5- No ESSCertID identifying the TSA's cert.
     */
    public CMSTimeStampToken(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * @see TimeStampToken#getCertificates
     */
    @Override
    public Certificate[] getCertificates() {
        return signedData.getCertificates();
    }

    /**
     * @see TimeStampToken#getTsaCertHash
     */
    @Override
    public byte[] getTsaCertHash() {
        // Returns the hash of the first ESS Certificate Identifier.
        return essCertId.getCertHash();
    }

    /**
     * @see TimeStampToken#getTsaCertIssuer
     */
    @Override
    public GeneralNames getTsaCertIssuer() {
        ESSIssuerSerial essIssuerSerial = essCertId.getIssuerSerial();

        // Returns the issuer name of the first ESS Certificate
        // Identifier.
        try {
            return (essIssuerSerial == null)
                    ? null
                    : essIssuerSerial.getIssuer();
        } catch (IllegalArgumentException e) {
            // It is not expected to catch this exception since it is
            // already verified while decoding the TimeStampToken.
            throw e;
        }
    }

    /**
     * @see TimeStampToken#getTsaCertSerialNumber
     */
    @Override
    public BigInteger getTsaCertSerialNumber() {
        ESSIssuerSerial essIssuerSerial = essCertId.getIssuerSerial();

        // Returns the serial number of the first ESS Certificate
        // Identifier.
        try {
            return (essIssuerSerial == null)
                    ? null
                    : essIssuerSerial.getSerialNumber();
        } catch (IllegalArgumentException e) {
            // It is not expected to catch this exception since it is
            // already verified while decoding the TimeStampToken.
            throw e;
        }
    }

    /**
     * Return true if cert identifies the timestamping authority.
     *
     * @see TimeStampToken#isSigner
     */
    @Override
    public boolean isSigner(X509Certificate cert) throws SecurityException {
        if (cert == null) {
            return false;
        }

        try {
            return essCertId.identifiesCert(cert);
        } catch (NoSuchAlgorithmException e) {
            // It is not expected to catch this exception since it is
            // already verified while decoding the TimeStampToken.
            throw new SecurityException();
        }
    }

    /**
     * Parse a TimeStampToken.
     *
     * If one of the following errors are found in the TimeStampToken
     * structure object, a CodingException will be thrown:
     * 1- Invalid content type.
     * 2- Invalid eContentType.
     * 3- Invalid eContent (invalid TSTinfo).
     * 4- None or more than 1 signature.
     * 5- No ESSCertID identifying the TSA's cert.
     */
    @Override
    public void decode(ASN1Object obj) throws CodingException, SecurityException {
        if (obj == null) {
            throw new IllegalArgumentException("'obj' cannot be null");
        }

        try {
            // Convert the time stamp token to a CMS-format content
            // info.
            ContentInfo contentInfo = null;
            try {
                contentInfo = new ContentInfo(obj);
            } catch (CMSParsingException e) {
                throw new CodingException
                        ("'contentInfo': " + e.getMessage());
            }

            // The content type must be id-signedData
            try {
                if (!contentInfo.getContentType().equals(ObjectID.cms_signedData)) {
                    throw new CodingException
                            ("'contentType' must contain id-signedData");
                }
            } catch (ClassCastException e) {
                throw e;
            }

            // Set signedData.
            try {
                signedData = (SignedData) contentInfo.getContent();
            } catch (ClassCastException e) {
                throw new CodingException("'content' must be SignedData");
            }

            try {
                // set tstInfo.
                try {
                    // Check the eContentType.
                    ObjectID eContentType = signedData.getEncapsulatedContentType();

                    // The eContentType must be id-ct-TSTInfo.
                    try {
                        if (!eContentType.equals(tstInfoContentType)) {
                            throw new CodingException
                                    ("'eContentType' must contain id-ct-TSTInfo");
                        }
                    } catch (ClassCastException e) {
                        throw e;
                    }
                    try {
                        // set tstInfo
                        tstInfo = new TSTInfo(DerCoder.decode(signedData.getContent()));
                    } catch (CodingException e) {
                        throw new CodingException
                                ("'eContent' must contain a DER encoded TSTInfo: "
                                + e.getMessage());
                    }
                } catch (CodingException e) {
                    throw new CodingException
                            ("'encapContentInfo': " + e.getMessage());
                }

                SignerInfo[] signerInfos = signedData.getSignerInfos();

                // There must be exactly one signer info.
                try {
                    if (signerInfos == null || signerInfos.length != 1) {
                        throw new CodingException
                                ("'signerInfos' must contain only one signature");
                    }
                } catch (ClassCastException e) {
                    throw e;
                }

                try {
                    // The signer info must have one instance of the
                    // signing-certificate attribute
                    // [id-aa-signingCertificate] containing the
                    // timestamping authority's certificate inside the
                    // ESSCertID structure.
                    boolean isSigningCertificateV2 = false;
                    Attribute signingCertificateAttr = signerInfos[0].getSignedAttribute(
                            ObjectID.signingCertificate);
                    if (signingCertificateAttr == null) {
                        signingCertificateAttr = signerInfos[0].getSignedAttribute(
                                ObjectID.signingCertificateV2);
                        if (signingCertificateAttr == null) {
                            throw new CodingException
                                    ("must contain either the 'signingCertificate'"
                                    + " or 'signingCertificateV2' signed attribute");
                        }
                        isSigningCertificateV2 = true;
                    }

                    try {
                        ASN1Object[] values = signingCertificateAttr.getValue();

                        // There should be only one signing-certificate attribute.
                        try {
                            if (values == null || values.length != 1) {
                                throw new CodingException
                                        ("must contain a single attribute value");
                            }
                        } catch (ClassCastException e) {
                            throw e;
                        }

                        if (!isSigningCertificateV2) {
                            SigningCertificate signingCert
                                    = new SigningCertificate(values[0]);
                            try {
                                ESSCertID[] essCertIDs = signingCert.getESSCertIDs();
                                try {
                                    if (essCertIDs == null) {
                                        throw new CodingException
                                                ("This timestamp does not contain an"
                                                + " ESS certificate identifier. ");
                                    }
                                } catch (ClassCastException e) {
                                    throw e;
                                }

                                try {
                                    if (essCertIDs.length != 1) {
                                        // More than one ESSCertID is only
                                        // accepted when the
                                        // IgnoreRestrictionsInESSCertID
                                        // system property is set; only
                                        // the first one is used.
                                        if (System.getProperty("com.solrator.toolkit.asn1.tsp.IgnoreRestrictionsInESSCertID","false").equalsIgnoreCase("true") == false) {
                                            throw new CodingException
                                                    ("This implementation only supports processing of a"
                                                    + " single ESS certificate identifier. ");
                                        }
                                    }
                                } catch (ClassCastException e) {
                                    throw e;
                                }

                                // Set the timestamping authority certificate
                                // identifier. It is set to the first
                                // ESSCertID inside the signing
                                // certificate attribute.
                                essCertId = essCertIDs[0];
                            } catch (CodingException e) {
                                throw new CodingException
                                        ("'certs': " + e.getMessage());
                            }
                        } else {
                            SigningCertificateV2 signingCert
                                    = new SigningCertificateV2(values[0]);
                            try {
                                ESSCertIDv2[] essCertIDs
                                        = signingCert.getESSCertIDs();
                                try {
                                    if (essCertIDs == null) {
                                        throw new CodingException
                                                ("This timestamp does not contain an"
                                                + " ESS certificate identifier. ");
                                    }
                                } catch (ClassCastException e) {
                                    throw e;
                                }

                                try {
                                    if (essCertIDs.length != 1) {
                                        // More than one ESSCertIDv2 is only
                                        // accepted when the
                                        // IgnoreRestrictionsInESSCertID
                                        // system property is set; only
                                        // the first one is used.
                                        if (System.getProperty("com.solrator.toolkit.asn1.tsp.IgnoreRestrictionsInESSCertID","false").equalsIgnoreCase("true") == false) {
                                            throw new CodingException
                                                    ("This implementation only supports processing of a"
                                                    + " single ESS certificate identifier. ");
                                        }
                                    }
                                } catch (ClassCastException e) {
                                    throw e;
                                }

                                // Set the timestamping authority certificate
                                // identifier. It is set to the first
                                // ESSCertIDv2 inside the signing
                                // certificate attribute.
                                essCertId = essCertIDs[0];
                            } catch (CodingException e) {
                                throw new CodingException
                                        ("'certs': " + e.getMessage());
                            }
                        }
                    } catch (CodingException e) {
                        throw new CodingException
                                ("'signedAttr' (SigningCertificate): "
                                + e.getMessage());
                    }
                } catch (CodingException e) {
                    throw new CodingException
                            ("'signerInfo': " + e.getMessage());
                }

                // Rudimentary selection of the timestamping
                // authority's certificate among the certificates
                // included in the TimeStampToken.
                X509Certificate[] certs = signedData.getX509Certificates();
                if (certs != null) {
                    for (int i = 0, ni = certs.length; i < ni; i++) {
                        try {
                            X509Certificate cert = certs[i];
                            if (essCertId.identifiesCert(cert)) {
                                this.tsaCert = cert;
                                return;
                            }
                        } catch (NoSuchAlgorithmException e) {
                            throw new SecurityException
                                    ("The 'SHA' MessageDigest algorithm is required,"
                                    + " but an implementation could not be obtained"
                                    + " from any of installed JCA providers: "
                                    + e.getMessage());
                        }
                    }
                }
            } catch (CodingException e) {
                throw new CodingException
                        ("'content' (SignedData): " + e.getMessage());
            }
        } catch (Exception e) {
            throw new CodingException
                    ("TimeStampToken decode error - " + e.getMessage());
        }
    }

    /**
     * Encodes a CMSTimeStampToken instance as an ASN1Object.
     */
    @Override
    public ASN1Object toASN1Object() throws CodingException {
        ContentInfo token = new ContentInfo(signedData);
        try {
            return token.toASN1Object();
        } catch (CMSException e) {
            // This should not happen.
            throw new CodingException
                    ("TimeStampToken encode error - " + e.getMessage());
        }
    }

    @Override
    public void verifySignature(X509Certificate signerCert) throws SignatureException {
        if (signerCert == null) {
            throw new IllegalArgumentException("'signerCert' cannot be null");
        }

        signedData.verify(signerCert);
    }

}

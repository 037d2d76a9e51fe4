/*
 * Produces and checks PKCS #1 v1.5 RSA signatures over a digest the caller has already computed.
 * The digest algorithm is fixed by the subclass through the constructor. Signing DER-encodes a
 * DigestInfo from the stored algorithm identifier and the digest, then passes it through an RSA
 * cipher with PKCS1Padding in ENCRYPT_MODE under the private key. Verifying runs the signature
 * through the same transformation in DECRYPT_MODE under the public key, parses the DigestInfo,
 * requires a matching OID and NULL parameters, and compares the digests. One of the engineInit
 * methods must run first, and the cipher it creates is shared by all later sign or verify calls.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * ASN.1 structures: <p/>
 *
 *             <pre>
 *             DigestInfo ::= SEQUENCE {
 *                 digestAlgorithm AlgorithmIdentifier,
 *                 digest Digest
 *             }
 *
 *             Digest ::= OCTET STRING
 *             </pre>
 *
 */
abstract class RsaPkcs1SignatureImpl extends RsaSignatureImpl {
    /**
     * Captured once at construction from getDigestAlgId(). Its ASN.1 form is what signing embeds,
     * and its OID is what verification compares against.
     */
    private AlgorithmID digestAlgId;
    /**
     * Null until an engineInit method runs. The most recent init decides whether later calls sign
     * (private key, ENCRYPT_MODE) or verify (public key, DECRYPT_MODE), so each sign or verify
     * call must follow the matching init.
     */
    private Cipher cipher;

    RsaPkcs1SignatureImpl(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo) {
        super(digestAlgInfo);
        digestAlgId = getDigestAlgId();
    }

    protected final void engineInit(PublicKey publicKey, AlgorithmParameterSpec paramSpec)
            throws InvalidKeyException {
        try {
            // An InvalidKeyException from init passes through unchanged. Any other failure, such
            // as the transformation or provider being unavailable, is rewrapped as
            // InvalidKeyException carrying its message.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidKeyException("RSA signature failed to initialize for verifying: "
                    + e.getMessage());
        }
    }

    protected final void engineInit(PrivateKey privateKey, AlgorithmParameterSpec paramSpec)
            throws InvalidKeyException {
        try {
            // Signing uses the same transformation as verifying but in ENCRYPT_MODE with the
            // private key, so the padded DigestInfo is raised to the private exponent.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Entrust");
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidKeyException("RSA signature failed to initialize for signing: "
                    + e.getMessage());
        }
    }

    protected final byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {
        SecurityEngine.assertCryptoOperationsAllowed();

        SEQUENCE digestInfo = new SEQUENCE();
        // The DigestInfo is SEQUENCE { AlgorithmIdentifier, OCTET STRING digest }. It is rebuilt
        // and DER-encoded on every call before being padded and exponentiated by the cipher.
        digestInfo.addComponent(this.digestAlgId.toASN1Object());
        digestInfo.addComponent(new OCTET_STRING(digest));
        byte[] encodedDigestInfo = DerCoder.encode(digestInfo);
        try {
            // Any cipher failure here is reported as SignatureException with the cause's message.
            byte[] signatureValue = this.cipher.doFinal(encodedDigestInfo);
            return signatureValue;
        } catch (Exception e) {
            throw new SignatureException("Signature generation error: " + e.getMessage());
        }
    }

    protected final int engineSignUsingDigest(byte[] digest, byte[] signature, int offset,
            int len) throws SignatureException {

        SecurityEngine.assertCryptoOperationsAllowed();

        SEQUENCE digestInfo = new SEQUENCE();
        digestInfo.addComponent(this.digestAlgId.toASN1Object());
        digestInfo.addComponent(new OCTET_STRING(digest));
        byte[] encodedDigestInfo = DerCoder.encode(digestInfo);
        try {
            // Writes the signature into the caller's array starting at offset and returns the
            // number of bytes doFinal reports it wrote.
            return this.cipher.doFinal(encodedDigestInfo, 0, encodedDigestInfo.length, signature,
                offset);

        } catch (Exception e) {
            throw new SignatureException("Signature generation error: " + e.getMessage());
        }
    }

    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature)
            throws SignatureException {
        // Delegates with the whole signature array as input.
        return engineVerifyUsingDigest(digest, signature, 0, signature.length);
    }

    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset,
            int len) throws SignatureException {

        SecurityEngine.assertCryptoOperationsAllowed();

        byte[] signatureValue = null;

        try {
            // Public-key decryption removes the PKCS #1 padding and yields the signer's encoded
            // DigestInfo. Any cipher failure, such as bad padding, becomes SignatureException.
            signatureValue = this.cipher.doFinal(signature, offset, len);
        } catch (Exception e) {
            throw new SignatureException("Signature verification  error: " + e.getMessage());
        }

        byte[] digestAsParsed = null;

        try {
            // An empty or null result is turned into a CodingException, so it is reported through
            // the ASN.1 format-error path below.
            if (signatureValue == null || signatureValue.length == 0) {
                throw new CodingException("Cannot decode null data!");
            }
            ASN1Object structure = null;

            ByteArrayInputStream bis = new ByteArrayInputStream(signatureValue);

            try {
                structure = DerCoder.decode(bis);
            } catch (IOException e) {
                throw new CodingException("Error reading ASN.1 datastructure: " + e.getMessage());
            }
            // Bytes left over after the first DER structure mean the block is not exactly one
            // DigestInfo. In that case this returns false instead of throwing.
            if (bis.available() > 0) {
                return false;
            }

            // Component 0 is parsed as the AlgorithmIdentifier, and component 1's value is taken
            // as the digest octets. A structure of the wrong shape throws here, and the generic
            // catch reports that as an ASN.1 format error.
            AlgorithmID digestAlgIdAsParsed = new AlgorithmID(structure.getComponentAt(0));
            digestAsParsed = (byte[]) structure.getComponentAt(1).getValue();

            // A digest OID different from this instance's throws instead of returning false, and
            // the message names both algorithms.
            if (!this.digestAlgId.equalOIDs(digestAlgIdAsParsed)) {

                throw new SignatureException(
                        "Signature digestInfo mismatch; "
                                + "An instance of the RSA_PKCS1_v1_5 with  '"
                                + this.digestAlgId.toMessageString()
                                + "' digital signature algorithm is being used "
                                + "to verify a message that was created using the RSA_PKCS1_v1_5 "
                                + "with '" + digestAlgIdAsParsed.toMessageString()
                                + "' digital signature algorithm");
            }

            // The parsed digest algorithm must carry NULL parameters
            if (!(digestAlgIdAsParsed.getParameters() instanceof NULL)) {
                throw new SignatureException(
                        "Signature digest algorithm parameters must be NULL");
            }
        } catch (SignatureException e) {
            // Rethrown as is, so the OID and parameter messages are not rewrapped as format
            // errors.
            throw e;
        } catch (Exception e) {
            throw new SignatureException("Signature ASN.1 format error: " + e.getMessage());
        }

        // Reached only after the structure, OID and parameter checks pass. The result then depends
        // solely on the recovered digest matching the caller's digest byte for byte.
        return Arrays.equals(digest, digestAsParsed);
    }
}

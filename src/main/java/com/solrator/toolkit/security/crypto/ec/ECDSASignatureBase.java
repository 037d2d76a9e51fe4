package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.dsa.ImplInstantiator;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * ECDSA signature implementation operating on EC keys that exist in software.
 */
abstract class ECDSASignatureBase extends DigitalSignatureWithSoftDigestImpl {


    /**
     * Kept across inits so EcArithmetic.create can reuse it when a new key uses the same domain.
     */
    private EcArithmetic arithmetic;


    ECParameterSpec params;
    private BigInteger privateValue;
    private ECPoint publicPoint;


    /**
     * Constructs ECDSA signature algorithm wrapper.
     * 
     * @param info
     *            The EC signing algorithm or EC digest algorithm details.
     */
    ECDSASignatureBase(DigestAlgorithmInfo info) {
        setDigestAlgInfo(info);
    }


    /**
     * Instantiate a new ECDSA signature implementation.
     * 
     * @param className
     *            The implementing class of the ECDSA signature implementation.
     * @return The ECDSA signature implementation.
     * @exception RuntimeException
     *                Thrown if the implementation cannot be instantiated.
     */
    static DigitalSignatureImpl instantiate(String className) throws RuntimeException {

        try {
            // Any failure, including a checked one from the privileged action, is rethrown
            // unchecked with the class name.
            return (DigitalSignatureImpl) AccessController.doPrivileged(new ImplInstantiator(className));

        } catch (Exception e) {
            throw new RuntimeException("Unable to instantate an instance of the ECDSA signature implementation '" + className + "'", e);
        }
    }


    /**
     * 
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl#engineInit(java.security.PublicKey,
     *      java.security.spec.AlgorithmParameterSpec)
     */
    @Override
    protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec params)//
            throws InvalidKeyException {

        initKey(publicKey, params);
    }


    /**
     * 
     * @see com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl#engineInit(java.security.PrivateKey,
     *      java.security.spec.AlgorithmParameterSpec)
     */
    @Override
    protected void engineInit(PrivateKey privateKey, AlgorithmParameterSpec params)//
            throws InvalidKeyException {

        initKey(privateKey, params);
    }


    private void initKey(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {

        // Only null is accepted; the domain always comes from the key.
        if (params != null) {
            throw new InvalidKeyException("Invalid parameters for an ECDSA signature algorithm; parameters are not supported");
        }

        // Earlier key material is cleared first, so a failed init leaves no previous private
        // value, public point or domain in use.
        privateValue = null;
        publicPoint = null;
        this.params = null;


        if (key instanceof ECPrivateKey) {

            setPrivateKey((ECPrivateKey) key);

        } else if (key instanceof ECPublicKey) {

            setPublicKey((ECPublicKey) key);

        } else if (key instanceof EcConfinedPrivateKey) {

            EcConfinedPrivateKey confinedKey = (EcConfinedPrivateKey) key;
            // Confined keys are accepted only when their bound key usage permits signing.
            if (!confinedKey.isSigningAllowed()) {
                throw new InvalidKeyException("An attempt was made to sign, but signing is not permitted by the" + " key usage bound to this confined EC private key");
            }

            setPrivateKey(confinedKey.toEcPrivateKey());

        } else if (key instanceof com.solrator.toolkit.security.provider.ECDSAPrivateKey) {

            com.solrator.toolkit.security.provider.ECDSAPrivateKey privateKey = //
            (com.solrator.toolkit.security.provider.ECDSAPrivateKey) key;

            try {
                // Legacy provider keys are converted to this package's key types by re-reading
                // their ASN.1 domain parameters; an undecodable encoding becomes
                // InvalidKeyException.
                setPrivateKey(new EcPrivateKey(privateKey.getPrivateExponent(), //
                        EcParameterFactory.getInstance(privateKey.getECParameters().toASN1Object())));

            } catch (CodingException e) {
                throw new InvalidKeyException("The EC private key does not have a valid encoding", e);
            }

        } else if (key instanceof com.solrator.toolkit.security.provider.ECDSAPublicKey) {

            com.solrator.toolkit.security.provider.ECDSAPublicKey publicKey = //
            (com.solrator.toolkit.security.provider.ECDSAPublicKey) key;

            try {
                setPublicKey(new EcPublicKey(//
                        new ECPoint(publicKey.getECPublicPoint().getXCoordinate().getBigInteger(),//
                                publicKey.getECPublicPoint().getYCoordinate().getBigInteger()),//
                        EcParameterFactory.getInstance(publicKey.getECParameters().toASN1Object())));

            } catch (CodingException e) {
                throw new InvalidKeyException("The EC public key does not have a valid encoding", e);
            }

        } else {
            throw new InvalidKeyException("This ECDSA signature algorithm implementation only operates with" + " certain EC keys that exist in software (memory); unsupported key found (" + key.getClass().getName() + ")");
        }
    }


    private void setPublicKey(ECPublicKey publicKey) throws InvalidKeyException {

        ECParameterSpec params = publicKey.getParams();
        ECPoint publicPoint = publicKey.getW();

        try {
            // The public point is not checked on init; engineVerifyUsingDigest validates it after
            // each verification.
            arithmetic = EcArithmetic.create(params, arithmetic);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("The EC public key is invalid", e);
        }

        // Fields are set only after the arithmetic is created, so an unsupported domain leaves
        // them null.
        this.publicPoint = publicPoint;
        this.params = publicKey.getParams();
    }


    private void setPrivateKey(ECPrivateKey privateKey) throws InvalidKeyException {

        ECParameterSpec params = privateKey.getParams();

        try {
            arithmetic = EcArithmetic.create(params, arithmetic);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("The EC private key is invalid", e);
        }

        this.privateValue = privateKey.getS();
        this.params = params;
    }


    /**
     * Signs a precomputed digest. Each attempt draws a fresh k and restarts whenever R or S comes
     * out zero; the result is a DER SEQUENCE of INTEGER R and INTEGER S.
     */
    @Override
    protected final byte[] engineSignUsingDigest(byte[] hash) throws SignatureException {

        // c = q
        BigInteger c = this.params.getOrder();

        // H = bitLength(q)
        // M = bitLength(H)
        int K = c.bitLength() + 64;

        // k is drawn with 64 bits more than the order and reduced into [1, q - 1], which keeps the
        // bias from the reduction negligible.
        SecureRandom prng = getPrng();

        while (true) {
            // {k <-- G(0, K)} mod (q - 1) + 1
            BigInteger k = new BigInteger(K, prng).//
                    mod(c.subtract(BigInteger.ONE)).//
                    add(BigInteger.ONE);

            // if (k >= q or k == 0)
            if ((k.compareTo(c) != -1) || k.equals(BigInteger.ZERO)) {
                continue;
            }

            // Cm <-- [k]G = (xm, ym)
            // R <-- xm mod q, R = 0 => repeat step 2
            ECPoint Cm = this.arithmetic.multiply(k, this.params.getGenerator());
            // R is the x-coordinate of [k]G reduced mod q; a zero R cannot be used, so a new k is
            // drawn.
            BigInteger R = Cm.getAffineX().mod(c);
            if (BigInteger.ZERO.equals(R)) {
                continue;
            }

            // e = CBitsToInt(Hash(Cm), M)
            BigInteger e = new BigInteger(1, hash);
            // A digest longer than the order keeps only its leftmost bitLength(q) bits; a 512-bit
            // digest with a 256-bit order is shifted right by 256. Shorter digests are used whole.
            int shift = (hash.length << 3) - c.bitLength();
            if (shift > 0) {
                e = e.shiftRight(shift);
            }

            // S <-- (e + R * x) * k^−1 mod q
            // S = 0 => repeat step 2
            BigInteger S = k.modInverse(c).//
                    multiply(e.add(R.multiply(this.privateValue).mod(c))).//
                    mod(c);
            // A zero S would have no inverse during verification, so signing retries with a new k.
            if (BigInteger.ZERO.equals(S)) {
                continue;
            }


            SEQUENCE derSequence = new SEQUENCE();
            derSequence.addComponent(new INTEGER(R));
            derSequence.addComponent(new INTEGER(S));

            return DerCoder.encode(derSequence);
        }
    }


    /**
     * Writes the encoding at offset and returns its length. A len shorter than the encoding throws
     * SignatureException. The temporary encoding is wiped either way.
     */
    @Override
    protected final int engineSignUsingDigest(byte[] hash, byte[] signature, int offset, int len)//
            throws SignatureException {

        byte[] sig = engineSignUsingDigest(hash);
        try {
            if (sig.length > len) {
                throw new SignatureException("The output buffer is not large enough for the signature");
            }
            System.arraycopy(sig, 0, signature, offset, sig.length);
            return sig.length;
        } finally {
            SecureUtils.wipe(sig);
            sig = null;
        }
    }


    /**
     * A malformed or out-of-range signature yields false rather than an exception. A public point
     * that fails validation yields SignatureException even after a result was computed, because
     * the throw in finally replaces the return.
     */
    @Override
    protected final boolean engineVerifyUsingDigest(byte[] hash, byte[] signature) throws SignatureException {

        ECPoint publicPoint = this.publicPoint;

        try {

            ////////////////////////
            // Get the R and S values.
            // If decoding fails or invalid (null), return false to indicate signature failed

            BigInteger R;
            BigInteger S;

            // A bad DER encoding, a wrong ASN.1 type or a missing component all end in the catch
            // and count as a failed signature.
            try {
                SEQUENCE derSequence = (SEQUENCE) DerCoder.decode(signature);

                R = (BigInteger) ((INTEGER) derSequence.getComponentAt(0)).getValue();
                S = (BigInteger) ((INTEGER) derSequence.getComponentAt(1)).getValue();

            } catch (Exception e) {
                // Indicate that the signature verification fails
                return false;
            }


            ////////////////////////
            // Do the verification
            // Return false if signature verification failed

            // c = q
            BigInteger c = this.params.getOrder();

            // (make sure values pass simple sanity checks)
            if (R.compareTo(BigInteger.ONE) < 0 || R.compareTo(c) >= 0) {
                // Indicate that the signature verification failed
                return false;
            }
            // Requiring S in [1, q - 1] also keeps S.modInverse from throwing on zero.
            if (S.compareTo(BigInteger.ONE) < 0 || S.compareTo(c) >= 0) {
                // Indicate that the signature verification failed
                return false;
            }

            // Hash = Hash if M > bitLength(H) or Hash without rightmost bits to fit otherwise

            // H = bitLength(q)
            // M = bitLength(H)
            int H = c.bitLength();

            // e = CBitsToInt(Hash(m), M)
            BigInteger e = new BigInteger(1, hash);
            int shift = (hash.length << 3) - H;
            if (shift > 0) {
                e = e.shiftRight(shift);
            }

            // u1 <-- e * S^−1 mod q
            BigInteger S_inverse = S.modInverse(c);
            BigInteger u1 = S_inverse.multiply(e).mod(c);
            if (u1.compareTo(BigInteger.ZERO) < 0) {
                u1 = u1.add(c);
            }

            // u2 <-- R * S^−1 mod q
            BigInteger u2 = S_inverse.multiply(R).mod(c);
            if (u2.compareTo(BigInteger.ZERO) < 0) {
                u2 = u1.add(c);
            }


            // check: Cm == [u1]G + [u2]Q
            S_inverse.modInverse(c);
            // getAffineX is null when the sum is the point at infinity, which is treated as a
            // failure below.
            BigInteger rPrime = this.arithmetic.multiplyAdd(u1, this.params.getGenerator(), u2, this.publicPoint).//
                    getAffineX();

            if (rPrime == null) {
                // Indicate that the signature verification failed
                return false;
            }

            boolean verified = rPrime.mod(c).equals(R);

            if (verified) {
                // Indicate that the signature verified
                return true;
            } else {
                // Indicate that the signature verification failed
                return false;
            }


        } finally {

            // the public point is validated after every verification attempt
            try {
                // Passing false rejects points from domains whose cofactor is not 1.
                this.arithmetic.validatePublicPoint(publicPoint, false);
            } catch (GeneralSecurityException e2) {
                throw new SignatureException("The EC public key is invalid", e2);
            }
        }
    }


    @Override
    protected final boolean engineVerifyUsingDigest(byte[] hash, byte[] signature, int offset, int len) throws SignatureException {
        byte[] sig = new byte[len];
        // Copies the slice so the decoded input is exactly len bytes, and wipes the copy
        // afterwards.
        System.arraycopy(signature, offset, sig, 0, len);
        try {
            return engineVerifyUsingDigest(hash, sig);
        } finally {
            SecureUtils.wipe(sig);
            sig = null;
        }
    }

}

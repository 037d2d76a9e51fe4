/*
 * Computes and checks ECDSA signatures over a digest that is already computed, entirely in
 * software, using BigInteger arithmetic and curve points from the toolkit's EC group classes. An
 * init call stores either a private key or a public key, plus the curve parameters, in shared
 * fields. Signing needs a private-key init and verifying needs a public-key init, and each new
 * init clears whatever the previous one left. Signatures are exchanged as a DER SEQUENCE of the
 * two INTEGERs r and s. The subclasses differ only in the digest algorithm info they pass to the
 * constructor.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPointFactory;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.security.provider.ECDSAPrivateKey;
import com.solrator.toolkit.security.provider.ECDSAPublicKey;
import com.solrator.toolkit.security.provider.ECParameters;
import com.solrator.toolkit.security.provider.KeyWithConfinedImpl;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

abstract class EcdsaSoftSignature
    extends DigitalSignatureWithSoftDigestImpl
{    
    /**
     * Curve parameters of the key from the last successful init; both sign and verify read the
     * order n and the base point G from here.
     */
    private ECParameters parameters;
    /**
     * Set only by a private-key init; its private exponent d is the secret used when signing.
     */
    private ECDSAPrivateKey privateKey;
    /**
     * Set only by a public-key init; its point Q is used when verifying.
     */
    private ECDSAPublicKey publicKey;
    
    
    // Constructors /////////////////////////////////////////////////////////////////////////
    
    EcdsaSoftSignature(final DigestAlgorithmInfo dai) {
        // Records the digest algorithm for the soft-digest base class; each concrete subclass
        // passes one fixed value, or null.
        setDigestAlgInfo(dai);
    }
    
    
    // Class methods ////////////////////////////////////////////////////////////////////////
    
    static DigitalSignatureImpl createInstance(String provider) 
        throws RuntimeException
    {
        // Builds the implementation named by provider inside a privileged block. Any failure,
        // checked or unchecked, is rethrown as a RuntimeException that names the provider.
        try {
            final DigitalSignatureImplAction action = new DigitalSignatureImplAction(provider);
            return (DigitalSignatureImpl)AccessController.doPrivileged(action);
        }
        catch (final Exception e) 
        {
            throw new RuntimeException("Unable to instantate an instance of the ECDSA signature " 
                    + "implementation '" + provider + "'", e);
        }
    }
    
    
    // DigitalSignatureWithSoftDigestImpl overrides /////////////////////////////////////////
    
    @Override
    protected final void engineInit(PublicKey key, AlgorithmParameterSpec parms)
        throws InvalidKeyException
    {
        // Both init overloads share loadKey, which decides from the key's runtime type whether it
        // becomes the signing key or the verifying key.
        loadKey(key, parms);
    }
    
    
    @Override
    protected final void engineInit(PrivateKey key, AlgorithmParameterSpec parms)
        throws InvalidKeyException
    {
        loadKey(key, parms);
    }
    
    
    private void loadKey(final Key key, final AlgorithmParameterSpec parms)
        throws InvalidKeyException
    {
        // Only null parameters are accepted, because the curve parameters always come from the key
        // itself.
        if (parms != null)
            throw  new InvalidKeyException("Invalid parameters for an ECDSA signature algorithm; "
                    + "parameters are not supported");
        
        // All three fields are cleared first, so a key rejected below leaves this object holding
        // no key rather than the key from an earlier init.
        privateKey = null;
        publicKey = null;
        parameters = null;
        
        Key k = key;
        // A confined key is unwrapped to the EC key it holds, but only after its algorithm name is
        // checked to be EC or ECDSA, ignoring case; any other name is rejected.
        if (key instanceof KeyWithConfinedImpl) {
            String algorithm = key.getAlgorithm();
            if (!algorithm.equalsIgnoreCase("EC") && !algorithm.equalsIgnoreCase("ECDSA"))
                throw new InvalidKeyException("This ECDSA signature algorithm implementation only operates "
                        + "with certain EC keys that exist in software (memory); an Entrust private key was "
                        + "found but it represents a " + algorithm + " private key");
            k = ((ConfinedEcKey)((KeyWithConfinedImpl)key).getConfinedKeyImpl()).getKey();
        }
        
        // Allow the use of generic java.security.interfaces.ECKey interfaces.
        if (k instanceof ECPrivateKey) {
            ECPrivateKey ecPrivateKey = (ECPrivateKey)k;
            ECDSAPrivateKey privKey = null;
            ECParameters ecParameters;
            try {
                // The JCA curve spec is translated into ECParameters first, because the toolkit
                // key is built from them; a CodingException means the spec could not be
                // represented.
                ecParameters = EcParameterFactory.toEcParameters(ecPrivateKey.getParams());
                privKey = new ECDSAPrivateKey(ecParameters, ecPrivateKey.getS());
            }
            catch (final CodingException e) {
                throw new InvalidKeyException("The EC private key does not have a valid encoding", e);
            }
            
            privateKey = privKey;
            parameters =  ecParameters;
        }
        else if (k instanceof ECPublicKey) {
            ECPublicKey ecPublicKey = (ECPublicKey)k;
            ECDSAPublicKey pubKey = null;
            ECParameters ecParameters;
            ECPoint w = null;
            try {
                ecParameters = EcParameterFactory.toEcParameters(ecPublicKey.getParams());
                // The public point W is encoded against the JCA curve, wrapped in an OCTET_STRING
                // and decoded again as a point on the translated curve, so that it belongs to the
                // same group as the base point used in verify. A failure in any of these steps
                // rejects the key.
                w = ECPointFactory.getInstance(new OCTET_STRING(EcPublicKey.encodePoint(ecPublicKey.getW(), ecPublicKey.getParams().getCurve())), ecParameters.getCurve());
            }
            catch (final Exception e) {
                throw new InvalidKeyException("The EC public key does not have a valid encoding", e);
            }
            pubKey = new ECDSAPublicKey(ecParameters, w);
            
            publicKey = pubKey;
            parameters =  ecParameters;
        }
        else if (k instanceof ECDSAPrivateKey) {
            privateKey = (ECDSAPrivateKey)k;
            try {
                // Toolkit keys carry their own parameters, and a key whose stored parameters fail
                // to decode is rejected.
                parameters =  privateKey.getECParameters();
            }
            catch (final CodingException e) {
                throw new InvalidKeyException("The EC private key does not have a valid encoding", e);
            }
        }
        else if (k instanceof ECDSAPublicKey) {
            publicKey = (ECDSAPublicKey)k;
            try {
                parameters =  publicKey.getECParameters();
            }
            catch (final CodingException e) {
                throw new InvalidKeyException("The EC public key does not have a valid encoding", e);
            }   
        }
        else {
            // Any other key type, including a non-EC key, is rejected and its class name is
            // reported.
            throw new InvalidKeyException("This ECDSA signature algorithm implementation only operates "
                    + "with certain EC keys that exist in software (memory); unsupported key found (" + 
                    k.getClass().getName() + ')');
        }
    }
    

    
    @Override
    protected final byte[] engineSignUsingDigest(final byte[] digest)
        throws SignatureException
    {
        /////////////////////////////////////////////////////////////////////////////////////
        // The per-signature random value k is generated with the PRNG returned by 
        // getPrng(). 
        /////////////////////////////////////////////////////////////////////////////////////
        
        BigInteger order = parameters.getOrder();        
        // Each candidate nonce has the bit length of the order n, so rejection sampling spreads k
        // over [1, n-1]. For a 256-bit n, which is at least 2^255, at least half of all draws
        // pass.
        final int numBits = order.bitLength();
        final BigInteger numD = privateKey.getPrivateExponent();
        final SecureRandom prng = getPrng();
        
        // Loops until a nonce gives a nonzero r and a nonzero s; each retry draws a fresh k from
        // the PRNG.
        while (true) {
            final BigInteger k = new BigInteger(numBits, prng);          
            
            // k must be in the range [1,n-1]
            if ((k.compareTo(order) == -1) && (!k.equals(BigInteger.ZERO))) {                
                // r is the x coordinate of k·G, reduced mod n.
                final BigInteger r = parameters.getBase().multiply(k).getXCoordinate().getBigInteger().mod(order);
                 
                // Start over if r is out-of-range
                if (BigInteger.ZERO.equals(r))
                    continue;
                
                // The digest is read as an unsigned big-endian integer and, when it is longer than
                // n, cut to its leftmost numBits bits. For example, a 64-byte digest gives len
                // 512; with a 256-bit order, s is 256, so e keeps the top 256 bits. A digest that
                // is not longer than n is used unchanged.
                BigInteger e = new BigInteger(1, digest);
                final int len = (digest.length << 3);
                final int s = len-numBits;
                if (s > 0)
                    e = e.shiftRight(s);

                // Computes s = k^-1 · (e + r·d mod n) mod n, where d is the private exponent.
                final BigInteger numS = (k.modInverse(order).multiply(e.add(r.multiply(numD).mod(order)))).mod(order);
                
                // Start over if s is out-of-range
                if (BigInteger.ZERO.equals(numS))   
                    continue;
                         
                
                // The pair is returned as a DER SEQUENCE holding INTEGER r followed by INTEGER s,
                // the same layout that verify decodes.
                final SEQUENCE sequence = new SEQUENCE();
                sequence.addComponent(new INTEGER(r));
                sequence.addComponent(new INTEGER(numS));
                return DerCoder.encode(sequence);
            }            
        }
    }
    
    
    @Override
    protected final int engineSignUsingDigest(byte[] digest, byte[] signature, int offset, int len)
        throws SignatureException
    {
        // Signs into a temporary array, copies it into signature at offset, and returns its
        // length. The buffer from offset onward must hold the whole encoding, or System.arraycopy
        // throws IndexOutOfBoundsException.
        byte[] lsig = engineSignUsingDigest(digest);        
        try {
            System.arraycopy(lsig, 0, signature, offset, lsig.length);            
            return lsig.length;
        }
        finally {
            // The temporary signature is wiped in finally, so it is cleared even when the copy
            // fails.
            SecureUtils.wipe(lsig);
            lsig = null;
        }
    }

        
    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature)
        throws SignatureException
    {        
        BigInteger r, s;
        
        try {
            // Any decoding or cast failure, such as a non-SEQUENCE or a non-INTEGER component,
            // makes the signature invalid instead of raising an exception.
            SEQUENCE sig = (SEQUENCE)DerCoder.decode(signature);
            r = (BigInteger)((INTEGER)sig.getComponentAt(0)).getValue();
            s = (BigInteger)((INTEGER)sig.getComponentAt(1)).getValue();
        }
        catch (Exception e) {
            return false;
        }
        
        BigInteger order = parameters.getOrder();
        
        // r and s must both lie in [1, n-1]; a zero, negative or oversized value fails before any
        // point arithmetic is done.
        if (r.compareTo(BigInteger.ONE) < 0 || r.compareTo(order) >= 0 ||
                s.compareTo(BigInteger.ONE) < 0 || s.compareTo(order) >= 0)
            return false;
        
        // The digest is truncated exactly as in signing, so that both sides work on the same value
        // e.
        BigInteger e = new BigInteger(1, digest);
        final int len = (digest.length << 3);
        final int numBits = order.bitLength();
        final int q = len - numBits;
        
        if (q > 0)
            e = e.shiftRight(q);
        
        // Computes u1 = e·s^-1 mod n and u2 = r·s^-1 mod n, each reduced into [0, n-1].
        BigInteger numU1 = s.modInverse(order).multiply(e);
        numU1 = numU1.mod(order);
        
        if (numU1.compareTo(BigInteger.ZERO) < 0)
            numU1 = numU1.add(order);
        
        BigInteger numU2 = s.modInverse(order).multiply(r);
        numU2 = numU2.mod(order);
        
        if (numU2.compareTo(BigInteger.ZERO) < 0)
            numU2 = numU1.add(order);
        
        // The candidate point is u1·G + u2·Q, where Q is the public point stored at init.
        ECPoint x = parameters.getBase().multiply(numU1).add(publicKey.getECPublicPoint().multiply(numU2));
        
        // The point at infinity has no x coordinate, so it can never match r.
        if (x.isPointAtInfinity())
            return false;
        
        // The signature is valid when the x coordinate of this point, reduced mod n, equals r from
        // the signature.
        BigInteger val = x.getXCoordinate().getBigInteger().mod(order);
        
        if (val.equals(r))
            return true;
        
        return false;
    }
    

    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int offset, int length)
        throws SignatureException
    {
        // The slice is copied into its own array because the two-argument verify decodes the whole
        // array it is given. The copy is wiped afterwards, whatever the outcome.
        byte[] lSignature = new byte[length];
        System.arraycopy(signature, offset, lSignature, 0, length);
        try {
            return engineVerifyUsingDigest(digest, lSignature);
        }
        finally {
            SecureUtils.wipe(lSignature);
            lSignature = null;
        }
    }

}

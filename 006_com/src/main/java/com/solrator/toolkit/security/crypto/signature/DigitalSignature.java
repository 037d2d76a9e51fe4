/*
 * Provides a Signature engine front end that hands update, sign and verify calls to a
 * DigitalSignatureImpl chosen from the key at init time. Each init checks that crypto operations
 * are allowed, asks the AlgorithmMapping for an implementation class name, and reuses or creates
 * the impl through the subclass's createImpl. It then passes the impl the key and the parameter
 * spec and configures its digest. Setting a spec marks it pending, and update, sign and verify
 * refuse to run until an init call clears that flag. Subclasses override the three parameter
 * hooks; the base versions reject any non-null spec and return null.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public abstract class DigitalSignature extends Signature implements ExtendedSignature
{
    /**
     * Thrown by update, sign and verify while paramsPending is true.
     */
    private static final String notInitializedMessage = "The algorithm was not initialized following the setting " +
        "of algorithm parameters; following the setting of algorithm parameters, the algorithm MUST be initialized " +
        "before signatures can be generated or verified (this ensures the algorithm is always operating with the " +
        "proper paremeters)";


    /**
     * Null until the first init; afterwards replaced only when a key resolves to a different
     * implementation class.
     */
    private DigitalSignatureImpl impl;
    /**
     * Set by engineSetParameter, or filled by generateDefaultParameters at sign init when still
     * null; handed to the impl on every init.
     */
    private AlgorithmParameterSpec params;
    /**
     * True from engineSetParameter until the next init, so no impl keeps running with a spec older
     * than the one last set.
     */
    private boolean paramsPending;

    /**
     * Maps the key plus getAlgorithm() to the implementation class name passed to selectImpl.
     */
    AlgorithmMapping implNameResolver;
    /**
     * Passed unchanged to impl.configureDigestAlg after every init.
     */
    private boolean capiDigest;


    /**
     * algName becomes getAlgorithm(), which the resolver and the parameter error message both use.
     */
    DigitalSignature(AlgorithmMapping implNameResolver, String algName, boolean capiDigest)
    {
        super(algName);
        this.implNameResolver = implNameResolver;
        this.capiDigest = capiDigest;
    }



    protected final void engineInitSign(PrivateKey privateKey)
        throws InvalidKeyException
    {
        // A null PRNG lets the impl fall back to its own default generator when one is needed.
        engineInitSign(privateKey, null);
    }



    protected final void engineInitSign(PrivateKey privateKey, SecureRandom prng)
        throws InvalidKeyException
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        if(privateKey == null)
            throw new InvalidKeyException("The private key is required (cannot be null)");

        // Select the implementation that corresponds to the private key.

        selectImpl(implNameResolver.resolveAlgName(privateKey, getAlgorithm()));

        // Set before the impl's sign init, so an impl that reads getPrng during init sees the
        // caller's generator; null clears any earlier one.
        impl.setPrng(prng);

        //Generate default parameters if none were supplied
        if(params == null)
            params = generateDefaultParameters();
        // Default parameters are generated only on this signing path.
        impl.engineInitSign(privateKey, params);

        // Configure the digest algorithm of the signature implementation.

        impl.configureDigestAlg(capiDigest);

        // Mark the parameters as being in use (i.e. not pending use).

        paramsPending = false;
    }



    protected final void engineInitVerify(PublicKey publicKey)
        throws InvalidKeyException
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        if (publicKey == null)
        {
            throw new InvalidKeyException("The public key is required (cannot be null)");
        }

        // Select the implementation that corresponds to the public key.

        selectImpl(implNameResolver.resolveAlgName(publicKey, getAlgorithm()));

        // Unlike signing, no PRNG is set and no defaults are generated; params goes to the impl as
        // is, possibly null.
        impl.engineInitVerify(publicKey, params);

        // Configure the digest algorithm of the signature implementation.

        impl.configureDigestAlg(capiDigest);

        // Mark the parameters as being in use (i.e. not pending use).

        paramsPending = false;
    }



    private void selectImpl(String implName)
        throws SecurityException
    {
        // Keeps the current instance when the resolved name equals its class name, so repeated
        // inits with the same key type reuse one impl and its default PRNG.
        if(impl == null || (implName.equals(impl.getClass().getName()) == false))
            impl = createImpl(implName);
    }



    /**
     * Subclasses instantiate the named class; any failure surfaces as a RuntimeException from the
     * init call.
     */
    abstract DigitalSignatureImpl createImpl(String implClassName)
        throws RuntimeException;



    protected final void engineUpdate(byte b)
        throws SignatureException
    {
        // Unlike sign and verify, update does not call assertCryptoOperationsAllowed.
        if(paramsPending)
            throw new SignatureException(notInitializedMessage);

        impl.engineUpdate(b);
    }



    protected final void engineUpdate(byte[] b, int off, int len)
        throws SignatureException
    {
        if(paramsPending)
            throw new SignatureException(notInitializedMessage);

        // The off + len < 0 test catches int overflow: off = 1 and len = Integer.MAX_VALUE sum to
        // a negative number that would otherwise pass the last check.
        if(off < 0 || off > b.length || len < 0 || off + len < 0 || off + len > b.length)
            throw new IndexOutOfBoundsException();

        impl.engineUpdate(b, off, len);
    }



    protected final byte[] engineSign()
        throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
   
        if(paramsPending)
            throw new SignatureException(notInitializedMessage);

        return impl.engineSign();
    }



    protected final int engineSign(byte[] output, int offset, int len)
        throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        if(paramsPending)
            throw new SignatureException(notInitializedMessage);

        // Same range and overflow check as engineUpdate, applied to the output buffer.
        if(offset < 0 || offset > output.length || len < 0 || offset + len < 0 || offset + len > output.length)
            throw new IndexOutOfBoundsException();

        return impl.engineSign(output, offset, len);
    }
    


    protected final boolean engineVerify(byte[] signature)
        throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        if (paramsPending == true)
        {
            throw new SignatureException(notInitializedMessage);
        }

        // A null signature gives IllegalArgumentException rather than SignatureException.
        if (signature == null)
        {
            throw new IllegalArgumentException("The signature is required (cannot be null)");
        }

        return impl.engineVerify(signature);
    }

    protected final boolean engineVerify(byte[] signature, int offset, int len)
        throws SignatureException
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        if (paramsPending == true)
        {
            throw new SignatureException(notInitializedMessage);
        }

        // Same range and overflow check as engineUpdate, applied to the signature slice.
        if (offset < 0 || offset > signature.length || len < 0 || offset + len < 0 || offset + len > signature.length)
        {
            throw new IndexOutOfBoundsException();
        }

        return impl.engineVerify(signature, offset, len);
    }



    // Only the AlgorithmParameterSpec form of parameters is supported.

    protected final void engineSetParameter(String name, Object value)
        throws InvalidParameterException
    {
        throw new InvalidParameterException("Setting parameters using engineSetParameter(String, Object) " +
            "is not supported, use engineSetParameter(AlgorithmParameterSpec) instead");
    }



    protected final void engineSetParameter(AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException
    {
        // Validation runs before any state changes, so a rejected spec leaves params and
        // paramsPending as they were.
        assertParametersValid(params);
        paramsPending = true;
        this.params = params;
    }



    protected final Object engineGetParameter(String name)
        throws InvalidParameterException
    {
        throw new InvalidParameterException("Setting parameters using engineGetParameter(String) " +
            "is not supported, use engineGetParameters() instead");
    }



    protected final AlgorithmParameters engineGetParameters()
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        // With the base toAlgorithmParameters this is always null.
        return toAlgorithmParameters(params);
    }


    /**
     * @return The digest used to generate the signature,
     * or
     * <CODE>null</CODE> if this digital signature has not been initialized yet
     * or the digest has not been calculated.
     **/
    public final byte[] getDigest()
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        // Null before the first init.
        return (impl == null) ? null : impl.getDigest();
    }


    protected final SecureRandom getPrng()
        throws IllegalStateException
    {
        // Throws here instead of returning null, because the impl owns both the caller's and the
        // default PRNG.
        if(impl == null)
            throw new IllegalStateException("The pseudo-random number generator cannot be accessed prior to initialization");

        return impl.getPrng();
    }



    protected void assertParametersValid(AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException
    {
        // The base accepts only null; algorithms that take parameters must override this.
        if(params != null)
            throw new InvalidAlgorithmParameterException("Algorithm parameters are not used by the '" + getAlgorithm() + "' digital signature algorithm");
    }



    protected AlgorithmParameterSpec generateDefaultParameters()
    {
        // Called only at sign init when params is null; null means the impl is initialized without
        // parameters.
        return null;
    }



    protected AlgorithmParameters toAlgorithmParameters(AlgorithmParameterSpec spec)
    {
        // Subclasses convert their spec here; the base gives callers of getParameters() null.
        return null;
    }
}

package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * <p>
 * Abstract base for the RSA-PSS signature algorithm implementations.
 * </p>
 * 
 * <p>
 * <b>Threads that share an instance of this class must ensure that
 * object access is properly synchronized.</b>
 * </p>
 * 
 * @see java.security.Signature
 * @see com.solrator.toolkit.security.crypto.signature.RsaPkcs1v1_5Signature
 * 
 * 
 */
public abstract class RsaPssSignature extends RsaSignature
{
  /** The default set of RSA-PSS signature algorithm parameters. **/
  private static final RsaPssParameterSpec defaultSpec;

  /**
   * One spec is built when the class loads. generateDefaultParameters always returns this same
   * object to every instance.
   */
  static 
  {    
    defaultSpec = new RsaPssParameterSpec();
  }
    
  /**
   * <p>
   * Internal constructor for creating Signature implementations.
   * </p>
   * 
   * @param algorithm The signature algorithm name.
   * @param isAlgorithmHashed Indicator of whether or not the Signature engine
   *        should be hashing the incoming data or signing the input directly.
   *        "true" means that the input is a value to be hashed.  
   */
  RsaPssSignature(
      String algorithm,
      boolean isAlgorithmHashed)
  {
    // Both arguments come from the subclass. The two class names are fixed for all PSS variants,
    // and the third is always null.
    super(
        algorithm,
        isAlgorithmHashed,
        "com.solrator.toolkit.security.crypto.rsa.zb",
        "com.solrator.toolkit.security.crypto.rsa.yb",
        null);
  }

  /**
   * {@inheritDoc}
   * <p>
   * <em>Implementation Details:</em> Returns the default
   * <code>RsaPssParameterSpec</code> instance to be used (see
   * {@link com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec} for
   * more details).
   * </p>
   */
  @Override
  protected final AlgorithmParameterSpec generateDefaultParameters()
  {
    return RsaPssSignature.defaultSpec;
  }

  /**
   * {@inheritDoc}
   * <p>
   * <em>Implementation Details:</em> This algorithm only accepts
   * {@link com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec}
   * instances.
   * </p>
   */
  @Override
  protected final void assertParametersValid(
      AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException
  {
    // Subclasses of RsaPssParameterSpec also pass this check. Any other spec type is rejected, and
    // the message names the type that was found.
    if(!(params instanceof RsaPssParameterSpec))
    {
      throw new InvalidAlgorithmParameterException(
          "Unsupported RSA-PSS parameter specification; This RSA-PSS algorithm"
              + " implementation only supports the following RSA-PSS"
              + " algorithm parameter specifications: ['"
              + RsaPssParameterSpec.class.getName()
              + "'], found: '" + params.getClass().getName() + "'");
    }
  }

  /**
   * {@inheritDoc}
   * <p>
   * <em>Implementation Details:</em> This method returns an opaque
   * instance of the RSA-PSS "AlgorithmParameters" interface, or
   * <code>null</code> if no parameters are given.
   * </p>
   */
  @Override
  protected final AlgorithmParameters toAlgorithmParameters(
      AlgorithmParameterSpec params)
  {
    // Null in gives null out. Missing parameters are not replaced with the default spec here.
    if(params == null)
    {
      return null;
    }
    try
    {
      // The provider is looked up by the name "Entrust". If it is not registered,
      // NoSuchProviderException is thrown and mapped below to EntrustProviderMissingException.
      AlgorithmParameters algorithmParameters =
        AlgorithmParameters.getInstance(
            "RSA-PSS",
            "Entrust");
      try
      {
        algorithmParameters.init(params);
      }
      catch(InvalidParameterSpecException ex)
      {
        // A spec the parameters object rejects is reported as an internal logic error, not as a
        // checked exception to the caller.
        throw new EntrustLogicError(
            "Failed while converting between transparent and opaque"
                + " RSA-PSS algorithm parameter representations, please"
                + " report this problem to Entrust", ex);        
      }
      return algorithmParameters;
    }
    catch(NoSuchAlgorithmException ex)
    {
      // Here the provider exists but has no RSA-PSS parameters, and that case is reported as
      // tampering.
      throw new EntrustProviderTamperedException("AlgorithmParameters", ex);
    }
    catch(NoSuchProviderException ex)
    {
      throw new EntrustProviderMissingException();
    }
  }
}

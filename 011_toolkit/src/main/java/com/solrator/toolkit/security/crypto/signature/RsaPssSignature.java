/*
 * Adds RSA-PSS parameter handling on top of RsaSignature, so subclasses supply only a name and the
 * certCompatible flag. Default parameters come from one shared RsaPssParameterSpec. Incoming specs
 * are accepted only as RsaPssParameterSpec or the JCA PSSParameterSpec. Specs become opaque
 * AlgorithmParameters through the Entrust provider. Provider failures surface as unchecked toolkit
 * exceptions, since the overriding methods declare none.
 */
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
import java.security.spec.PSSParameterSpec;

/**
 * Implements the RSA-PSS signature scheme, described in PKCS#1v2.1 [4]. This class provides the implementation,
 * subclasses will specialise the construction by specifying an appropriate message digest.
 * 
 */
public abstract class RsaPssSignature extends RsaSignature {

  /**
   * Default PSS algorithm parameters.<br>
   */
  private static final RsaPssParameterSpec defaultParameterSpec = new RsaPssParameterSpec();

  /**
   * Constructor.
   * 
   * @param jcaAlgName
   *          the algorithm name to use if this algorithm is called externally. For example <br>
   *          java.security.Signature.getInstance("SHA256withRSA");
   */
  RsaPssSignature(final String jcaAlgName,
                  final boolean certCompatible) {
	  // certCompatible fills RsaSignature's hashOnSign slot; the MS-CAPI and keychain names are
	  // null, so only the default and PKCS #11 names are set.
	  super(jcaAlgName,
            certCompatible,
	        "com.solrator.toolkit.security.crypto.rsa.ah",
	        "com.solrator.toolkit.security.crypto.rsa.ag",
	        null,
	        null);
  }

  @Override
  protected final AlgorithmParameterSpec generateDefaultParameters() {
    // Returns the same static instance on every call, so all callers share one default spec.
    return defaultParameterSpec;
  }
  
  @Override
  protected final void assertParametersValid(final AlgorithmParameterSpec algParams)
      throws InvalidAlgorithmParameterException {
    try {
      // Either accepted spec type passes with no check on its contents.
      if (algParams instanceof RsaPssParameterSpec) {
        // We support this type!
      }
      else {
        try {
          if (algParams instanceof PSSParameterSpec) {
            // We can cope with this type too!
          }
          else {
            // Any other type is rejected, naming its class in the message.
            throw new InvalidAlgorithmParameterException(
                "Unsupported RSA-PSS parameter specification; This RSA-PSS algorithm implementation only"
                    + " supports the following RSA-PSS algorithm parameter specifications: ['"
                    + RsaPssParameterSpec.class.getName() + "'], found: '" + algParams.getClass().getName() + "'");
          }
        }
        catch (InvalidAlgorithmParameterException e) {
          throw e;
        }
      }
    }
    catch (InvalidAlgorithmParameterException e) {
      throw e;
    }
  }

  @Override
  protected final AlgorithmParameters toAlgorithmParameters(final AlgorithmParameterSpec algParams) {
    AlgorithmParameters returnMe;
    try {
      // A null spec yields null rather than an empty parameters object.
      if (algParams == null) {
        returnMe = null;
      }
      else {
        try {
          // Looks up RSA-PSS parameters from the provider registered as Entrust, then fills them
          // from the transparent spec.
          returnMe = AlgorithmParameters.getInstance("RSA-PSS", "Entrust");
          try {
            returnMe.init(algParams);
          }
          catch (final InvalidParameterSpecException ipse) {
            // A spec that init rejects is treated as an internal error, wrapped with the cause
            // kept.
            throw new EntrustLogicError("Failed while converting between transparent"
                                        + " and opaque RSA-PSS algorithm parameter representations,"
                                        + " please report this problem to Entrust", ipse);
          }
        }
        catch (EntrustLogicError e) {
          throw e;
        }
      }
    }
    catch (NoSuchAlgorithmException nsae) {
      // A missing RSA-PSS algorithm in a present provider is reported as tampering; a missing
      // provider is reported as absent.
      throw new EntrustProviderTamperedException("AlgorithmParameters", nsae);
    }
    catch (NoSuchProviderException e) {
      throw new EntrustProviderMissingException();
    }
    return returnMe;
  }
  
}

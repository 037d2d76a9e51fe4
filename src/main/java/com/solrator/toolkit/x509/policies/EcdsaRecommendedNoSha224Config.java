package com.solrator.toolkit.x509.policies;

import java.security.KeyException;

/**
 * A container class for {@link EntrustAsymKeyType}-specific digital signature configurations that
 * "recommends" which digital signature algorithm will be used based on an input public/private key size
 * <em>(never choosing SHA-224)</em>.
 * <p>
 * This is created by passing an {@link EntrustAsymKeyType} to {@link #toSingleAlgSigConfig}.  The result is a 
 * {@link EntrustSigConfig.SingleAlgSigConfig} whose digital signature algorithm depends on
 * the input public/private key size: 
 * <ul>
 * <li>&lt;= 160 bits        =&gt; <em>ECDSA-SHA1</em>
 * <li>&lt;= 256 bits        =&gt; <em>ECDSA-SHA256</em>
 * <li>&lt;= 384 bits        =&gt; <em>ECDSA-SHA384</em>
 * <li>otherwise             =&gt; <em>ECDSA-SHA512</em>
 * </ul>
 */
final class EcdsaRecommendedNoSha224Config extends EntrustSigConfig.MultipleAlgSigConfig
{

  /**
   * Creates an ECDSA recommended (does not use SHA-224) configuration
   */
  EcdsaRecommendedNoSha224Config()
  {
    super("ECDSA-RECOMMENDED-NO-SHA224", "EC");
  }

  @Override
  public EntrustSigConfig.SingleAlgSigConfig toSingleAlgSigConfig(EntrustAsymKeyType keyConfig) throws KeyException
  {
    // This runs before the size ladder, since the ladder itself accepts any key size.
    checkKeyTypeSupported(keyConfig);
    
    int keySizeBits = keyConfig.getKeySizeBits();
    // Bounds are inclusive and checked in ascending order. A 224-bit key gets SHA-256, 257 bits
    // gets SHA-384, and 521 bits gets SHA-512.
    if (keySizeBits <= 160) 
    {
      return EntrustSigConfig.ECDSA_SHA1;
    }
    
    if (keySizeBits <= 256)
    {
      return EntrustSigConfig.ECDSA_SHA256;
    }

    if (keySizeBits <= 384)
    {
      return EntrustSigConfig.ECDSA_SHA384;
    }

    return EntrustSigConfig.ECDSA_SHA512;
  }
}

package com.solrator.toolkit.x509.policies;

import java.security.KeyException;

/**
 * A container class for {@link EntrustAsymKeyType}-specific digital signature configurations that
 * "recommends" which digital signature algorithm will be used based on an input public/private key size.
 * <p>
 * This is created by passing an {@link EntrustAsymKeyType} to {@link #toSingleAlgSigConfig}.  The result is a 
 * {@link EntrustSigConfig.SingleAlgSigConfig} whose digital signature algorithm depends on the input public/private
 * key size: 
 * <ul>
 * <li>&lt;= 1024 bits   =&gt; <em>RSASSA-PSS-SHA-1</em>
 * <li>&lt;= 2048 bits   =&gt; <em>RSASSA-PSS-SHA-224</em>
 * <li>&lt;= 3072 bits   =&gt; <em>RSASSA-PSS-SHA-256</em>
 * <li>&lt;= 7680 bits   =&gt; <em>RSASSA-PSS-SHA-384</em>
 * <li>otherwise         =&gt; <em>RSASSA-PSS-SHA-512</em>
 * </ul>
 */
final class RsapssRecommendedConfig extends EntrustSigConfig.MultipleAlgSigConfig
{

  /**
   * Creates an RSA PSS recommended configuration
   */
  RsapssRecommendedConfig()
  {
    super("RSAPSS-RECOMMENDED", "RSA");
  }

  @Override
  public EntrustSigConfig.SingleAlgSigConfig toSingleAlgSigConfig(EntrustAsymKeyType keyConfig) throws KeyException
  {
    // This runs before the size ladder, since the ladder itself accepts any key size.
    checkKeyTypeSupported(keyConfig);

    int keySizeBits = keyConfig.getKeySizeBits();
    // Bounds are inclusive and checked in ascending order. A 2048-bit key gets SHA-224, 3072 bits
    // gets SHA-256, and 4096 bits gets SHA-384.
    if (keySizeBits <= 1024) {
      return EntrustSigConfig.RSAPSS_SHA1;
    }

    if (keySizeBits <= 2048) {
      return EntrustSigConfig.RSAPSS_SHA224;
    }

    if (keySizeBits <= 3072) {
      return EntrustSigConfig.RSAPSS_SHA256;
    }

    if (keySizeBits <= 7680) {
      return EntrustSigConfig.RSAPSS_SHA384;
    }

    return EntrustSigConfig.RSAPSS_SHA512;
  }
}

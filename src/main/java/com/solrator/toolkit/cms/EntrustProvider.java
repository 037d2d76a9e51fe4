/*
 * Builds Signature engines for the IAIK CMS layer, preferring the provider registered as "Entrust"
 * and otherwise using default provider lookup.
 */
package com.solrator.toolkit.cms;

import iaik.cms.IaikProvider;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

public class EntrustProvider extends IaikProvider {
  final static private String PROVIDER_NAME = "Entrust";

  protected Signature getSignature(String algorithm, int opMode, Key key)
      throws Exception {
    Signature sig = null;
    try {
      sig = Signature.getInstance(algorithm, PROVIDER_NAME);
    } catch (Exception e) {
      // Any failure, such as the provider being absent, falls back here.
      sig = Signature.getInstance(algorithm);
    }

    // Mode 1 initializes for signing, mode 2 for verification
    switch (opMode) {
      case SIGNATURE_SIGN:
        sig.initSign((PrivateKey) key);
        break;
      case SIGNATURE_VERIFY:
        sig.initVerify((PublicKey) key);
        break;
    }
    return sig;
  }

}

/*
 * Performs the RSA private-key operation with CKM_RSA_PKCS on a key held on a token. init stores
 * the key and chooses signing or decryption, and process then copies the requested input slice,
 * opens a temporary session, runs the chosen operation and returns the device's output. init must
 * run before process, because process dereferences key. Device errors are rethrown as
 * RuntimeException.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

final class RsaPkcs11Cipher extends RsaImplementation {

  /**
   * Set only by init, and must be a TokenRSAPrivateKey.
   */
  private TokenRSAPrivateKey key;
  private boolean signMode; // true - sign mode; false - decrypt mode

  void init(boolean signMode, Key privateKey, AlgorithmParameterSpec params, SecureRandom random, String expectedADSIProviderName)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (privateKey instanceof TokenRSAPrivateKey) {
      this.key = (TokenRSAPrivateKey) privateKey;
    } else {
      // The class name of the rejected key goes into the message; init throws before any field
      // changes.
      throw new InvalidKeyException(
          "This RSA asymmetric cipher implementation only operates with certain RSA keys that exist on a smart card (token); unsupported key found ("
              + privateKey.getClass().getName() + ")");
    }
    
    // Fixed by init; process branches on it on every call.
    this.signMode = signMode;
  }

  /**
   * Both branches use the same mechanism and session handling and differ only in the init and
   * operation calls.
   */
  byte[] process(byte[] in, int inOffset, int inLength) throws BadPaddingException, IllegalBlockSizeException {
    PKCS11LibraryConnection connection = key.getPKCS11LibraryConnection();

    // get the handle to the JNIPKCS11 instance
    JNIPKCS11 jniP11 = null;
    try {
      // The method declares only padding and block-size exceptions, so device access failures are
      // wrapped in an unchecked exception.
      jniP11 = connection.getJNIPKCS11();
    } catch (UserFatalException e) {
      throw new RuntimeException("Unable to access the PKCS#11 device", e);
    }
    long slotID = key.getSlotID();
    long session = 0;
    long objectHandle = key.getObjectHandle();
    long mechanism = JNIPKCS11.CKM_RSA_PKCS;

    // Copies just the slice so the device sees exactly inLength bytes. For example, in of 300
    // bytes, inOffset 44 and inLength 256 gives a 256-byte array, which can be wiped without
    // touching the caller's buffer.
    byte[] InputData = new byte[inLength];
    System.arraycopy(in, inOffset, InputData, 0, inLength);

    if (signMode) {
        try {
          session = jniP11.getTemporarySession(slotID);
          jniP11.signInit(session, mechanism, objectHandle);
          return jniP11.sign(session, InputData);

        } catch (UserFatalException e) {
          throw new RuntimeException("Signing failed", e);

        } finally {
          // The wipe and the session release run after the return value is computed and also when
          // the device call throws.
          SecureUtils.wipe(InputData);
          jniP11.releaseTemporarySession(slotID, session);
        }
    } else {
      try {
        session = jniP11.getTemporarySession(slotID);
        jniP11.decryptInit(session, mechanism, objectHandle);
        return jniP11.decrypt(session, InputData);
      } catch (UserFatalException e) {
        // Decryption failures, including padding errors reported by the device, arrive as
        // UserFatalException and are rethrown unchecked rather than as BadPaddingException.
        throw new RuntimeException("Decryption failed", e);
      } finally {
        SecureUtils.wipe(InputData);
        jniP11.releaseTemporarySession(slotID, session);
      }
    }

  }
}

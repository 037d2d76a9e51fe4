package com.solrator.toolkit.security.crypto.cipher;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 *  The implementation provides an implementation of AES.
 */
public class AesCipher extends SymmetricBlockCipher {

  /**
   * Creates a new instance of this class.
   */
  public AesCipher() {
    // 16-byte block size.
    super(16, "AES", "com.solrator.toolkit.security.crypto.cipher.cb", "com.solrator.toolkit.security.crypto.cipher.Pkcs11AesCipher");
  }

  /**
   * AES/CBC/PKCS5Padding, registered under that full name (and the PBE alias that resolves to it).
   */
  public final static class CBCPKCS5Padding extends AesCipher {
      public CBCPKCS5Padding() {
        mode = "CBC";
        padding = "PKCS5Padding";
      }
  }

  public final static class GcmNoPadding extends AesCipher {
      public GcmNoPadding() {
        // Mode and padding are fixed here. The setters below reject any change, so only the full
        // "algorithm/mode/padding" form can select this class.
        mode = "GCM";
        padding = "NoPadding";
      }
      /*
       * GCM mode does not use a separate set mode
       */
      @Override
      protected final void engineSetMode(String mode)
              throws NoSuchAlgorithmException
      {
          // Any separate mode request is refused with the same message as for padding.
          throw new NoSuchAlgorithmException(getUnsupportedModeMessage());
      }

      /*
       * GCM implementations do not support a separate padding scheme.
       */
      @Override
      protected void engineSetPadding(String padding)
          throws NoSuchPaddingException
      {
          throw new NoSuchPaddingException(getUnsupportedModeMessage());
      }

      String getUnsupportedModeMessage() {
          return "Unsupported algorithm name; only algorithm names of the form \"algorithm/mode/padding\" are supported, algorithm names of the form \"algorithm\", \"algorithm/mode\", and  \"algorithm//padding\" are not supported";
      }
  }
}

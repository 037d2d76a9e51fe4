package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.SecretKey;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
* Class implementing abstract functionality of our
* CipherEngine object. Concrete classes that do
* specific cipher operations such as padding, modes
* of operation, etc extend this class.
* 
*/
abstract class
   CipherEngine
{
   private String algorithmName;

   //-------------------------------------------------------------
   // class protected members
   //-------------------------------------------------------------

   int           blockSize;        // the block size - unit of encryption for the cipher

   /** Used if the client has expressed a preference for a source of randomness. */
   SecureRandom random;

   /** Fallback source of randomness; created lazily in "getRandom". */
   private SecureRandom defaultRandom;

   /** Is this cipher encrypting (ENCRYPT or WRAP mode)? */
   boolean          encrypting;

   /**
    * blockSize is in bytes and is also the default effective block size.
    */
   CipherEngine
      (
      int    blockSize,
      String algorithmName
      )
   {
      super();
      this.blockSize = blockSize;
      this.algorithmName = algorithmName;
   }

   /**
    *  Return the block size for the cipher.
    *
    *  @return the block size (in bytes) for the cipher.
    */
   final
   int getBlockSize()
   {
      return this.blockSize;
   }

   /**
    *  Return the algorithm name for the cipher.
    *
    *  @return the algorithm name for the cipher.
    */
   final
   String getAlgorithmName()
   {
      return( this.algorithmName );
   }

   /**
    * Set the desired mode of operation for this cipher.
    *
    * @param mode the desired mode of operation for the cipher.
    *
    * @exception NoSuchAlgorithmException if the 'mode' does
    *            not correspond to an available algorithm.
    */
   abstract
   void setMode
      (
      final
          String mode
      )
      throws NoSuchAlgorithmException;

   /**
    * Set the desired padding scheme for this cipher.
    *
    * @param padding String specifying the padding scheme to use.
    *
    * @exception NoSuchPaddingException If the specified padding scheme
    *            is not available or invalid.
    */
   abstract
   void setPadding
      (
      final
          String padding
      )
      throws NoSuchPaddingException;

   /**
    *  Return the effective block size for the cipher.
    *
    *  @return the effective block size (in bytes) for the cipher.
    */
   int getEffectiveBlockSize()
   {
      //------------------------------------------------------------
      // Unless overridden:
      //------------------------------------------------------------
      return( this.blockSize );
   }

   /**
    *  Return the output size for the given input length.
    *
    *  @return the output size (in bytes) for the given input length.
    */
   int getOutputSize
      (
      final
         int inputLen
      )
   {
      // Rejected here so subclasses never see a negative length.
      if( inputLen < 0 )
      {
         throw new IllegalArgumentException
                   (
                   "'inputLen' cannot be a negative number"
                   );
      }
      //
      // use the final output size; fall back to the update output size
      //
      int len;
      // Only the length matters here, so no input array is passed.
      try {
         len = this.getFinalOutputSize
                    (
                    null,
                    0,
                    inputLen
                    );
      }
      catch( GeneralSecurityException gse )
      {
         // Reached when the subclass cannot size a final operation for this length. The update
         // size is then reported instead.
         len = this.getUpdateOutputSize
                    (
                    null,
                    0,
                    inputLen
                    );
      }
      return len;
   }

   /**
    * Get the IV associated with this cipher.
    * 
    * @return the IV for the cipher.
    */
   abstract
   byte[] getIV2();

   /**
    *
    *  Return the key size for a particular key.
    *
    *  @param key the key to check.
    *
    *  @return the key size of the given key as implemented by the cipher object.
    */
   abstract
   int getKeySize
      (
      final
         Key key
      ) throws InvalidKeyException;

   /**
    * This routine returns the Algorithm parameters used by the
    * underlying implementation.
    *
    * @return the parameters used with this cipher
    */
   abstract
   AlgorithmParameters engineGetParameters();

   //======================================================================
   // The following three methods delegate to the abstract five-argument
   // "init" method.
   //======================================================================

   final
   void init
      (
      final
         int            opmode,
      final
         Key            key,
      final
         SecureRandom    random
      )
      throws InvalidKeyException
   {
      try {
         // Neither a spec nor AlgorithmParameters is passed, so any
         // InvalidAlgorithmParameterException comes from the subclass's own defaults.
         this.init
              (
              opmode,
              key,
              null,
              null,
              /* AlgorithmParameters */
              random
              );
      } catch( InvalidAlgorithmParameterException iape )
      {
         // No parameters are passed here, so this is reported as a key problem.
         throw new InvalidKeyException
                   (
                   "Invalid algorithm parameters",
                   iape
                   );
      } /* try...catch */
   }

   /**
    * This overload always passes a null spec, so at most the AlgorithmParameters slot is filled.
    */
   final
   void init
      (
      final
         int                   opmode,
      final
         Key                   key,
      final
         AlgorithmParameters   params,
      final
         SecureRandom          random
      )
      throws InvalidKeyException,
             InvalidAlgorithmParameterException
   {
      this.init
           (
           opmode,
           key,
           null,
           /* AlgorithmParameterSpec */
           params,
           random
           );
   }


   final
   void init
      (
      final
         int            opmode,
      final
         Key            key,
      final
         AlgorithmParameterSpec   params,
      final
         SecureRandom    random
      )
      throws InvalidKeyException,
             InvalidAlgorithmParameterException
   {
      // This overload always passes null AlgorithmParameters, so at most the spec slot is filled.
      this.init
           (
           opmode,
           key,
           params,
           null,        // AlgorithmParameters
           random
           );
   }

   /**
    *  Initialize the cipher object for the given operating mode with the given key.
    *
    *  @param opmode the operating mode of the cipher (ENCRYPT_MODE or DECRYPT_MODE).
    *  @param key the key to initialize the cipher with.
    *  @param params the algorithm parameter spec, or null.
    *  @param algParams the algorithm parameters, or null.
    *  @param random the source of randomness
    *
    *  @exception InvalidKeyException if the key is an invalid type.
    */
   abstract
   void init
      (
      final
         int                   opmode,
      final
         Key                   key,
      final
         AlgorithmParameterSpec   params,
      final
         AlgorithmParameters   algParams,
      final
         SecureRandom          random
      )
      throws InvalidKeyException,
             InvalidAlgorithmParameterException;


   //======================================================================
   //======================================================================

   final
   byte[] update
      (
      final
         byte[] input,
      final
         int    inputOffset,
      final
         int    inputLen
      )
   {
      // Sized to the worst case before processing, and filled from offset 0.
      byte[] output = new byte[ this.getUpdateOutputSize
                                     (
                                     input,
                                     inputOffset,
                                     inputLen
                                     )      ];
      int outputLen = this.processUpdate
                           (
                           input,
                           inputOffset,
                           inputLen,
                           output,
                           0
                           );
      if( outputLen == output.length )
      {
         return output;
      }
      // Trimmed to exactly the bytes written.
      byte[] trimmed = new byte[outputLen];
      CryptoUtils.arraycopy
          (
          output,
          0,
          trimmed,
          0,
          outputLen
          );
      SecureUtils.wipe(output);
      return trimmed;
   }

   final
   int update
      (
      final
         byte[] input,
      final
         int    inputOffset,
      final
         int    inputLen,
      final
         byte[] output,
      final
         int    outputOffset
      )
      throws ShortBufferException
   {
      int updateOutputSize = this.getUpdateOutputSize
                                  (
                                  input,
                                  inputOffset,
                                  inputLen
                                  );
      // The check only applies when output is expected, so a null or full buffer is accepted when
      // the input is only being buffered.
      if( (updateOutputSize > 0) &&
          ((output == null) ||
           (updateOutputSize > (output.length - outputOffset))) )
      {
         throw new ShortBufferException
                   (
                   "Output buffer must be (at least) " +
                   updateOutputSize + " bytes long"
                   );
      }
      // Returns the number of bytes actually written, which may be less than updateOutputSize.
      return this.processUpdate
                  (
                  input,
                  inputOffset,
                  inputLen,
                  output,
                  outputOffset
                  );
   }

   /*------------------------------------------------------------------*/

   //----------------------------------------------------------------------
   // Like 'processUpdate' in concept, except that the passed-in byte
   // array is modified 'in situ' and nothing is returned.
   //----------------------------------------------------------------------
   final
   void processInPlace
      (
      final
         byte[] inputAndOutputBuffer,
      final
         int    inputOffset,
      final
         int    inputLen
      )
   {
      // The same array serves as input and output, and the input region is overwritten.
      this.processInPlaceCore
           (
           inputAndOutputBuffer,
           inputOffset,
           inputLen
           );
      //------------------------------------------------------------
      // There is no return; inputAndOutputBuffer is mutated "in place".
      //------------------------------------------------------------
   }


   /*------------------------------------------------------------------*/

   /**
    * Process the given input as an update operation, writing
    * the result into the output buffer.
    *
    * @return the number of bytes written to the output buffer.
    */
   abstract
   int processUpdate
          (
          final
             byte[] input,
          final
             int    inputOffset,
          final
             int    inputLen,
          final
             byte[] output,
          final
             int    outputOffset
          );

   /*------------------------------------------------------------------*/

   abstract
   void processInPlaceCore
        (
        final
           byte[] inputBuffer,
        final
           int    inputOffset,
        final
           int    inputLen
        );


   /*------------------------------------------------------------------*/

   /**
    * Return the worst-case output size for the next
    * update operation with the indicated input
    * length, given any currently buffered input.
    */
   abstract
   int getUpdateOutputSize
          (
          final
             byte[] input,
          final
             int    inputOffset,
          final
             int    inputLen
          );

   /*------------------------------------------------------------------*/

   final
   byte[] doFinal
      (
      final
         byte[] input,
      final
         int    inputOffset,
      final
         int    inputLen
      )
      throws IllegalBlockSizeException,
             BadPaddingException
   {
      // A worst-case size. The count processFinal actually writes may be smaller, e.g. when
      // padding is stripped on decryption.
      int totalOutputLen = this.getFinalOutputSize
                               (
                               input,
                               inputOffset,
                               inputLen
                               );
      byte[] tmpOutput   = new byte[totalOutputLen];

      int tmpOutputLen = this.processFinal
                              (
                              input,
                              inputOffset,
                              inputLen,
                              tmpOutput,
                              0
                              );
      //
      // return result to caller
      //
      if( totalOutputLen == tmpOutputLen )
      {
         return tmpOutput;
      }
      // Trimmed to exactly the bytes written.
      byte[] output = new byte[tmpOutputLen];
      CryptoUtils.arraycopy
          (
          tmpOutput,
          0,
          output,
          0,
          tmpOutputLen
          );
      // The oversized buffer holds the same result, so it is wiped before being dropped.
      SecureUtils.wipe(tmpOutput);
      tmpOutput = null;
      return output;
   }

   final
   int doFinalInto
      (
      final
         byte[] input,
      final
         int    inputOffset,
      final
         int    inputLen,
      final
         byte[] output,
      final
         int    outputOffset
      )
      throws ShortBufferException,
             IllegalBlockSizeException,
             BadPaddingException
   {
      int finalOutputSize = this.getFinalOutputSize
                                 (
                                 input,
                                 inputOffset,
                                 inputLen
                                 );
      // Same rule as update: with nothing to write, a null or short output buffer is accepted.
      if( (finalOutputSize > 0) &&
          ((output == null) ||
           (finalOutputSize > (output.length - outputOffset))) )
      {
         throw new ShortBufferException
                   (
                   "Output buffer must be (at least) " +
                   finalOutputSize + " bytes long"
                   );
      }
      return this.processFinal
                  (
                  input,
                  inputOffset,
                  inputLen,
                  output,
                  outputOffset
                  );
   }

   /*------------------------------------------------------------------*/

   abstract
   int processFinal
       (
       final
          byte[] input,
       final
          int    inputOffset,
       final
          int    inputLen,
       final
          byte[] output,
       final
          int    outputOffset
       )
       throws BadPaddingException;

   /*------------------------------------------------------------------*/

   /**
    * Return the worst-case output size for the next
    * doFinal operation with the indicated input
    * length, given any currently buffered input.
    */
   abstract
   int getFinalOutputSize
       (
       final
          byte[] input,
       final
          int    inputOffset,
       final
          int    inputLen
       )
       throws IllegalBlockSizeException,
              BadPaddingException;

   /*------------------------------------------------------------------*/


   /**
    * This routine wraps (encrypts) the encoded form of the given key.
    *
    * @param key         the key object to wrap.
    *
    * @return the wrapped key as an array of bytes.
    *
    * @exception IllegalBlockSizeException If the encoded key could not be
    *            processed by the cipher.
    *
    * @exception InvalidKeyException If the key does not support encoding.
    */

   byte[] wrap
      (
      final
         Key key
      )
      throws IllegalBlockSizeException,
             InvalidKeyException
   {
      // Assume it is "raw" bytes
      byte[] encoded = key.getEncoded();

      // Key.getEncoded returns null for keys that have no encoding, and there would be nothing to
      // encrypt.
      if (encoded == null)
      {
         throw new InvalidKeyException
                   (
                   "Cannot wrap the given key because it does not support encoding"
                   );
      }

      try
      {
         // The whole encoding goes through one doFinal call. IllegalBlockSizeException reaches the
         // caller unchanged, e.g. without padding when the length is not a multiple of the block
         // size.
         return this.doFinal
                     (
                     encoded,
                     0,
                     encoded.length
                     );
      }
      catch( BadPaddingException bpe )
      {
         // A padding problem is not expected while wrapping.
         throw new EntrustLogicError
                    (
                    "During key wrapping a padding problem occurred that should not have"
                    );
      }
   }

   /*------------------------------------------------------------------*/

   /**
    * This routine unwraps a key previously wrapped with the same wrapping cipher.
    *
    * @param wrappedKey   the bytes corresponding to the wrapped key
    * @param algorithmName the key algorithmName associated with the wrapped key
    * @param keyType      the type associated with the wrapped key. Possible types
    *        are: javax.crypto.Cipher.SECRET_KEY,
    *        javax.crypto.Cipher.PRIVATE_KEY,
    *        javax.crypto.Cipher.PUBLIC_KEY
    *
    * @return key         the unwrapped key.
    *
    * @exception NoSuchAlgorithmException If 'algorithmName' is invalid.
    * @exception InvalidKeyException If the wrapped key or the resulting key is invalid,
    *            or 'keyType' is unknown.
    */
   Key unwrap
       (
       final
          byte[] wrappedKey,
       final
          String algorithmName,
       final
          int    keyType
       )
       throws InvalidKeyException,
              NoSuchAlgorithmException
   {
      // Unwrap the key from the wrapped byte array.

      byte[] unwrappedKey = null;

      try
      {
         // wrappedKey must be non-null. Any block-size or padding failure here is reported as
         // InvalidKeyException, with the cause attached.
         unwrappedKey = this.doFinal
                             (
                             wrappedKey,
                             0,
                             wrappedKey.length
                             );
      }
      catch( GeneralSecurityException gse )
      {
         throw new InvalidKeyException
                   (
                   "The wrapped key could not be unwrapped; it does not " +
                   "represent a valid wrapped key (encrypted key)",
                   gse
                   );
      }

      if( keyType == Cipher.SECRET_KEY )
      {
         // SecretKeySpec rejects an empty key with IllegalArgumentException, so a zero-length
         // result is wrapped in the iaik SecretKey type instead.
         if( unwrappedKey.length == 0 )
         {
            return( new SecretKey(unwrappedKey,algorithmName) );
         }
         else
         {
            return( new SecretKeySpec(unwrappedKey,algorithmName) );
         }
      }
      else
      {
         // Looked up before keyType is checked, so an unknown algorithm raises
         // NoSuchAlgorithmException even when the type is also unknown.
         KeyFactory keyFactory = SecureUtils.getKeyFactory(algorithmName);

         try
         {
            EncodedKeySpec keySpec;
            switch( keyType )
            {
               case Cipher.PRIVATE_KEY:
                  keySpec = new PKCS8EncodedKeySpec(unwrappedKey);
                  return keyFactory.generatePrivate(keySpec);
               case Cipher.PUBLIC_KEY:
                  keySpec = new X509EncodedKeySpec(unwrappedKey);
                  return keyFactory.generatePublic(keySpec);
               default:
                  // Thrown as InvalidKeySpecException so the catch below turns it, like a
                  // malformed encoding, into InvalidKeyException.
                  throw new InvalidKeySpecException
                            (
                            "Unknown encoded key format: " + keyType
                            );
            }
         } catch( InvalidKeySpecException ikse )
         {
            throw new InvalidKeyException
                      (
                      "The unwrapped key does not represent a known encoded key format",
                      ikse
                      );
         }
      }
   }

   /*------------------------------------------------------------------*/

   final
   SecureRandom getRandom()
   {
      // prefer the caller-supplied source of randomness
      if( this.random != null )
         return this.random;
      //
      // not loaded if not used
      //
      if( this.defaultRandom == null )
      {
         // Created on first need and then reused. A caller-supplied random set later takes
         // precedence on every call.
         this.defaultRandom = Entrust.getDefaultSecureRandomInstance();
      }
      return this.defaultRandom;
   }

   final
   boolean isEncrypting()
   {
      return this.encrypting;
   }

   /*------------------------------------------------------------------*/

}

package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.cipher.AsymmetricCipher;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.KeyWithConfinedImpl;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
  * The RSA asymmetric cipher. Depending on the class of the key, the low-level RSA operations are delegated
  * to a token (PKCS#11) implementation, a CAPI implementation, or the default implementation.
  * <p>
  * Algorithm parameters in opaque format are not supported. For key wrapping a public key is required,
  * for key unwrapping a private key.
  */
public class RSA extends AsymmetricCipher {

    /**
     * Chosen by key class in implInit; it stays null until init runs, so implProcessData before
     * init throws NullPointerException.
     */
    private RsaImpl implementation;

    /**
     * The length of the RSA cipher text, equal to the key length in octets
     */
    private int outputSize;

    /**
     * Maintain knowledge of the requested padding mode.
     */
    String paddingMode = "ECB";

    /**
     * Get the parameters (null for us).
     */
    protected java.security.AlgorithmParameters engineGetParameters() {
        
        SecurityEngine.assertCryptoOperationsAllowed();
        
    	return null;
    }
    
    /**
     * Set the padding scheme for the RSA algorithm; only the PKCS#1 Padding scheme is supported.
     * @param paddingScheme the padding scheme, which can be 'PKCS1Padding'
     * @exception NoSuchPaddingException if the requested padding scheme is not supported
     */
    protected void engineSetPadding( String paddingScheme ) throws NoSuchPaddingException {
        // Only the name is checked and nothing is stored; the padding block type comes from the
        // mode string set in engineSetMode.
        if (!"PKCS1Padding".equalsIgnoreCase(paddingScheme)) 
          throw new NoSuchPaddingException(
            new StringBuffer("The requested RSA padding scheme is not supported: ").append( 
            paddingScheme).toString() );
    }
    
    /**
     * Stores the requested mode, which is used internally as the padding mode.
     * @param modeName the desired cipher mode
     */
    protected void engineSetMode( String modeName ) throws NoSuchAlgorithmException {
      // This needs to be preserved for the padding mode to be used internally
      paddingMode = modeName;
    }
    
    /**
     * Returns the algorithm parameters; the RSA algorithm has none, so this always returns <b>null</b>.
     */
    protected java.security.AlgorithmParameters getParameters() {
        
        SecurityEngine.assertCryptoOperationsAllowed();
        
    	return null;
    }    
    
    /**
     * Obtain the key size in bits.
     * @param key the key which represents the keying information which will be used for RSA encryption
     * @return the size (bits) of the key
     * @exception InvalidKeyException if the key reference is null or is not a valid RSA key
     */
    protected final int engineGetKeySize( Key key ) throws InvalidKeyException {
        
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return getKeySizeBits( key );
    }  
    
    private int getKeySizeBits( Key key ) throws InvalidKeyException {
      if( key == null ) {
          throw new InvalidKeyException( "The key cannot be null" );
      }
      
      // Confined keys hold their length in bytes, and << 3 turns it into bits, so 256 becomes
      // 2048. A confined key whose algorithm is not RSA is refused.
      if( key instanceof KeyWithConfinedImpl ) {
        String keyAlg = key.getAlgorithm();

        if(keyAlg.equalsIgnoreCase("RSA")){
          return
              ((ConfinedRsaKey)((KeyWithConfinedImpl)key).getConfinedKeyImpl()).getKeyLength() << 3;
        }
        else {
          throw new InvalidKeyException(
            new StringBuffer("The RSA asymmetric cipher only operates with RSA keys; an Entrust private key was found but it represents a ").append(
                    keyAlg ).append(" private key").toString() );
        }
      }
      
      String keyClass = key.getClass().getName();
      // These classes are matched by name before the RSAKey test, so they always report 4096 bits
      // (outputSize 512) whatever their modulus. The match is by string, so renaming either class
      // sends it down the generic paths.
      if( "com.solrator.toolkit.credentials.TokenRSAPrivateKey".equals(keyClass) ||
          "com.solrator.toolkit.credentials.CapiRsaPrivateKey".equals(keyClass) ) {
        return 4096;
      }

      // Any other provider's RSA key is sized from its modulus through the RSAKey interface.
      if( key instanceof RSAKey ) {
          // work for all RSA implementations testing against RSAKey interface
          return ( (RSAKey)key ).getModulus().bitLength();
      }
      else {
        throw new InvalidKeyException(
            new StringBuffer("The RSA asymmetric cipher only operates with RSA keys; unsupported key found (").append(
                keyClass ).append(")").toString() );
      }
    }
    
    /**
     * Specify additional initialization information for this cipher which is dependent on
     * the algorithm.
     * @param opmode one of the Cipher class operational modes values
     * @param kr the RSA key on which initialization parameters are based
     * @param params algorithm parameters in opaque format; must be <tt>null</tt>
     * @param paramspec the algorithm parameter specification passed to the implementation
     * @return the size of block which this cipher can process
     * @exception InvalidKeyException if the specified key is not appropriate for this algorithm usage
     * @exception InvalidAlgorithmParameterException if the specified algorithm parameters are invalid or can not be processed
     */
    protected int implInit(int opmode, Key kr, java.security.AlgorithmParameters params,
            AlgorithmParameterSpec paramspec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
      
      // Only null opaque parameters are accepted; paramspec is passed on to the implementation
      // instead.
      if( params != null ) {
        throw new InvalidAlgorithmParameterException(
                "Algorithm parameters in opaque format are not supported" );
      }

      if (opmode == javax.crypto.Cipher.WRAP_MODE) {
            if (!(kr instanceof PublicKey)) {
                throw new InvalidKeyException("When initializing the RSA cipher "
                        + "for key wrapping, a public key is required (Found "
                        + kr.getClass().getName() + ")");
            }
            // For wrapping, a null or "ECB" mode is replaced by "OAEP", and the field keeps that
            // value for later initializations of this instance. Block type '1' and any other mode
            // are refused with the unchecked InvalidParameterException.
            if (paddingMode != null && !paddingMode.equalsIgnoreCase("ECB")) {
                if( ! (paddingMode.equalsIgnoreCase("2") || paddingMode.equalsIgnoreCase("OAEP")) ) {
                    throw new InvalidParameterException("The RSA cipher can only be initialized "
                        + "for key wrapping when using PKCS#1 padding with block type '2' or 'OAEP'"
                        + " (found: '" + paddingMode + "')");
                }
            }else{
              paddingMode = "OAEP";
            }
            
      }else if (opmode == javax.crypto.Cipher.UNWRAP_MODE) {
            // Unwrapping checks only for a private key; the padding mode is not checked here.
            if (!(kr instanceof PrivateKey)) {
                throw new InvalidKeyException("When initializing the RSA cipher "
                        + "for key unwrapping, a private key is required (Found "
                        + kr.getClass().getName() + ")");
            }
      }
      
      // Example: a 2048-bit key gives an outputSize of 256 bytes.
      outputSize = getKeySizeBits( kr ) >>> 3;

      String implClassName = null;
      String keyClass = kr.getClass().getName();
      // Token and CAPI keys get implementations loaded by class name; every other key uses
      // DefaultRsaImpl.
      if( "com.solrator.toolkit.credentials.TokenRSAPrivateKey".equals(keyClass)) {
        implClassName = "com.solrator.toolkit.security.crypto.rsa.RSAPKCS11";
      }
      else if( "com.solrator.toolkit.credentials.CapiRsaPrivateKey".equals(keyClass) ) {
        implClassName = "com.solrator.toolkit.security.crypto.rsa.RsaCapi";
      }

      // Create our implementation object
      if (implClassName != null) {
        try {
          // Any failure to load or instantiate, including a missing class or one that is not an
          // RsaImpl, is reported as InvalidKeyException.
          implementation = (RsaImpl)Class.forName(implClassName).newInstance();
        }
        catch( Exception exception ) {
          throw new InvalidKeyException(
                  new StringBuffer("Unable to instantiate the RSA algorithm implementation ('").append(
                  implClassName).append("') appropriate for usage with this type of key '").append(
                  keyClass ).append("': ").append(exception.toString() ).toString() );
        }
      }
      else {
          implementation = new DefaultRsaImpl();
      }

      // ENCRYPT and WRAP pass true; DECRYPT, UNWRAP and any other mode pass false.
      boolean doProcessData = opmode == javax.crypto.Cipher.ENCRYPT_MODE || opmode == javax.crypto.Cipher.WRAP_MODE;
      implementation.init( doProcessData, kr, paramspec, getPrng(), paddingMode);

      return outputSize;
    }

    /**
     * Processes the input block through the selected RSA implementation.
     * @param message the input for the message to be used as the input, starting at offset '<tt>offset</tt>',
     *      with '<tt>length</tt>' number of data bytes
     * @param offset the offset within '<tt>message</tt>' of where to start the process operation
     * @param length the number of input message bytes to be processed by the implementation
     * @exception IllegalBlockSizeException if the block size is invalid
     * @exception BadPaddingException if the data does not reflect the appropriate padding structure
     */
    protected byte[] implProcessData(byte[] message, int offset, int length)
                     throws BadPaddingException, IllegalBlockSizeException {

      return implementation.processData( message, offset, length );
    }        
    
    /**
     * Returns the length in bytes that an output buffer would need to be, given the input
     * buffer length.
     * @param length the number of input bytes 
     * @return the key length in bytes, or 0 if the input is longer than the key length
     */
    protected int implGetOutputSize(int length) {
         // Example: with outputSize 256, an input of 300 bytes yields 0, while any length up to
         // 256 yields 256.
         if (length > outputSize)
             return 0;
         return outputSize;
    }
    
    /**
     * RSA with the block type OAEP operational scheme.
     */
    final public static class PaddingBlockTypeOAEP extends RSA
    {
      {
        // Instance initializers run after the RSA field initializer, so this replaces the default
        // "ECB"; a later engineSetMode call still overrides it.
        paddingMode = "OAEP";
      }
    }

    /**
     * RSA with the block type 2 (PKCS #1 v1.5) operational scheme.
     */
    final public static class PaddingBlockType2 extends RSA
    {
      {
        paddingMode = "2";
      }
    }
    
    /**
     * RSA with the block type 1 (PKCS #1 v1.5) operational scheme.
     */
    final public static class PaddingBlockType1 extends RSA
    {
      {
        paddingMode = "1";
      }
    }
}

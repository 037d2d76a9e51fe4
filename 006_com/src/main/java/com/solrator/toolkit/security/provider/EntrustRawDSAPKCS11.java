package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.credentials.TokenDSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Class definition for raw DSA processing on PKCS#11 token.
 * 
 *  This is a raw DSA, no hash algorithm is used. The data whose signature
 * shall be calculated has to be exactly 20 bytes long.
 * 
 *  The key has to be a com.solrator.toolkit.credentials.TokenDSAPrivateKey.
 */
public final class EntrustRawDSAPKCS11 extends EntrustDSA {
    /**
     * While tokenKey is non-null, updates are buffered here for the token; while it is null, every
     * call goes to rawDsa instead.
     */
    private TokenDSAPrivateKey tokenKey = null;
    private EntrustRawDSA rawDsa = null;
    /**
     * Holds exactly the 20 input bytes sent to the token; bufferPos counts how many have been
     * filled.
     */
    private byte buffer[] = new byte[20];
    private int bufferPos;

    /**
     * Constructor, creates a raw DSA for signing/verifying on an PKCS#11 token.
     */
    public EntrustRawDSAPKCS11() {
	super();
	rawDsa = new EntrustRawDSA();

    }

    /**
     * This method is used by JCA to initialize the DSA for verification.
     * 
     * @param key The public key of the signer.
     */
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
	tokenKey = null;
	rawDsa.engineInitVerify(key);
    }

    /**
     * This method is used by JCA to initialize the DSA for signing.
     * 
     * @param key The private key of the signer.
     */
    protected void engineInitSign(java.security.PrivateKey key) throws InvalidKeyException {
      if (key == null) throw new InvalidKeyException("No key was provided!");
      // Cleared before the type check, so a rejected key leaves the instance without a token key
      // and later updates go to rawDsa.
      tokenKey = null;
      if (key instanceof TokenDSAPrivateKey) {
        tokenKey = (TokenDSAPrivateKey)key;
      } else {
	throw new InvalidKeyException("You did not provide a key of type TokenDSAPrivateKey!");
      }
      // Each signing init starts a fresh 20-byte message.
      bufferPos = 0;
    }

    /**
     *  Add a byte for calculation. Data has to be exactly 20 bytes long.
     * @param inByte  the input byte.
     */
    protected void engineUpdate(byte inByte) throws SignatureException {
	SecurityEngine.assertCryptoOperationsAllowed();
	if (tokenKey != null) {
	  try {
	     // A 21st byte indexes past the array, and the resulting exception is reported as a
	     // SignatureException.
	     buffer[bufferPos++] = inByte;
	  } catch (ArrayIndexOutOfBoundsException e) {
	     throw new SignatureException("Data has to be exactly 20 bytes in total!");
	  }
        } else {
          rawDsa.engineUpdate(inByte);
        }
    }

    /**
     *  Add <code>inLen</code> bytes of data to the digest.
     *
     * @param  inBytes   the input buffer
     * @param  inOffset  the offset in <code>inBytes</code> where the data starts
     * @param  inLen     the length of the data
     */
    protected void engineUpdate(byte[] inBytes, int inOffset, int inLen) throws SignatureException {  
	SecurityEngine.assertCryptoOperationsAllowed();
        if (tokenKey != null) {
	  try {
	    // Bytes are copied one at a time, so on overflow the bytes that fit are already in the
	    // buffer.
	    for (int i = inOffset; i < inOffset + inLen; i++) {
	      buffer[bufferPos++] = inBytes[i];
	    }
	  } catch (ArrayIndexOutOfBoundsException e) {
	    throw new SignatureException("Data has to be exactly 20 bytes in total!");
	  }
        } else {
          rawDsa.engineUpdate(inBytes, inOffset, inLen);
        }
    }

    /**
     * Compute the DSA raw signature on a 20 bytes long input.
     *
     * @return The signature.
     */
    protected synchronized byte[] engineSign() throws SignatureException {      
 	SecurityEngine.assertCryptoOperationsAllowed();
        if (tokenKey != null) {
          if (bufferPos != 20) {
	    throw new SignatureException("Data has to be exactly 20 Bytes in total!");
          } else {
	    // Reset before the token call, so even a failed signature needs 20 new bytes for the next
	    // one.
	    bufferPos = 0;
	  }
	  // sign on PKCS#11 token
	  JNIPKCS11 connection = null;
	  PKCS11LibraryConnection connection2 = tokenKey.getPKCS11LibraryConnection();
	  byte[] signedData = null;
	  try {
	      connection = connection2.getJNIPKCS11();
	  }
	  catch (Exception e)
	  {
	      // Only the message survives when the JNI connection cannot be obtained.
	      throw new RuntimeException(e.getMessage());
	  }
	  long session = 0;
	  long slotID = tokenKey.getSlotID();
	  long privatekeyhandle = tokenKey.getObjectHandle();
	  try {
	     // The session is released in finally, also when signInit or sign fail; if
	     // getTemporarySession throws, session is still 0 when released.
	     session = connection.getTemporarySession(slotID);
	     long mechanism = 17; //RAW_DSA
	     connection.signInit(session, mechanism , privatekeyhandle);
	     signedData = connection.sign(session,buffer);
	  } catch (UserFatalException ufe) {
            throw new SignatureException("Signing failed: "+ ufe.getMessage());
	  }
	  finally{   
	     connection.releaseTemporarySession(slotID, session);
	  }
	  // The token returns r followed by s, 20 bytes each; both are read as unsigned integers and
	  // DER-encoded by RStoASN1.
	  if (signedData.length != 40) throw new SignatureException("Signed data returned from PKCS11 device has incorrect length");
	  byte[] rBytes = new byte[20];
          System.arraycopy(signedData, 0, rBytes, 0, 20);
	  byte[] sBytes = new byte[20];
          System.arraycopy(signedData, 20, sBytes, 0, 20);
	  BigInteger[] rs = new BigInteger[2];
          rs[0] = new BigInteger(1, rBytes);
          rs[1] = new BigInteger(1, sBytes);
	  return RStoASN1(rs);
        } else {
	  throw new SignatureException("You must initialize the Signature object before invoking sign !");
        }
    }


    /**
     * Verify the given signature on the previously given data.
     *
     * @param sigBytes The byte sequence of the signature in DER format.     
     * @return <CODE>true</CODE> if the signature is valid, <CODE>false</CODE> otherwise.
     */
    protected boolean engineVerify (byte[] sigBytes) throws SignatureException {      
        SecurityEngine.assertCryptoOperationsAllowed();
	// Verification always runs in software on the data that was fed to rawDsa.
	return rawDsa.engineVerify(sigBytes);
    }

    /** Delegates to the software raw DSA implementation.
    * @param param The parameter identifier.
    * @param value The parameter value.
    */
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
	rawDsa.engineSetParameter(param, value);
    }

    /** Delegates to the software raw DSA implementation.
     * @param param The parameter identifier.
     */
    protected Object engineGetParameter(String param) throws InvalidParameterException {
	SecurityEngine.assertCryptoOperationsAllowed();
	return rawDsa.engineGetParameter(param);
    }


}

package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Raw ECDSA over exactly 20 bytes supplied by the caller; no hash is computed here. Software
 * signatures are DER SEQUENCEs of the two INTEGERs r and s.
 */
final public class EntrustRawECDSA extends Signature {
    
    private int bufferLength;
    
    private byte[] buffer;
    
    private ECDSAPublicKey publicKey;

    private ConfinedKey confinedKey;

    private ECDSAPrivateKey privateKey;
    
    private SecureRandom random;

    private boolean usesConfinedKey = false;    
    
    final static BigInteger ZERO = BigInteger.valueOf(0);
    final static BigInteger ONE = BigInteger.valueOf(1);

    public EntrustRawECDSA() {
        super("SHAwithECDSA");
	Entrust.ensureInitialized();	        
	// Fixed 20-byte input buffer; bufferLength counts the bytes fed since the last sign or verify.
	buffer = new byte[20];
    }

    /** This method is used by JCA to initialize the instance for verification.
     * @param key The public key of the signer.
     */
    protected void engineInitVerify (PublicKey key) throws InvalidKeyException {
	bufferLength = 0;
	if (key instanceof ECDSAPublicKey) {
	    publicKey = (ECDSAPublicKey) key;
	    // Clearing both signing keys makes a later engineSign fail until engineInitSign is called
	    // again.
	    privateKey = null;
	    confinedKey = null;
	    usesConfinedKey = false;	    
	} else {
	    throw new InvalidKeyException("Wrong key type.");
	}
    }

    /** This method is used by JCA to initialize the instance for signing.
     * @param key The private key of the signer.
     * @exception InvalidKeyException If the key is neither a signing ECDSA ConfinedKey nor an ECDSAPrivateKey.
     */
    protected void engineInitSign(java.security.PrivateKey key) throws InvalidKeyException {
      bufferLength = 0;
      if (key instanceof ConfinedKey) {
        // A ConfinedKey is accepted only when it is marked as a signing key and its algorithm is
        // ECDSA.
        if (!((ConfinedKey)key).isSigningKey() || !"ECDSA".equals(((ConfinedKey)key).getAlgorithm())) {
	  throw new InvalidKeyException("You inserted an obfuscated private key of form ConfinedKey but either it is not an ECDSA key or you are not allowed sign with that key due to the key usage flag in the corresponding certificate !");
	}
        usesConfinedKey = true;
        confinedKey = (ConfinedKey)key;	
        publicKey = null;
        privateKey = null;	
      } else if (key instanceof ECDSAPrivateKey){
        usesConfinedKey = false;
        confinedKey = null;
        publicKey = null;
        privateKey = (ECDSAPrivateKey)key;	 	
      } else {
	throw new InvalidKeyException("You inserted an private key that is neither a ConfinedKey nor an ECDSAPrivateKey.");
      }
    }

    /**  Update the buffer.
     * @param  inByte  The input byte.
     */
    protected void engineUpdate (byte inByte) throws SignatureException {
      SecurityEngine.assertCryptoOperationsAllowed();

      try {
        // More than 20 bytes overflows the buffer and is reported as a SignatureException.
        buffer[bufferLength++] = inByte;
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new SignatureException("Data has to be exactly 20 Bytes in total!");
      }
    }

    /**  Update the buffer.
     * @param  inBytes   The input bytes.
     * @param  offset    The offset where the bytes start in the input array.     
     * @param  length    The number of bytes to take from the input array for the buffer.
     */
    protected void engineUpdate (byte inBytes[], int offset, int length) throws SignatureException {          
        SecurityEngine.assertCryptoOperationsAllowed();
      
	try {
          for (int i = offset; i < offset + length; i++) {
            buffer[bufferLength++] = inBytes[i];
          }
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new SignatureException("Data has to be exactly 20 Bytes in total!");
      }
    }

    /** Compute the signature on the 20 byte data
     * provided by the update method calls.
     * @return  The signature bytes of the signature.
     * @exception SignatureException If the signature could not be generated due to
     *      incorrectly setup object, no input data, etc.
     */
    protected byte[] engineSign() throws SignatureException {
      SecurityEngine.assertCryptoOperationsAllowed();

      // The count is reset here, before the key checks, so every sign attempt consumes the
      // buffered data.
      if (bufferLength != 20) { bufferLength = 0; throw new SignatureException("Data to sign has to be exactly 20 bytes in total!"); }
      else bufferLength = 0;

      byte[] sig = null;

      if (privateKey == null && confinedKey == null) {
	  throw new SignatureException("Cannot sign, incorrectly initialized.");
      } else if (usesConfinedKey) {
        try {
	  // A confined key signs the 20 bytes itself; its result is returned as is, without the DER
	  // encoding below.
	  sig = confinedKey.decrypt(buffer);
        } catch (InvalidKeyException e) {
	  throw new SignatureException(e.getMessage());
        }
        return sig;
      } else {
	// This is the raw ECDSA variant. Generating a signature without hashing
        // the data first. If the input buffer is larger than the order of 
        // the underlying prime field group (well-formed keys), then it has to be truncated.
        BigInteger order = null;
        try {
            order = privateKey.getECParameters().getOrder();
        } catch (Exception e) {
            throw new SignatureException(e.getMessage());
        }
	BigInteger signatureR = null, signatureS = null;

        if (random == null) random = com.solrator.toolkit.security.provider.Entrust.getDefaultSecureRandomInstance();
	// Repeats until a nonce gives both r != 0 and s != 0.
	while (true) {
	  byte[] dummy = new byte[5];
	  //Make a dummy call to the random generator before generating k.
	  random.nextBytes(dummy);

	  boolean failure = false;

	  ECPoint base = null;
	  try {
	    base = privateKey.getECParameters().getBase();
	  } catch(Exception e) {
            throw new SignatureException(e.getMessage());
	  }

	  ECPoint product = null;

	  int half = Math.max(20, ((order.bitLength() + 7) / 8 + 9) / 2);
	  byte[] buf1 = new byte[half];
	  byte[] buf2 = new byte[half];
	  byte[] joinedbuf = new byte[2 * half];

	  BigInteger k = null;
	  // Retries while k is 0 or k*G is the point at infinity, since neither yields a usable r.
	  do {
		//Generate a random number 0 < k < order
		random.nextBytes(buf1);
		random.nextBytes(buf2);

		System.arraycopy(buf1, 0, joinedbuf, 0, buf1.length);
		System.arraycopy(buf2, 0, joinedbuf, buf1.length, buf2.length);

		// At least 320 random bits, and at least 64 bits more than the order's length, are reduced
		// mod order; the further these bits exceed the order's length,
		// the smaller the bias in k.
		k = new BigInteger(1, joinedbuf);
		k = k.mod(order);
		if (k.compareTo(ZERO) == -1) k = k.add(order);
		product = base.multiply(k);
	  } while (k.compareTo(ZERO) == 0 || product.isPointAtInfinity());

	  //Clear temporary arrays, containing k as byte array.
	  for (int i = 0; i < half; i++) {
	     joinedbuf[i + half] = 0;
	     joinedbuf[i] = 0;
	     buf1[i] = 0;
             buf2[i] = 0;	     
	  }

	  // r is the x-coordinate of k*G reduced mod order; r = 0 forces a new k.
	  BigInteger r = product.getXCoordinate().getBigInteger();

	  r = r.mod(order);
	  if (r.compareTo(ZERO) == -1) r = r.add(order);

	  if (r.compareTo(ZERO) == 0) {
	    failure = true;
	  }

   	  if (k.compareTo(ZERO) == 0) {
	    failure = true;
	  }

	  if (!failure) {
	    BigInteger s = null;
	    byte[] newbuf;
	    // Orders above 159 bits use all 20 bytes, while shorter orders keep only the leading
	    // bytes. For example, a 112-bit order keeps (112+7)/8 = 14 bytes.
	    if (order.bitLength() > buffer.length * 8 - 1) {
		newbuf = buffer;
            } else {
		newbuf = new byte[(order.bitLength() + 7) / 8];
		System.arraycopy(buffer, 0, newbuf, 0, newbuf.length);
	    }

	    BigInteger hB = new BigInteger(1, newbuf).mod(order);
	    // k lies in [1, order-1] here, so the inverse exists when the order is prime.
	    BigInteger kInverse = k.modInverse(order);
	    signatureR = r;
	    s = r.multiply(privateKey.getPrivateExponent());
	    // s = k^-1 * (hB + r * d) mod order, where d is the private exponent; s = 0 forces a new
	    // k.
	    signatureS = s.add(hB).mod(order).multiply(kInverse).mod(order);
	    if (signatureS.compareTo(ZERO) != 0) {
		if (signatureS.compareTo(ZERO) == -1) {
		  //If s < 0 add order to s
		  signatureS = signatureS.add(order);
		}
		break;
	    }
	  }
	}

        SEQUENCE rs = new SEQUENCE();
	rs.addComponent(new INTEGER(signatureR));
	rs.addComponent(new INTEGER(signatureS));

	byte[] sequence = null;
	try
	{
	    sequence = new ASN1(rs).toByteArray();
	}
	catch(CodingException ce)
	{
	    throw new IllegalArgumentException("Fatal internal error.");
	}
	return sequence;
      }
    }

    /** Verify (validate) the provided signature bytes.
     * @param sigBytes The signature bytes.
     * @exception SignatureException If the signature could not be verified because
     * no input data, etc.
     */
    protected boolean engineVerify (byte[] sigBytes) throws SignatureException {
        SecurityEngine.assertCryptoOperationsAllowed();

	// Reset before parsing, so a failed verify also consumes the buffered data.
	if (bufferLength != 20) { bufferLength = 0; throw new SignatureException("Data to verify has to be exactly 20 bytes in total!"); }
	else bufferLength = 0;
        BigInteger signatureR = null, signatureS = null;
        // This is the raw ECDSA variant. Verifying a signature without hashing
        // the data first. If the input buffer is larger than the order of 
        // the underlying prime field group (well-formed keys), then it has to be truncated.
        SEQUENCE rs = null;
	try {
	  if (publicKey == null) {
	    throw new SignatureException("Not initialized or wrongly initialized.");
	  }
	  rs = (SEQUENCE)(new ASN1(sigBytes).toASN1Object());
	  signatureR = (BigInteger)((INTEGER)rs.getComponentAt(0)).getValue();
          signatureS = (BigInteger)((INTEGER)rs.getComponentAt(1)).getValue();
	} catch (Exception e) {
          throw new SignatureException("Can't parse the given ASN1 object.");
	}
	ECParameters params = null;
	try
	{
	    params = publicKey.getECParameters();
	}
	catch(CodingException ce)
	{
	    throw new SignatureException("Fatal internal error. Cannot get ECParameters from the ECDSA public key !.");
	}
	BigInteger order = params.getOrder();

	//Sanity check on the signature (r and s have to be in [1,order-1])
	if (signatureR.compareTo(order) <= -1 && signatureS.compareTo(order) <= -1 &&
	    signatureR.compareTo(ZERO) == 1 && signatureS.compareTo(ZERO) == 1) {

	    byte[] newbuf;
	    if (order.bitLength() > buffer.length * 8 - 1) {
		newbuf = buffer;
	    } else {
		newbuf = new byte[(order.bitLength() + 7) / 8];
		System.arraycopy(buffer, 0, newbuf, 0, newbuf.length);
	    }
	    // This is the same truncation of the 20 bytes as in engineSign, so signer and verifier
	    // reduce the same value.
	    BigInteger hB = new BigInteger(1, newbuf).mod(order);
	    // u1 = hB / s and u2 = r / s mod order. The signature holds when the x-coordinate of u1*G
	    // + u2*Q, reduced mod order, equals r.
	    BigInteger u1 = signatureS.modInverse(order);
	    BigInteger u2 = u1;
	    u1 = u1.multiply(hB).mod(order);
	    if (u1.compareTo(ZERO) < 0) u1 = u1.add(order);
	    u2 = u2.multiply(signatureR).mod(order);
	    if (u2.compareTo(ZERO) < 0) u2 = u1.add(order);
	    ECPoint base = params.getBase();
	    ECPoint pub = publicKey.getECPublicPoint();		
	    ECPoint product = null;
	
	    product = base.multiply(u1).add(pub.multiply(u2));

	    // The point at infinity has no x-coordinate to compare, so the signature is rejected.
	    if (product.isPointAtInfinity()) return false;
		  
	    BigInteger cV = product.getXCoordinate().getBigInteger();
	    cV = cV.mod(order);
	    if (cV.compareTo(signatureR) == 0) return true;
	    else return false;
	} else {
	    //Signature is malformed.
	    return false;
	}
    }

    /** This method is not supported, therefore not implemented.
     * An exception is thrown if invoked.
     * @param param The parameter identifier.
     * @param value The parameter value.
     */
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
	throw new InvalidParameterException ("The method engineSetParameter is not supported.");
    }

    /** This method is not supported, therefore not implemented.
     * An exception is thrown if invoked.
     * @param param The parameter specification.
     */
    protected void engineSetParameter (AlgorithmParameterSpec param) throws InvalidAlgorithmParameterException {
	throw new InvalidParameterException ("The method engineSetParameter is not supported.");
    }

    /** This method is not supported, therefore not implemented.
     * An exception is thrown if invoked.
     * @param param The parameter identifier.
     */
    protected Object engineGetParameter(String param) throws InvalidParameterException {	
	throw new InvalidParameterException("The getParameter(String param) method is not supported for security reasons.");	
    }

	/**  
	* Get a copy of the buffered digest data.
	* @return A byte array containing a copy of the buffer, or null if there is no buffer.
	*/
   
   public byte[] getDigest() 
   {
	   SecurityEngine.assertCryptoOperationsAllowed();
	   if (buffer == null) return null;
	   // The copy is always the full 20-byte buffer, whatever number of bytes was fed since the
	   // last sign or verify.
	   return (byte[])buffer.clone();
   }
}

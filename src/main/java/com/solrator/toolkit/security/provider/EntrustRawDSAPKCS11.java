/*
 * Raw DSA over a 20-byte value that signs on a PKCS#11 token and verifies in software.
 * engineInitSign accepts only a TokenDSAPrivateKey; while one is set, updates collect bytes into a
 * fixed 20-byte buffer and engineSign sends exactly those bytes to the token through a temporary
 * session, then splits the 40-byte reply into r and s and encodes them with the inherited
 * RStoASN1. Verification, updates made while no token key is set, and parameter calls all go to an
 * EntrustRawDSA software signer. The tokenKey field alone selects between the two paths.
 */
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
 * Initiated by EntrustDSAPKCS11.java for Raw DSA support with PKCS11.
 *
 */
public final class EntrustRawDSAPKCS11 extends EntrustDSA
{
    //////////////////// Public method-Signature interface /////////////////

    public EntrustRawDSAPKCS11()
    {
   // One software signer is built per instance and reused for every verification.
   softwareSigner = new EntrustRawDSA();
    }

    protected void engineInitVerify(PublicKey publicKey)
        throws InvalidKeyException
    {
  // Verification always runs in software, so any earlier token key is cleared.
  tokenKey = null;
  softwareSigner.engineInitVerify( publicKey );

    }

    protected void engineInitSign(java.security.PrivateKey privateKey) throws InvalidKeyException
    {
  // The null test comes before tokenKey is touched, so a null argument leaves any earlier key in
  // place.
  if (privateKey == null)
    throw new InvalidKeyException("No key was provided!");

  // Cleared before the type test, so a key of the wrong type leaves no token key and engineSign
  // will then refuse to run.
  tokenKey = null;

  if (privateKey instanceof TokenDSAPrivateKey)
      tokenKey = (TokenDSAPrivateKey) privateKey;
  else
    throw new InvalidKeyException( "You did not provide a key of type TokenDSAPrivateKey!" );

  // A new signing run discards bytes buffered by an earlier, unfinished one.
  bufferLength = 0;
    }

    protected void engineUpdate( byte b ) throws SignatureException
    {
  SecurityEngine.assertCryptoOperationsAllowed();
  if ( tokenKey != null )
  {
      try
      {
    // The post-increment happens before the store fails, so a 21st byte still raises bufferLength
    // to 21 and engineSign then refuses until engineInitSign resets it.
    signatureBuffer[ bufferLength++ ] = b;
      }
      catch ( ArrayIndexOutOfBoundsException ex )
      {
    throw new SignatureException( "Data has to be exactly 20 bytes in total!" );
      }
  }
  else
      softwareSigner.engineUpdate( b );
    }

    protected void engineUpdate( byte[] b, int off, int len )
        throws SignatureException
    {
  SecurityEngine.assertCryptoOperationsAllowed();
  if ( tokenKey != null )
  {
      try
      {
    // Bytes are copied one at a time, so on overflow those that fit stay: a 25-byte update into an
    // empty buffer stores 20, leaves bufferLength at 21 and throws.
    for ( int i = off; i < off + len ; i++)
    {
        signatureBuffer[ bufferLength++ ] = b[i];
    }
      }
      catch ( ArrayIndexOutOfBoundsException ex )
      {
    throw new SignatureException( "Data has to be exactly 20 bytes in total!" );
      }

  }
  else
      softwareSigner.engineUpdate(b, off, len);
    }

    protected synchronized byte[] engineSign() throws
  SignatureException
    {
  SecurityEngine.assertCryptoOperationsAllowed();

  if ( tokenKey != null )
  {
      // Only a full buffer is signed: 20 bytes, the length of the SHA-1 digest EntrustDSAPKCS11
      // supplies.
      if ( bufferLength != 20 )
    throw new SignatureException( "Data has to be exactly 20 Bytes in total!" );

      // Reset before the token call, so the next message starts empty whether or not the token
      // signs.
      bufferLength = 0;

      PKCS11LibraryConnection lib = tokenKey.getPKCS11LibraryConnection();
      byte[] signedData = null;
      JNIPKCS11 pkcs11 = null;
      try
      {
    // Any failure obtaining the JNI bridge becomes an unchecked RuntimeException carrying only the
    // message text.
    pkcs11 = lib.getJNIPKCS11();
      }
      catch (Exception ex)
      {
    throw new RuntimeException( ex.getMessage() );
      }

      long session = 0;
      long slotID = tokenKey.getSlotID();
      long keyHandle = tokenKey.getObjectHandle();

      try
      {
    session = pkcs11.getTemporarySession( slotID );
    // 17 = CKM_DSA
    pkcs11.signInit( session, 17L, keyHandle );

    signedData = pkcs11.sign( session, signatureBuffer );

      }
      catch ( UserFatalException e )
      {
    throw new SignatureException( "Signing failed: "+e.getMessage() );
      }
      finally 
      {
    // The finally block releases the temporary session on every exit from the try, including a
    // UserFatalException.
    pkcs11.releaseTemporarySession( slotID, session );
      }
      // Make ASN 1 DER of it and return it
      if ( signedData.length != 40 )
      {
    throw new SignatureException( "Signed data returned from PKCS11 device has incorrect length" );
      }

      // The reply holds r then s, 20 bytes each: bytes 0 to 19 become rPart and 20 to 39 become
      // sPart.
      byte[] rPart = new byte[20];
      System.arraycopy( signedData, 0, rPart, 0, 20 );

      byte[] sPart = new byte[20];
      System.arraycopy( signedData, 20, sPart, 0, 20 );

      // Signum 1 reads each half as unsigned, so a half starting with byte 0x80 is a large
      // positive number rather than a negative one.
      BigInteger[] resultSign = new BigInteger[2];
      // results should always unsigned no-negative ints
      resultSign[ 0 ] = new BigInteger( 1, rPart );
      resultSign[ 1 ] = new BigInteger( 1, sPart );

      return RStoASN1( resultSign );
  }
  else
      throw new SignatureException( "You must initialize the Signature object before invoking sign !" );

    }

    /**
     * Always checked in software against the key from engineInitVerify, never against the token
     * key.
     */
    protected boolean engineVerify( byte[] sigBytes ) throws SignatureException
    {
  SecurityEngine.assertCryptoOperationsAllowed();
  return softwareSigner.engineVerify( sigBytes );
    }

    protected void engineSetParameter( String key, Object value )
        throws InvalidParameterException
    {
  softwareSigner.engineSetParameter( key, value );
    }

    protected Object engineGetParameter( String key )
    throws InvalidParameterException
    {
  SecurityEngine.assertCryptoOperationsAllowed();
 return softwareSigner.engineGetParameter( key );
    }

    //////////////////// private data members ///////////////////////////
    private TokenDSAPrivateKey  tokenKey               = null;
    private EntrustRawDSA          softwareSigner  = null;
    /**
     * Fixed at 20 bytes; its length is the bound whose overflow the update methods report as a
     * SignatureException.
     */
    private byte[]              signatureBuffer   = new byte[20];
    /**
     * Count of buffered bytes for token signing, reset by engineInitSign and by each engineSign
     * that passes the length check.
     */
    private int                 bufferLength;
}

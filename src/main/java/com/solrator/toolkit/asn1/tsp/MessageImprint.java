package com.solrator.toolkit.asn1.tsp;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

///////////////////////////////////////////////////////////////////////////////
//
// The following class represents a MessageImprint ASN.1 type.
//
///////////////////////////////////////////////////////////////////////////////
public class MessageImprint implements ASN1Type
{

  ////////////////////////////////////////////////////////////////////////////
  // Class Variables.
  ////////////////////////////////////////////////////////////////////////////
  // The following is the AlgorithmID of the message digest algorithm.
  private AlgorithmID hashAlgorithm ;

  // The following is the digest used to stamp the 'messageData'.
  private byte[] hashedMessage ;




  ////////////////////////////////////////////////////////////////////////////
  //
  // Constructs a new MessageImprint object with an empty hashed message.
  //
  ////////////////////////////////////////////////////////////////////////////
  public MessageImprint( final AlgorithmID hashAlgorithm ) throws IllegalArgumentException
  {
    // Set the algorithm identifiers.
    setHashAlgorithm( hashAlgorithm ) ;
    // An empty array rather than null keeps hashedMessage non-null until calculateHashedMessage
    // replaces it.
    setHashedMessage( new byte[ 0 ] ) ;
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Constructs a new MessageImprint object with the specified digest
  // algorithm and hashed message.
  //
  // @param hashAlgorithm                     the AlgorithmID of the
  //                                          message digest algorithm
  // @param hashedMessage                      the hash of the data
  ////////////////////////////////////////////////////////////////////////////
  public MessageImprint( final AlgorithmID hashAlgorithm , final byte[] hashedMessage ) throws IllegalArgumentException
  {
    // Set the algorithm identifiers and hashedMessage.
    setHashAlgorithm( hashAlgorithm ) ;
    setHashedMessage( hashedMessage ) ;
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Constructs a MessageImprint object from it's ASN.1 encoded form.
  //
  // @param obj                                 ASN.1 object containing a
  //                                         MessageImprint
  ////////////////////////////////////////////////////////////////////////////
  public MessageImprint( final ASN1Object obj ) throws CodingException, IllegalArgumentException
  {
    decode( obj ) ;
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Returns the hash algorithm of the MessageImprint.
  //
  // @return the AlgorithmID of the message digest algorithm.
  ////////////////////////////////////////////////////////////////////////////
  public AlgorithmID getHashAlgorithm()
  {
    return this.hashAlgorithm ;
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Returns the hashed message of the MessageImprint.
  //
  // @return the hashed message.
  ////////////////////////////////////////////////////////////////////////////
  public byte[] getHashedMessage()
  {
    return ( this.hashedMessage ) ;
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Set the hash algorithm of the MessageImprint.
  //
  // @param hashAlgorithm                     the AlgorithmID of the
  //                                          message digest algorithm
  ////////////////////////////////////////////////////////////////////////////
  private void setHashAlgorithm( final AlgorithmID hashAlgorithm ) throws IllegalArgumentException
  {
    // Rejecting null keeps the invariant that hashAlgorithm is never null, which toASN1Object,
    // equals, hashCode and calculateHashedMessage all rely on.
    if ( hashAlgorithm == null )
    {
      throw new IllegalArgumentException( "'hashAlgorithm' cannot be null" ) ;
    }
    else
    {
      this.hashAlgorithm = hashAlgorithm ;
    }
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Set the hashed message of the MessageImprint.
  //
  // @param hashedMessage                      the hashed message
  ////////////////////////////////////////////////////////////////////////////
  private void setHashedMessage( final byte[] hashedMessage ) throws IllegalArgumentException
  {
    // Likewise hashedMessage is never null; an empty array is allowed.
    if ( hashedMessage == null )
    {
      throw new IllegalArgumentException( "'hashedMessage' cannot be null" ) ;
    }
    else
    {
      this.hashedMessage = hashedMessage ;
    }
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Calculate a digest over the specified message and set the value of
  // hashedMessage.
  //
  // @param          message                   the data to apply the
  //                                          message digest algorithm to.
  ////////////////////////////////////////////////////////////////////////////
  public void calculateHashedMessage( final byte[] message ) throws SecurityException, IllegalArgumentException
  {
    if ( message == null )
    {
      throw new IllegalArgumentException( "'message' cannot be null" ) ;
    }

    MessageDigest messageDigest = null ;
    try
    {
      // The digest comes from hashAlgorithm, so the result always matches the algorithm recorded
      // in this imprint.
      messageDigest = this.hashAlgorithm.getMessageDigestInstance() ;
    }
    catch ( final NoSuchAlgorithmException nsae )
    {
      throw new SecurityException( "The hash algorithm '" + this.hashAlgorithm + "' does not represent a message digest algorithm implemented by any of the installed JCA Providers: " +  nsae.getMessage() ) ;
    }

    // This replaces the previous hash; hashAlgorithm is left unchanged.
    this.hashedMessage = messageDigest.digest( message ) ;
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Calculate a digest over the specified message and set the value of
  // hashedMessage.
  //
  // @param          in                        the data to apply the
  //                                          message digest algorithm to.
  ////////////////////////////////////////////////////////////////////////////
  public void calculateHashedMessage( final InputStream in ) throws IOException, SecurityException, IllegalArgumentException
  {
    if ( in == null )
    {
      throw new IllegalArgumentException( "'message' cannot be null" ) ;
    }

    MessageDigest messageDigest = null ;
    try
    {
      messageDigest = this.hashAlgorithm.getMessageDigestInstance() ;
    }
    catch ( final NoSuchAlgorithmException nsae )
    {
      throw new SecurityException( "The hash algorithm '" + this.hashAlgorithm + "' does not represent a message digest algorithm implemented by any of the installed JCA Providers: " +  nsae.getMessage() ) ;
    }

    // The stream is read in 1024-byte chunks. For example, 2500 bytes are fed as updates of 1024,
    // 1024 and 452.
    final byte[] buffer = new byte[ 1024 ] ;
    int read = -1 ;
    while ( ( read = in.read( buffer ) ) != -1 )
    {
      messageDigest.update(  buffer, 0, read ) ;
    }
    // The caller's stream is closed here after being read to the end, so it cannot be read again.
    in.close() ;

    this.hashedMessage = messageDigest.digest() ;
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Decode the MessageImprint.
  //
  // @param obj                               ASN.1 object containing a
  //                                          MessageImprint
  ////////////////////////////////////////////////////////////////////////////
  public void decode( final ASN1Object obj ) throws CodingException, IllegalArgumentException
  {
    if ( obj == null )
    {
      throw new IllegalArgumentException( "'obj' cannot be null" ) ;
    }

    try
    {
      // Check that the object is a sequence.
      SEQUENCE messageImprint = null ;
      try
      {
        messageImprint = ( SEQUENCE ) obj ;
      }
      catch ( Exception e )
      {
        throw new CodingException( "must be a SEQUENCE" ) ;
      }

      // Check the number of components.
      final int numComponents = messageImprint.countComponents() ;
      // A MessageImprint must have exactly two components: the algorithm and then the hash.
      if ( numComponents < 2 )
      {
        throw new CodingException( "not enough components" ) ;
      }
      else if ( numComponents > 2 )
      {
        throw new CodingException( "too many components" ) ;
      }
      int index = 0 ;

      // Decode the hash algorithm.
      ASN1Object algID = null ;
      try
      {
        // Components are read by position, so the algorithm must come first and the OCTET STRING
        // second.
        algID = messageImprint.getComponentAt( index++ ) ;
        final AlgorithmID aAlgID = new AlgorithmID( algID ) ;
        // hashAlgorithm is assigned before the hash is checked, so a decode that fails later can
        // leave the algorithm updated while the old hash remains.
        setHashAlgorithm( aAlgID ) ;
      }
      catch ( Exception e )
      {
        throw new CodingException( "'hashAlgorithm': " + e.getMessage() ) ; // already prefixed.
      }

      // Decode the hashed message.
      byte[] aHashedMessage = null ;
      try
      {
        // Get the OCTET_STRING
        final ASN1Object hashedMessageObj = messageImprint.getComponentAt( index++ ) ;
        final OCTET_STRING hashedMessageString = ( OCTET_STRING ) hashedMessageObj ;
        aHashedMessage = ( byte[] )  hashedMessageString.getValue() ;
      }
      catch ( Exception e )
      {
        throw new CodingException( "'hashedMessage' must be an OCTET_STRING" ) ;
      }
      // An IllegalArgumentException from here is caught below and rethrown as a CodingException
      // with the decode prefix.
      setHashedMessage( aHashedMessage ) ;
    }
    catch ( Exception e )
    {
     throw new CodingException( "MessageImprint decode error - " + e.getMessage() ) ;
    }
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Get the ASN.1 representation of a MessageImprint.
  //
  // @return the MessageImprint object in ASN.1 encoded form.
  ////////////////////////////////////////////////////////////////////////////
  public ASN1Object toASN1Object()
  {
    final SEQUENCE sequence = new SEQUENCE() ;
    sequence.addComponent( this.hashAlgorithm.toASN1Object() ) ;
    sequence.addComponent( new OCTET_STRING( this.hashedMessage ) ) ;
    return sequence ;
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Get the String representation of a MessageImprint.
  //
  // @return the String representation.
  ////////////////////////////////////////////////////////////////////////////
  public String toString()
  {
    return ASN1.print( this.toASN1Object() ) ;
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  //  Two MessageImprint objects are considered equal if and only if they
  //  have equivalent hash algorithm object identifiers and hashed messages.
  ////////////////////////////////////////////////////////////////////////////
  @Override
  public boolean equals( final Object obj )
  {
    if ( this == obj )
    {
      return true ;
    }
    // getClass is compared rather than using instanceof, so a subclass instance never equals a
    // MessageImprint.
    if ( ( obj == null ) || ( obj.getClass() != this.getClass() ) )
    {
      return false ;
    }
    // object must be a MessageImprint at this point
    final MessageImprint test = ( MessageImprint ) obj ;
    // equalOIDs compares only the algorithm identifiers, and Arrays.equals compares the hash
    // contents rather than the array references.
    return ( this.hashAlgorithm.equalOIDs( test.getHashAlgorithm() ) &&
        Arrays.equals( this.hashedMessage , test.getHashedMessage() ) ) ;
  }




  ////////////////////////////////////////////////////////////////////////////
  //
  // Returns a hash code for this object.
  //
  // @return a hash code value for this object.
  ////////////////////////////////////////////////////////////////////////////
  @Override
  public int hashCode()
  {
    // This hash agrees with equals. With a the OID hash and b the byte-string hash, the result is
    // 31 * (31 * 7 + a) + b, which equals 6727 + 31a + b.
    int result = 7 ;
    result = 31 * result + this.hashAlgorithm.getAlgorithm().hashCode() ;
    // Equal byte arrays produce equal strings and therefore equal hash codes, which keeps this
    // consistent with Arrays.equals in equals.
    result = 31 * result + ( new String( this.hashedMessage ) ).hashCode() ;
    return result ;
  }

}

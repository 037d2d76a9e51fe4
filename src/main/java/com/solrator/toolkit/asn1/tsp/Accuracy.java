package com.solrator.toolkit.asn1.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * The accuracy represents the nearness of the TSTInfo.genTime to the
 * UTC time.
 * <br>
 * An accuracy of 10 seconds is represented in a <i>Accuracy</i> structure
 * as:
 * <br>
 * &nbsp; ::= new Accuracy( 10, 0, 0 )
 * <br>
 * An accuracy of 0.5 seconds is represented in a <i>Accuracy</i> structure
 * as:
 * <br>
 * &nbsp; ::= new Accuracy( 0, 500, 0 )
 * <br>
 * An accuracy of 1 microsecond is represented in a <i>Accuracy</i> structure
 * as:
 * <br>
 * &nbsp; ::= new Accuracy( 0, 0, 1 )
 * <br>
 * @see TSTInfo
 */
public class Accuracy implements ASN1Type
{

  /**
   * Context tag for the optional millis component; seconds is the only untagged INTEGER, so the
   * two tags and the universal INTEGER type tell the three components apart.
   */
  private static final byte MILLIS_TAG = 0 ;

  /**
   * Context tag for the optional micros component. It must stay different from MILLIS_TAG, or
   * decode could not tell the two apart.
   */
  private static final byte MICROS_TAG = 1 ;

  /**
   * A null field means the component is absent. toASN1Object leaves out null fields and decode
   * sets only the components it finds.
   */
  private BigInteger seconds , millis , micros ;




  /**
   * Default constructor
   */
  public Accuracy()
  {
  }




  /**
   * Constructor
   * @param seconds the number of seconds of the accuracy.
   * @param millis the number of milliseconds of the accuracy.
   * @param micros the number of microseconds of the accuracy.
   */
  public Accuracy( final int seconds , final int millis , final int micros )
  {
    // This constructor always sets seconds. Millis and micros of zero are left null, so they are
    // absent from the encoding, which allows only 1 to 999 for them. For example,
    // new Accuracy( 10, 0, 0 ) encodes seconds 10 only.
    this.seconds = BigInteger.valueOf( seconds ) ;
    this.millis = millis == 0 ? null : BigInteger.valueOf( millis ) ;
    this.micros = micros == 0 ? null : BigInteger.valueOf( micros ) ;
  }




  /**
   * Constructor
   * @param obj contains the ASN.1 encoded Accuracy object.
   */
  public Accuracy( final ASN1Object obj ) throws CodingException
  {
    decode( obj ) ;
  }




  /**
   * Get the accuracy seconds when the structure was constructed.
   */
  public BigInteger getSeconds()
  {
    return this.seconds ;
  }




  /**
   * Get the accuracy milliseconds when the structure was constructed.
   */
  public BigInteger getMillis()
  {
    return this.millis ;
  }




  /**
   * Get the accuracy microseconds when the structure was constructed.
   */
  public BigInteger getMicros()
  {
    return this.micros ;
  }




  /**
   * Set the accuracy seconds.
   */
  public void setSeconds( final BigInteger seconds )
  {
    this.seconds = seconds ;
  }




  /**
   * Set the accuracy milliseconds.
   */
  public void setMillis( final BigInteger millis )
  {
    this.millis = millis ;
  }




  /**
   * Set the accuracy microseconds.
   */
  public void setMicros( final BigInteger micros )
  {
    this.micros = micros ;
  }




  /**
   * Decode an ASN.1 ASN1Object to a Java com.solrator.toolkit.asn1.tsp.Accuracy object.
   * @param obj ASN1Object object
   */
  public void decode( final ASN1Object obj ) throws CodingException
  {
    if ( obj == null )
    {
      throw new IllegalArgumentException( "'obj' cannot be null" ) ;
    }

    // The fields are cleared first so that the duplicate checks below see only components from
    // this encoding. A failed decode can leave some fields set and others null.
    this.seconds = this.millis = this.micros = null ;

    try
    {
      final SEQUENCE accSequence ;
      ASN1Object optionalComponent ;
      CON_SPEC optionalValue ;
      int tag , i ;

      try
      {
        accSequence = ( SEQUENCE ) obj ;
      }
      catch ( Exception ex )
      {
        throw new CodingException( "must be a SEQUENCE" ) ;
      }

      final int numberOfComponents = accSequence.countComponents() ;
      // Each component may appear at most once, so more than three is always an error. Fewer is
      // allowed, and an empty SEQUENCE leaves all three fields null.
      if ( numberOfComponents > 3 )
      {
        throw new CodingException( "too many components" ) ;
      }

      // Order is not enforced: components are accepted in any order, and a repeated one is caught
      // by its field already being non-null.
      for ( i = 0 ; i < numberOfComponents ; i++ )
      {
        optionalComponent = accSequence.getComponentAt( i ) ;
        if ( optionalComponent.isA( ASN.INTEGER ) )
        {
          if ( this.seconds != null )
          {
            throw new CodingException( "structure contains multiple 'seconds' components" ) ;
          }

          try
          {
            this.seconds = ( BigInteger ) ( ( INTEGER ) optionalComponent ).getValue() ;
          }
          catch ( Exception e )
          {
            throw new CodingException( "'seconds' must be an INTEGER" ) ;
          }
        }
        else if ( optionalComponent.isA( ASN.CON_SPEC ) )
        {
          try
          {
            optionalValue = ( CON_SPEC ) optionalComponent ;
          }
          catch ( Exception e )
          {
            throw new CodingException( "tagged optional components must be a CON_SPECs" ) ;
          }

          tag = optionalValue.getAsnType().getTag() ;
          if ( tag == MILLIS_TAG )
          {
            if ( this.millis != null )
            {
              throw new CodingException( "structure contains multiple 'millis' components" ) ;
            }

            try
            {
              // With implicit tagging the INTEGER tag is replaced by the context tag, so the inner
              // type must be forced before getValue can be cast to INTEGER.
              optionalValue.forceImplicitlyTagged( ASN.INTEGER ) ;
              this.millis = ( BigInteger ) ( ( INTEGER ) optionalValue.getValue() ).getValue() ;
            }
            catch ( Exception ex )
            {
              throw new CodingException( "'millis' must be an INTEGER" ) ; // must be an integer
            }
          }
          else if ( tag == MICROS_TAG )
          {
            if ( this.micros != null )
            {
              throw new CodingException( "structure contains multiple 'micros' components" ) ;
            }

            try
            {
              optionalValue.forceImplicitlyTagged( ASN.INTEGER ) ;
              this.micros = ( BigInteger ) ( ( INTEGER ) optionalValue.getValue() ).getValue() ;
            }
            catch ( Exception ex )
            {
              throw new CodingException( "'micros' must be an INTEGER" ) ; // must be an integer
            }
          }
          else
          {
            throw new CodingException( "invalid optional component tag '" + tag + "'" ) ;
          }
        }
        else
        {
          throw new CodingException( "invalid optional component type '" + optionalComponent.getAsnType().getName() + "'" ) ; // neither an INTEGER nor a tagged component
        }
      }
    }
    catch ( final Exception e )
    {
      // Every failure, including the CodingExceptions thrown above, is rethrown with this prefix.
      // The inner message is kept, for example "Accuracy decode error - too many components".
      throw new CodingException( "Accuracy decode error - " + e.getMessage() ) ;
    }
  }




  /**
   * Get the ASN.1 representation of a Accuracy.
   *
   * @return the ASN1Object with the encoding of this object.
   */
  public ASN1Object toASN1Object()
  {
    final SEQUENCE asn1Accuracy = new SEQUENCE() ;

    if ( this.seconds != null )
    {
      asn1Accuracy.addComponent( new INTEGER( this.seconds ) ) ;
    }

    if ( this.millis != null )
    {
      // The true argument makes the tag implicit, which matches forceImplicitlyTagged in decode.
      asn1Accuracy.addComponent( new CON_SPEC( MILLIS_TAG , new INTEGER( this.millis ) , true ) ) ;
    }

    if ( this.micros != null )
    {
      asn1Accuracy.addComponent( new CON_SPEC( MICROS_TAG , new INTEGER( this.micros ) , true ) ) ;
    }

    return asn1Accuracy ;
  }




  /**
   * Get the string representation of a Accuracy.
   *
   * @return string representation of the object.
   */
  public String toString()
  {
    return ASN1.print( toASN1Object() ) ;
  }
}

package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A specification of the following ASN.1 Syntax for MAC parameters for CAST128 MAC algorithm
 *     <pre>
 *  <FONT color="blue">CAST128-MAC-Parameters</FONT> ::= SEQUENCE
 *  {   
 *       length INTEGER,
 *       keylength INTEGER
 *  }
 *  </pre>
 *  
 */
public class CAST128MacParameterSpec implements AlgorithmParameterSpec,
                                                ASN1Type 
{


    /**
     * MAC length (in bits) 
     */

    private int macLength;


    /**
     * Key length (in bits)
     */
    private int keyLength;

    /**
     * Constructs a default CAST128MacParameterSpec with MAC length
     * defaulted to 64 bits and key length to 128 bits.
     */
    public CAST128MacParameterSpec() 
    {

        // Defaults are a 64-bit MAC and a 128-bit key.
        setMacLength(64);
        setKeyLength(128);

    }

      
    /**
     * Construct a new INSTANCE of <code>CAST128MacParameterSpec</code> with the specified
     * values.
     * <p>
     *
     * @param macLength                  The length in bits of MAC
     * @param keyLength                  The length in bits of key
     * 
     */

    public CAST128MacParameterSpec(int     macLength,
                                   int     keyLength) 
    {

        setMacLength(macLength);
        setKeyLength(keyLength);

    }


    /**
     * Construct a new INSTANCE of <code>CAST128MacParameterSpec</code> with the specified
     * <code>ASN1Object</code>.
     * <p>
     *
     * @param  obj                                The <code>ASN1Object</code> to decode.
     *
     * @exception  CodingException                If the <code>ASN1Object</code> does not represent
     *                                            a valid CAST128MacParameterSpec
     *
     */

    public CAST128MacParameterSpec(ASN1Object obj) 
        throws CodingException
    {

        decode(obj);

    }
  

    /**
     * Returns the length of MAC. 
     *
     * @return  The length of MAC in bits.
     */

    public int getMacLength() 
    {

        return(macLength);
    }


    /**
     * Returns the length of Key. 
     *
     * @return  The length of key in bits.
     */ 


    public int getKeyLength()
    {

        return(keyLength);
    }


    /**
     * Sets the length of MAC.
     *
     * @param length - The length of MAC in bits.
     */
    public void setMacLength(int length)
        
    {

        // There is no range check; zero or negative values are stored as given.
        macLength = length;
    }


    /**
     * Sets the length of key.
     *
     * @param length - The length of key in bits.
     */
    public void setKeyLength(int length)
    {

        keyLength = length;
    }


    /**
     * Reset this object with the specified <code>ASN1Object</code>.
     * <p>
     *
     * @param  obj                                the <code>ASN1Object</code> to decode.
     *
     * @exception  CodingException                if the <code>ASN1Object</code> does not represent a valid
     *                                            CAST128MacParameterSpec.
     *
     */

    public void decode(ASN1Object obj)
        throws CodingException
    {

        // A null object is a caller error and throws IllegalArgumentException, not
        // CodingException.
        if (obj == null)
        { throw new IllegalArgumentException("'obj' cannot be null"); }

        // Every failure inside this block, including the specific messages below, is rewrapped
        // with a common prefix, for example "CAST128MacParameter decode error - too many
        // components".
        try
        {
            SEQUENCE seq = null;

            try
            { seq = (SEQUENCE) obj; }
            catch (Exception e)
            { throw(new CodingException("must be a SEQUENCE")); }

            // Exactly two components are required; neither field is optional in this encoding.
            int count = seq.countComponents();
            if (count < 2)
                throw(new CodingException("not enough components"));
            if (count > 2)
                throw(new CodingException("too many components"));

            // Fields are read in encoding order: MAC length first, then key length, matching
            // toASN1Object.
            int i = 0;

            // intValue keeps only the low 32 bits, so an INTEGER wider than an int is truncated
            // rather than rejected.
            try
            { this.macLength = ((BigInteger) ((INTEGER) seq.getComponentAt(i++)).getValue()).intValue(); }
            catch (Exception e)
            { throw(new CodingException("'macLength' must be an INTEGER")); }

            try
            { this.keyLength = ((BigInteger) ((INTEGER) seq.getComponentAt(i++)).getValue()).intValue(); }
            catch (Exception e)
            { throw(new CodingException("'keyLength' must be an INTEGER")); }

        }
        catch (Exception e)
        {

            throw(new CodingException("CAST128MacParameter decode error - " + e.getMessage()));
        }
    }


    /**
     * Get the <code>ASN1Object</code> representation of this object.
     * <p>
     *
     * @return  The <code>ASN1Object</code> representing this object.
     *
     */

    public ASN1Object toASN1Object()
    {

        // The component order must match decode: MAC length, then key length.
        SEQUENCE seq = new SEQUENCE();

        seq.addComponent( new INTEGER(this.macLength) );

        seq.addComponent( new INTEGER(this.keyLength) );

        return(seq);
    }


    /**
     * Get a string representation of this object.
     * <p>
     *
     * @return  The string representation of this object.
     */

    public String toString()
    {
        // Prints the ASN.1 form, so the output shows exactly what would be encoded.
        return(ASN1.print(this.toASN1Object()));
    }
}

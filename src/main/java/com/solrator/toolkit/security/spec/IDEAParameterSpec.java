package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A specification of the following ASN.1 Syntax for IV used in IDEA/CBC encryption
 *     <pre>
 *  <FONT color="blue">IDEA-CBC-Parameter</FONT> ::= SEQUENCE
 *  {   iv      OCTET STRING (8) OPTIONAL
 *  }
 *  </pre>
 *  
 */
public class IDEAParameterSpec implements AlgorithmParameterSpec,
                                           ASN1Type
{


    //Initial value
    private byte[] iv;

    /**
     * Constructs a default IDEA parameter spec object with no initial value
     */
    public IDEAParameterSpec() 
    {
    
    }


    /**
     * Constructs a specification with the specified initial value.
     *
     * @param iv - The initial value.
     */
    public IDEAParameterSpec(byte[] iv) 
    {

        // Copies 8 bytes starting at index 0; a null array leaves no IV.
        setIV(iv, 0);

    }


    /**
     * Constructs a specification with the specified initial value.
     *
     * @param iv     - The initial value.
     * @param offset - The offset in iv where the initial value starts
     * 
     */
    public IDEAParameterSpec(byte[] iv, int offset)
    {

        setIV(iv, offset);

    }
  

    /**
     * Construct a new INSTANCE of <code>IDEAParameterSpec</code> with the specified
     * <code>ASN1Object</code>.
     * <p>
     *
     * @param  obj                                The <code>ASN1Object</code> to decode.
     *
     * @exception  CodingException                If the <code>ASN1Object</code> does not represent
     *                                            a valid IDEAParameterSpec
     *
     */

    public IDEAParameterSpec(ASN1Object obj)
    throws CodingException
    {

        decode(obj);

    }
  

    /**
     * Returns the initial value. Can return <code>null</code>.
     *
     * @return  The initial value.
     */

    public byte[] getIV() 
    {

        // Unlike Cast3ParameterSpec, an absent IV is returned as null rather than as zeros.
        if (iv == null)
        {
            return(null);
        }
        
        return(iv.clone());

    }


    /**
     * Sets the initial value.
     *
     * @param iv     - The initial value.
     * @param offset - The offset in iv where the initial value starts
     */
    public void setIV(byte[] iv, int offset)
        
    {

        if (iv == null)
        {
            this.iv = null;
        }
        else
        {
            // The existing 8-byte buffer is reused. arraycopy throws if fewer than 8 bytes remain
            // after offset.
            if (this.iv== null)
            {
                this.iv = new byte[8];
            }
            System.arraycopy(iv, offset, this.iv, 0, 8);
        }

    }


    /**
     * Reset this object with the specified <code>ASN1Object</code>.
     * <p>
     *
     * @param  obj                                the <code>ASN1Object</code> to decode.
     *
     * @exception  CodingException                if the <code>ASN1Object</code> does not represent a valid
     *                                            IDEAParameterSpec.
     *
     */

    public void decode(ASN1Object obj)
    throws CodingException
    {

        if (obj == null)
        { throw new IllegalArgumentException("'obj' cannot be null"); }

        // Cleared first so that an empty sequence results in no IV.
        this.iv = null;

        try
        {
            SEQUENCE seq = null;

            try
            { seq = (SEQUENCE) obj; }
            catch (Exception e)
            { throw(new CodingException("must be a SEQUENCE")); }

            // Zero components is valid because the IV is optional; an empty SEQUENCE decodes to no
            // IV.
            int count = seq.countComponents();

            if (count > 1)
            {
                throw(new CodingException("too many components"));
            }

            if (count == 1)
            {

                try
                { this.iv = (byte[]) ((OCTET_STRING) seq.getComponentAt(0)).getValue(); }
                catch (Exception e)
                { throw(new CodingException("'iv' must be an OCTET_STRING")); }
                
                // Only an IV that is present is checked, and anything other than exactly 8 octets
                // is rejected.
                if (this.iv != null)
                {
                    if (this.iv.length != 8)
                    {
                        throw(new CodingException("'iv' must be contain exactly 8 octets"));
                    }
                }
               
            }

        }
        catch (Exception e)
        {

            // Every inner failure is rewrapped with this prefix, for example "IDEAParameter decode
            // error - too many components".
            throw(new CodingException("IDEAParameter decode error - " + e.getMessage()));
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

        SEQUENCE seq = new SEQUENCE();

        // An absent IV encodes as an empty SEQUENCE, which decode reads back as no IV.
        if (this.iv != null)
        {
            seq.addComponent( new OCTET_STRING(this.iv) );
        }
     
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
        return(ASN1.print(this.toASN1Object()));
    }
}

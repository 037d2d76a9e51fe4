package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 *  A specification of the following ASN.1 Syntax for IV and parameters used for CAST3 encryption algorithms
 *     <pre>
 *  <FONT color="blue">CAST3-CBC-Parameter</FONT> ::= SEQUENCE
 *  {   iv      OCTET STRING (8) OPTIONAL,
 *   keylength INTEGER
 *       }
 *  </pre>
 *  
 */
public class Cast3ParameterSpec implements AlgorithmParameterSpec,
                                           ASN1Type
{


    /**
     * IV
     */

    private byte[] iv;


    /**
     * Key length (in bits) 
     */

    private int keyLength;

    /**
     * Constructs a default CAST3 parameter spec object with the key length 64 bits
     */
    public Cast3ParameterSpec() 
    {

        // No IV is set here. getIV then reports eight zero bytes, and the encoding leaves the IV
        // out.
        setKeyLength(64);

    }


    /**
     * Constructs a specification with default initial value of all zeros and the specified key length.
     *
     * @param keyLength - The key length of CAST3 algorithm in bits.
     */
    public Cast3ParameterSpec(int keyLength)
    {

        setKeyLength(keyLength);

    }


    /**
     * Constructs a specification with the specified initial value and key length.
     *
     * @param keyLength - The key length of CAST3 algorithm in bits.
     * @param iv        - The initial value.
     */
    public Cast3ParameterSpec(int keyLength, byte[] iv)
    {

        // A null iv leaves the IV absent rather than failing.
        setIV(iv, 0);
        setKeyLength(keyLength);

    }

      
    /**
     * Constructs a specification with the specified initial value and key length
     *
     * @param keyLength - The key length of CAST3 algorithm in bits.
     * @param iv        - The initial value.
     * @param offset    - The offset in iv where the initial value starts
     * 
     */

    public Cast3ParameterSpec(int keyLength, byte[] iv, int offset)
    {

        setIV(iv, offset);
        setKeyLength(keyLength);

    }


    /**
     * Construct a new INSTANCE of <code>CAST3ParameterSpec</code> with the specified
     * <code>ASN1Object</code>.
     * <p>
     *
     * @param  obj                                The <code>ASN1Object</code> to decode.
     *
     * @exception  CodingException                If the <code>ASN1Object</code> does not represent
     *                                            a valid CAST3ParameterSpec
     *
     */

    public Cast3ParameterSpec(ASN1Object obj)
        throws CodingException
    {

        decode(obj);

    }
  

    /**
     * Returns the initial value. Cannot return <code>null</code>.
     *
     * @return  The initial value.
     */

    public byte[] getIV() 
    {

        // An absent IV is reported as eight zero bytes, never null, but toASN1Object still omits
        // it.
        if (iv == null)
        {
            return(new byte[8]);
        }

        // Returns a copy, so callers cannot change the stored IV.
        return(iv.clone());

    }


    /**
     * Returns the key length. 
     *
     * @return  The key length.
     */ 


    public int getKeyLength()
    {

        return(keyLength);
    }


    /**
     * Sets the initial value.
     *
     * @param iv - The initial value.
     * @param startAt - The start index of initial value in <code>iv</code>.
     */
    public void setIV(byte[] iv, int startAt)
        
    {

        // Passing null clears the IV, which drops it from the encoding.
        if (iv == null)
        {
            this.iv = null;
        }
        else
        {
            // The existing 8-byte buffer is reused. Exactly 8 bytes are copied from startAt, and
            // arraycopy throws if fewer remain.
            if (this.iv== null)
            {
                this.iv = new byte[8];
            }
            System.arraycopy(iv, startAt, this.iv, 0, 8);
        }

    }


    /**
     * Sets the key length.
     *
     * @param length - The  CAST3 key length.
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
     *                                            CAST3ParameterSpec.
     *
     */

    public void decode(ASN1Object obj)
        throws CodingException
    {

        if (obj == null)
        { throw new IllegalArgumentException("'obj' cannot be null"); }

        // Cleared first so that a sequence holding only a key length keeps no IV from an earlier
        // state.
        this.iv = null;

        try
        {
            SEQUENCE seq = null;

            try
            { seq = (SEQUENCE) obj; }
            catch (Exception e)
            { throw(new CodingException("must be a SEQUENCE")); }

            // One component means the key length alone; two means the IV followed by the key
            // length.
            int count = seq.countComponents();
            if (count < 1)
                throw(new CodingException("not enough components"));
            if (count > 2)
                throw(new CodingException("too many components"));

            int i = 0;

            // The IV is optional and comes first when present, so its presence is inferred from
            // the component count.
            if (count == 2)
            {
                byte[] value = null;
                try
                { value = (byte[]) ((OCTET_STRING) seq.getComponentAt(i++)).getValue(); }
                catch (Exception e)
                { throw(new CodingException("'iv' must be an OCTET_STRING")); }
                if (value == null || value.length != 8)
                { throw(new CodingException("'iv' must be 8 bytes long")); }
                this.iv = value;
        
            }

            // i is 1 after an IV was read and 0 otherwise, so the key length is always taken from
            // the last component.
            try
            { this.keyLength = ((BigInteger) ((INTEGER) seq.getComponentAt(i)).getValue()).intValue(); }
            catch (Exception e)
            { throw(new CodingException("'keyLength' must be an INTEGER")); }

        }
        catch (Exception e)
        {

            // Every inner failure is rewrapped with this prefix, for example "Cast3ParameterSpec
            // decode error - too many components".
            throw(new CodingException("Cast3ParameterSpec decode error - " + e.getMessage()));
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

        // An absent IV is left out, giving a one-component sequence that decode reads back as a
        // key length only.
        if (this.iv != null)
        {
            seq.addComponent( new OCTET_STRING(this.iv) );
        }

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
        return(ASN1.print(this.toASN1Object()));
    }
}

package com.solrator.toolkit.security.spec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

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
 *<p>
 *Password Based Mac Parameter Spec
 *</p>
 */
public class PasswordBasedMacParameterSpec
    implements AlgorithmParameterSpec, ASN1Type
{
    private byte[] salt;
    private AlgorithmID owf;
    private int iterationCount;
    private AlgorithmID mac;

    /**
     * All three object fields are checked for null by their setters. The iteration count is stored
     * as given, so zero or a negative value is kept.
     */
    public PasswordBasedMacParameterSpec(byte[] salt, AlgorithmID owf, int iterationCount, AlgorithmID mac)
    {
        setSalt(salt);
        setOwf(owf);
        this.iterationCount = iterationCount;
        setMac(mac);
    }

    public PasswordBasedMacParameterSpec(ASN1Object obj)
        throws CodingException
    {
        // Fills every field from the encoding. A null object throws IllegalArgumentException, not
        // CodingException.
        decode(obj);
    }

    /**
     *<p>
     *Returns the Salt used for a Password Based Mac.
     *</p>
     *
     * @return the salt
     */
    public byte[] getSalt()
    {
        // Returns the stored array itself, so a caller that changes it changes this spec.
        return salt;
    }

    /**
     *<p>
     *Returns the one way function AlgorithmID
     *</p>
     *
     * @return the one way function
     */
    public AlgorithmID getOwf()
    {
        return owf;
    }

    /**
     *<p>
     *Returns the iteration count used.
     *</p>
     *
     * @return the iterationCount
     */
    public int getIterationCount()
    {
        return iterationCount;
    }

    /**
     *<p>
     *Returns the Mac algorithm identifier
     *</p>
     *
     * @return the mac
     */
    public AlgorithmID getMac()
    {
        return mac;
    }

    /**
     *<p>
     *Sets the Salt used for a Password Based Mac.
     *</p>
     *
     * @param salt
     */
    public void setSalt(byte[] salt)
    {
        if(salt == null)
            throw new IllegalArgumentException("'salt' cannot be null");
        this.salt = salt;
    }

    /**
     *<p>
     *Sets the one way function AlgorithmID
     *</p>
     *
     * @param owf
     */
    public void setOwf(AlgorithmID owf)
    {
        if(owf == null)
            throw new IllegalArgumentException("'owf' cannot be null");
        this.owf = owf;
    }

    /**
     *<p>
     *Sets the iteration count used.
     *</p>
     *
     * @param iterationCount
     */
    public void setIterationCount(int iterationCount)
    {
        this.iterationCount = iterationCount;
    }

    /**
     *<p>
     *Sets the Mac algorithm identifier
     *</p>
     *
     * @param mac
     */
    public void setMac(AlgorithmID mac)
    {
        if(mac == null)
            throw new IllegalArgumentException("'mac' cannot be null");
        this.mac = mac;
    }

    // INTERFACE
    // ASN1Type
    public void decode(ASN1Object obj)
        throws CodingException
    {
        if(obj == null)
        {
            throw new IllegalArgumentException("'obj' cannot be null");
        }

        try
        {
            //decode the sequence
            SEQUENCE sequence;
            try
            {
                // A value that is not a SEQUENCE fails the cast, and the failure is reported as a
                // CodingException.
                sequence = (SEQUENCE)obj;
            }
            catch(Exception e)
            {
                throw new CodingException("must be a SEQUENCE");
            }

            // The encoding must have exactly four components, in the order salt, owf,
            // iterationCount, mac.
            int numComps = sequence.countComponents();
            if(numComps < 4)
                throw new CodingException("not enough components");
            if(numComps > 4)
                throw new CodingException("too many components");

            int nextIndex = 0;

            //decode 'salt'
            try
            {
                // Fields are assigned as each one decodes. If a later component fails, the fields
                // decoded before it have already been replaced.
                salt = (byte[])((OCTET_STRING)sequence.getComponentAt(nextIndex++)).getValue();
            }
            catch(Exception e)
            {
                throw new CodingException("'salt' must be an OCTET_STRING");
            }

            //decode 'owf'
            try
            {
                owf = new AlgorithmID(sequence.getComponentAt(nextIndex++));
            }
            catch(Exception e)
            {
                throw new CodingException("'owf': " + e.getMessage());
            }

            //decode 'iterationCount'
            try
            {
                // intValue keeps only the low 32 bits, so 2^32 + 5 decodes as 5.
                iterationCount = ((BigInteger)((INTEGER)sequence.getComponentAt(nextIndex++)).getValue()).intValue();
            }
            catch(Exception e)
            {
                throw new CodingException("'iterationCount' must be an INTEGER");
            }

            //decode 'mac'
            try
            {
                mac = new AlgorithmID(sequence.getComponentAt(nextIndex++));
            }
            catch(Exception e)
            {
                throw new CodingException("'mac': " + e.getMessage());
            }
        }
        catch(Exception e)
        {
            // Every error above is wrapped again here, so messages read "PBMParameter decode error
            // - " followed by the inner message.
            throw new CodingException("PBMParameter decode error - " + e.getMessage());
        }
    }

    /**
     * Components are added in the same order that decode reads them back.
     */
    public ASN1Object toASN1Object()
    {
        //encode the parameters
        SEQUENCE parameters = new SEQUENCE();

        //encode 'salt'
        parameters.addComponent(new OCTET_STRING(salt));

        //encode 'owf'
        parameters.addComponent(owf.toASN1Object());

        //encode 'iterationCount'
        parameters.addComponent(new INTEGER(iterationCount));

        //encode 'mac'
        parameters.addComponent(mac.toASN1Object());

        return parameters;
    }

    public String toString()
    {
        return ASN1.print(toASN1Object());
    }
}

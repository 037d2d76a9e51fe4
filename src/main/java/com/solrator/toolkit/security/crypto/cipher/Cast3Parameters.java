/*
 * Holds CAST3 algorithm parameters, a key length and an optional 8-byte IV, and converts them
 * between spec objects, a DER encoding and a printable form. engineInit with a spec accepts only a
 * Cast3ParameterSpec. engineInit with bytes accepts three forms: a SEQUENCE of OCTET STRING IV
 * then INTEGER key length, a SEQUENCE holding only the key length, or a bare OCTET STRING IV.
 * engineGetEncoded writes the SEQUENCE form and leaves out a null IV, so that encoding decodes
 * back with eight zero bytes as the IV rather than null. Both init paths reject an IV that is not
 * 8 bytes long.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.spec.Cast3ParameterSpec;
import com.solrator.toolkit.security.spec.IvParameterSpec;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class Cast3Parameters extends AlgorithmParametersSpi
{
    /**
     * Key length taken from the spec or from the DER INTEGER; set to -1 when the parameters were
     * decoded from a bare OCTET STRING IV.
     */
    int keyLength;

    /**
     * Null before initialisation or after a spec without IV; otherwise exactly 8 bytes, because
     * both init paths check the length.
     */
    byte[] iv;

    /**
     * Builds SEQUENCE { OCTET STRING iv, INTEGER keyLength } and leaves out the OCTET STRING when
     * iv is null; for example, keyLength 128 with no IV encodes as a one-component SEQUENCE
     * holding INTEGER 128.
     */
    protected byte[] engineGetEncoded() throws IOException
    {
        SEQUENCE sequence = new SEQUENCE();

        if (iv != null)
        {
            sequence.addComponent(new OCTET_STRING(iv));
        }

        sequence.addComponent(new INTEGER(keyLength));

        return DerCoder.encode(sequence);
    }

    /**
     * The format name is ignored and the DER form is always returned.
     */
    protected byte[] engineGetEncoded(String format) throws IOException
    {
        return engineGetEncoded();
    }

    /**
     * Returns a Cast3ParameterSpec or an IV-only spec of either IvParameterSpec type. A null class,
     * any other type, or the javax.crypto IvParameterSpec type while no IV is set throws
     * InvalidParameterSpecException.
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass)
        throws InvalidParameterSpecException
    {
        if (paramSpecClass != null)
        {
            if (Cast3ParameterSpec.class.isAssignableFrom(paramSpecClass))
            {
                // The spec receives the current fields as they are, so iv may be null here.
                return new Cast3ParameterSpec(keyLength, iv);
            }
            else if (IvParameterSpec.class.isAssignableFrom(paramSpecClass))
                return new IvParameterSpec(iv);
            else if (javax.crypto.spec.IvParameterSpec.class.isAssignableFrom(paramSpecClass)
                    && iv != null)
                return new javax.crypto.spec.IvParameterSpec(iv);
        }

        throw new InvalidParameterSpecException(
                "Unsupported algorithm parameter specification; found: '"
                        + (paramSpecClass == null ? "null"
                                : paramSpecClass.getName()) + "', supported: ['"
                        + Cast3ParameterSpec.class.getName() + "', '"
                        + javax.crypto.spec.IvParameterSpec.class.getName()
                        + "', '" + IvParameterSpec.class.getName() + "']");
    }

    protected void engineInit(AlgorithmParameterSpec spec)
        throws InvalidParameterSpecException
    {
        if (spec instanceof Cast3ParameterSpec)
        {
            Cast3ParameterSpec csspec = (Cast3ParameterSpec)spec;
            this.keyLength = csspec.getKeyLength();
            this.iv = csspec.getIV();
            // A null IV is accepted; any other IV must be exactly 8 bytes.
            if (this.iv != null && this.iv.length != 8)
                throw new InvalidParameterSpecException(
                        "m_iv must be 8 octets long!");
        }
        else
            throw new InvalidParameterSpecException(
                    "Parameter must be a Cast3ParameterSpec.");
    }

    protected void engineInit(byte[] params) throws IOException
    {
        try
        {
            ASN1Object asn1obj = DerCoder.decode(params);
            if (asn1obj.isA(ASN.SEQUENCE))
            {
                // Components are read by position: component 0 is taken as the OCTET STRING IV and
                // component 1 as the INTEGER key length.
                if (asn1obj.countComponents() == 2)
                {
                    OCTET_STRING iv_oct = (OCTET_STRING)asn1obj
                            .getComponentAt(0);

                    this.iv = iv_oct.getWholeValue();

                    // BigInteger.intValue keeps only the low 32 bits of a larger INTEGER.
                    this.keyLength = ((BigInteger)asn1obj.getComponentAt(1)
                            .getValue()).intValue();
                }
                else if (asn1obj.countComponents() == 1)
                {
                    // With no IV in the encoding, the IV becomes eight zero bytes, the same value
                    // engineToString prints for a null IV.
                    this.iv = new byte[8];

                    this.keyLength = ((BigInteger)asn1obj.getComponentAt(0)
                            .getValue()).intValue();
                }
                else
                    throw new IOException(
                            "Cannot decode CAST params. Invalid ASN.1 type!");
            }
            else if (asn1obj.isA(ASN.OCTET_STRING))
            {
                // A bare OCTET STRING carries only the IV, so keyLength is set to -1.
                this.keyLength = -1;
                this.iv = (byte[])asn1obj.getValue();
            }
            else
                throw new IOException(
                        "Cannot decode CAST3 params. Invalid ASN.1 type!");
            // All three accepted forms reach this check, so a 16-byte OCTET STRING is rejected
            // here after the fields were already assigned.
            if (this.iv.length != 8)
                throw new IOException("m_iv must be 8 octets long!");
        }
        catch (CodingException e)
        {
            // DER parse failures are rethrown as IOException with the CodingException kept as the
            // cause, because the method signature allows only IOException.
            throw (IOException)new IOException("DER decoding error").initCause(e);
        }
    }

    protected void engineInit(byte[] params, String format) throws IOException
    {
        engineInit(params);
    }

    protected String engineToString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("m_keyLength: " + this.keyLength + "\n");

        sb.append("m_iv: ");

        // A null IV prints as eight zero bytes.
        if (this.iv == null)
            sb.append("00:00:00:00:00:00:00:00" + "\n");
        else
            sb.append(Util.toString(this.iv) + "\n");

        return sb.toString();
    }
}

/*
 * Keeps the RC2 effective key size in bits and an 8-byte IV, and converts them to and from an
 * ASN.1 SEQUENCE. decode checks every component before it assigns either field, so a failed decode
 * leaves the object as it was.
 */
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
 * RC2-CBC parameters (RFC 2268, RFC 8018):
 * SEQUENCE { rc2ParameterVersion INTEGER OPTIONAL, iv OCTET STRING (SIZE(8)) }.
 * AlgorithmID decodes it and hands on a javax.crypto RC2ParameterSpec.
 */
public class RC2ParameterSpec implements AlgorithmParameterSpec, ASN1Type
{
    private byte[] iv;
    private int effectiveKeyBits = 32;

    public RC2ParameterSpec()
    {
    }

    public RC2ParameterSpec(int effectiveKeyBits, byte[] iv)
    {
        this.effectiveKeyBits = effectiveKeyBits;
        // Copied so that later changes to the caller's array do not reach this object; a null iv
        // throws NullPointerException here.
        this.iv = iv.clone();
    }

    public int getEffectiveKeyBits()
    {
        return effectiveKeyBits;
    }

    public byte[] getIV()
    {
        // A copy, so callers cannot change the stored IV; null until an IV is set.
        return iv == null ? null : iv.clone();
    }

    public void decode(ASN1Object obj) throws CodingException
    {
        try
        {
            SEQUENCE seq = (SEQUENCE) obj;
            int count = seq.countComponents();
            // One component is the IV alone, which leaves bits at 32; two are the version and then
            // the IV.
            if (count < 1 || count > 2)
            {
                throw new CodingException("must have one or two components");
            }
            int bits = 32;
            if (count == 2)
            {
                int version = ((BigInteger) ((INTEGER) seq.getComponentAt(0)).getValue()).intValue();
                // the three encodings RFC 2268 lists in use; versions from 256 up are the bits themselves
                bits = version == 160 ? 40 : version == 120 ? 64 : version == 58 ? 128 : version;
                // Example: version 160 gives 40 bits and passes; version 200 stays 200 and is
                // rejected, as is any result below 40; version 300 is taken as 300 bits.
                if (bits < 40 || (bits > 128 && bits < 256))
                {
                    throw new CodingException("unsupported rc2ParameterVersion " + version);
                }
            }
            byte[] value = (byte[]) ((OCTET_STRING) seq.getComponentAt(count - 1)).getValue();
            if (value.length != 8)
            {
                throw new CodingException("'iv' must contain exactly 8 octets");
            }
            iv = value;
            effectiveKeyBits = bits;
        }
        catch (ClassCastException e)
        {
            throw new CodingException("RC2ParameterSpec decode error - wrong component type");
        }
        catch (CodingException e)
        {
            // Messages from the checks above are thrown again with this prefix.
            throw new CodingException("RC2ParameterSpec decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object()
    {
        SEQUENCE seq = new SEQUENCE();
        int bits = effectiveKeyBits;
        // Reverses the mapping in decode: 40, 64 and 128 bits are written as 160, 120 and 58, and
        // any other count as itself.
        seq.addComponent(new INTEGER(bits == 40 ? 160 : bits == 64 ? 120 : bits == 128 ? 58 : bits));
        // Without an IV, eight zero octets are written.
        seq.addComponent(new OCTET_STRING(iv == null ? new byte[8] : iv));
        return seq;
    }

    public String toString()
    {
        return ASN1.print(toASN1Object());
    }
}

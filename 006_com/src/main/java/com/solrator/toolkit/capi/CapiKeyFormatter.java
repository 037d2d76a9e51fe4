package com.solrator.toolkit.capi;

import com.solrator.toolkit.util.ByteArray;

import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * Offers static helpers only; the private constructor prevents instances.
 */
public class CapiKeyFormatter 
{

    /**
     * Key format for RSA keys used for decryption of data.
     */
    public static final int FORMAT_RSA_DECRYPTION = 0;

    /**
     * Key format for RSA keys used for signing data.
     */
    public static final int FORMAT_RSA_SIGNING = 1;

    /**
     * Key format for DSA private keys.
     */
    public static final int FORMAT_DSA = 2;


    private CapiKeyFormatter() 
    {
    }

    /**
     * Formats a private key into a CAPI private key blob.
     *
     * @param bitString - the private key
     * @param format - one of the FORMAT constants, above.
     * @return the private key blob
     */
    public static byte[] formatKey(byte[] bitString, int format) throws InvalidKeyException 
    {
        if (format == FORMAT_RSA_DECRYPTION || format == FORMAT_RSA_SIGNING) 
        {
            RSAPrivateKey key = new RSAPrivateKey(bitString);

            ByteArray parts = new ByteArray();

            // With maxLength 0 the modulus is only trimmed, and its length sizes the other fields.
            // A 2048-bit modulus gives 257 bytes from toByteArray, trimmed to 256. The primes and
            // CRT values are then padded to 128 bytes and the private exponent to 256.
            int maxLength = appendInteger(parts, key.getModulus(), 0);
            appendInteger(parts, key.getPrimeP(), maxLength / 2);
            appendInteger(parts, key.getPrimeQ(), maxLength / 2);
            appendInteger(parts, key.getPrimeExponentP(), maxLength / 2);
            appendInteger(parts, key.getPrimeExponentQ(), maxLength / 2);
            appendInteger(parts, key.getCrtCoefficient(), maxLength / 2);
            appendInteger(parts, key.getPrivateExponent(), maxLength);

            // intValue keeps only the low 32 bits, so the public exponent must fit in an int.
            int pubExp = key.getPublicExponent().intValue();
            return JniCapi.formatRsaPrivateKey(parts.getArray(), pubExp, maxLength, format == FORMAT_RSA_DECRYPTION);
        } 
        else if (format == FORMAT_DSA) 
        {
            DSAPrivateKey key = new DSAPrivateKey(bitString);

            ByteArray parts = new ByteArray();
            // p and q are trimmed to their minimal length; g is padded to the length of p and x to
            // the length of q. Only the length of p is passed on.
            int maxLength = appendInteger(parts, key.getParams().getP(), 0);
            int qLength = appendInteger(parts, key.getParams().getQ(), 0);
            appendInteger(parts, key.getParams().getG(), maxLength);
            appendInteger(parts, key.getX(), qLength);

            byte[] array = parts.getArray();
            return JniCapi.formatDsaPrivateKey(array, maxLength);
        } 
        else 
        {
            throw new InvalidKeyException("Unknown key format: " + format);

        }
    }

    /**
     * @return the length written
     */
    private static int appendInteger(ByteArray parts, BigInteger integer, int maxLength) 
    {
        byte[] intArray = integer.toByteArray();
        // we must reverse the array because crypto api is little endian
        for (int i = 0; i < intArray.length / 2; i++) 
        {
            byte temp = intArray[i];
            intArray[i] = intArray[intArray.length - i - 1];
            intArray[intArray.length - i - 1] = temp;
        }

        // After reversal the most significant bytes are at the end, so trimming drops zero bytes
        // from the end, such as the sign byte added by toByteArray.
        if (intArray.length > maxLength) 
        {
            //trim off leading zeroes
            int offset = 0;
            for (int i = intArray.length - 1; i >= 0; i--) 
            {
                if (intArray[i] != 0) 
                {
                    break;
                }
                offset++;
            }
            byte[] temp = new byte[intArray.length - offset];
            System.arraycopy(intArray, 0, temp, 0, temp.length);
            intArray = temp;
        } 
        else if (intArray.length < maxLength) 
        {
            // Zero bytes appended after a little-endian value are high-order zeros, so the number
            // keeps its value.
            byte[] temp = new byte[maxLength];
            System.arraycopy(intArray, 0, temp, 0, intArray.length);
            intArray = temp;
        }

        parts.append(intArray);

        return intArray.length;
    }


}

package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * A class as an aid in decoding and encoding the values that go into
 * the parameters of an PasswordBasedMac methods. The asn1 for the
 * parameters are as follows:
 *
 *<pre>
 *
 * PKMACValue ::= SEQUENCE {
 *  salt OCTET STRING,
 *      -- salt used in PBE
 *  owf AlgorithmIdentifier,
 *      -- AlgId for a One-Way Function (SHA-1 recommended)
 *  iterationCount INTEGER,
 *      -- number of times the OWF is applied
 *  mac AlgorithmIdentifier
 *      -- the MAC AlgId (e.g., DES-MAC, Triple-DES-MAC [PKCS11],
 *  }   -- or HMAC [RFC2104, RFC2202])
 *</pre>
 *
 *
 */
public class PasswordBasedMacParameters extends AlgorithmParametersSpi
{

    private OCTET_STRING          salt;
    private AlgorithmIdentifier        owf;
    private INTEGER               iterationCount;
    private AlgorithmIdentifier        mac;

   /**
    * Spec given to engineInit. engineGetParameterSpec returns this object.
    */
   PasswordBasedMacParameterSpec   spec;

    /**
     * Accepts only a PasswordBasedMacParameterSpec with salt, owf, iteration count and mac all
     * non-null, otherwise InvalidParameterSpecException. Fields are assigned before the null
     * check, so a rejected spec still replaces earlier values.
     */
    public void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException  {
        if( !(paramSpec instanceof PasswordBasedMacParameterSpec)) {
            throw new InvalidParameterSpecException("Wrong parameter spec!");
        }
        spec = (PasswordBasedMacParameterSpec)paramSpec;

        salt   = spec.getSalt();
        owf   =  spec.getOwf();
        iterationCount  =  spec.getIterationCount();
        mac   =  spec.getMac();
        if(salt == null || owf == null || iterationCount == null || mac == null) {
            throw new InvalidParameterSpecException("Not all of the parameters are set!");
        }
    } // engineInit

    /**
     * Leaves the current values unchanged, so engineGetEncoded still uses what engineInit with a
     * spec set.
     */
    public void engineInit(byte[] encodedParams)
        throws IOException {
        // Initialization from an encoding is not implemented.
    } // engineInit

    public void engineInit(byte[] encodedParams, String decodingMethod)
        throws IOException {
    } // engineInit

    /**
     * The requested class is not checked. The stored spec is returned, and it is null before
     * engineInit.
     */
    public AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException  {
        return spec;
    } // engineGetParameterSpec

    /**
     * Encodes the four values in PKMACValue order: salt, owf, iterationCount, mac. Needs a
     * successful engineInit first, since owf and mac are dereferenced.
     */
    public  byte[] engineGetEncoded()
        throws IOException  {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(salt);
        seq.addComponent(owf.toASN1Object());
        seq.addComponent(iterationCount);
        seq.addComponent(mac.toASN1Object());
        ASN1 sequence = null;
        try {
            sequence = new ASN1(seq);
        } catch (CodingException ce) {
            throw new IOException(ce.getMessage());
        }
        return sequence.toByteArray();
    }  // engineGetEncoded

    /**
     * Returns an empty array for every encoding name.
     */
    public byte[] engineGetEncoded(String encodingMethod) throws IOException {
        // Named encoding formats are not implemented.
        return new byte[0];
    }  // engineGetEncoded

    public String engineToString() {
        return "";
    } // engineToString

}

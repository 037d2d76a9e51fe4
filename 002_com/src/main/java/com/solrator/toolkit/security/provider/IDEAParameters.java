/*
 * Algorithm parameters for IDEA that carry only the inherited iv field. The IV can be set from an
 * IDEAParameterSpec, an IvParameterSpec or DER bytes. It can be read back as an IDEAParameterSpec,
 * as its DER encoding, or as whatever the IvParameters superclass offers. Encoding and decoding
 * both go through IDEAParameterSpec's ASN.1 form, and the format arguments are ignored.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.spec.IDEAParameterSpec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.security.cipher.IvParameters;
import iaik.utils.Util;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public class IDEAParameters extends IvParameters {

    protected byte[] engineGetEncoded() {

        IDEAParameterSpec parameters = new IDEAParameterSpec(iv);

        // Wraps the current IV in an IDEAParameterSpec and DER-encodes its ASN.1 object, which is
        // the same form engineInit(byte[]) decodes.
        return DerCoder.encode(parameters.toASN1Object());
    }

    protected byte[] engineGetEncoded(String format) throws IOException {

        return engineGetEncoded();
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass) throws InvalidParameterSpecException {

        IDEAParameterSpec parameters = new IDEAParameterSpec(iv);

        // The test matches only IDEAParameterSpec or a subclass of it, so requests such as
        // IvParameterSpec or AlgorithmParameterSpec are passed to the superclass.
        if( !parameters.getClass().isAssignableFrom(paramSpecClass) )
            return super.engineGetParameterSpec(paramSpecClass);

        return parameters;
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {

        if( paramSpec instanceof IDEAParameterSpec )
            iv = ((IDEAParameterSpec)paramSpec).getIV();
        else if( paramSpec instanceof IvParameterSpec )
            iv = ((IvParameterSpec)paramSpec).getIV();
        else throw new InvalidParameterSpecException("Parameter must be IvParameterSpec or IDEAParameterSpec");

        // A null IV passes, but a non-null one must be exactly 8 bytes, the 64-bit IDEA block
        // size.
        if(iv != null && iv.length != 8)
            throw new InvalidParameterSpecException ("IV must be 8 octets long!");
    }

    protected void engineInit(byte[] params) throws IOException {

        // A CodingException from DER decoding is rethrown as IOException, the only checked
        // exception this engine method declares.
        try {

            ASN1Object asn1 = DerCoder.decode(params);
            IDEAParameterSpec parameters = new IDEAParameterSpec(asn1);
            iv = parameters.getIV();

        }catch(CodingException ex) { throw new IOException("DER decoding error: " + ex.getMessage()); }
    }

    protected void engineInit(byte[] params, String format) throws IOException {

        engineInit(params);
    }

    protected String engineToString() {

        StringBuffer buffer = new StringBuffer();

        buffer.append("iv: ");

        if(iv != null)
            buffer.append(Util.toString(iv));
        else buffer.append("null");

        return buffer.toString();
    }
}

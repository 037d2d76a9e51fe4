/*
 * Keeps a block cipher's initialization vector for the JCA AlgorithmParameters machinery,
 * converting between an IvParameterSpec and a DER OCTET STRING. Both engineInit paths end in
 * setIv, which checks the IV against the length fixed at construction; the getters then return the
 * stored IV. Until an init succeeds the IV is null.
 */
package com.solrator.toolkit.security.crypto.cipher;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * Initialization vector parameters of a block cipher, encoded as an ASN.1 OCTET STRING.
 */
public abstract class BlockParameters extends AlgorithmParametersSpi {

    private final int ivLength;

    private final String name;

    private byte[] iv;

    BlockParameters(int ivLength, String name) {
        this.ivLength = ivLength;
        this.name = name;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        // Only the javax IvParameterSpec is accepted as input.
        if (!(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException("Unsupported algorithm parameter specification for '" + name
                    + "'; supported: ['" + IvParameterSpec.class.getName() + "']");
        }
        setIv(((IvParameterSpec) paramSpec).getIV());
    }

    /**
     * Rejects a null or wrong-length IV, for example 8 bytes when ivLength is 16, and keeps a copy
     * so later changes to the caller's array do not reach this object.
     */
    private void setIv(byte[] newIv) throws InvalidParameterSpecException {
        if (newIv == null || newIv.length != ivLength) {
            throw new InvalidParameterSpecException("The initialization vector must be " + ivLength + " bytes long");
        }
        this.iv = newIv.clone();
    }

    @Override
    protected void engineInit(byte[] params) throws IOException {
        try {
            ASN1Object obj = DerCoder.decode(params);
            if (!obj.isA(ASN.OCTET_STRING)) {
                throw new IOException("Cannot decode " + name + " parameters: an OCTET STRING is expected");
            }
            setIv(((OCTET_STRING) obj).getWholeValue());
        } catch (CodingException e) {
            // Decoding failures and length failures both leave as IOException, the checked type
            // this SPI method declares.
            throw (IOException) new IOException("DER decoding error").initCause(e);
        } catch (InvalidParameterSpecException e) {
            throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
    }

    /**
     * The format name is ignored; only DER is read.
     */
    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        engineInit(params);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass) throws InvalidParameterSpecException {
        // The javax test runs first, so a request for AlgorithmParameterSpec.class or Object.class
        // gets the javax spec; the toolkit's own spec is built only for requests that the first
        // test rejects.
        if (paramSpecClass != null && paramSpecClass.isAssignableFrom(IvParameterSpec.class)) {
            return new IvParameterSpec(iv);
        }
        if (paramSpecClass != null && paramSpecClass.isAssignableFrom(com.solrator.toolkit.security.spec.IvParameterSpec.class)) {
            return new com.solrator.toolkit.security.spec.IvParameterSpec(iv);
        }
        throw new InvalidParameterSpecException("Unsupported algorithm parameter specification; supported: ['"
                + IvParameterSpec.class.getName() + "']");
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        // This is the same DER OCTET STRING that engineInit(byte[]) reads back.
        return DerCoder.encode(new OCTET_STRING(iv));
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        return name + ": " + (iv == null ? "null" : Util.toString(iv));
    }
}

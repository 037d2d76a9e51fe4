/*
 * Holds an IDEA IV in the inherited iv field, which can be set from an IDEAParameterSpec, a plain
 * IvParameterSpec or DER bytes, and can be read back as DER or as a spec through
 * IDEAParameterSpec. The format arguments are ignored, so encoding and decoding always use DER.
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

public class IDEAParameters 
  extends IvParameters
{

  protected byte [] engineGetEncoded()
  {
    return DerCoder.encode(new IDEAParameterSpec(iv).toASN1Object());
  }

  protected byte [] engineGetEncoded(String format) throws IOException
  {
    return engineGetEncoded();
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass)
    throws InvalidParameterSpecException
  {
    IDEAParameterSpec spec = new IDEAParameterSpec(iv);
    // The IDEA spec is returned when the requested class is IDEAParameterSpec or one of its
    // supertypes; any other class, such as IvParameterSpec, is handled by the superclass.
    if (spec.getClass().isAssignableFrom(paramSpecClass))
      return spec;
    else
      return super.engineGetParameterSpec(paramSpecClass);
  }

  protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException
  {
    if (paramSpec instanceof IDEAParameterSpec)
      iv = ((IDEAParameterSpec)paramSpec).getIV();
    else
      if (paramSpec instanceof IvParameterSpec)
        iv = ((IvParameterSpec)paramSpec).getIV();
      else
        throw new InvalidParameterSpecException(
          "Parameter must be IvParameterSpec or IDEAParameterSpec");

    // A null IV passes; only a non-null IV whose length is not 8 bytes is rejected.
    if (iv != null)
      if (iv.length != 8)
        throw new InvalidParameterSpecException("IV must be 8 octets long!");
  }

  protected void engineInit(byte[] encodedParams) throws IOException
  {
    // A CodingException from decoding or from building the spec is rethrown as IOException, the
    // type this init method declares.
    try {
      ASN1Object object = DerCoder.decode(encodedParams);
      iv = new IDEAParameterSpec(object).getIV();
    } catch (CodingException ce) {
      throw new IOException("DER decoding error: " + ce.getMessage());
    }
  }

  protected void engineInit(byte[] encodedParams, String format)
    throws IOException
  {
    engineInit(encodedParams);
  }

  protected String engineToString()
  {
    StringBuffer result = new StringBuffer();
    result.append("iv: ");
    // A missing IV prints as "null" instead of throwing.
    if (iv != null)
      result.append(Util.toString(iv));
    else
      result.append("null");
    return result.toString();
  }

}

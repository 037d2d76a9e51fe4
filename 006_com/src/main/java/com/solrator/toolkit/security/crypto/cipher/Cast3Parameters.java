/*
 * Holds a CAST3 key length and an optional 8-byte IV, and converts them between a
 * Cast3ParameterSpec and a DER encoding. Either engineInit variant fills the two package-private
 * fields, and engineGetEncoded and engineGetParameterSpec read them back out. Encoding writes a
 * SEQUENCE of an optional OCTET STRING IV followed by an INTEGER key length. Decoding also accepts
 * a sequence holding only the length, or a bare OCTET STRING holding only the IV. Format and OID
 * arguments are ignored.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.spec.Cast3ParameterSpec;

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

/**
 * This class is used to transfer parameters of the CAST3 algorithm to and from
 * Init() and AlgorithmParameter.getInstance() method.
 *
 * @see com.solrator.toolkit.security.spec.Cast3ParameterSpec
 */
public class Cast3Parameters extends AlgorithmParametersSpi {

  /** key length in bits */
  int keyLength;

  /** the initialization vector */
  byte[] iv;

  //--------------------------------------------------------------------------
  // engineGetEncoded
  //--------------------------------------------------------------------------
  protected byte[] engineGetEncoded() throws IOException {
    SEQUENCE paramsASN;

    paramsASN = new SEQUENCE();
    // A null IV is left out, so the sequence then holds only the INTEGER; engineInit(byte[]) reads
    // that one-element form back with a zero IV.
    if (iv != null) {
      paramsASN.addComponent(new OCTET_STRING(iv));
    }
    paramsASN.addComponent(new INTEGER(keyLength));
    return DerCoder.encode(paramsASN);
  }

  //--------------------------------------------------------------------------
  // engineGetEncoded
  //--------------------------------------------------------------------------
  protected byte[] engineGetEncoded(String encodingOID) throws IOException {
    // The requested encoding OID has no effect; the same DER form is returned.
    return engineGetEncoded();
  }

  //--------------------------------------------------------------------------
  // engineGetParameterSpec
  //--------------------------------------------------------------------------
  protected AlgorithmParameterSpec engineGetParameterSpec(Class keySpec) throws InvalidParameterSpecException {
    Cast3ParameterSpec theSpec;

    theSpec = new Cast3ParameterSpec(keyLength, iv);

    // The check runs from the spec class to the requested class, so only Cast3ParameterSpec or a
    // subclass of it is accepted; asking for AlgorithmParameterSpec.class throws.
    if (theSpec.getClass().isAssignableFrom(keySpec)) {
      return theSpec;
    } else {
      throw new InvalidParameterSpecException("Can not convert to class " + keySpec.getName());
    }
  }

  //--------------------------------------------------------------------------
  // engineInit
  //--------------------------------------------------------------------------
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    Cast3ParameterSpec theSpec;

    if (paramSpec instanceof Cast3ParameterSpec) {
      theSpec = (Cast3ParameterSpec) paramSpec;
    } else {
      throw new InvalidParameterSpecException("Parameter must be a Cast3ParameterSpec.");
    }
    keyLength = theSpec.getKeyLength();
    iv = theSpec.getIV();
    // A null IV is accepted here; a non-null one must be exactly 8 bytes.
    if (iv != null && iv.length != 8) {
      throw new InvalidParameterSpecException("m_iv must be 8 octets long!");
    }
  }

  //--------------------------------------------------------------------------
  // engineInit
  //--------------------------------------------------------------------------
  protected void engineInit(byte[] params) throws IOException {
    ASN1Object encoded;

    try {
      // Malformed DER raises CodingException, which the catch below rethrows as IOException.
      encoded = DerCoder.decode(params);
      if (encoded.isA(ASN.SEQUENCE)) {
        // Two components are taken in the order engineGetEncoded writes them: the OCTET STRING IV,
        // then the INTEGER key length. The casts rely on that order.
        if (encoded.countComponents() == 2) {
          iv = ((OCTET_STRING) encoded.getComponentAt(0)).getWholeValue();
          keyLength = ((BigInteger) encoded.getComponentAt(1).getValue()).intValue();
        } else if (encoded.countComponents() == 1) {
          // only the key length is encoded; a zero IV is used
          iv = new byte[8];
          // A single component is read as the INTEGER key length.
          keyLength = ((BigInteger) encoded.getComponentAt(0).getValue()).intValue();
        } else {
          throw new IOException("Cannot decode CAST params. Invalid ASN.1 type!");
        }
      } else if (encoded.isA(ASN.OCTET_STRING)) {
        // only the iv is encoded; the key length is not specified
        keyLength = -1;
        // A bare OCTET STRING carries only the IV, so the key length is marked as -1.
        iv = (byte[]) encoded.getValue();
      } else {
        throw new IOException("Cannot decode CAST3 params. Invalid ASN.1 type!");
      }
      // All three accepted forms end at this check. The one-component case always passes, because
      // its IV was just created with 8 bytes.
      if (iv.length != 8) {
        throw new IOException("m_iv must be 8 octets long!");
      }
    } catch (CodingException ce) {
      // Decoding failures reach the caller only as IOException, which is the only exception this
      // method declares.
      throw new IOException("DER decoding error. " + ce.toString());
    }
  }

  //--------------------------------------------------------------------------
  // engineInit
  //--------------------------------------------------------------------------
  protected void engineInit(byte[] encoded, String format) throws IOException {
    // The format name is ignored, and the bytes are decoded the same way.
    engineInit(encoded);
  }

  //--------------------------------------------------------------------------
  // engineToString
  //--------------------------------------------------------------------------
  protected String engineToString() {
    StringBuffer sb;

    sb = new StringBuffer();
    sb.append("m_keyLength: " + keyLength + "\n");
    sb.append("m_iv: ");
    if (iv == null) {
      // A null IV is shown as eight zero bytes, the same zero IV that decoding assigns when none
      // is encoded.
      sb.append("00:00:00:00:00:00:00:00\n");
    } else {
      sb.append(Util.toString(iv) + "\n");
    }
    return sb.toString();
  }
}

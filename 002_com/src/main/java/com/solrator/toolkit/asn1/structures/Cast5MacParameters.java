/*
 * Serves as the JCA parameters backend for CAST5 MAC settings. engineInit, given a
 * Cast5MacParameterSpec, keeps the spec and copies out its MAC length and key length.
 * engineGetEncoded then writes those two INTEGERs as a DER SEQUENCE, so it relies on that
 * engineInit call coming first.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The Cast 5 algorithm parameters.
 * 
 */
public class Cast5MacParameters extends AlgorithmParametersSpi {
  /**
   * Holds the last spec accepted by engineInit, which engineGetParameterSpec hands back.
   */
  Cast5MacParameterSpec parameterSpec;
  private INTEGER macLength;
  private INTEGER keyLength;

  public void engineInit(AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException {
    if (!(paramSpec instanceof Cast5MacParameterSpec)) {
      throw new InvalidParameterSpecException("Wrong parameter spec!");
    }
    parameterSpec = (Cast5MacParameterSpec) paramSpec;
    macLength = parameterSpec.getMacLength();
    keyLength = parameterSpec.getKeyLength();
    // Both lengths must be present, since engineGetEncoded puts each one into the SEQUENCE.
    if (macLength == null || keyLength == null) {
      throw new InvalidParameterSpecException(
          "Not all of the parameters are set!");
    }
  }

  public void engineInit(byte[] paramValue) throws IOException {
  }

  public void engineInit(byte[] paramValue, String decodingMethod)
      throws IOException {
  }

  public AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
      throws InvalidParameterSpecException {
    return parameterSpec;
  }

  /**
   * The order is fixed as MAC length first, then key length, giving SEQUENCE { INTEGER mac,
   * INTEGER key }.
   */
  public byte[] engineGetEncoded() throws IOException {
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(macLength);
    sequence.addComponent(keyLength);
    ASN1 encoder = null;
    // A CodingException from building the encoder is rethrown as an IOException carrying only its
    // message, to match this method's declared exception.
    try {
      encoder = new ASN1(sequence);
    } catch (CodingException exception) {
      throw new IOException(exception.getMessage());
    }
    return encoder.toByteArray();
  }

  public byte[] engineGetEncoded(String encodingMethod) throws IOException {
    byte[] result = {};
    return result;
  }

  public String engineToString() {
    return "";
  }
}

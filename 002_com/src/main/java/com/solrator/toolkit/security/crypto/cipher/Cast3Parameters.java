/*
 * Holds CAST3 algorithm parameters, an optional 8-byte IV and a key length, and converts them
 * between a Cast3ParameterSpec and a DER encoding. The encoder writes a SEQUENCE of the IV, when
 * present, followed by the key length INTEGER. The decoder accepts that SEQUENCE with two or one
 * components, and also a bare OCTET STRING holding only the IV. Format names are ignored in both
 * directions.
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
 * This class implements the CAST3 alg params.
 *
 * @see java.security.AlgorithmParameters
 * @see Cast3ParameterSpec
 */
public class Cast3Parameters extends AlgorithmParametersSpi {

   int keyLength;

   /**
    * Null when the spec carried none; the encoding then omits it, and engineToString prints zeros
    * in its place.
    */
   byte[] iv;

   @Override
   protected byte[] engineGetEncoded()
         throws IOException {

      SEQUENCE seq = new SEQUENCE();
      // Omitting the IV yields a one-component SEQUENCE, which engineInit(byte[]) reads back with
      // a zero-filled 8-byte IV instead of null.
      if (iv != null) {
         OCTET_STRING m_iv = new OCTET_STRING(iv);
         seq.addComponent(m_iv);
      }
      INTEGER m_keyLength = new INTEGER(keyLength);
      seq.addComponent(m_keyLength);
      return DerCoder.encode(seq);
   }

   @Override
   protected byte[] engineGetEncoded(String format)
         throws IOException {
      return engineGetEncoded();
   }

   @Override
   protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
         throws InvalidParameterSpecException {
      Cast3ParameterSpec cast3ParSpec = new Cast3ParameterSpec(keyLength, iv);
      // Succeeds only when the requested class is Cast3ParameterSpec or a subclass of it; asking
      // for AlgorithmParameterSpec itself is rejected.
      if (!cast3ParSpec.getClass().isAssignableFrom(paramSpec)) {
         throw new InvalidParameterSpecException("Can not convert to class " + paramSpec.getName());
      }
      return cast3ParSpec;
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec paramSpec)
         throws InvalidParameterSpecException {
      if (paramSpec instanceof Cast3ParameterSpec) {
         Cast3ParameterSpec cast3ParSpec = (Cast3ParameterSpec) paramSpec;
         keyLength = cast3ParSpec.getKeyLength();
         iv = cast3ParSpec.getIV();
         // A null IV is accepted here, but a non-null one must be exactly 8 bytes.
         if (iv != null && iv.length != 8) {
            throw new InvalidParameterSpecException("m_iv must be 8 octets long!");
         }
      } else {
         throw new InvalidParameterSpecException("Parameter must be a Cast3ParameterSpec.");
      }
   }

   @Override
   protected void engineInit(byte[] params)
         throws IOException {
      try {
         ASN1Object seq = DerCoder.decode(params);
         if (seq.isA(ASN.SEQUENCE)) {
            // The component order follows engineGetEncoded: the IV is at index 0 and the key
            // length INTEGER is at index 1.
            if (seq.countComponents() == 2) {
               iv = ((OCTET_STRING) seq.getComponentAt(0)).getWholeValue();
               keyLength = ((BigInteger) seq.getComponentAt(1).getValue()).intValue();
            } else {
               if (seq.countComponents() == 1) {
                  // No IV encoded: use an all-zero IV
                  iv = new byte[8];
                  keyLength = ((BigInteger) seq.getComponentAt(0).getValue()).intValue();
               } else {
                  throw new IOException("Cannot decode CAST params. Invalid ASN.1 type!");
               }
            }
         } else if (seq.isA(ASN.OCTET_STRING)) {
            // A bare OCTET STRING carries only the IV, so the key length is marked as -1.
            keyLength = -1;
            iv = (byte[]) seq.getValue();
         } else {
            throw new IOException("Cannot decode CAST3 params. Invalid ASN.1 type!");
         }
         // This check runs for every decoded form, so a two-component SEQUENCE or a bare OCTET
         // STRING with, for example, a 16-byte IV is rejected.
         if (iv.length != 8) {
            throw new IOException("m_iv must be 8 octets long!");
         }
      } catch (CodingException ce) {
         throw new IOException("DER decoding error. " + ce.toString());
      }
   }

   @Override
   protected void engineInit(byte[] params, String format)
         throws IOException {
      engineInit(params);
   }

   @Override
   protected String engineToString() {
      StringBuffer s = new StringBuffer();
      s.append("m_keyLength: " + keyLength + "\n");
      s.append("m_iv: ");
      if (iv == null) {
         s.append("00:00:00:00:00:00:00:00\n");
      } else {
         s.append(Util.toString(iv) + "\n");
      }
      return s.toString();
   }
}

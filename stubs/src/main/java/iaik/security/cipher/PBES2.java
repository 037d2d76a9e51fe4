// Stand-in for the third-party crypto library: the JCA names of the PBES2 (PKCS#5 v2) pieces: the
// PBKDF2 pseudo-random function and the encryption scheme, as the JDK names its PBES2 ciphers
// ("PBEWith<prf>And<enc>").
package iaik.security.cipher;

import iaik.asn1.structures.AlgorithmID;

public final class PBES2 {

  private PBES2() {
  }

  /** HmacSHA1 ... HmacSHA512 for the PKCS#5 hmacWithSHA* identifiers. */
  public static String getPRFName(AlgorithmID prf) {
    switch (prf.getAlgorithm().getID()) {
      case "1.2.840.113549.2.7": return "HmacSHA1";
      case "1.2.840.113549.2.8": return "HmacSHA224";
      case "1.2.840.113549.2.9": return "HmacSHA256";
      case "1.2.840.113549.2.10": return "HmacSHA384";
      case "1.2.840.113549.2.11": return "HmacSHA512";
      default: throw new IllegalArgumentException("Unsupported PBKDF2 PRF: " + prf.getAlgorithm().getID());
    }
  }

  /** AES_128 or AES_256 for aes128-CBC and aes256-CBC. */
  public static String getEncName(AlgorithmID enc) {
    switch (enc.getAlgorithm().getID()) {
      case "2.16.840.1.101.3.4.1.2": return "AES_128";
      case "2.16.840.1.101.3.4.1.42": return "AES_256";
      default: throw new IllegalArgumentException("Unsupported PBES2 encryption scheme: " + enc.getAlgorithm().getID());
    }
  }
}

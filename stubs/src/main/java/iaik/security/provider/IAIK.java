// Stand-in for the third-party crypto library's JCA provider "IAIK": it offers the algorithms of
// the BouncyCastle provider under the name "IAIK", so that getInstance(name, "IAIK") finds them.
package iaik.security.provider;

import java.security.Provider;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class IAIK extends Provider {

  private static final long serialVersionUID = 1L;

  public IAIK() {
    super("IAIK", 5.0, "JCA/JCE provider (stand-in over BouncyCastle)");
    Provider bc = new BouncyCastleProvider();
    for (Map.Entry<Object, Object> entry : bc.entrySet()) {
      String key = String.valueOf(entry.getKey());
      // No password-based (PBE) services: the code base asks "IAIK" for none, and BouncyCastle's
      // would shadow the JDK's (its PKCS12 key store asks for "PBE" and for PBE ciphers by name,
      // and hands them password keys of its own).
      String name = key.startsWith("Alg.Alias.") ? key + "=" + entry.getValue() : key;
      if (!key.startsWith("Provider.") && !name.toUpperCase().contains("PBE")) {
        put(key, entry.getValue());
      }
    }
    // Its AES key generator hands out its own SecretKey, which callers cast to.
    put("KeyGenerator.AES", "iaik.security.cipher.AESKeyGenerator");
    // This library's own Diffie-Hellman classes.
    put("KeyAgreement.DH", "iaik.security.dh.DHKeyAgreement");
    put("KeyPairGenerator.DH", "iaik.security.dh.DHKeyPairGenerator");
    put("KeyFactory.DH", "iaik.security.dh.DHKeyFactory");
    put("KeyAgreement.ESDH", "iaik.security.dh.ESDHKeyAgreement");
    put("KeyPairGenerator.ESDH", "iaik.security.dh.ESDHKeyPairGenerator");
    put("KeyFactory.ESDH", "iaik.security.dh.ESDHKeyFactory");
    put("AlgorithmParameters.RC2WrapRC2", "iaik.security.cipher.RC2WrapParameters");
    // Names the library's XML-signature and XML-encryption classes ask for.
    put("Alg.Alias.Mac.HMAC/SHA", "HMACSHA1");
    put("Alg.Alias.Signature.SHA/ECDSA", "SHA1withECDSA");
    put("Alg.Alias.Cipher.DESedeWrapDESede", "DESEDEWRAP");
  }

  /** Installs the provider: first in the preference order, or last. */
  public static void addAsProvider(boolean first) {
    if (first) {
      java.security.Security.insertProviderAt(new IAIK(), 1);
    } else {
      java.security.Security.addProvider(new IAIK());
    }
  }
}

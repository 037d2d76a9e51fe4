// Stand-in for the third-party crypto library: the PKCS#12 MAC key derived with SHA-512.
package iaik.pkcs.pkcs12;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

public class MacKeySHA512Generator extends MacKeyGenerator {

  Digest digest() {
    return new SHA512Digest();
  }
}

// Stand-in for the third-party crypto library: the PKCS#12 MAC key derived with SHA-224.
package iaik.pkcs.pkcs12;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;

public class MacKeySHA224Generator extends MacKeyGenerator {

  Digest digest() {
    return new SHA224Digest();
  }
}

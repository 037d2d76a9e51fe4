// Stand-in for the third-party crypto library: the PKCS#12 MAC key derived with SHA-256.
package iaik.pkcs.pkcs12;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public class MacKeySHA256Generator extends MacKeyGenerator {

  Digest digest() {
    return new SHA256Digest();
  }
}

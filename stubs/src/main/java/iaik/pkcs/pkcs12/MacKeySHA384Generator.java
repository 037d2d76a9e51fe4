// Stand-in for the third-party crypto library: the PKCS#12 MAC key derived with SHA-384.
package iaik.pkcs.pkcs12;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;

public class MacKeySHA384Generator extends MacKeyGenerator {

  Digest digest() {
    return new SHA384Digest();
  }
}

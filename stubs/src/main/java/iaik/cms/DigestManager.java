// Stand-in for the third-party CMS library (helper): keeps the digest algorithms of a signed-data
// object and the digests computed over its content as the content stream is read.
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

class DigestManager {
  private final Object owner;
  private final Map<String, AlgorithmID> algorithms = new LinkedHashMap<>();
  private final Map<String, MessageDigest> digests = new LinkedHashMap<>();
  private final Map<String, byte[]> values = new LinkedHashMap<>();
  private final Set<String> wrapped = new HashSet<>();

  DigestManager(Object owner) {
    this.owner = owner;
  }

  DigestManager(Object owner, AlgorithmID[] digestAlgorithms) {
    this(owner);
    setDigestAlgorithms(digestAlgorithms);
  }

  private static String id(AlgorithmID alg) {
    return alg.getAlgorithm().getID();
  }

  /** Sets the algorithms; digests already computed for any of them (detached content) are kept. */
  void setDigestAlgorithms(AlgorithmID[] digestAlgorithms) {
    algorithms.clear();
    for (AlgorithmID a : digestAlgorithms) {
      algorithms.put(id(a), a);
    }
    digests.keySet().retainAll(algorithms.keySet());
    values.keySet().retainAll(algorithms.keySet());
    wrapped.retainAll(algorithms.keySet());
  }

  boolean containsDigestAlgorithm(AlgorithmID alg) {
    return algorithms.containsKey(id(alg));
  }

  void addDigestAlgorithm(AlgorithmID alg) throws NoSuchAlgorithmException {
    SecurityProvider.getSecurityProvider().getMessageDigest(alg);
    algorithms.put(id(alg), alg);
  }

  AlgorithmID[] getDigestAlgorithms() {
    return algorithms.values().toArray(new AlgorithmID[0]);
  }

  /**
   * Digests the stream as it is read: with new digests for every algorithm (all), or only for the
   * algorithms not yet digesting it.
   */
  InputStream wrapInputStream(InputStream in, boolean all) throws NoSuchAlgorithmException {
    if (in == null) {
      return null;
    }
    for (Map.Entry<String, AlgorithmID> e : algorithms.entrySet()) {
      if (all || !wrapped.contains(e.getKey())) {
        MessageDigest md = SecurityProvider.getSecurityProvider().getMessageDigest(e.getValue());
        digests.put(e.getKey(), md);
        values.remove(e.getKey());
        wrapped.add(e.getKey());
        in = new DigestInputStream(in, md);
      }
    }
    return in;
  }

  byte[] getMessageDigest(AlgorithmID alg) throws NoSuchAlgorithmException {
    byte[] v = values.get(id(alg));
    if (v == null) {
      MessageDigest md = digests.get(id(alg));
      if (md == null) {
        throw new NoSuchAlgorithmException("No digest computed with " + alg.getName());
      }
      v = md.digest();
      values.put(id(alg), v);
    }
    return v;
  }

  void setMessageDigest(AlgorithmID alg, byte[] digest) {
    algorithms.putIfAbsent(id(alg), alg);
    values.put(id(alg), digest);
  }
}

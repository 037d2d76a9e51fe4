// Stand-in for the third-party utility library: Base64, hex, ASCII/UTF-8 and array helpers.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Base64;
import java.util.Vector;

public final class Util {
  public static final String ISO8859_1 = "ISO8859_1";

  private Util() { }

  public static byte[] Base64Encode(byte[] data) {
    return Base64Encode(data, true);
  }

  /** Base64 with CR LF after every 64 characters if lineBreaks is set. */
  public static byte[] Base64Encode(byte[] data, boolean lineBreaks) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (Base64OutputStream out = new Base64OutputStream(b, lineBreaks)) {
      out.write(data);
      out.flush();
    } catch (IOException e) {
      throw new InternalErrorException(e);
    }
    return b.toByteArray();
  }

  /** Decodes Base64, skipping white space. */
  public static byte[] Base64Decode(byte[] data) throws Base64Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream(data.length);
    for (byte c : data) {
      if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
        b.write(c);
      }
    }
    try {
      return Base64.getDecoder().decode(b.toByteArray());
    } catch (IllegalArgumentException e) {
      throw new Base64Exception("Invalid Base64 data: " + e.getMessage());
    }
  }

  public static String getASCIIEncoding() { return "US-ASCII"; }

  public static byte[] toASCIIBytes(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

  public static String toASCIIString(byte[] b) { return new String(b, StandardCharsets.ISO_8859_1); }

  public static byte[] toUTF8Bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  public static String toUTF8String(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

  /** Hex, bytes separated by ':'. */
  public static String toString(byte[] b) {
    return b == null ? "null" : toString(b, 0, b.length, ":");
  }

  public static String toString(byte[] b, String separator) {
    return toString(b, 0, b.length, separator);
  }

  public static String toString(byte[] b, int off, int len) {
    return toString(b, off, Math.min(len, b.length - off), ":");
  }

  private static String toString(byte[] b, int off, int len, String separator) {
    StringBuilder sb = new StringBuilder();
    for (int i = off; i < off + len; i++) {
      if (i > off) {
        sb.append(separator);
      }
      sb.append(toString(b[i]));
    }
    return sb.toString();
  }

  public static String toString(byte b) { return String.format("%02X", b & 0xff); }

  public static String toString(int i) { return String.format("%08X", i); }

  /** Parses hex digits; ':' and white space between them are skipped. */
  public static byte[] toByteArray(String hex) {
    String digits = hex.replaceAll("[:\\s]", "");
    if (digits.length() % 2 != 0) {
      throw new IllegalArgumentException("Odd number of hex digits");
    }
    byte[] r = new byte[digits.length() / 2];
    for (int i = 0; i < r.length; i++) {
      r[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
    }
    return r;
  }

  public static int calculateHashCode(byte[] b) { return Arrays.hashCode(b); }

  /** Reads exactly b.length bytes. */
  public static void fillArray(byte[] b, InputStream in) throws IOException {
    int n = 0;
    while (n < b.length) {
      int r = in.read(b, n, b.length - n);
      if (r < 0) {
        throw new EOFException("Unexpected end of stream");
      }
      n += r;
    }
  }

  /** A copy of the array with the new length, of the same component type. */
  public static Object resizeArray(Object[] array, int length) {
    return Arrays.copyOf(array, length);
  }

  /** The elements in an array typed by their most specific common class. */
  public static Object[] toArray(Vector v) {
    Class<?> c = null;
    for (Object o : v) {
      Class<?> oc = o.getClass();
      if (c == null) {
        c = oc;
      }
      while (!c.isAssignableFrom(oc)) {
        c = c.getSuperclass();
      }
    }
    return toArray(v, c == null ? Object.class : c);
  }

  public static Object[] toArray(Vector v, Class cls) {
    return v.toArray((Object[]) Array.newInstance(cls, v.size()));
  }

  public static Vector getVector(Object[] array) {
    return array == null ? new Vector() : new Vector(Arrays.asList(array));
  }

  public static Class loadClass(String name, boolean initialize) {
    try {
      return Class.forName(name, initialize, Util.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new InternalErrorException("Class " + name + " not found", e);
    }
  }

  /** The chain as the X.509 stand-in's certificates (those already of that class are kept). */
  public static iaik.x509.X509Certificate[] convertCertificateChain(java.security.cert.Certificate[] chain)
      throws java.security.cert.CertificateException {
    iaik.x509.X509Certificate[] r = new iaik.x509.X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++) {
      r[i] = chain[i] instanceof iaik.x509.X509Certificate ? (iaik.x509.X509Certificate) chain[i]
          : new iaik.x509.X509Certificate(chain[i].getEncoded());
    }
    return r;
  }

  /**
   * Sorts the certificates in place into one chain, leaf first (root first if rootFirst), linking
   * each certificate to its issuer by name; returns the array, or null if they form no single chain.
   */
  public static iaik.x509.X509Certificate[] arrangeCertificateChain(iaik.x509.X509Certificate[] certs,
      boolean rootFirst) {
    List<iaik.x509.X509Certificate> rest = new ArrayList<>(Arrays.asList(certs));
    iaik.x509.X509Certificate leaf = null;
    for (iaik.x509.X509Certificate c : certs) {
      boolean issuesOther = false;
      for (iaik.x509.X509Certificate o : certs) {
        issuesOther |= o != c && issues(c, o);
      }
      if (!issuesOther) {
        if (leaf != null) {
          return null;
        }
        leaf = c;
      }
    }
    List<iaik.x509.X509Certificate> chain = new ArrayList<>();
    for (iaik.x509.X509Certificate c = leaf; c != null && rest.remove(c); ) {
      chain.add(c);
      iaik.x509.X509Certificate next = null;
      for (iaik.x509.X509Certificate o : rest) {
        if (issues(o, c)) {
          next = o;
        }
      }
      c = next;
    }
    if (!rest.isEmpty() || chain.size() != certs.length) {
      return null;
    }
    if (rootFirst) {
      Collections.reverse(chain);
    }
    return chain.toArray(certs);
  }

  private static boolean issues(java.security.cert.X509Certificate issuer, java.security.cert.X509Certificate cert) {
    return issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
        && !cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
  }

  /** Reads up to max certificates (PEM or DER) from the stream. */
  public static iaik.x509.X509Certificate[] readPEMCerts(InputStream in, int max)
      throws IOException, java.security.cert.CertificateException {
    try (InputStream is = in) {
      Collection<? extends java.security.cert.Certificate> certs =
          java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(is);
      List<java.security.cert.Certificate> list = new ArrayList<>(certs);
      return convertCertificateChain(list.subList(0, Math.min(max, list.size())).toArray(new java.security.cert.Certificate[0]));
    }
  }

  /** Whether writes to files are to be checked for permission first (always on this platform). */
  public static boolean doCheckWritePermission() { return true; }
}

// Stand-in for the third-party ASN.1 library: ASN.1 OBJECT IDENTIFIER with a name registry.
// The constants carry the public numbers of the standard algorithms and attributes they name.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class ObjectID extends ASN1Object {
  private static final Map<String, ObjectID> registry = new HashMap<>();

  private String id;
  private String name;
  private String shortName;

  ObjectID() {
    asnType = ASN.ObjectID;
  }

  public ObjectID(String id) {
    this();
    this.id = check(id);
    ObjectID known;
    synchronized (registry) {
      known = registry.get(id);
    }
    if (known != null) {
      name = known.name;
      shortName = known.shortName;
    }
  }

  public ObjectID(String id, String name) {
    this(id, name, null);
  }

  public ObjectID(String id, String name, String shortName) {
    this();
    this.id = check(id);
    this.name = name;
    this.shortName = shortName;
    synchronized (registry) {
      registry.put(id, this);
    }
  }

  private static String check(String id) {
    String[] arcs = id.split("\\.", -1);
    if (arcs.length < 2) {
      throw new IllegalArgumentException("Invalid OID: " + id);
    }
    for (String a : arcs) {
      if (a.isEmpty() || !a.chars().allMatch(Character::isDigit)) {
        throw new IllegalArgumentException("Invalid OID: " + id);
      }
    }
    return id;
  }

  /** The registered ObjectID for the dotted number, or a new one. */
  public static ObjectID getObjectID(String id) {
    synchronized (registry) {
      ObjectID o = registry.get(id);
      if (o != null) {
        return o;
      }
    }
    return new ObjectID(id);
  }

  public String getID() { return id; }

  public String getName() { return name != null ? name : id; }

  /** The short name (such as a DN keyword), or null. */
  public String getShortName() { return shortName; }

  public Object getValue() { return id; }

  public void setValue(Object v) { id = check((String) v); }

  protected void encode(OutputStream out) throws IOException {
    String[] arcs = id.split("\\.");
    BigInteger first = new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1]));
    writeArc(out, first);
    for (int i = 2; i < arcs.length; i++) {
      writeArc(out, new BigInteger(arcs[i]));
    }
  }

  private static void writeArc(OutputStream out, BigInteger v) throws IOException {
    int groups = Math.max(1, (v.bitLength() + 6) / 7);
    for (int g = groups - 1; g >= 0; g--) {
      int b = v.shiftRight(g * 7).intValue() & 0x7f;
      out.write(g > 0 ? b | 0x80 : b);
    }
  }

  protected void decode(int length, InputStream in) throws IOException, CodingException {
    byte[] b = in.readNBytes(length);
    if (b.length == 0 || (b[b.length - 1] & 0x80) != 0) {
      throw new CodingException("Invalid OBJECT IDENTIFIER encoding");
    }
    StringBuilder sb = new StringBuilder();
    BigInteger v = BigInteger.ZERO;
    boolean first = true;
    for (byte x : b) {
      v = v.shiftLeft(7).or(BigInteger.valueOf(x & 0x7f));
      if ((x & 0x80) == 0) {
        if (first) {
          int top = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
          sb.append(top).append('.').append(v.subtract(BigInteger.valueOf(top * 40L)));
          first = false;
        } else {
          sb.append('.').append(v);
        }
        v = BigInteger.ZERO;
      }
    }
    id = sb.toString();
    ObjectID known;
    synchronized (registry) {
      known = registry.get(id);
    }
    if (known != null) {
      name = known.name;
      shortName = known.shortName;
    }
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && id.equals(((ObjectID) o).id);
  }

  public int hashCode() { return id.hashCode(); }

  public String toString() { return name != null ? name + " (" + id + ")" : id; }

  private static final String PKCS1 = "1.2.840.113549.1.1.";
  private static final String PKCS9 = "1.2.840.113549.1.9.";
  private static final String SMIME_AA = "1.2.840.113549.1.9.16.2.";
  private static final String OIW = "1.3.14.3.2.";
  private static final String NIST_AES = "2.16.840.1.101.3.4.1.";
  private static final String NIST_HASH = "2.16.840.1.101.3.4.2.";
  private static final String X962 = "1.2.840.10045.";

  public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
  public static final ObjectID emailAddress = new ObjectID(PKCS9 + "1", "emailAddress", "EMAILADDRESS");
  public static final ObjectID anyPolicy = new ObjectID("2.5.29.32.0", "anyPolicy");
  public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1", "data");
  public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2", "signedData");
  public static final ObjectID pkcs7_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "envelopedData");
  public static final ObjectID pkcs7_signedAndEnvelopedData =
      new ObjectID("1.2.840.113549.1.7.4", "signedAndEnvelopedData");
  public static final ObjectID cms_data = pkcs7_data;
  public static final ObjectID cms_signedData = pkcs7_signedData;
  public static final ObjectID cms_envelopedData = pkcs7_envelopedData;
  public static final ObjectID contentType = new ObjectID(PKCS9 + "3", "contentType");
  public static final ObjectID messageDigest = new ObjectID(PKCS9 + "4", "messageDigest");
  public static final ObjectID signingTime = new ObjectID(PKCS9 + "5", "signingTime");
  public static final ObjectID extensionRequest = new ObjectID(PKCS9 + "14", "extensionRequest");
  public static final ObjectID symmetricCapabilities = new ObjectID(PKCS9 + "15", "symmetricCapabilities");
  public static final ObjectID encrypKeyPref = new ObjectID(SMIME_AA + "11", "encrypKeyPref");
  public static final ObjectID signingCertificate = new ObjectID(SMIME_AA + "12", "signingCertificate");
  public static final ObjectID timeStampToken = new ObjectID(SMIME_AA + "14", "timeStampToken");
  public static final ObjectID signingCertificateV2 = new ObjectID(SMIME_AA + "47", "signingCertificateV2");
  public static final ObjectID tstInfo = new ObjectID("1.2.840.113549.1.9.16.1.4", "tstInfo");
  public static final ObjectID pkcs12_keyBag = new ObjectID("1.2.840.113549.1.12.10.1.1", "keyBag");
  public static final ObjectID pkcs12_pkcs8ShroudedKeyBag =
      new ObjectID("1.2.840.113549.1.12.10.1.2", "pkcs8ShroudedKeyBag");
  public static final ObjectID pkcs12_certBag = new ObjectID("1.2.840.113549.1.12.10.1.3", "certBag");

  /**
   * Attribute types of certificate-definition policy certificates. Their real numbers appear
   * nowhere in the code base and have no public registration: these are PLACEHOLDERS under one
   * unique (UUID) arc, so the policy code compiles and agrees with itself; not interoperable.
   */
  public static final class EntrustCertDefn {
    private EntrustCertDefn() { }

    private static final String ARC = "2.25.264461321288933752997793283015114615472.";
    public static final ObjectID allowCMPOverride = new ObjectID(ARC + "1", "allowCMPOverride (placeholder)");
    public static final ObjectID allowCMPPublish = new ObjectID(ARC + "2", "allowCMPPublish (placeholder)");
    public static final ObjectID allowUnknownExtensions = new ObjectID(ARC + "3", "allowUnknownExtensions (placeholder)");
    public static final ObjectID enableUpdateDate = new ObjectID(ARC + "4", "enableUpdateDate (placeholder)");
    public static final ObjectID enforceClientPolicy = new ObjectID(ARC + "5", "enforceClientPolicy (placeholder)");
    public static final ObjectID excludeBasicConstraints = new ObjectID(ARC + "6", "excludeBasicConstraints (placeholder)");
    public static final ObjectID excludeCDP = new ObjectID(ARC + "7", "excludeCDP (placeholder)");
    public static final ObjectID excludeCertPolicy = new ObjectID(ARC + "8", "excludeCertPolicy (placeholder)");
    public static final ObjectID excludeEntrustVersInfo = new ObjectID(ARC + "9", "excludeEntrustVersInfo (placeholder)");
    public static final ObjectID excludePrivateKeyUsage = new ObjectID(ARC + "10", "excludePrivateKeyUsage (placeholder)");
    public static final ObjectID excludeSubjectAltName = new ObjectID(ARC + "11", "excludeSubjectAltName (placeholder)");
    public static final ObjectID excludeSubjectKeyId = new ObjectID(ARC + "12", "excludeSubjectKeyId (placeholder)");
    public static final ObjectID ignorePerUserLifetime = new ObjectID(ARC + "13", "ignorePerUserLifetime (placeholder)");
    public static final ObjectID keyBackup = new ObjectID(ARC + "14", "keyBackup (placeholder)");
    public static final ObjectID keyCSP = new ObjectID(ARC + "15", "keyCSP (placeholder)");
    public static final ObjectID keyCSPExport = new ObjectID(ARC + "16", "keyCSPExport (placeholder)");
    public static final ObjectID keyCSPForSCLO = new ObjectID(ARC + "17", "keyCSPForSCLO (placeholder)");
    public static final ObjectID keyCSPProtect = new ObjectID(ARC + "18", "keyCSPProtect (placeholder)");
    public static final ObjectID keyClientGenerated = new ObjectID(ARC + "19", "keyClientGenerated (placeholder)");
    public static final ObjectID keyType = new ObjectID(ARC + "20", "keyType (placeholder)");
    public static final ObjectID keyUsagePolicy = new ObjectID(ARC + "21", "keyUsagePolicy (placeholder)");
    public static final ObjectID latestCMPSigning = new ObjectID(ARC + "22", "latestCMPSigning (placeholder)");
    public static final ObjectID lifetime = new ObjectID(ARC + "23", "lifetime (placeholder)");
    public static final ObjectID lifetimeDays = new ObjectID(ARC + "24", "lifetimeDays (placeholder)");
    public static final ObjectID pivContainer = new ObjectID(ARC + "25", "pivContainer (placeholder)");
    public static final ObjectID privateKeyUsage = new ObjectID(ARC + "26", "privateKeyUsage (placeholder)");
    public static final ObjectID publishAtKeyUpdate = new ObjectID(ARC + "27", "publishAtKeyUpdate (placeholder)");
    public static final ObjectID publishDN = new ObjectID(ARC + "28", "publishDN (placeholder)");
    public static final ObjectID publishExpired = new ObjectID(ARC + "29", "publishExpired (placeholder)");
    public static final ObjectID publishPolicy = new ObjectID(ARC + "30", "publishPolicy (placeholder)");
    public static final ObjectID publishRevoked = new ObjectID(ARC + "31", "publishRevoked (placeholder)");
    public static final ObjectID sanHandling = new ObjectID(ARC + "32", "sanHandling (placeholder)");
    public static final ObjectID updateDate = new ObjectID(ARC + "33", "updateDate (placeholder)");
    public static final ObjectID updatePercent = new ObjectID(ARC + "34", "updatePercent (placeholder)");
    public static final ObjectID useCMPSigning = new ObjectID(ARC + "35", "useCMPSigning (placeholder)");
  }

  /**
   * Algorithm identifiers with their public numbers. No public number is known, and the code base
   * names none, for desEDEMAC, id_ecPublicKeyRestricted and id_PKIXCMP_stdECDHwithX963SHA1
   * (PLACEHOLDERS below, so the toolkit's AlgorithmID, EcPublicKey and the CMP session compile and
   * the client and the CA stand-in agree; not interoperable).
   */
  public static final class Algorithms {
    private Algorithms() { }

    public static final ObjectID md2 = new ObjectID("1.2.840.113549.2.2", "md2");
    public static final ObjectID md5 = new ObjectID("1.2.840.113549.2.5", "md5");
    public static final ObjectID sha = new ObjectID(OIW + "18", "sha");
    public static final ObjectID id_sha1 = new ObjectID(OIW + "26", "sha1");
    public static final ObjectID id_sha224 = new ObjectID(NIST_HASH + "4", "sha224");
    public static final ObjectID id_sha256 = new ObjectID(NIST_HASH + "1", "sha256");
    public static final ObjectID id_sha384 = new ObjectID(NIST_HASH + "2", "sha384");
    public static final ObjectID id_sha512 = new ObjectID(NIST_HASH + "3", "sha512");
    public static final ObjectID ripeMd160 = new ObjectID("1.3.36.3.2.1", "ripeMd160");

    public static final ObjectID id_aes128_ECB = new ObjectID(NIST_AES + "1", "aes128-ECB");
    public static final ObjectID id_aes128_CBC = new ObjectID(NIST_AES + "2", "aes128-CBC");
    public static final ObjectID id_aes128_OFB = new ObjectID(NIST_AES + "3", "aes128-OFB");
    public static final ObjectID id_aes128_CFB = new ObjectID(NIST_AES + "4", "aes128-CFB");
    public static final ObjectID id_aes128_wrap = new ObjectID(NIST_AES + "5", "aes128-wrap");
    public static final ObjectID id_aes128_GCM = new ObjectID(NIST_AES + "6", "aes128-GCM");
    public static final ObjectID id_aes192_ECB = new ObjectID(NIST_AES + "21", "aes192-ECB");
    public static final ObjectID id_aes192_CBC = new ObjectID(NIST_AES + "22", "aes192-CBC");
    public static final ObjectID id_aes192_OFB = new ObjectID(NIST_AES + "23", "aes192-OFB");
    public static final ObjectID id_aes192_CFB = new ObjectID(NIST_AES + "24", "aes192-CFB");
    public static final ObjectID id_aes192_wrap = new ObjectID(NIST_AES + "25", "aes192-wrap");
    public static final ObjectID id_aes192_GCM = new ObjectID(NIST_AES + "26", "aes192-GCM");
    public static final ObjectID id_aes256_ECB = new ObjectID(NIST_AES + "41", "aes256-ECB");
    public static final ObjectID id_aes256_CBC = new ObjectID(NIST_AES + "42", "aes256-CBC");
    public static final ObjectID id_aes256_OFB = new ObjectID(NIST_AES + "43", "aes256-OFB");
    public static final ObjectID id_aes256_CFB = new ObjectID(NIST_AES + "44", "aes256-CFB");
    public static final ObjectID id_aes256_wrap = new ObjectID(NIST_AES + "45", "aes256-wrap");
    public static final ObjectID id_aes256_GCM = new ObjectID(NIST_AES + "46", "aes256-GCM");
    public static final ObjectID cast3CBC = new ObjectID("1.2.840.113533.7.66.3", "cast3CBC");
    public static final ObjectID cast5CBC = new ObjectID("1.2.840.113533.7.66.10", "cast5CBC");
    public static final ObjectID cast5MAC = new ObjectID("1.2.840.113533.7.66.11", "cast5MAC");
    public static final ObjectID desECB = new ObjectID(OIW + "6", "desECB");
    public static final ObjectID desCBC = new ObjectID(OIW + "7", "desCBC");
    public static final ObjectID desOFB = new ObjectID(OIW + "8", "desOFB");
    public static final ObjectID desCFB = new ObjectID(OIW + "9", "desCFB");
    public static final ObjectID desMAC = new ObjectID(OIW + "10", "desMAC");
    public static final ObjectID desEDE = new ObjectID(OIW + "17", "desEDE");
    /** PLACEHOLDER: a unique (UUID) number standing in for the unknown one. */
    public static final ObjectID desEDEMAC =
        new ObjectID("2.25.201229100204211541843543797425498608217", "desEDEMAC (placeholder)");
    public static final ObjectID des_EDE3_CBC = new ObjectID("1.2.840.113549.3.7", "des-EDE3-CBC");
    public static final ObjectID rc2CBC = new ObjectID("1.2.840.113549.3.2", "rc2CBC");
    public static final ObjectID rc4 = new ObjectID("1.2.840.113549.3.4", "rc4");
    public static final ObjectID ideaECB = new ObjectID("1.3.6.1.4.1.188.7.1.1.1", "ideaECB");
    public static final ObjectID ideaCBC = new ObjectID("1.3.6.1.4.1.188.7.1.1.2", "ideaCBC");
    public static final ObjectID ideaCFB = new ObjectID("1.3.6.1.4.1.188.7.1.1.3", "ideaCFB");
    public static final ObjectID ideaOFB = new ObjectID("1.3.6.1.4.1.188.7.1.1.4", "ideaOFB");

    public static final ObjectID id_hmacWithMD5 = new ObjectID("1.3.6.1.5.5.8.1.1", "hmacWithMD5");
    public static final ObjectID dod_hmacWithSHA1 = new ObjectID("1.3.6.1.5.5.8.1.2", "hmacWithSHA1");
    public static final ObjectID id_hmacWithSHA1 = new ObjectID("1.2.840.113549.2.7", "hmacWithSHA1");
    public static final ObjectID id_hmacWithSHA224 = new ObjectID("1.2.840.113549.2.8", "hmacWithSHA224");
    public static final ObjectID id_hmacWithSHA256 = new ObjectID("1.2.840.113549.2.9", "hmacWithSHA256");
    public static final ObjectID id_hmacWithSHA384 = new ObjectID("1.2.840.113549.2.10", "hmacWithSHA384");
    public static final ObjectID id_hmacWithSHA512 = new ObjectID("1.2.840.113549.2.11", "hmacWithSHA512");

    public static final ObjectID rsaEncryption = new ObjectID(PKCS1 + "1", "rsaEncryption");
    public static final ObjectID md2WithRSAEncryption = new ObjectID(PKCS1 + "2", "md2WithRSAEncryption");
    public static final ObjectID md5WithRSAEncryption = new ObjectID(PKCS1 + "4", "md5WithRSAEncryption");
    public static final ObjectID sha1WithRSAEncryption = new ObjectID(PKCS1 + "5", "sha1WithRSAEncryption");
    public static final ObjectID id_mgf1 = new ObjectID(PKCS1 + "8", "mgf1");
    public static final ObjectID id_rsassa_pss = new ObjectID(PKCS1 + "10", "rsassa-pss");
    public static final ObjectID sha256WithRSAEncryption = new ObjectID(PKCS1 + "11", "sha256WithRSAEncryption");
    public static final ObjectID sha384WithRSAEncryption = new ObjectID(PKCS1 + "12", "sha384WithRSAEncryption");
    public static final ObjectID sha512WithRSAEncryption = new ObjectID(PKCS1 + "13", "sha512WithRSAEncryption");
    public static final ObjectID sha224WithRSAEncryption = new ObjectID(PKCS1 + "14", "sha224WithRSAEncryption");
    public static final ObjectID id_ea_rsa = new ObjectID("2.5.8.1.1", "id-ea-rsa");
    public static final ObjectID md5WithRSA = new ObjectID(OIW + "3", "md5WithRSA");
    public static final ObjectID rsaSignature = new ObjectID(OIW + "11", "rsaSignature");
    public static final ObjectID shaWithRSASignature = new ObjectID(OIW + "15", "shaWithRSASignature");
    public static final ObjectID md2WithRSASignature = new ObjectID(OIW + "24", "md2WithRSASignature");
    public static final ObjectID md5WithRSASignature = new ObjectID(OIW + "25", "md5WithRSASignature");
    public static final ObjectID sha1WithRSASignature = new ObjectID(OIW + "29", "sha1WithRSASignature");

    public static final ObjectID dsa = new ObjectID(OIW + "12", "dsa");
    public static final ObjectID dsaWithSHA = new ObjectID(OIW + "13", "dsaWithSHA");
    public static final ObjectID dsaCommon = new ObjectID(OIW + "20", "dsaCommon");
    public static final ObjectID dsaCommonWithSHA = new ObjectID(OIW + "21", "dsaCommonWithSHA");
    public static final ObjectID dsaWithSHA1 = new ObjectID(OIW + "27", "dsaWithSHA1");
    public static final ObjectID dsaCommonWithSHA1 = new ObjectID(OIW + "28", "dsaCommonWithSHA1");
    public static final ObjectID id_dsa = new ObjectID("1.2.840.10040.4.1", "DSA");
    public static final ObjectID id_dsa_with_sha1 = new ObjectID("1.2.840.10040.4.3", "dsa-with-sha1");

    public static final ObjectID id_ecPublicKey = new ObjectID(X962 + "2.1", "ecPublicKey");
    /** PLACEHOLDER: a unique (UUID) number standing in for the missing one. */
    public static final ObjectID id_ecPublicKeyRestricted =
        new ObjectID("2.25.7170571730035590007476092049323266844", "ecPublicKeyRestricted (placeholder)");
    public static final ObjectID ecdsaWithSHA1 = new ObjectID(X962 + "4.1", "ecdsa-with-SHA1");
    public static final ObjectID ecdsa_with_Recommended = new ObjectID(X962 + "4.2", "ecdsa-with-Recommended");
    public static final ObjectID ecdsa_with_Specified = new ObjectID(X962 + "4.3", "ecdsa-with-Specified");
    public static final ObjectID ecdsa_with_Sha224 = new ObjectID(X962 + "4.3.1", "ecdsa-with-SHA224");
    public static final ObjectID ecdsa_with_Sha256 = new ObjectID(X962 + "4.3.2", "ecdsa-with-SHA256");
    public static final ObjectID ecdsa_with_Sha384 = new ObjectID(X962 + "4.3.3", "ecdsa-with-SHA384");
    public static final ObjectID ecdsa_with_Sha512 = new ObjectID(X962 + "4.3.4", "ecdsa-with-SHA512");
    public static final ObjectID id_ecDH = new ObjectID("1.3.132.1.12", "ecDH");
    public static final ObjectID id_ecMQV = new ObjectID("1.3.132.1.13", "ecMQV");
    /** PLACEHOLDER: a unique (UUID) number standing in for the unknown one. */
    public static final ObjectID id_PKIXCMP_stdECDHwithX963SHA1 =
        new ObjectID("2.25.114698825340548063739337397160386398106", "id-PKIXCMP-stdECDHwithX963SHA1 (placeholder)");
    public static final ObjectID dhSinglePass_stdDH_sha1kdf_scheme =
        new ObjectID("1.3.133.16.840.63.0.2", "dhSinglePass-stdDH-sha1kdf-scheme");
  }
}

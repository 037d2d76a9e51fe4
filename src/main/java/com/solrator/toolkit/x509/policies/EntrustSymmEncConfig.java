package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.Version;

import iaik.asn1.ObjectID;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * A container class for Entrust symmetric algorithm configurations.  Each instance identifies an algorithm and
 * configuration parameters (key length) to use when using a symmetric encryption algorithm.
 * <p>
 * Pre-defined configurations:
 * <ul>
 * <li><b>AES-CBC-128</b>, <b>AES-CBC-192</b> and <b>AES-CBC-256</b>
 * <li><b>AES-GCM-128</b>, <b>AES-GCM-192</b> and <b>AES-GCM-256</b>:<br>
 *     these are only allowed when {@link Version#JAVA_17_API_AVAILABLE} is set.
 * <li><b>CAST5-CBC-80</b> and <b>CAST5-CBC-128</b>
 * <li><b>DES-CBC-64</b> and <b>TRIPLEDES-CBC-192</b>
 * </ul>
 */
public final class EntrustSymmEncConfig
{
  /**
   * AES in CBC mode using a 128-bit key.
   */
  public static final EntrustSymmEncConfig AES_CBC_128    = new EntrustSymmEncConfig("AES-CBC-128",     ObjectID.Algorithms.id_aes128_CBC, 128, null, 128);
  /**
   * AES in CBC mode using a 192-bit key.
   */
  public static final EntrustSymmEncConfig AES_CBC_192    = new EntrustSymmEncConfig("AES-CBC-192",     ObjectID.Algorithms.id_aes192_CBC, 192, null, 192);
  /**
   * AES in CBC mode using a 256-bit key.
   */
  public static final EntrustSymmEncConfig AES_CBC_256    = new EntrustSymmEncConfig("AES-CBC-256",     ObjectID.Algorithms.id_aes256_CBC, 256, null, 256);

  /**
   * AES in GCM mode using a 128-bit key.
   */
  public static final EntrustSymmEncConfig AES_GCM_128    = new EntrustSymmEncConfig("AES-GCM-128",     ObjectID.Algorithms.id_aes128_GCM, 128, createGcmParams(), 128);
  /**
   * AES in GCM mode using a 192-bit key.
   */
  public static final EntrustSymmEncConfig AES_GCM_192    = new EntrustSymmEncConfig("AES-GCM-192",     ObjectID.Algorithms.id_aes192_GCM, 192, createGcmParams(), 192);
  /**
   * AES in GCM mode using a 256-bit key.
   */
  public static final EntrustSymmEncConfig AES_GCM_256    = new EntrustSymmEncConfig("AES-GCM-256",     ObjectID.Algorithms.id_aes256_GCM, 256, createGcmParams(), 256);

  /**
   * CAST5 in CBC mode using an 80-bit key.
   */
  public static final EntrustSymmEncConfig CAST5_CBC_80   = new EntrustSymmEncConfig("CAST5-CBC-80",    ObjectID.Algorithms.cast5CBC,       80, null, 80);
  /**
   * CAST5 in CBC mode using a 128-bit key.
   */
  public static final EntrustSymmEncConfig CAST5_CBC_128  = new EntrustSymmEncConfig("CAST5-CBC-128",   ObjectID.Algorithms.cast5CBC,      128, null, 128);
  /**
   * DES in CBC mode using a 64-bit key (56 bits of security).
   */
  public static final EntrustSymmEncConfig DES_CBC_64     = new EntrustSymmEncConfig("DES-CBC-64",      ObjectID.Algorithms.desCBC,      64,  null, 56);
  /**
   * Triple DES (EDE3) in CBC mode using a 192-bit key (112 bits of security).
   */
  public static final EntrustSymmEncConfig TRIPLEDES_CBC_192 = new EntrustSymmEncConfig("TRIPLEDES-CBC-192", ObjectID.Algorithms.des_EDE3_CBC, 192, null, 112);
  
  /**
   * Static initializers run in textual order, so these maps must stay below the constants; placed
   * above them, every put() would store null. Keys must be upper-case, because getInstance(String)
   * upper-cases its argument before the lookup.
   */
  private static Map                       configsByName         = new HashMap();
  static {
    configsByName.put("AES-CBC-128",   AES_CBC_128);
    configsByName.put("AES-128",       AES_CBC_128);
    configsByName.put("AES-CBC-192",   AES_CBC_192);
    configsByName.put("AES-192",       AES_CBC_192);
    configsByName.put("AES-CBC-256",   AES_CBC_256);
    configsByName.put("AES-256",       AES_CBC_256);
    // The bare "AES" alias picks the 256-bit CBC key, not the 128-bit one.
    configsByName.put("AES",           AES_CBC_256);
    configsByName.put("AES-GCM-128",   AES_GCM_128);
    configsByName.put("AES-GCM-192",   AES_GCM_192);
    configsByName.put("AES-GCM-256",   AES_GCM_256);
    configsByName.put("CAST5-CBC-80",  CAST5_CBC_80);
    configsByName.put("CAST5-80",      CAST5_CBC_80);
    configsByName.put("CAST5-CBC-128", CAST5_CBC_128);
    configsByName.put("CAST5-128",     CAST5_CBC_128);

    // Short aliases such as "DES" and "TRIPLEDES" return the same shared instance as their full
    // names.
    configsByName.put("DES-CBC-64",     DES_CBC_64);
    configsByName.put("DES",           DES_CBC_64);
    configsByName.put("TRIPLEDES-CBC-192", TRIPLEDES_CBC_192);
    configsByName.put("TRIPLEDES",     TRIPLEDES_CBC_192);
  }

  private static Map                       configsByOid         = new HashMap();
  static {
    // NOTE: CAST5 is mapped to null; its configuration is chosen by key size in getInstance(AlgorithmID, int)
    configsByOid.put(AES_CBC_128.getAlgorithmOid(),     AES_CBC_128);
    configsByOid.put(AES_CBC_192.getAlgorithmOid(),     AES_CBC_192);
    configsByOid.put(AES_CBC_256.getAlgorithmOid(),     AES_CBC_256);
    configsByOid.put(AES_GCM_128.getAlgorithmOid(),     AES_GCM_128);
    configsByOid.put(AES_GCM_192.getAlgorithmOid(),     AES_GCM_192);
    configsByOid.put(AES_GCM_256.getAlgorithmOid(),     AES_GCM_256);
    // The null value still registers the key, so the CAST5 identifier appears in the supported
    // list of the error message in getInstance(AlgorithmID, int).
    configsByOid.put(CAST5_CBC_128.getAlgorithmOid(),   null);
    configsByOid.put(DES_CBC_64.getAlgorithmOid(),     DES_CBC_64);
    configsByOid.put(TRIPLEDES_CBC_192.getAlgorithmOid(), TRIPLEDES_CBC_192);
  }

  /**
   * Helper method to get the {@link EntrustSymmEncConfig} for an algorithm name.
   * @param name One of:  "AES-CBC-128", "AES-128", "AES-CBC-192", "AES-192", "AES-CBC-256", "AES-256", "AES",
   *                      "AES-GCM-128", "AES-GCM-192", "AES-GCM-256",
   *                      "CAST5-CBC-80", "CAST5-80", "CAST5-CBC-128", "CAST5-128", "DES-CBC-64", "DES",
   *                      "TRIPLEDES-CBC-192", "TRIPLEDES"
   *                      providing an algorithm and associated key size to use.
   *                      {@code name} may contain any mix of upper or lower case
   *                      (it will first be trimmed and converted to upper-case).
   * @return An {@link EntrustSymmEncConfig} that matches name (if found).
   * @throws IllegalArgumentException if {@code name} is null or isn't one of the supported config names shown above.
   */
  public static EntrustSymmEncConfig getInstance(String name) 
  {
    if (name == null) {
      throw new IllegalArgumentException("An Entrust symmetric algorithm configuration name must be provided (cannot be null)");
    }

    // Trimming and upper-casing let " aes-gcm-128 " match "AES-GCM-128".
    EntrustSymmEncConfig config = (EntrustSymmEncConfig)configsByName.get(name.trim().toUpperCase(Locale.ENGLISH));
    if (config == null) {
      throw new IllegalArgumentException("Unsupported Entrust symmetric algorithm confguration name; "
                                        +"found: '" + name + "', supported: " + configsByName.keySet().toString());
    }

    return config;
  }


  /**
   * Helper method to get the {@link EntrustSymmEncConfig} for an object identifier and key size.
   * @param oid the object identifier (cannot be null), currently supported:
   *            <ul>
   *            <li>id_aes128_CBC, id_aes192_CBC, id_aes256_CBC, cast5CBC, desCBC, des_EDE3_CBC
   *            <li>id_aes128_GCM, id_aes192_GCM, id_aes256_GCM
   *            </ul>
   * @param keySizeBits the key size in bits; only used for CAST5, where it must be 80 or 128.
   * @return An {@link EntrustSymmEncConfig} that matches.
   * @throws IllegalArgumentException if {@code oid} is null, isn't one of the supported object identifiers shown
   *                                  above, or is CAST5 with an unsupported key size.
   */
  public static EntrustSymmEncConfig getInstance(AlgorithmID oid, int keySizeBits)
  {
    if (oid == null) {
      throw new IllegalArgumentException("An algorithm object identifier is required (cannot be null)");
    }

    // A null result means either an unknown identifier or CAST5, which is deliberately mapped to
    // null; the code below tells the two apart.
    EntrustSymmEncConfig config = (EntrustSymmEncConfig)configsByOid.get(oid.getAlgorithm());

    // For every algorithm other than CAST5, keySizeBits is ignored: id_aes128_CBC with 256 still
    // returns AES_CBC_128.
    if (config != null) {
      return config;
    }

    // NOTE: CAST5 has two possible key sizes, so the configuration depends on keySizeBits
    if (CAST5_CBC_128.getAlgorithmOid().equals(oid.getAlgorithm())) 
    {
      // Only exactly 80 or 128 are accepted for CAST5; 64 or 256 throw.
      switch(keySizeBits)
      {
        case 80:  return CAST5_CBC_80;
        case 128: return CAST5_CBC_128;
        default:
          throw new IllegalArgumentException("Unsupported symmetric encryption algorithm; "
                                            +"found: '" + oid.getAlgorithm().getName() + "' with key size of " + keySizeBits + "-bits, "
                                            +"supported key sizes for this algorithm: [80, 128]");
      }
    }

    throw new IllegalArgumentException("Unsupported symmetric encryption algorithm; "
                                      +"found: '" + oid.getAlgorithm().getName() + "', supported: " + configsByOid.keySet().toString());
  }


  /**
   * Helper method which returns a string summary of the specified {@link EntrustSymmEncConfig} or of an
   * unsupported / unrecognized symmetric algorithm.
   * @param oid the object identifier, providing the algorithm to use.
   *            If a CAST5 algorithm is specified, then keySizeBits may be: 80, or 128.
   * @param keySizeBits providing the algorithm key-length to use (in bits).
   * @return A 'string' representation of the {@link EntrustSymmEncConfig}, or for unsupported configurations
   *         of the form: "UNSUPPORTED (&lt;ALG-NAME&gt;, &lt;KEY-SIZE-BITS&gt;-bit)".
   */
  public static String getSymmEncConfigString(AlgorithmID oid, int keySizeBits)
  {
    // Any failure, including a null oid or an unsupported CAST5 key size, becomes a string instead
    // of an exception.
    try {
      return EntrustSymmEncConfig.getInstance(oid, keySizeBits).toString();
    }
    catch (Exception e) {
      // For example, CAST5 with 64 bits gives "UNSUPPORTED (<name>, 64-bit)", and a null oid gives
      // "UNSUPPORTED (null, 64-bit)".
      return "UNSUPPORTED (" + ((oid == null) ? "null" : oid.getAlgorithm().getName()) + ", " + keySizeBits + "-bit)";
    }
  }


  private String           name;
  private ObjectID         algorithmOid;
  private int              keyLengthBits;
  private AlgorithmParameterSpec algorithmParams;
  private int              bitsOfSecurity;


  /**
   * The constructor is private, so the predefined constants are the only instances. keyLengthBits
   * and bitsOfSecurity can differ: DES has a 64-bit key but 56 bits of security.
   */
  private EntrustSymmEncConfig(String name, ObjectID algorithmOid, int keyLengthBits, AlgorithmParameterSpec algorithmParams, int bitsOfSecurity) {
    this.name           = name;
    this.algorithmOid   = algorithmOid;
    this.keyLengthBits  = keyLengthBits;
    this.algorithmParams= algorithmParams;
    this.bitsOfSecurity = bitsOfSecurity;
  }


  /**
   * Returns the name associated with the configuration.
   * @return the name (one of "AES-CBC-128", "AES-CBC-192", "AES-CBC-256", "AES-GCM-128", "AES-GCM-192",
   *         "AES-GCM-256", "CAST5-CBC-80", "CAST5-CBC-128", "DES-CBC-64", or "TRIPLEDES-CBC-192").
   */
  public String getName() {
    return this.name;
  }


  /**
   * Returns the object identifier identifying the algorithm.
   * @return A copy of the object identifier.
   */
  public ObjectID getAlgorithmOid() {
    // A new ObjectID is built from the stored ID string rather than handing out the field itself.
    return ObjectID.getObjectID(this.algorithmOid.getID());
  }


  /**
   * Returns the algorithm key-length (in bits).
   * @return The key-length (in bits) associated with the algorithm.
   */
  public int getKeyLengthBits() {
    return this.keyLengthBits;
  }

  /** Returns, if any, the {@link AlgorithmParameterSpec} associated with this algorithm. */
  public AlgorithmParameterSpec getAlgorithmParams() {
    // The stored spec only marks this as a GCM configuration and is never returned. Each call
    // builds a new spec with a fresh random IV, so two calls give different IVs.
    if (this.algorithmParams == null) {
      return null;
    }
    // This can still return null for a GCM configuration if createGcmParams() cannot build a spec.
    return createGcmParams();
  }  


  /**
   * Returns the number of Bits of Security provided by this configuration.
   * @return The number of Bits of Security provided by this configuration.
   */
  public int getBitsOfSecurity() {
    return this.bitsOfSecurity;
  }


  /**
   * Returns the name associated with the configuration.
   * @return The name associated with the configuration (the same as {@link #getName()}).
   */
  @Override
  public String toString() {
    return this.name;
  }


  /**
   * Returns true if the configuration is allowed to be used by the Entrust provider instance.
   * @return Returns true if the configuration is allowed to be used by the Entrust provider instance, otherwise false.
   */
  public boolean isAllowed()
  {
    try {
      // GCM is refused outright without the Java 17 API, before the provider is probed at all.
      if ( (! Version.JAVA_17_API_AVAILABLE)
           &&
           (    algorithmOid.equals(ObjectID.Algorithms.id_aes128_GCM)
             || algorithmOid.equals(ObjectID.Algorithms.id_aes192_GCM)
             || algorithmOid.equals(ObjectID.Algorithms.id_aes256_GCM) ) ) 
      {
        return false;
      }
      
      // Determine whether it can be used by creating an Entrust cipher instance
      AlgorithmID cipherAlg = new AlgorithmID(algorithmOid);
      // Usability is decided by actually creating and initialising a cipher with the Entrust
      // provider.
      Cipher cipher = Cipher.getInstance(cipherAlg.getJCAAlgName(), new Entrust());
      // Only the key length matters for the probe: keyLengthBits / 8 bytes, e.g. 192 bits gives 24
      // bytes and 80 bits gives 10 bytes.
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[keyLengthBits >>> 3], cipherAlg.getJCAKeyName() /* keyName */));
      return true; 
    }
    catch (InvalidKeyException e) {
      // algorithm isn't allowed to be used
      return false;
    }
    catch (SecurityException e) {
      // access to the Entrust provider was denied
      return false;
    }
    catch (NoSuchAlgorithmException e) {
      // A missing algorithm or padding in the Entrust provider is reported as tampering, not as
      // "not allowed".
      throw new EntrustProviderTamperedException("Cipher", e);
    }
    catch (NoSuchPaddingException e) {
      throw new EntrustProviderTamperedException("Cipher", e);
    }
  }  
  

  /**
   * Creates a GCMParameterSpec recognized by the Java version in use; may return null (if none is supported).
   * @return a GCMParameterSpec recognized by the Java version in use; may return null (if none is supported).
   */
  static AlgorithmParameterSpec createGcmParams() 
  {
    // Reflection keeps this class loadable where GCMParameterSpec does not exist. Any failure
    // yields null.
    if (Version.JAVA_17_API_AVAILABLE) {
      try {
        int tagLengthBits = 128;
        // The 12-byte IV is filled from SecureRandom on every call, and the tag length is 128
        // bits.
        byte[] iv = new byte[12]; // 96-bit IV
        new SecureRandom().nextBytes(iv);
        Class gcmClass = Class.forName("javax.crypto.spec.GCMParameterSpec");
        java.lang.reflect.Constructor constructor = gcmClass.getConstructor(new Class[] {int.class, byte[].class});
        return (AlgorithmParameterSpec)constructor.newInstance(new Object[] {Integer.valueOf(tagLengthBits), iv});
      }
      catch (Exception e) { // GCMParameterSpec not available
        return null;
      }
    }
    
    return null;
  }
  
}

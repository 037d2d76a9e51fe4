/*
 * Stores a password in a UAL file bound to the machine and reads it back. bind encrypts the
 * password under keys derived from random seeds and machine-specific bytes from NativeUtils and
 * writes the results to an INI file; extractPassword reverses this. deriveDigest mixes seed,
 * machine bytes and the fixed key material, cryptWithKey expands that into a CAST-128 key and IV
 * and runs the cipher, and unwrapPassword adds the version-1 integrity check. Both public methods
 * share these helpers, so any change to the derivation stops files written before it from being
 * read. Sensitive arrays are wiped as soon as each step is done.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UALException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.SecretKey;
import iaik.utils.Base64Exception;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

public final class UALUtil {

  // placeholder key material (32 bytes)
  private static final byte[] fixedKeyMaterial = new byte[32];

  /**
   * Every hash here comes from the provider named in the call. If that provider is absent, the
   * failure becomes an unchecked SecurityException rather than a checked error.
   */
  private static MessageDigest sha1Digest() {
    try {
      return MessageDigest.getInstance("SHA1", "Entrust");
    }
    catch (GeneralSecurityException e) {
      throw new SecurityException("The Entrust cryptographic service provider (CSP) is required, but not installed; Please ensure the Entrust CSP has been installed: " + e.toString());
    }
  }

  /*
   * Derives the key material from the password and salt. Version 0 hashes them together with the
   * fixed key material; other versions concatenate them with the fixed key material.
   */
  private static byte[] deriveDigest(final int version, final byte[] pwd, final byte[] salt) {

    byte[] input = null;
    try {
      byte[] digest;
      // With K as the 32-byte fixed material, version 0 gives SHA-1(SHA-1(pwd || K) || salt || K),
      // which is 20 bytes; one MessageDigest can be reused because digest() resets it. The other
      // branch returns pwd || salt || K unhashed, so its length grows with the inputs: an 8-byte
      // seed plus 16 machine bytes gives 56 bytes.
      if (version == 0) {
        MessageDigest h = sha1Digest();
        input = ByteArray.append(pwd, UALUtil.fixedKeyMaterial);
        digest = h.digest(input);
        SecureUtils.wipe(input);
        input = null;

        input = ByteArray.append(digest, salt);
        SecureUtils.wipe(digest);
        digest = null;
        byte[] temp = input;
        input = ByteArray.append(temp, UALUtil.fixedKeyMaterial);
        SecureUtils.wipe(temp);
        temp = null;

        digest = h.digest(input);
      }
      else {
        input = ByteArray.append(pwd, salt);
        digest = ByteArray.append(input, (byte[]) UALUtil.fixedKeyMaterial.clone());
      }

      return digest;
    }
    finally {
      // Only the working buffer is wiped here. The returned digest belongs to the caller, which
      // wipes it once the key and IV are drawn.
      SecureUtils.wipe(input);
    }
  }

  /*
   * Derives a CAST5 key and IV from the password and salt, then encrypts or decrypts the data
   * depending on the cipher mode.
   */
  private static byte[] cryptWithKey(final int version, final byte[] pwd, final byte[] salt,
      final byte[] data, final int type) throws UALException {

    byte[] digest = null;
    ExtendedHasher h = new ExtendedHasher();
    SecretKey cKey;
    IvParameterSpec iv;
    try {
      digest = deriveDigest(version, pwd, salt);
      h.setInput(digest);

      {
        // The key takes 16 bytes and the IV 8 bytes from the same hasher, drawn in this order,
        // matching CAST-128's 128-bit key and 64-bit block. Encryption and decryption both pass
        // through here, so both sides derive identical values.
        byte[] key = h.getOutput(16, 100);
        try {
          cKey = new SecretKey(key, "CAST5");
        }
        finally {
          SecureUtils.wipe(key);
        }
        key = null;
      }

      {
        byte[] s = h.getOutput(8, 100);
        try {
          iv = new IvParameterSpec(s);
        }
        finally {
          SecureUtils.wipe(s);
        }
        s = null;
      }
    }
    finally {
      SecureUtils.wipe(digest);
      digest = null;

      h.wipe();
      h = null;
    }

    Cipher cipher;
    try {
      cipher = Cipher.getInstance("CAST128/CBC/PKCS5Padding", "Entrust");
    }
    catch (GeneralSecurityException e) {
      throw new SecurityException("The Entrust cryptographic service provider (CSP) is required, but not installed; Please ensure the Entrust CSP has been installed: " + e.toString());
    }

    try {
      cipher.init(type, cKey, iv);
      return cipher.doFinal(data);
    }
    catch (GeneralSecurityException e) {
      // Any mode other than ENCRYPT_MODE reports a decryption failure. A wrong key during
      // decryption normally shows up here as a padding error.
      if (type == Cipher.ENCRYPT_MODE) {
        throw new UALException("Failed while encrypting the password", e);
      }
      else {
        throw new UALException("Failed while decrypting the password", e);
      }
    }
    finally {
      // The key material is destroyed after doFinal on every path, including failures.
      cKey.destroyCriticalData();
      cKey = null;
    }
  }

  /*
   * Decrypts the wrapped password and, for version 1, verifies the SHA-1 digest appended to it.
   */
  private static SecureStringBuffer unwrapPassword(final int version, final byte[] salt,
      final byte[] pwd, byte[] sp) throws UALException {

    byte[] data;
    try {
      // Passes pwd as the derivation password, sp as the salt and the salt argument as the
      // ciphertext. extractPassword fills these with the seed, the machine bytes and the decoded
      // credentials, so the wipe below clears the caller's machine bytes whether or not decryption
      // works.
      data = cryptWithKey(version, pwd, sp, salt, Cipher.DECRYPT_MODE);
    }
    finally {
      SecureUtils.wipe(sp);
    }
    // sp is wiped, free memory
    sp = null;

    byte[] unwrappedPwd;
    // Version 1 data is password || SHA-1(password), so a 28-byte result splits into an 8-byte
    // password and a 20-byte digest. Fewer than 20 bytes or a digest mismatch both become a
    // UALException, which lets extractPassword reject a decryption that happened to yield valid
    // padding under the wrong machine bytes.
    if (version == 1) {
      byte[] password = null;
      try {
        if (data.length < 20) {
          throw new BadPaddingException("Wrapped password must be at least 20 bytes long");
        }
        byte[] digest = new byte[20];
        int passwordLength = data.length - 20;
        System.arraycopy(data, passwordLength, digest, 0, 20);
        password = new byte[passwordLength];
        System.arraycopy(data, 0, password, 0, passwordLength);

        MessageDigest h = sha1Digest();
        if (!Arrays.equals(digest, h.digest(password))) {
          throw new BadPaddingException("Password integrity check failed");
        }

        unwrappedPwd = password;
      }
      catch (GeneralSecurityException e) {
        SecureUtils.wipe(password);
        password = null;
        throw new UALException("Failed while verifying the integrity of the password", e);
      }
      finally {
        // the decrypted data is no longer needed
        SecureUtils.wipe(data);
        data = null;
      }
    }
    else {
      unwrappedPwd = data;
    }

    // The bytes are decoded with the platform default charset.
    return new SecureStringBuffer(new StringBuffer(new String(unwrappedPwd)), 2);
  }

  /**
   * Extracts the password from a UAL file read from an InputStream.
   *
   * @param input
   *          Input stream from which the UAL file is read
   *
   * @return ExtractedUALData Wrapper class containing the extracted password
   *
   * @throws UALException
   *           When the UAL file is invalid or the password cannot be extracted
   */
  public static ExtractedUALData extractPassword(final InputStream input) throws UALException {

    if (input == null) {
      throw new IllegalArgumentException("The input stream from which the UAL file can be read is required");
    }

    byte[] pwd = null;
    try {
      IniFile ini = new IniFile(input);

      int version = ini.getInt("Server Login Credentials", "Version");

      // Version 0 reads the unnumbered Seed and Credentials entries, falling back to the
      // 'Unattended Login Credentials' section for each, and derives the key from the default
      // machine bytes.
      if (version == 0) {
        String seed = ini.getString("Server Login Credentials", "Seed");
        if (seed == null) {
          seed = ini.getString("Unattended Login Credentials", "Seed");
        }

        if (seed == null) {
          throw new UALException("Required 'Seed' entry is missing");
        }

        String credentials = ini.getString("Server Login Credentials", "Credentials");
        if (credentials == null) {
          credentials = ini.getString("Unattended Login Credentials", "Credentials");
        }
        if (credentials == null) {
          throw new UALException("Required 'Credentials' entry is missing");
        }
        byte[] sp = Util.Base64Decode(Util.toASCIIBytes(seed));

        byte[] secret = Util.Base64Decode(credentials.getBytes());

        pwd = NativeUtils.getDefaultBytes();

        // The arguments go in as decoded credentials, seed and machine bytes. unwrapPassword wipes
        // the machine bytes, and the finally below wipes them again.
        SecureStringBuffer password = UALUtil.unwrapPassword(version, secret, sp, pwd);

        return new ExtractedUALData(password, false);
      }
      else if (version == 1) {
        // try each derivation id until one of them unwraps the password
        for (int derivationId = 0, endId = NativeUtils.getCount(); derivationId <= endId; derivationId++) {
          String seed = ini.getString("Server Login Credentials", "Seed" + derivationId);
          if (seed == null) {
            throw new UALException("Required 'Seed" + derivationId + "' entry is missing");
          }
          String credentials = ini.getString("Server Login Credentials", "Credentials" + derivationId);
          if (credentials == null) {
            throw new UALException("Required 'Credentials" + derivationId + "' entry is missing");
          }

          byte[] sp = Util.Base64Decode(seed.getBytes());

          byte[] secret = Util.Base64Decode(credentials.getBytes());

          try {
            pwd = NativeUtils.getBytes(derivationId);

            SecureStringBuffer password = UALUtil.unwrapPassword(version, secret, sp, pwd);

            return new ExtractedUALData(password, derivationId != 0);
          }
          catch (UALException e) {
            // try the next derivation id
          }
          finally {
            SecureUtils.wipe(pwd);
            pwd = null;
          }
        }
        throw new UALException("Unable to extract the password from the UAL file; machine parameters may have changed or this UAL file may not be appropriate for this machine");
      }
      else {
        throw new UALException("Unsupported UAL version; supported [0, 1], found " + version);
      }
    }
    catch (Base64Exception e) {
      throw new UALException("Invalid or corrupt UAL file", e);
    }
    catch (UALException e) {
      throw new UALException("Invalid or corrupt UAL file", e);
    }
    finally {
      SecureUtils.wipe(pwd);
    }
  }

  /**
   * Binds the password into a UAL file that is written to the output stream
   *
   * @param password
   *          Secure buffer containing the password
   * @param output
   *          Output stream to which the UAL file is to be written
   *
   * @throws UALException
   *           When operation fails
   */
  public static void bind(final SecureStringBuffer password, final OutputStream output) throws UALException {

    if (password == null) {
      throw new IllegalArgumentException("The password to be bound to the machine is required");
    }

    if (output == null) {
      throw new IllegalArgumentException("The output stream from which the UAL file will be written is required");
    }

    SecureRandom secureRandom = Entrust.getDefaultSecureRandomInstance();

    IniFile ini = new IniFile();
    // Besides the numbered entries, the file carries the unnumbered version-0 Seed and Credentials
    // pair written at the end, so it holds getCount()+2 pairs. When getCount() is 2, that is three
    // numbered pairs plus one unnumbered pair.
    ini.putInt("Server Login Credentials", "Version", 1);
    ini.putString("Server Login Credentials", "Source", "Base");

    byte[] pwd = password.toByteArray();

    byte[] data = null;
    byte[] machineBytes = null;
    byte[] sp = new byte[8];
    try {
      // Only the numbered entries wrap password || SHA-1(password), which unwrapPassword checks
      // for version 1; the unnumbered entry wraps the raw password.
      byte[] digest = sha1Digest().digest(pwd);
      byte[] toWrap;
      try {
        toWrap = ByteArray.append(pwd, digest);
      }
      finally {
        SecureUtils.wipe(digest);
        digest = null;
      }
      try {
        for (int derivationId = 0, endId = NativeUtils.getCount(); derivationId <= endId; derivationId++) {
          // The shared 8-byte seed buffer is refilled for each id and Base64-encoded into the file
          // in the same iteration, before the next refill overwrites it.
          secureRandom.nextBytes(sp);

          try {
            machineBytes = NativeUtils.getBytes(derivationId);
            // The random seed takes the password slot and the machine bytes the salt slot, the
            // same order that extractPassword's call to unwrapPassword produces.
            data = UALUtil.cryptWithKey(1, sp, machineBytes, toWrap, Cipher.ENCRYPT_MODE);
          }
          finally {
            SecureUtils.wipe(machineBytes);
          }

          ini.putString("Server Login Credentials", "Credentials" + derivationId,
              new String(Util.Base64Encode(data)));
          ini.putString("Server Login Credentials", "Seed" + derivationId,
              new String(Util.Base64Encode(sp)));
        }
      }
      finally {
        SecureUtils.wipe(toWrap);
        toWrap = null;
      }

      machineBytes = NativeUtils.getDefaultBytes();

      secureRandom.nextBytes(sp);
      data = UALUtil.cryptWithKey(0, sp, machineBytes, pwd, Cipher.ENCRYPT_MODE);

      ini.putString("Server Login Credentials", "Credentials", new String(
          Util.Base64Encode(data)));
      ini.putString("Server Login Credentials", "Seed", new String(Util.Base64Encode(sp)));

      ini.writeStream(output);
      output.flush();
      // The caller's stream is flushed and closed here, so the caller cannot write to it
      // afterwards.
      output.close();
    }
    catch (UALException e) {
      throw new UALException("UAL bind operation failed", e);
    }
    catch (IOException e) {
      throw new UALException("UAL bind operation failed: Unable to write UAL file", e);
    }
    finally {
      SecureUtils.wipe(pwd);
      pwd = null;

      SecureUtils.wipe(machineBytes);
      machineBytes = null;
    }
  }

  private UALUtil() {}
}

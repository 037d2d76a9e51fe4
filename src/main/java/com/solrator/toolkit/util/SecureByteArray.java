package com.solrator.toolkit.util;

import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.IvParameterSpec;

import iaik.security.cipher.SecretKey;
import iaik.utils.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * SecureByteArray is an extension to <code>Object</code> for representing (and
 * securing) byte array data. The protection depends on the sensitivity level:
 * <ul>
 * <li>{@link #BASE} (default)
 * </li>
 * <li>
 * {@link #MEDIUM}
 * </li>
 * <li>{@link #HIGH}
 * </li>
 * </ul>
 * </p>
 * 
 * <p>At BASE level, no protection is provided for the byte array.</p>
 * <p>At MEDIUM level, simple protection is provided by XORing the block with random bytes; the resultant block is used.</p>
 * <p>At HIGH level, additional protection is provided by AES encrypting the block in CBC mode with PKCS#5 padding (Entrust implementation.)</p>
 * <p>Note, to use this class for HIGH levels, the Entrust cryptographic service provider requires installation.</p>
 * <p/>
 * <p>Data is accessed using <code>getByteArray</code> or
 * <code>toByteArray</code>, no other 'direct' access is permitted.
 * </p>
 */
public class SecureByteArray implements Cloneable, Serializable {

    /**
     * Constant that specifies the lowest sensitivity level. Default.
     */
    public static final int BASE = 0;

    /**
     * Constant that specifies the middle sensitivity level.
     */
    public static final int MEDIUM = 1;

    /**
     * Constant that specifies the highest sensitivity level.
     */
    public static final int HIGH = 2;

    private static final String ALGORITHM = "AES";

    private static final String PROVIDER_NAME = "Entrust";

    /**
     * Key length in bytes; converted to bits for KeyGenerator.init.
     */
    private static final int KEY_LENGTH = 16;

    /**
     * 16 bytes, one AES block, as CBC requires.
     */
    private static final int IV_LENGTH = 16;

    /**
     * Holds the protected form: ciphertext at HIGH, masked bytes at MEDIUM, a plain copy at BASE.
     */
    private byte[] data;

    private int sensitivity;

    /**
     * Set only at HIGH, together with ivSpec. Both are needed again to decrypt.
     */
    private SecretKey protectionKey;

    private IvParameterSpec ivSpec;

    /**
     * Set only at MEDIUM. It is as long as data and is needed again to unmask it.
     */
    private byte[] mask;

    /**
     * Transient, so it is null after deserialization. protect fetches it again when needed.
     */
    private transient SecureRandom random;

    { data = null; sensitivity = BASE; }

    /**
     * Constructs a <code>SecureByteArray</code> object from a byte array.
     *
     * @param ba byte array containing data (input).
     * @throws IllegalArgumentException for a null argument.
     */
    public SecureByteArray(final byte[] ba) {
        this(ba, BASE);
    }

    /**
     * Constructs a <code>SecureByteArray</code> object from a byte array and
     * further secures the data based on the specified level of sensitivity.
     *
     * @param ba  byte array containing data (input).
     * @param sen <code>int</code> that specifies the sensitivity mode.
     * @throws IllegalArgumentException for a null argument.
     */
    public SecureByteArray(final byte[] ba, final int sen) {

        // Checked before setSensitivity, so a null array leaves no partly built state.
        if (ba == null) {
            throw new IllegalArgumentException("'ba' cannot be null");
        }

        // Must come before protect, which chooses the protection by sensitivity.
        setSensitivity(sen);
        // protect passes ba to SecureUtils.wipe once it is protected, so callers should not reuse
        // it.
        protect(ba);
    }

    /**
     * Constructs a <code>SecureByteArray</code> object from data read from a
     * byte stream.
     *
     * @param is byte stream containing data (input).
     * @throws IOException              if unable to read from the stream.
     * @throws IllegalArgumentException for a null argument.
     */
    public SecureByteArray(final InputStream is) throws IOException {

        this(is, BASE);
    }

    /**
     * Constructs a <code>SecureByteArray</code> object from data read from a
     * byte stream and further secures the data based on the specified level
     * of sensitivity.
     *
     * @param is  byte stream containing data. Note: closing of the input stream
     *            is the responsibility of the requestor.
     * @param sen <code>int</code> that specifies the sensitivity mode.
     * @throws IOException              if unable to read from the stream.
     * @throws IllegalArgumentException for a null argument.
     */
    public SecureByteArray(final InputStream is, final int sen) throws IOException {

        if (is == null) {
            throw new IllegalArgumentException("'is' cannot be null");
        }

        // Growth copies are wiped as the buffer grows. The stream is read until end of stream and
        // is not closed here.
        final SecureByteArrayOutputStream bos = new SecureByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int read = 0;

        while ((read = is.read(buffer)) >= 0) {
            bos.write(buffer, 0, read);
        }

        setSensitivity(sen);

        // Only the first count bytes of the internal buffer are data.
        byte[] ba = new byte[bos.count];

        System.arraycopy(bos.buf, 0, ba, 0, bos.count);

        protect(ba);

        SecureUtils.wipe(buffer);

        buffer = null;
        ba = null;

        // Clears the internal buffer so no plain copy remains in it.
        bos.reset();
    }

    /**
     * Constructs a <code>SecureByteArray</code> object from the contents of
     * another <code>SecureByteArray</code> object.
     *
     * @param sba source to read data from (input).
     * @throws IllegalArgumentException for a null argument.
     */
    public SecureByteArray(final SecureByteArray sba) {

        if (sba == null) {
            throw new IllegalArgumentException("'sba' cannot be null");
        }

        setSensitivity(sba.getSensitivity());
        // getByteArray returns a fresh plain copy, which protect then wipes. The new object gets
        // its own key, IV or mask.
        protect(sba.getByteArray());
    }

    /**
     * Duplicates this <code>SecureByteArray</code> object.
     *
     * @return a copy of this <code>SecureByteArray</code> object.
     */
    public Object clone() {
        return new SecureByteArray(this);
    }

    /**
     * Returns the extent to which the data is secured.
     *
     * @return a constant indicating whether or not the data is secured.
     */
    public int getSensitivity() {
        return sensitivity;
    }

    /**
     * Returns the byte array wrapped safely by this object.
     * This method is synonymous with <code>toByteArray()</code>
     *
     * @return a new byte array containing a copy of the data.
     */
    public byte[] getByteArray() {
        // After wipe(), data is empty. This branch then skips decrypting or unmasking an empty
        // array.
        if (data.length > 0) {
            return recoverData();
        } else {
            return new byte[0];
        }
    }

    /**
     * Returns the byte array wrapped safely by this object.
     * This method is synonymous with <code>getByteArray()</code>
     *
     * @return a new byte array containing a copy of the data.
     */
    public byte[] toByteArray() {

        return getByteArray();
    }

    /**
     * Compares this <code>SecureByteArray</code> object to the specified
     * object.
     * Ignores the sensitivity level.
     *
     * @param o object to compare this <code>SecureByteArray</code> object
     *          against (input).
     * @return true if the contents are semantically identical, false
     *         otherwise.
     */
    public boolean equals(Object o) {

        // Compares the recovered plain contents, so objects with different sensitivity or keys are
        // equal when their bytes match.
        if (this == o) {
            return true;
        } else if (o == null || o.getClass() != this.getClass()) {
            return false;
        } else {

            final SecureByteArray sba = (SecureByteArray)o;

            byte[] ba1 = null;
            byte[] ba2 = null;

            try {

                ba1 = getByteArray();
                ba2 = sba.getByteArray();

                return java.util.Arrays.equals(ba1, ba2);

            } finally {

                // The plain copies are wiped on every path, including the return inside try.
                SecureUtils.wipe(ba1);

                ba1 = null;

                SecureUtils.wipe(ba2);

                ba2 = null;
            }
        }

    }

    /**
     * Returns a hash code based on the recovered contents, consistent with
     * <code>equals</code>.
     *
     * @return hash code of the contents.
     */
    public int hashCode() {

        byte[] ba = null;

        try {

            ba = getByteArray();

            return Arrays.hashCode(ba);

        } finally {

            SecureUtils.wipe(ba);

            ba = null;
        }
    }

    /**
    * Destroys the secured data along with all references; leaving an empty
    * byte array.
    */
    public void wipe() {

        // Only data is cleared. The key, IV, mask and sensitivity stay as they were.
        SecureUtils.wipe(data);
        data = new byte[0];
    }

    private void setSensitivity(final int sen) {

        // Out-of-range values fall back to BASE without error. For example, 5 becomes BASE.
        if (sen >= BASE && sen <= HIGH) {
            sensitivity = sen;
        } else {
            sensitivity = BASE;
        }
    }

    private void protect(final byte[] ba) {

        switch (sensitivity) {

            // Each call generates a new key and IV, so no two objects share them.
            case HIGH:

                // perform AES encryption in CBC mode

                // setup key

                try {

                    final KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM, "IAIK");

                    keyGen.init(KEY_LENGTH * 8);

                    protectionKey = (SecretKey)keyGen.generateKey();

                } catch (final GeneralSecurityException gse) {

                    // A missing provider surfaces as an unchecked SecurityException.
                    throw new SecurityException(
                            "Unable to generate protection key/parameters - " +
                                    "Please ensure all required Providers are installed");
                }

                // setup IV

                final byte[] iv = new byte[IV_LENGTH]; // 16
                // Fetched once per object and reused for later calls.
                if (random == null) {
                    random = Entrust.getDefaultSecureRandomInstance();
                }
                random.nextBytes(iv);
                ivSpec = new IvParameterSpec(iv);

                // setup encryption
                data = cipherData(ba, Cipher.ENCRYPT_MODE);
                break;

            case MEDIUM:

                // perform XOR with random data
                mask = new byte[ba.length];
                if (random == null) {
                    random = Entrust.getDefaultSecureRandomInstance();
                }
                random.nextBytes(mask);
                data = new byte[ba.length];
                CryptoUtils.xorBlock(ba, mask, data);
                break;

            case BASE:
            default:

                // use the data with no processing
                data = ba.clone();
                break;
        }

        // Runs for every level, after data holds its own copy.
        SecureUtils.wipe(ba);
    }

    private byte[] recoverData() {

        switch (sensitivity) {

            case HIGH:

                // perform AES decryption in CBC mode
                return cipherData(data, Cipher.DECRYPT_MODE);

            case MEDIUM:

                // perform XOR with the mask
                final byte[] ba = new byte[data.length];
                CryptoUtils.xorBlock(data, mask, ba);
                return ba;

            case BASE:
            default:

                // use the data with no extra processing
                return data.clone();
        }
    }

    private byte[] cipherData(final byte[] ba, final int mode) {

        // PKCS5 padding always adds 1 to 16 bytes. For example, 20 bytes encrypt to 32, and 16
        // bytes also to 32.
        final String TRANSFORMATION = ALGORITHM + "/CBC/PKCS5Padding";

        byte[] ba2 = null;

        try {

            // The key comes from the "IAIK" provider and the cipher from "Entrust", so both must
            // be installed.
            final Cipher aes = Cipher.getInstance(TRANSFORMATION, PROVIDER_NAME);
            aes.init(mode, protectionKey, ivSpec);
            ba2 = aes.doFinal(ba);

        } catch(GeneralSecurityException gse) {
            if (mode == Cipher.ENCRYPT_MODE) {
                throw new SecurityException(
                        "Unable to protect data - Please ensure all the Entrust cryptographic " +
                        "service provider is installed");
            } else {
                throw new SecurityException(
                        "Unable to unprotect data - Please ensure all the Entrust cryptographic " +
                        "service provider is installed");
            }
        }

        return ba2;
    }

    private void writeObject(final ObjectOutputStream oos) throws IOException {

        // At HIGH, protectionKey and ivSpec would be written next to the ciphertext. At MEDIUM,
        // the mask is written with the data.
        if (sensitivity == HIGH) {
            throw new IOException("Serialization is not permitted because sensitivity is 'HIGH'");
        }

        oos.defaultWriteObject();
    }

}

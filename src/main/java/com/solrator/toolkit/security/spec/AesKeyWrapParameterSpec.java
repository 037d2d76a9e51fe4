package com.solrator.toolkit.security.spec;

import com.solrator.toolkit.util.SecureUtils;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The AES Key-Wrap algorithm specification.
 *
 * The keywrap algorithm requires a 64 bit initial value/counter which if not provided during
 * construction will be defaulted to 0xa6a6a6a6a6a6a6a6 as per the specification.
 *
 */
public class AesKeyWrapParameterSpec implements AlgorithmParameterSpec {

    /**
     * The initial value used by keywrap algorithm.
     */
    protected byte[] m_initialValue;

    /**
     * Constructs a spec with the default initial value (0xa6a6a6a6a6a6a6a6).
     */
    public AesKeyWrapParameterSpec() {

        // init with default value.
        m_initialValue = new byte[]{
            (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6, (byte) 0xa6,
            (byte) 0xa6, (byte) 0xa6
        };
    }

    /**
     * Constructs a spec with the specified initial value. The provided
     * value must be 64 bits (8 bytes).
     *
     * @param iv The initial value.
     * @throws IllegalArgumentException Thrown if the provided initial value is null or not the
     *                                  expected length
     */
    public AesKeyWrapParameterSpec(byte[] iv) {
        // Shares validation and copying with the setter, so every constructed spec holds exactly 8
        // bytes.
        setInitialValue(iv);
    }

    /**
     * Constructs a spec with the specified initial value. The provided
     * value must be 64 bits (8 bytes).
     *
     * @param iv     The buffer to initialize the initial value.
     * @param offset The offset into the buffer.
     * @param length The number of bytes for the value. Must be 8 (64 bits).
     * @throws IllegalArgumentException Thrown if the provided initial value is null or not the
     *                                  expected length
     */
    public AesKeyWrapParameterSpec(byte[] iv, int offset, int length) {
        setInitialValue(iv, offset, length);
    }

    /**
     * Returns a copy of the initial value.
     *
     * @return A new byte array containing a copy of the initial value.
     */
    public byte[] getInitialValue() {
        // Returns a clone, so callers cannot change the stored value through the returned array.
        return m_initialValue.clone();
    }

    /**
     * Sets the initial value. The provided value must be 64 bits (8 bytes).
     *
     * @param iv The new initial value.
     * @throws IllegalArgumentException Thrown if the provided initial value is null or not the
     *                                  expected length
     */
    public void setInitialValue(byte[] iv) {

        if (iv == null) {
            throw new IllegalArgumentException("initial value cannot be null");
        }

        if (iv.length != 8) {
            throw new IllegalArgumentException("initial value must be 64 bits in length");
        }

        // The previous value is zeroed before the reference is dropped. It is null only during
        // construction.
        if (m_initialValue != null) {
            SecureUtils.wipe(m_initialValue);
        }
        // copy iv.
        m_initialValue = iv.clone();
    }

    /**
     * Sets the initial value. The provided value must be 64 bits (8 bytes).
     *
     * @param iv     The buffer to initialize the initial value.
     * @param offset The offset into the buffer.
     * @param length The number of bytes for the value. Must be 8 (64 bits).
     * @throws IllegalArgumentException Thrown if the provided initial value is null or not the
     *                                  expected length
     */
    public void setInitialValue(byte[] iv, int offset, int length) {

        if (iv == null) {
            throw new IllegalArgumentException("initial value cannot be null");
        }

        // Only the length argument is checked here, not iv.length. A bad offset, or fewer than
        // offset + 8 bytes, makes arraycopy throw IndexOutOfBoundsException.
        if (length != 8) {
            throw new IllegalArgumentException("initial value must be 64 bits in length");
        }

        if (m_initialValue != null) {
            SecureUtils.wipe(m_initialValue);
        }
        // copy iv.
        m_initialValue = new byte[length];
        // Copies the bytes, so later changes to the caller's buffer have no effect here.
        System.arraycopy(iv, offset, m_initialValue, 0, length);
    }

}

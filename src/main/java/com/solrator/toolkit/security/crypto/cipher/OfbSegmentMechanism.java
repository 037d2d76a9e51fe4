package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.CryptoUtils;

/**
 * OFB-S implementation
 *
 */
final class OfbSegmentMechanism extends OfbBlockMechanism {
    private int s;
    private byte[] keystream;

    /**
     * s is the segment size in bytes, 1..block size. keystream holds a full block, but each call
     * uses only its first s bytes.
     */
    OfbSegmentMechanism(AbstractModeCipher blockcipher, int s) {
        super(blockcipher);
        this.s = s;
        keystream = new byte[blockcipher.getBlockSize()];

    }

    @Override
    void encryptBlock(byte[] in, int index, byte[] out, int outOffset) {

        cipher.encrypt(register, 0, keystream, 0);
        //now keystream is the output  E_ENC(register)

        for ( int i = 0; i < s ; i++) {
            out[outOffset+i] = (byte) (in[index + i] ^ keystream[i]);
        }

        // The feedback is keystream, not ciphertext, so decryption repeats these steps exactly.
        // E.g. with block 8 and s 2, register bytes 2..7 are kept and keystream bytes 0..1 are
        // appended.
        int rest = cipher.getBlockSize() - s;

        //shift the register left by s bytes
        CryptoUtils.arraycopy(register, s, register, 0, rest);
        //copy E_ENC(register) to the last s bytes in the register
        CryptoUtils.arraycopy(keystream, 0, register, rest, s);

    }

    @Override
    void decryptBlock(byte[] in, int index, byte[] out, int outOffset) {

        cipher.encrypt(register, 0, keystream, 0);

        for ( int i = 0; i < s; i++) {
            out[outOffset+i] = (byte) (in[index + i] ^ keystream[i]);
        }

        int rest = cipher.getBlockSize() - s;

        //shift the register left by s bytes
        CryptoUtils.arraycopy(register, s, register, 0, rest);
        //copy E_ENC(register) to the last s bytes in the register
        CryptoUtils.arraycopy(keystream, 0, register, rest, s);
    }

}

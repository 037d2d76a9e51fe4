/*
 * Computes MD5 digests in Java behind the JCA MessageDigest interface. engineUpdate keeps partial
 * input in a 64-byte buffer and passes each full block to processBlock, which folds it into the
 * four-word state. byteCount records the total length, so both the buffer fill level and the final
 * length come from it. The two engineDigest methods call padAndProcess to add padding and the bit
 * length, write the state words low byte first, and then call engineReset. Every digest output
 * therefore ends the current message and leaves the object ready for a new one.
 */
package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;

import java.security.DigestException;
import java.security.MessageDigest;

public class MD5 extends MessageDigest {

    /**
     * 0x80 followed by zeros: padAndProcess takes the first byte as the marker placed after the
     * message and the rest as a source of zero bytes.
     */
    private static final byte[] PADDING = { (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Holds the current incomplete block; only positions 0 to (byteCount & 63) - 1 carry message
     * bytes.
     */
    private byte[] buffer = new byte[64];
    /**
     * Bytes fed since the last reset; its low six bits give the buffer fill level, and
     * padAndProcess shifts it left by three to get the bit length.
     */
    private long byteCount;
    /**
     * The four 32-bit chaining words; processBlock adds into them and the digest methods read them
     * out.
     */
    private int[] state = new int[4];

    public MD5() {
        super(AlgorithmID.MessageDigestAlgs.md5.getJCAAlgName());
        // The new arrays hold only zeros, so the starting state must be loaded here before any
        // update.
        engineReset();
    }

    /**
     * Absorbs input in three phases: top up a partly filled buffer, compress whole blocks straight
     * from the caller's array, then buffer the tail. A null array or zero length returns at once,
     * with no bounds check.
     */
    protected final void engineUpdate(byte[] input, int offset, int length) {
        int remaining;
        SecurityEngine.assertCryptoOperationsAllowed();
        if (!(input == null || length == 0)) {
            // The offset + length < 0 test catches int overflow when both values are large and
            // positive.
            if (offset < 0 || offset > input.length || length < 0 || offset + length < 0
                    || offset + length > input.length) {
                throw new IndexOutOfBoundsException();
            }
            // i is the fill level before this call; byteCount is advanced first, so the early
            // return below leaves the count already correct.
            int i = (int) (this.byteCount & 63);
            this.byteCount += (long) length;
            if (i != 0) {
                remaining = 64 - i;
                // Example: with 10 bytes buffered and length 20, remaining is 54, so all 20 bytes
                // go to buffer[10..29] and no block is compressed.
                if (remaining > length) {
                    CryptoUtils.arraycopy(input, offset, this.buffer, i, length);
                    i = 0;
                    remaining = i;
                    return;
                }
                // Example: with 60 bytes buffered and length 10, four bytes complete the block,
                // which is compressed, leaving 6 bytes at offset + 4 for the phases below.
                CryptoUtils.arraycopy(input, offset, this.buffer, i, remaining);
                processBlock(this.buffer, 0);
                offset += remaining;
                length -= remaining;
                remaining = 0;
            }
            // Count of whole blocks left: for length 130 this is 2, the loop runs twice, and 130 &
            // 63 = 2 tail bytes are then buffered.
            i = length >>> 6;
            while (true) {
                remaining = i;
                i = remaining - 1;
                if (i < 0) {
                    break;
                }
                // Blocks are read in place from input without first being copied into buffer.
                processBlock(input, offset);
                offset += 64;
            }
            // The tail always lands at buffer position 0 because any earlier partial block was
            // completed above.
            CryptoUtils.arraycopy(input, offset, this.buffer, 0, length & 63);
            i = 0;
            remaining = 0;
        }
    }

    protected final void engineUpdate(byte input) {
        // A one-element array sends single bytes through the same bounds, buffering and counting
        // path.
        engineUpdate(new byte[] { input }, 0, 1);
    }

    /**
     * Completes the MD5 hash computation.
     *
     * @return The 128-bit MD5 hash of the input.
     */
    protected final byte[] engineDigest() {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] digest = new byte[16];
        // Padding must come before state is read, because it compresses the last one or two
        // blocks.
        padAndProcess();
        // Each state word is written low byte first, A through D; a word 0x11223344 would give the
        // bytes 44 33 22 11.
        digest[0] = (byte) this.state[0];
        digest[1] = (byte) (this.state[0] >>> 8);
        digest[2] = (byte) (this.state[0] >>> 16);
        digest[3] = (byte) (this.state[0] >>> 24);
        digest[4] = (byte) this.state[1];
        digest[5] = (byte) (this.state[1] >>> 8);
        digest[6] = (byte) (this.state[1] >>> 16);
        digest[7] = (byte) (this.state[1] >>> 24);
        digest[8] = (byte) this.state[2];
        digest[9] = (byte) (this.state[2] >>> 8);
        digest[10] = (byte) (this.state[2] >>> 16);
        digest[11] = (byte) (this.state[2] >>> 24);
        digest[12] = (byte) this.state[3];
        digest[13] = (byte) (this.state[3] >>> 8);
        digest[14] = (byte) (this.state[3] >>> 16);
        digest[15] = (byte) (this.state[3] >>> 24);
        // The reset discards the finished state so that the next update starts a new message.
        engineReset();
        return digest;
    }

    /**
     * Writes the 16-byte digest into buf at offset and returns 16. A len below 16 or a negative
     * offset throws DigestException before padding runs, so the pending message is kept after
     * those failures.
     */
    protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
        SecurityEngine.assertCryptoOperationsAllowed();
        int digestLen = 16;
        if (len < 16) {
            throw new DigestException(
                    "The alloted number of bytes in the output buffer is not enough to store the digest; Required: "
                            + 16 + ", Found: " + len + " (This implementation does not support partial digests");
        } else if (offset < 0) {
            throw new DigestException(
                    "Negative output offset encountered; the offset into the output buffer cannot be negative");
        } else {
            // Uses the same padding, low-byte-first output and reset as the array-returning
            // engineDigest.
            padAndProcess();
            buf[offset + 0] = (byte) this.state[0];
            buf[offset + 1] = (byte) (this.state[0] >>> 8);
            buf[offset + 2] = (byte) (this.state[0] >>> 16);
            buf[offset + 3] = (byte) (this.state[0] >>> 24);
            buf[offset + 4] = (byte) this.state[1];
            buf[offset + 5] = (byte) (this.state[1] >>> 8);
            buf[offset + 6] = (byte) (this.state[1] >>> 16);
            buf[offset + 7] = (byte) (this.state[1] >>> 24);
            buf[offset + 8] = (byte) this.state[2];
            buf[offset + 9] = (byte) (this.state[2] >>> 8);
            buf[offset + 10] = (byte) (this.state[2] >>> 16);
            buf[offset + 11] = (byte) (this.state[2] >>> 24);
            buf[offset + 12] = (byte) this.state[3];
            buf[offset + 13] = (byte) (this.state[3] >>> 8);
            buf[offset + 14] = (byte) (this.state[3] >>> 16);
            buf[offset + 15] = (byte) (this.state[3] >>> 24);
            digestLen = 16;
            engineReset();
            return digestLen;
        }
    }

    /**
     * Resets the MD5 algorithm for the next digest computation.
     */
    protected final void engineReset() {
        // Refills buffer from PADDING so no bytes of the earlier message remain, zeroes the count
        // and loads the MD5 initial chaining values.
        System.arraycopy(PADDING, 0, this.buffer, 0, 64);
        this.byteCount = 0;
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
    }

    protected final int engineGetDigestLength() {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The digest size is a constant 16 bytes, whatever the input.
        return 16;
    }

    /**
     * Completes the message in buffer and compresses it; it changes buffer and state but not
     * byteCount, and both callers reset afterwards.
     */
    private void padAndProcess() {
        // Appends 0x80 at the first free byte. If that leaves more than 56 bytes used, the 8-byte
        // length no longer fits, so the block is zero-filled, compressed, and padding continues in
        // a fresh block. For example, byteCount 60 gives nextPos = 61, which needs two blocks, while
        // byteCount 55 gives nextPos = 56, which fits in one.
        int bufferPos = (int) (this.byteCount & 63);
        int nextPos = bufferPos + 1;
        this.buffer[bufferPos] = PADDING[0];
        if (nextPos > 56) {
            // Zero-fills the rest of the overflowing block before compressing it; for nextPos 61
            // this copies 3 zeros into positions 61..63.
            CryptoUtils.arraycopy(PADDING, 1, this.buffer, nextPos, 64 - nextPos);
            processBlock(this.buffer, 0);
            nextPos = 0;
        }
        // Zeros positions up to 55 and leaves 56..63 for the length; when nextPos is already 56
        // the copy length is 0.
        CryptoUtils.arraycopy(PADDING, 1, this.buffer, nextPos, 56 - nextPos);
        bufferPos = 0;
        nextPos = 0;
        // Shifting by three turns bytes into bits, dropping the top three bits, so the length is
        // kept modulo 2^64 bits. It is stored low byte first; byteCount 3 gives 24 in buffer[56]
        // and zeros in 57..63.
        long bitCount = this.byteCount << 3;
        this.buffer[56] = (byte) ((int) bitCount);
        this.buffer[57] = (byte) ((int) (bitCount >>> 8));
        this.buffer[58] = (byte) ((int) (bitCount >>> 16));
        this.buffer[59] = (byte) ((int) (bitCount >>> 24));
        this.buffer[60] = (byte) ((int) (bitCount >>> 32));
        this.buffer[61] = (byte) ((int) (bitCount >>> 40));
        this.buffer[62] = (byte) ((int) (bitCount >>> 48));
        this.buffer[63] = (byte) ((int) (bitCount >>> 56));
        bitCount = 0;
        processBlock(this.buffer, 0);
    }

    // MD5 compression function over one 64-byte block
    private final void processBlock(byte[] block, int offset) {
        // The steps work on local copies, which are added back into state only at the end.
        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];
        int wordIndex = offset;
        // Words are read little-endian. The top byte needs no mask because << 24 shifts its sign
        // extension out, so the result equals the masked form.
        int w0 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w1 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w2 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w3 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w4 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w5 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w6 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w7 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w8 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w9 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w10 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w11 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w12 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w13 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w14 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex += 4;
        int w15 = (block[wordIndex] & 255) | ((block[wordIndex + 1] & 255) << 8)
                | ((block[wordIndex + 2] & 255) << 16) | (block[wordIndex + 3] << 24);
        wordIndex = 0;
        // Round 1 takes words w0 to w15 in order with F = (b & c) | (~b & d), where x ^ -1 means
        // ~x. Each step adds F, a word and a constant, rotates left by 7, 12, 17 or 22 (written as
        // >>> 25 | << 7 and so on) and adds the next word along.
        a += (((b & c) | ((b ^ -1) & d)) + w0) - 680876936;
        a = b + ((a >>> 25) | (a << 7));
        d += (((a & b) | ((a ^ -1) & c)) + w1) - 389564586;
        d = a + ((d >>> 20) | (d << 12));
        c += (((d & a) | ((d ^ -1) & b)) + w2) + 606105819;
        c = d + ((c >>> 15) | (c << 17));
        b += (((c & d) | ((c ^ -1) & a)) + w3) - 1044525330;
        b = c + ((b >>> 10) | (b << 22));
        a += (((b & c) | ((b ^ -1) & d)) + w4) - 176418897;
        a = b + ((a >>> 25) | (a << 7));
        d += (((a & b) | ((a ^ -1) & c)) + w5) + 1200080426;
        d = a + ((d >>> 20) | (d << 12));
        c += (((d & a) | ((d ^ -1) & b)) + w6) - 1473231341;
        c = d + ((c >>> 15) | (c << 17));
        b += (((c & d) | ((c ^ -1) & a)) + w7) - 45705983;
        b = c + ((b >>> 10) | (b << 22));
        a += (((b & c) | ((b ^ -1) & d)) + w8) + 1770035416;
        a = b + ((a >>> 25) | (a << 7));
        d += (((a & b) | ((a ^ -1) & c)) + w9) - 1958414417;
        d = a + ((d >>> 20) | (d << 12));
        c += (((d & a) | ((d ^ -1) & b)) + w10) - 42063;
        c = d + ((c >>> 15) | (c << 17));
        b += (((c & d) | ((c ^ -1) & a)) + w11) - 1990404162;
        b = c + ((b >>> 10) | (b << 22));
        a += (((b & c) | ((b ^ -1) & d)) + w12) + 1804603682;
        a = b + ((a >>> 25) | (a << 7));
        d += (((a & b) | ((a ^ -1) & c)) + w13) - 40341101;
        d = a + ((d >>> 20) | (d << 12));
        c += (((d & a) | ((d ^ -1) & b)) + w14) - 1502002290;
        c = d + ((c >>> 15) | (c << 17));
        b += (((c & d) | ((c ^ -1) & a)) + w15) + 1236535329;
        b = c + ((b >>> 10) | (b << 22));
        // Round 2 uses G = (b & d) | (~d & c), which picks c bits where d is 0. The word index
        // starts at 1 and steps by 5 modulo 16 (1, 6, 11, 0, ...), with rotations 5, 9, 14 and 20.
        a += (((b & d) | ((d ^ -1) & c)) + w1) - 165796510;
        a = b + ((a >>> 27) | (a << 5));
        d += (((a & c) | ((c ^ -1) & b)) + w6) - 1069501632;
        d = a + ((d >>> 23) | (d << 9));
        c += (((d & b) | ((b ^ -1) & a)) + w11) + 643717713;
        c = d + ((c >>> 18) | (c << 14));
        b += (((c & a) | ((a ^ -1) & d)) + w0) - 373897302;
        b = c + ((b >>> 12) | (b << 20));
        a += (((b & d) | ((d ^ -1) & c)) + w5) - 701558691;
        a = b + ((a >>> 27) | (a << 5));
        d += (((a & c) | ((c ^ -1) & b)) + w10) + 38016083;
        d = a + ((d >>> 23) | (d << 9));
        c += (((d & b) | ((b ^ -1) & a)) + w15) - 660478335;
        c = d + ((c >>> 18) | (c << 14));
        b += (((c & a) | ((a ^ -1) & d)) + w4) - 405537848;
        b = c + ((b >>> 12) | (b << 20));
        a += (((b & d) | ((d ^ -1) & c)) + w9) + 568446438;
        a = b + ((a >>> 27) | (a << 5));
        d += (((a & c) | ((c ^ -1) & b)) + w14) - 1019803690;
        d = a + ((d >>> 23) | (d << 9));
        c += (((d & b) | ((b ^ -1) & a)) + w3) - 187363961;
        c = d + ((c >>> 18) | (c << 14));
        b += (((c & a) | ((a ^ -1) & d)) + w8) + 1163531501;
        b = c + ((b >>> 12) | (b << 20));
        a += (((b & d) | ((d ^ -1) & c)) + w13) - 1444681467;
        a = b + ((a >>> 27) | (a << 5));
        d += (((a & c) | ((c ^ -1) & b)) + w2) - 51403784;
        d = a + ((d >>> 23) | (d << 9));
        c += (((d & b) | ((b ^ -1) & a)) + w7) + 1735328473;
        c = d + ((c >>> 18) | (c << 14));
        b += (((c & a) | ((a ^ -1) & d)) + w12) - 1926607734;
        b = c + ((b >>> 12) | (b << 20));
        // Round 3 uses H = b ^ c ^ d. The word index starts at 5 and steps by 3 modulo 16, with
        // rotations 4, 11, 16 and 23.
        a += ((b ^ c) ^ d) + w5 - 378558;
        a = b + ((a >>> 28) | (a << 4));
        d += ((a ^ b) ^ c) + w8 - 2022574463;
        d = a + ((d >>> 21) | (d << 11));
        c += ((d ^ a) ^ b) + w11 + 1839030562;
        c = d + ((c >>> 16) | (c << 16));
        b += ((c ^ d) ^ a) + w14 - 35309556;
        b = c + ((b >>> 9) | (b << 23));
        a += ((b ^ c) ^ d) + w1 - 1530992060;
        a = b + ((a >>> 28) | (a << 4));
        d += ((a ^ b) ^ c) + w4 + 1272893353;
        d = a + ((d >>> 21) | (d << 11));
        c += ((d ^ a) ^ b) + w7 - 155497632;
        c = d + ((c >>> 16) | (c << 16));
        b += ((c ^ d) ^ a) + w10 - 1094730640;
        b = c + ((b >>> 9) | (b << 23));
        a += ((b ^ c) ^ d) + w13 + 681279174;
        a = b + ((a >>> 28) | (a << 4));
        d += ((a ^ b) ^ c) + w0 - 358537222;
        d = a + ((d >>> 21) | (d << 11));
        c += ((d ^ a) ^ b) + w3 - 722521979;
        c = d + ((c >>> 16) | (c << 16));
        b += ((c ^ d) ^ a) + w6 + 76029189;
        b = c + ((b >>> 9) | (b << 23));
        a += ((b ^ c) ^ d) + w9 - 640364487;
        a = b + ((a >>> 28) | (a << 4));
        d += ((a ^ b) ^ c) + w12 - 421815835;
        d = a + ((d >>> 21) | (d << 11));
        c += ((d ^ a) ^ b) + w15 + 530742520;
        c = d + ((c >>> 16) | (c << 16));
        b += ((c ^ d) ^ a) + w2 - 995338651;
        b = c + ((b >>> 9) | (b << 23));
        // Round 4 uses I = c ^ (b | ~d). The word index starts at 0 and steps by 7 modulo 16, with
        // rotations 6, 10, 15 and 21.
        a += (((b | (d ^ -1)) ^ c) + w0) - 198630844;
        a = b + ((a >>> 26) | (a << 6));
        d += (((a | (c ^ -1)) ^ b) + w7) + 1126891415;
        d = a + ((d >>> 22) | (d << 10));
        c += (((d | (b ^ -1)) ^ a) + w14) - 1416354905;
        c = d + ((c >>> 17) | (c << 15));
        b += (((c | (a ^ -1)) ^ d) + w5) - 57434055;
        b = c + ((b >>> 11) | (b << 21));
        a += (((b | (d ^ -1)) ^ c) + w12) + 1700485571;
        a = b + ((a >>> 26) | (a << 6));
        d += (((a | (c ^ -1)) ^ b) + w3) - 1894986606;
        d = a + ((d >>> 22) | (d << 10));
        c += (((d | (b ^ -1)) ^ a) + w10) - 1051523;
        c = d + ((c >>> 17) | (c << 15));
        b += (((c | (a ^ -1)) ^ d) + w1) - 2054922799;
        b = c + ((b >>> 11) | (b << 21));
        a += (((b | (d ^ -1)) ^ c) + w8) + 1873313359;
        a = b + ((a >>> 26) | (a << 6));
        d += (((a | (c ^ -1)) ^ b) + w15) - 30611744;
        d = a + ((d >>> 22) | (d << 10));
        c += (((d | (b ^ -1)) ^ a) + w6) - 1560198380;
        c = d + ((c >>> 17) | (c << 15));
        b += (((c | (a ^ -1)) ^ d) + w13) + 1309151649;
        b = c + ((b >>> 11) | (b << 21));
        a += (((b | (d ^ -1)) ^ c) + w4) - 145523070;
        a = b + ((a >>> 26) | (a << 6));
        d += (((a | (c ^ -1)) ^ b) + w11) - 1120210379;
        d = a + ((d >>> 22) | (d << 10));
        c += (((d | (b ^ -1)) ^ a) + w2) + 718787259;
        c = d + ((c >>> 17) | (c << 15));
        // This step's rotate by 21 and its addition of c are not assigned to b but folded into the
        // state[1] update below.
        b += (((c | (a ^ -1)) ^ d) + w9) - 343485551;
        // Each working word is added to its chaining word, wrapping modulo 2^32 like all int
        // arithmetic here.
        this.state[0] = this.state[0] + a;
        this.state[1] = this.state[1] + (c + ((b >>> 11) | (b << 21)));
        this.state[2] = this.state[2] + c;
        this.state[3] = this.state[3] + d;
        a = 0;
        b = 0;
        c = 0;
        d = 0;
    }
}

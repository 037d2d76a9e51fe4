/*
 * Computes SHA-1 digests as a JCA MessageDigest. engineUpdate hands each complete 64-byte block to
 * processBlock and keeps any trailing partial block in buffer. processBlock folds one block into
 * the five-word state through 80 rounds. engineDigest calls padMessage to append the marker byte,
 * zero fill and the 64-bit bit length, writes state out big-endian as 20 bytes, and then calls
 * engineReset, so each digest read starts a fresh computation. byteCount, buffer and state are
 * mutable instance fields shared by all these methods, and nothing here synchronizes access to
 * them.
 */
package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.util.CryptoUtils;

import java.security.DigestException;
import java.security.MessageDigest;

/**
 * An implementation of the SHA-1 digest function.
 *
 * @see MessageDigest
 * @see java.security.MessageDigestSpi
 * @see java.security.Provider
 */
public class SHA1 extends MessageDigest {

  /**
   * Create a new SHA-1 digest.  The digest is reset automatically each time a result is read.
   */
  public SHA1() {
    // Field initializers run right after super returns, so buffer and state already exist when
    // engineReset runs. engineReset loads the initial chaining values, so a new object can be
    // updated at once.
    super(AlgorithmID.MessageDigestAlgs.id_sha1.getJCAAlgName());
    // Initialize the buffer to its starting value
    engineReset();
  }


  /**
   * Pad block for SHA-1.
   */
  private static final byte[] padding = {   -128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };


  /**
   * A buffer for data that belongs to an incomplete block between calls to {@link #engineUpdate engineUpdate}.
   */
  private byte[] buffer = new byte[64];


  /**
   * The number of bytes of input so far passed to the {@link #engineUpdate engineUpdate} method of this object.
   */
  private long byteCount;



  /**
   * The hash of the input bytes so far passed to the {@link #engineUpdate engineUpdate} method of this object.  Note (1)
   * that this is an intermediate value hash, covering only the complete 64 byte blocks processed so far, and (2) that
   * this value is NOT padded.  The padded correct hash value is available as the result of calling
   * {@link #engineDigest engineDigest}.
   */
  private int[] state = new int[5];


  /**
   * Add a byte to the cumulative hash.
   *
   * @param b  the input byte to add to the hash
   */
  protected final void engineUpdate(byte b) {
    // Wraps the byte in a new one-element array and reuses the array path, so single-byte updates
    // share the same buffering and counting logic, at the cost of one allocation per byte.
    byte[] tmp = new byte[1];
    tmp[0] = b;
    engineUpdate(tmp, 0, 1);
  }


  /**
   * Add a sequence of bytes to the cumulative hash.
   *
   * @param byteArray  input sequence of bytes, to be added to the hash
   * @param off        starting position in input of bytes to add to the hash
   * @param len        number of bytes to add to the hash
   */
  protected final void engineUpdate(byte[] byteArray, int off, int len) {

    // Runs before any field is touched, so if this check throws, the buffered bytes, byteCount and
    // state are left as they were.
    com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();

    // A null array or a zero length returns without touching state and before the range check, so
    // update(null, 5, 3) is a silent no-op rather than an exception.
    if ((byteArray != null) && (len != 0)) {

      // Check the range
      if ((off < 0) || (off > byteArray.length) ||
          (len < 0) || (off + len < 0) || (off + len > byteArray.length)) {
        // off + len < 0 catches int overflow: off = 10 with len = Integer.MAX_VALUE wraps to a
        // negative sum that the last test alone would miss. Nothing has been changed yet, because
        // byteCount is advanced only after these checks.
        throw new IndexOutOfBoundsException();
      }

      // byteCount & 63 equals byteCount mod 64, the number of bytes already waiting in buffer. It
      // must be read before byteCount grows on the next line.
      int position = (int) (byteCount & 63);                  // Position within block in buffer
      // The count advances by the whole len up front and the rest of the method only moves bytes,
      // so every path, including the early return, leaves byteCount matching the data stored or
      // hashed.
      byteCount += len;

      // With position 0 the buffer holds nothing pending, so input can go straight to whole-block
      // processing.
      if (position != 0) {                                    // Fill block in buffer with new data
        int room = 64 - position;
        // Example: position = 10 and len = 20 give room = 54 > 20, so the 20 bytes land at
        // buffer[10..29] and no block is complete yet.
        if (room > len) {                                    // No full block to process
          CryptoUtils.arraycopy(byteArray, off, buffer, position, len);
          return;
        }
        // Here room <= len, so the buffer is topped up to exactly 64 bytes and hashed, and off and
        // len then skip the bytes consumed. Example: 70 bytes seen before (position 6) and len 100
        // give room 58, leaving off advanced by 58 and len 42.
        CryptoUtils.arraycopy(byteArray, off, buffer, position, room);
        processBlock(buffer, 0);
        off += room;
        len -= room;
      }

      // For non-negative len, len >>> 6 is len / 64. Full blocks are hashed straight from the
      // caller's array without copying. In the running example, len 42 gives 0 blocks.
      int blockCount = len >>> 6;                             // Process whole 64-byte blocks directly from the input
      // Pre-decrementing and testing >= 0 runs the body exactly blockCount times, and not at all
      // when it is 0.
      while (--blockCount >= 0) {
        processBlock(byteArray, off);
        off += 64;
      }

      // len & 63 is what remains after the whole blocks. It goes to the start of buffer, which
      // holds nothing pending here because either position was 0 or the buffered block was just
      // hashed. Example: 42 bytes fill buffer[0..41], and the new byteCount 170 gives 170 & 63 =
      // 42, which matches.
      CryptoUtils.arraycopy(byteArray, off, buffer, 0, len & 63);    // Leftovers are saved in the buffer
    }
  }


  /**
   * Pad the buffered input (see {@link #padMessage padMessage}), finish the hash and return it.  The digest is then
   * reset.
   */
  protected final byte[] engineDigest() {

    com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();

    // padMessage hashes the final one or two blocks, so afterwards state holds the complete hash.
    // It also turns byteCount into a bit count, which is why engineReset must run before any
    // further update.
    padMessage();

    // Each 32-bit state word is written most significant byte first: word 0 into bytes 0-3,
    // through word 4 into bytes 16-19. Example: the word 0x67452301 becomes bytes 0x67, 0x45,
    // 0x23, 0x01.
    byte[] digest = new byte[20];
    int state0 = state[0];
    digest[0] = (byte) (state0 >>> 24);
    digest[1] = (byte) (state0 >>> 16);
    digest[2] = (byte) (state0 >>> 8);
    digest[3] = (byte) state0;
    int state1 = state[1];
    digest[4] = (byte) (state1 >>> 24);
    digest[5] = (byte) (state1 >>> 16);
    digest[6] = (byte) (state1 >>> 8);
    digest[7] = (byte) state1;
    int state2 = state[2];
    digest[8] = (byte) (state2 >>> 24);
    digest[9] = (byte) (state2 >>> 16);
    digest[10] = (byte) (state2 >>> 8);
    digest[11] = (byte) state2;
    int state3 = state[3];
    digest[12] = (byte) (state3 >>> 24);
    digest[13] = (byte) (state3 >>> 16);
    digest[14] = (byte) (state3 >>> 8);
    digest[15] = (byte) state3;
    int state4 = state[4];
    digest[16] = (byte) (state4 >>> 24);
    digest[17] = (byte) (state4 >>> 16);
    digest[18] = (byte) (state4 >>> 8);
    digest[19] = (byte) state4;


    // Reset the buffer to its starting value
    engineReset();

    // A new array is allocated on each call and state has already been reset, so a second call
    // with no updates in between returns the hash of empty input.
    return digest;
  }


  /**
   * Add a completed, padded buffer and store the result.
   * @param outputBuffer
   *            Array in which to store the digest
   * @param offset
   *            Offset into outputBuffer where the digest is stored.
   * @param length
   *            The number of bytes within outputBuffer allotted for the digest. Unlike the
   *            java.security.MessageDigest.digest(byte[], int, int), this implementation
   *            does not support partial digests.
   * @return The number of bytes placed into outputBuffer (always 20)
   * @throws DigestException
   *             if length is less than 20 or if the offset is negative.
   */
  protected int engineDigest(byte[] outputBuffer, int offset, int length)
      throws DigestException{

    // Both argument checks below come before padMessage, so a rejected call leaves the pending
    // input in place and the caller can retry with a larger allotment.
    com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();

    // A length below 20 is refused outright instead of writing a truncated digest.
    if(length < 20)
      throw new DigestException(
        "The alloted number of bytes in the output buffer is not enough to store the digest; Required: 20, Found: " +
        length +
        " (This implementation does not support partial digests"
      );

    // A negative offset is reported as a DigestException before any byte is written or any state
    // changes.
    if(offset<0)
      throw new DigestException("Negative output offset encountered; the offset into the output buffer cannot be negative");

    // Same finalization as the no-argument engineDigest: pad, write big-endian, reset.
    padMessage();

    // Uses the same big-endian order as the array-returning form, starting at
    // outputBuffer[offset]. Only the 20 bytes from offset to offset + 19 are written; the rest of
    // the allotted length is left untouched.
    int state0 = state[0];
    outputBuffer[offset] = (byte) (state0 >>> 24);
    outputBuffer[offset+1] = (byte) (state0 >>> 16);
    outputBuffer[offset+2] = (byte) (state0 >>> 8);
    outputBuffer[offset+3] = (byte) state0;
    int state1 = state[1];
    outputBuffer[offset+4] = (byte) (state1 >>> 24);
    outputBuffer[offset+5] = (byte) (state1 >>> 16);
    outputBuffer[offset+6] = (byte) (state1 >>> 8);
    outputBuffer[offset+7] = (byte) state1;
    int state2 = state[2];
    outputBuffer[offset+8] = (byte) (state2 >>> 24);
    outputBuffer[offset+9] = (byte) (state2 >>> 16);
    outputBuffer[offset+10] = (byte) (state2 >>> 8);
    outputBuffer[offset+11] = (byte) state2;
    int state3 = state[3];
    outputBuffer[offset+12] = (byte) (state3 >>> 24);
    outputBuffer[offset+13] = (byte) (state3 >>> 16);
    outputBuffer[offset+14] = (byte) (state3 >>> 8);
    outputBuffer[offset+15] = (byte) state3;
    int state4 = state[4];
    outputBuffer[offset+16] = (byte) (state4 >>> 24);
    outputBuffer[offset+17] = (byte) (state4 >>> 16);
    outputBuffer[offset+18] = (byte) (state4 >>> 8);
    outputBuffer[offset+19] = (byte) state4;

    // reset the buffer to its starting value
    engineReset();

    // Always 20 whatever length was allotted; a 64-byte allotment still receives only 20 bytes.
    return 20;

  }


  /**
   * Reset the digest, so a new set of data can be digested.
   */
  protected final void engineReset() {


    // Reset the buffer to its starting value
    System.arraycopy(padding, 0, buffer, 0, 64);
    // Clearing the count makes the next engineUpdate start at buffer position 0 and padMessage
    // count only new input.
    byteCount = 0;

    // These are the five SHA-1 initial chaining values. Each hash starts from them, and
    // processBlock adds each block's result onto them.
    state[0] = 0x67452301;
    state[1] = 0xEFCDAB89;
    state[2] = 0x98BADCFE;
    state[3] = 0x10325476;
    state[4] = 0xC3D2E1F0;

  }


  /**
   * Get the length in bytes of the SHA-1 digest.
   *
   * @return  the length in bytes of the SHA-1 digest (always 20)
   */
  protected final int engineGetDigestLength() {

    // 20 bytes is the five 32-bit state words.
    com.solrator.toolkit.security.fips.SecurityEngine.assertCryptoOperationsAllowed();

    return 20;
  }


  /**
   * Pad the buffer for SHA-1.  The buffer will be completed to an integral number of 64 byte blocks.  The length of
   * the input data in bits is appended at the end of the buffer as a 64 bit big-endian integer.
   */
  private void padMessage() {

    // This is the number of message bytes in the final partial block, from 0 to 63. It never
    // reaches 64, because engineUpdate hashes the buffer as soon as it fills.
    int position = (int)(byteCount & 63);
    // padding[0] is the 0x80 byte, a 1 bit followed by seven zero bits, placed right after the
    // last message byte.
    buffer[position++] = padding[0];              // Leading one bit
    // Bytes 56..63 are reserved for the bit length. If the marker pushes position past 56, the
    // length cannot fit, so the rest of this block is zero-filled and hashed and padding continues
    // in a fresh block. Example: with 60 buffered bytes the marker goes at 60, position 61 > 56,
    // zeros fill 61..63, the block is hashed and position becomes 0. With 55 bytes the marker
    // lands at 55, position 56 is not above 56, and the length fits in the same block.
    if (position > 56) {                          // Is there enough room for padding?
      CryptoUtils.arraycopy(padding, 1, buffer, position, 64 - position);
      processBlock(buffer, 0);
      position = 0;
    }
    // Zero-fills from position up to byte 55, because padding[1..] are all zero. With position 56
    // this copies nothing.
    CryptoUtils.arraycopy(padding, 1, buffer, position, 56 - position);
    // Multiplies by 8 to turn bytes into bits. This overwrites byteCount, so padMessage must run
    // only once before engineReset.
    byteCount <<= 3;
    // The bit length goes big-endian into the last 8 bytes. Example: 3 input bytes give 24 bits,
    // so buffer[63] = 24 and buffer[56..62] = 0.
    buffer[56] = (byte) (byteCount >>> 56);
    buffer[57] = (byte) (byteCount >>> 48);
    buffer[58] = (byte) (byteCount >>> 40);
    buffer[59] = (byte) (byteCount >>> 32);
    buffer[60] = (byte) (byteCount >>> 24);
    buffer[61] = (byte) (byteCount >>> 16);
    buffer[62] = (byte) (byteCount >>> 8);
    buffer[63] = (byte) byteCount;
    // This is the final compression; afterwards state holds the finished hash.
    processBlock(buffer, 0);
  }


  /**
   * Process one 64 byte block of data for SHA-1.  Update the cumulative resultant hash.
   *
   * @param data    array containing the block to be processed
   * @param offset  offset within the array to block to be processed
   */
  private final void processBlock(byte[] data, int offset) {

    // Reads exactly 64 bytes from data[offset] onward. Callers pass either buffer at 0 or the
    // caller's array at a block boundary that engineUpdate has already range-checked.
    int temp;
    int H0, H1, H2, H3, H4;
    int a, b, c, d, e;

    // The rounds work on local copies; state is written only at the end, once the last round's
    // values are added.
    H0 = state[0];
    H1 = state[1];
    H2 = state[2];
    H3 = state[3];
    H4 = state[4];
    a = H0;
    b = H1;
    c = H2;
    d = H3;
    e = H4;

    // Each word is four bytes, big-endian. The first byte needs no & 0xff mask because shifting
    // left by 24 pushes its sign-extension bits out of the int. The other three are masked so
    // their sign extension cannot set high bits. Example: bytes 0x80, 0x01, 0x02, 0x03 give
    // 0x80010203.
    int w00 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w01 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w02 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w03 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w04 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w05 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w06 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w07 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w08 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w09 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w10 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w11 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w12 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w13 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w14 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));
    int w15 = (((int) data[offset++] <<24) | ((int) data[offset++]&0xff)<<16 | ((int) data[offset++]&0xff)<<8 | ((int) data[offset++]&0xff));


    // Rounds 0-19: choose function
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w00 + 0x5A827999;
    // The line above forms the round value: a rotated left by 5, plus the choose function of b, c
    // and d (c's bit where b's is 1, otherwise d's), plus e, the word and the round constant, with
    // int addition wrapping modulo 2^32. This line then shifts the registers. The order matters: e
    // takes d and c takes b rotated by 30 before d and b are overwritten.
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w01 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w02 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w03 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w04 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w05 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w06 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w07 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w08 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w09 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w10 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w11 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w12 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w13 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w14 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w15 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    // From round 16 on, no new input words are read. The 16 variables act as a ring: w[t] =
    // rotl1(w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16]), stored in the slot of w[t-16]. For t = 16 that
    // means w13, w08, w02 and w00, with the result back in w00. Rounds 16-19 still use the choose
    // function and its constant.
    temp = w00 ^ w13 ^ w08 ^ w02; w00 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w00 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w01 ^ w14 ^ w09 ^ w03; w01 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w01 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w02 ^ w15 ^ w10 ^ w04; w02 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w02 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w03 ^ w00 ^ w11 ^ w05; w03 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|(~b) & d) + e + w03 + 0x5A827999;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;


    // Rounds 20-39: parity function
    temp = w04 ^ w01 ^ w12 ^ w06; w04 = temp<<1 | temp>>>31;
    // Parity is b ^ c ^ d. This group of 20 rounds uses its own constant, and the ring schedule
    // keeps cycling through the same 16 variables.
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w04 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w05 ^ w02 ^ w13 ^ w07; w05 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w05 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w06 ^ w03 ^ w14 ^ w08; w06 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w06 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w07 ^ w04 ^ w15 ^ w09; w07 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w07 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w08 ^ w05 ^ w00 ^ w10; w08 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w08 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w09 ^ w06 ^ w01 ^ w11; w09 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w09 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w10 ^ w07 ^ w02 ^ w12; w10 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w10 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w11 ^ w08 ^ w03 ^ w13; w11 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w11 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w12 ^ w09 ^ w04 ^ w14; w12 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w12 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w13 ^ w10 ^ w05 ^ w15; w13 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w13 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w14 ^ w11 ^ w06 ^ w00; w14 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w14 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w15 ^ w12 ^ w07 ^ w01; w15 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w15 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w00 ^ w13 ^ w08 ^ w02; w00 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w00 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w01 ^ w14 ^ w09 ^ w03; w01 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w01 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w02 ^ w15 ^ w10 ^ w04; w02 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w02 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w03 ^ w00 ^ w11 ^ w05; w03 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w03 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w04 ^ w01 ^ w12 ^ w06; w04 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w04 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w05 ^ w02 ^ w13 ^ w07; w05 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w05 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w06 ^ w03 ^ w14 ^ w08; w06 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w06 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w07 ^ w04 ^ w15 ^ w09; w07 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w07 + 0x6ED9EBA1;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;


    // Rounds 40-59: majority function
    temp = w08 ^ w05 ^ w00 ^ w10; w08 = temp<<1 | temp>>>31;
    // Majority sets each bit that is set in at least two of b, c and d.
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w08 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w09 ^ w06 ^ w01 ^ w11; w09 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w09 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w10 ^ w07 ^ w02 ^ w12; w10 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w10 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w11 ^ w08 ^ w03 ^ w13; w11 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w11 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w12 ^ w09 ^ w04 ^ w14; w12 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w12 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w13 ^ w10 ^ w05 ^ w15; w13 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w13 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w14 ^ w11 ^ w06 ^ w00; w14 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w14 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w15 ^ w12 ^ w07 ^ w01; w15 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w15 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w00 ^ w13 ^ w08 ^ w02; w00 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w00 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w01 ^ w14 ^ w09 ^ w03; w01 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w01 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w02 ^ w15 ^ w10 ^ w04; w02 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w02 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w03 ^ w00 ^ w11 ^ w05; w03 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w03 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w04 ^ w01 ^ w12 ^ w06; w04 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w04 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w05 ^ w02 ^ w13 ^ w07; w05 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w05 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w06 ^ w03 ^ w14 ^ w08; w06 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w06 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w07 ^ w04 ^ w15 ^ w09; w07 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w07 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w08 ^ w05 ^ w00 ^ w10; w08 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w08 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w09 ^ w06 ^ w01 ^ w11; w09 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w09 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w10 ^ w07 ^ w02 ^ w12; w10 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w10 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w11 ^ w08 ^ w03 ^ w13; w11 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b & c|b & d|c & d) + e + w11 + 0x8F1BBCDC;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;


    // Rounds 60-79: parity function
    temp = w12 ^ w09 ^ w04 ^ w14; w12 = temp<<1 | temp>>>31;
    // Same parity function as rounds 20-39, but with the fourth constant.
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w12 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w13 ^ w10 ^ w05 ^ w15; w13 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w13 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w14 ^ w11 ^ w06 ^ w00; w14 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w14 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w15 ^ w12 ^ w07 ^ w01; w15 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w15 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w00 ^ w13 ^ w08 ^ w02; w00 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w00 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w01 ^ w14 ^ w09 ^ w03; w01 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w01 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w02 ^ w15 ^ w10 ^ w04; w02 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w02 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w03 ^ w00 ^ w11 ^ w05; w03 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w03 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w04 ^ w01 ^ w12 ^ w06; w04 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w04 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w05 ^ w02 ^ w13 ^ w07; w05 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w05 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w06 ^ w03 ^ w14 ^ w08; w06 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w06 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w07 ^ w04 ^ w15 ^ w09; w07 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w07 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w08 ^ w05 ^ w00 ^ w10; w08 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w08 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w09 ^ w06 ^ w01 ^ w11; w09 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w09 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w10 ^ w07 ^ w02 ^ w12; w10 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w10 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w11 ^ w08 ^ w03 ^ w13; w11 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w11 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w12 ^ w09 ^ w04 ^ w14; w12 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w12 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w13 ^ w10 ^ w05 ^ w15; w13 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w13 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    temp = w14 ^ w11 ^ w06 ^ w00; w14 = temp<<1 | temp>>>31;
    temp = (a<<5 | a>>>27) + (b ^ c ^ d) + e + w14 + 0xCA62C1D6;
    e = d; d = c; c = (b << 30 | b >>> 2); b = a; a = temp;

    // The last round is folded into the state update
    temp = w15 ^ w12 ^ w07 ^ w01; w15 = temp<<1 | temp>>>31;
    // The 80th round is not shifted into the registers. Its value is added directly to state[0],
    // and the other words get what the shift would have produced: new b = a, new c = b rotated by
    // 30, new d = c, new e = d. Adding onto the previous state modulo 2^32 chains this block onto
    // the earlier ones.
    state[0] += (a<<5 | a>>>27) + (b ^ c ^ d) + e + w15 + 0xCA62C1D6;
    state[1] += a;
    state[2] += (b << 30 | b >>> 2);
    state[3] += c;
    state[4] += d;


  }
}

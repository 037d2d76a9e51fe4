/*
 * Holds a non-negative integer as 32-bit words and changes it in place. The integer is built from
 * big-endian bytes, and the code can subtract a small signed value with borrow or carry, halve it,
 * and test it for zero, one, oddness and bit length. EcArithmetic.toNaf uses these steps to use up
 * the value as it recodes it into signed digits.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.util.CryptoUtils;

/**
 * A limited big integer arithmetic class for recoding big input integers. This
 * class depends on the CryptoUtils class.
 * 
 * @see com.solrator.toolkit.util.CryptoUtils
 * @see EcArithmetic#toNaf(UnsignedBigInteger)
 */
final class UnsignedBigInteger {

    
    /**
     * Least significant word first: words[0] holds the low 32 bits. The length is fixed at
     * construction, so a carry past the top word throws rather than growing the array.
     */
    int[] words;
    

    // constructor

    UnsignedBigInteger(byte[] bytes) {
    
        try {
            if (bytes == null) {
                throw new IllegalArgumentException("The byte representation of an unsigned big integer cannot be null");
            }
    
            if (bytes.length == 0) {
                throw new IllegalArgumentException("The byte representation of an unsigned big must contain at least one byte; found zero bytes");
            }
    
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid unsigned big integer; bad byte representation", e);
        }
    
    
        // Rounds the byte count up to whole words; for example, 5 bytes give (5 + 3) >> 2 = 2
        // words.
        words = new int[(bytes.length + 3) >> 2];
    
    
        int bytei = bytes.length - 1;
        int wordi = 0;
    
        // Packs four bytes at a time, starting from the least significant end. It stops with bytei
        // in 0..3, so the last 1 to 4 leading bytes go into the top word. For example, 5 bytes put
        // bytes 1..4 into words[0] and byte 0 into words[1].
        while (bytei > 3) {
            words[wordi] = bytes[bytei - 3] << 24 | (bytes[bytei - 2] & 0xFF) << 16 | (bytes[bytei - 1] & 0xFF) << 8 | bytes[bytei] & 0xFF;
    
            bytei -= 4;
    
            wordi += 1;
        }
    
        if (bytei == 0) {
            words[wordi++] = bytes[bytei] & 0xFF;
    
        } else if (bytei == 1) {
            words[wordi++] = (bytes[bytei - 1] & 0xFF) << 8 | bytes[bytei] & 0xFF;
    
        } else if (bytei == 2) {
            words[wordi++] = (bytes[bytei - 2] & 0xFF) << 16 | (bytes[bytei - 1] & 0xFF) << 8 | bytes[bytei] & 0xFF;
    
        } else {
            words[wordi++] = bytes[bytei - 3] << 24 | (bytes[bytei - 2] & 0xFF) << 16 | (bytes[bytei - 1] & 0xFF) << 8 | bytes[bytei] & 0xFF;
        }
    }
    

    void subtract(int i) {
    
        long l;
    
        // A negative i adds instead of subtracting. l >> 32 is the signed carry (+1) or borrow
        // (-1) that moves up through the words. For example, words[0] = 3 and i = 5 give
        // 0xFFFFFFFE with a borrow of -1 taken from words[1].
        words[0] = (int) (l = (words[0] & 0xFFFFFFFFL) - i);
        int j = 1;
    
        while (l >> 32 != 0L) {
            if (j == words.length) {
                throw new ArithmeticException("Overflow; a borrow or carry occurred that caused overflow" //
                                              + " (absolute value of operand is too large)");
            }
            words[j] = (int) (l = (words[j] & 0xFFFFFFFFL) + (l >> 32));
            j++;
        }
    }
    

    /**
     * Shifts right one bit. The low bit of each higher word becomes the top bit of the word below
     * it.
     */
    void halve() {
    
        int h;
    
        int i = words.length - 1;
    
        if (i == 0) {
            words[0] >>>= 1;
            return;
        }
        int j = words[i];
        words[i] = j >>> 1;
        int k = 0;
        i--;
    
        while (i > 0) {
            h = words[i];
            words[i] = j << 31 | h >>> 1;
            j = h;
            i--;
        }
    
        words[0] = j << 31 | words[0] >>> 1;
    }
    

    boolean isZero() {
    
        int i = words.length - 1;
    
        while (i > 0) {
            if (words[i] != 0) {
                return false;
            }
            i--;
        }
    
        return words[0] == 0;
    }
    

    boolean isOne() {
    
        int i = words.length - 1;
    
        while (i > 0) {
            if (words[i] != 0) {
                return false;
            }
            i--;
        }
    
        return words[0] == 1;
    }
    

    boolean isOdd() {
        return (words[0] & 1) != 0;
    }
    

    /**
     * Adds 32 bits for each word below the highest nonzero word.
     */
    int bitLength() {
    
        int i = words.length - 1;
    
        while (i > 0) {
            if (words[i] != 0) {
                return CryptoUtils.bitLength(words[i]) + (i << 5);
            }
            i--;
        }
    
        return CryptoUtils.bitLength(words[0]);
    }
    

    void clear() {
        for (int i = words.length - 1; i >= 0; i--) {
            words[i] = 0;
        }
    }
}

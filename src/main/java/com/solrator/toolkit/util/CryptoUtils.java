package com.solrator.toolkit.util;

import com.solrator.toolkit.security.provider.Entrust;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

/**
 * This class is collection of general utility methods.
 */
public final class CryptoUtils {

   // :description: tables of values with building blocks for bit manipulation funcitons
   private static int[] bitCountTable = { 0x00, 0x01, 0x01, 0x02,
				       0x01, 0x02, 0x02, 0x03,
				       0x01, 0x02, 0x02, 0x03,
				       0x02, 0x03, 0x03, 0x04 };


   private CryptoUtils() {}

    /**
     * Same contract as System.arraycopy, but copies of up to 10 bytes are done element by element.
     * A length of zero or less copies nothing and does not throw, unlike System.arraycopy for a
     * negative length. Out-of-range indices still throw ArrayIndexOutOfBoundsException, possibly
     * after some bytes were written.
     */
    public static void arraycopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {

        if (length > 10) {
            System.arraycopy(src, srcPos, dest, destPos, length);
            return;
        }

        if (length == 1) {
            dest[destPos] = src[srcPos];
            return;
        }
        if (length == 2) {
            dest[destPos] = src[srcPos];
            dest[destPos + 1] = src[srcPos + 1];
            return;
        }
        if (length == 3) {
            dest[destPos] = src[srcPos];
            dest[destPos + 1] = src[srcPos + 1];
            dest[destPos + 2] = src[srcPos + 2];
            return;
        }
        if (length == 4) {
            dest[destPos] = src[srcPos];
            dest[destPos + 1] = src[srcPos + 1];
            dest[destPos + 2] = src[srcPos + 2];
            dest[destPos + 3] = src[srcPos + 3];
            return;
        }
        if (length == 5) {
            dest[destPos] = src[srcPos];
            dest[destPos + 1] = src[srcPos + 1];
            dest[destPos + 2] = src[srcPos + 2];
            dest[destPos + 3] = src[srcPos + 3];
            dest[destPos + 4] = src[srcPos + 4];
            return;
        }
        if (length == 6) {
            dest[destPos] = src[srcPos];
            dest[destPos + 1] = src[srcPos + 1];
            dest[destPos + 2] = src[srcPos + 2];
            dest[destPos + 3] = src[srcPos + 3];
            dest[destPos + 4] = src[srcPos + 4];
            dest[destPos + 5] = src[srcPos + 5];
            return;
        }
        if (length == 7) {
            dest[destPos] = src[srcPos];
            dest[destPos + 1] = src[srcPos + 1];
            dest[destPos + 2] = src[srcPos + 2];
            dest[destPos + 3] = src[srcPos + 3];
            dest[destPos + 4] = src[srcPos + 4];
            dest[destPos + 5] = src[srcPos + 5];
            dest[destPos + 6] = src[srcPos + 6];
            return;
        }
        if (length == 8) {
            dest[destPos] = src[srcPos];
            dest[destPos + 1] = src[srcPos + 1];
            dest[destPos + 2] = src[srcPos + 2];
            dest[destPos + 3] = src[srcPos + 3];
            dest[destPos + 4] = src[srcPos + 4];
            dest[destPos + 5] = src[srcPos + 5];
            dest[destPos + 6] = src[srcPos + 6];
            dest[destPos + 7] = src[srcPos + 7];
            return;
        }
        if (length == 9) {
            dest[destPos] = src[srcPos];
            dest[destPos + 1] = src[srcPos + 1];
            dest[destPos + 2] = src[srcPos + 2];
            dest[destPos + 3] = src[srcPos + 3];
            dest[destPos + 4] = src[srcPos + 4];
            dest[destPos + 5] = src[srcPos + 5];
            dest[destPos + 6] = src[srcPos + 6];
            dest[destPos + 7] = src[srcPos + 7];
            dest[destPos + 8] = src[srcPos + 8];
            return;
        }
        if (length == 10) {
            dest[destPos] = src[srcPos];
            dest[destPos + 1] = src[srcPos + 1];
            dest[destPos + 2] = src[srcPos + 2];
            dest[destPos + 3] = src[srcPos + 3];
            dest[destPos + 4] = src[srcPos + 4];
            dest[destPos + 5] = src[srcPos + 5];
            dest[destPos + 6] = src[srcPos + 6];
            dest[destPos + 7] = src[srcPos + 7];
            dest[destPos + 8] = src[srcPos + 8];
            dest[destPos + 9] = src[srcPos + 9];
            return;
        }
    }


	/**
	 * Extracts the positive magnitude of a BigInteger into a big-endian
	 * ASN.1 INTEGER primitive content octet array, i.e. sign is
	 * dropped and extra byte removed if the MSB is set.
	 */
	public static byte[] getMagnitude( BigInteger bi )
	{
		byte[]			arrayReturn;
		int			outLen;
		byte[]			bArray;
		int			len;

		// A negative value is replaced by its absolute value. Zero is encoded as one zero byte,
		// matching getMagnitudeSize.
		switch( bi.signum() )
		{
		    case -1:
			bi = bi.negate();
		    break;
		    case 0:
			return new byte[]{ 0 };
		}

		// toByteArray is two's complement, so a leading 0x00 appears only when the top bit of the
		// magnitude is set. For example, 127 gives {0x7F}, returned as is, and 128 gives {0x00,
		// 0x80}, returned as {0x80}.
		bArray = bi.toByteArray();
		len = bArray.length;

	// skip the signum octet if present
        if (bArray[ 0 ] != ( byte ) 0x00) {
            return bArray;
        }
		outLen = len - 1;
        arrayReturn = new byte[ outLen ];
		arraycopy( bArray, 1, arrayReturn, 0, outLen );
                // Only the temporary with the sign octet is wiped. Without a sign octet, the
                // toByteArray result itself is returned.
                SecureUtils.wipe( bArray );
		bArray = null;

        return arrayReturn;
	}




/**
	 * Determines the size of the positive magnitude of a BigInteger
	 * when represented as an ASN.1 INTEGER primitive content octet array, i.e.
	 * sign is dropped and extra byte removed if the MSB is set. If
	 * the specified value is negative then 'magnitude' is calculated.
	 *
	 * @return	the size in bytes.
	 */
	public static int getMagnitudeSize( BigInteger bi ) {

		switch( bi.signum() ) {
		    case -1:
				bi = bi.negate();
		    break;
		    case 0:
				return 1;
		}
		// Rounds bits up to whole bytes: 128 has bitLength 8, size 1; 256 has bitLength 9, size 2.
		return( ( bi.bitLength() + 7 ) >>> 3 );
	}

/**
	 * Returns counts the number of bits set in this byte.
	 *
	 *
         * @param b the byte whose set bits are counted.
         * @return the number of bits set in the byte.
	 */
	public static int countOneBits( byte b ) {

               // The table holds the set-bit count of each 4-bit value, and the byte is split into
               // its two halves. b >> 4 sign-extends a negative byte, but the mask keeps only the
               // upper half. For example, 0xF1 gives 1 + 4 = 5.
               return( bitCountTable[ b & 0x0f ] +
                       bitCountTable[ ( b >> 4 ) & 0x0f ]);

        }

  /**
     * Sets odd parity on the 8 DES key bytes starting at the
     * specified offset.
     *
     * @param  bytes  the key bytes to set the parity of.
     * @param  offset the offset of the first key byte.
     */
    public static void setDESKeyParity( byte [] bytes , int offset ) {

    	// Every byte must end with an odd number of set bits. Flipping the low bit of an
    	// even-count byte changes its count by one, so 0x00 becomes 0x01 and 0x03 becomes 0x02.
    	// Bytes offset to offset + 7 must exist.
    	for( int i = 0; i < 8; i++ )      // for each byte
        {
        	if( // if the byte has an even number of bits set
                ( (CryptoUtils.countOneBits( bytes[offset+i] )  &0X01) == 0 ) )
                {
                // if the lsb is 1
                if( ((int)bytes[offset+i] &0X01) == 1 )
                {
                    // make it zero.
                    bytes[offset+i] = (byte)(bytes[offset+i] &0XFE );
                } else {
                    // make the lsb 1.
                    bytes[offset+i] = (byte)(bytes[offset+i] | 0X01);
                }
             }
        }

    }

/**
     * Sets odd parity on the 24 triple DES key bytes starting at the
     * specified offset.
     *
     * @param  keyBytes  the key bytes to set the parity of.
     * @param  offset    the offset of the first key byte.
     */
    public static void setTripleDESKeyParity( byte [] keyBytes , int offset ) {

	// set parity for first DES key
        CryptoUtils.setDESKeyParity( keyBytes , offset + 0  );

	// set parity for second DES key
        CryptoUtils.setDESKeyParity( keyBytes, offset + 8  );

	// set parity for third DES key
        CryptoUtils.setDESKeyParity( keyBytes, offset + 16 );

    }


    /**
       Returns true if this BigInteger is odd.
       @param bi the value to check to see if it is odd or not.
       @return true if this BigInteger is odd.
     */
    public static boolean isOdd(BigInteger bi) {
        // Uses the two's complement low bit, so negative odd values also count as odd.
        return bi.and(BigInteger.ONE).equals(BigInteger.ONE);
    }


    /**
     * Compares 2 byte arrays in a cycle count constant time. 
     * Byte arrays of different lengths will not be considered equal
     * but the comparison algorithm will take time proportional to
     * the array sizes.
     *
     * @param a1 first byte[] to compare.
     * @param a2 second byte[] to compare.
     * @return true if the arrays containing the same byte values false otherwise.
     *
     */
    public static boolean isEqual(byte[] a1, byte[] a2) {
        // Both null counts as equal. A length mismatch returns at once, so only equal-length
        // comparisons take constant time.
        if (a1 == null && a2 == null) {
            return true;
        }
        if (a1 == null || a2 == null) {
            return false;
        }
        if (a1.length != a2.length) {
            return false;
        }

        int res = 0;
        // No early exit: every byte pair is combined, so run time does not depend on where the
        // first difference lies.
        for (int i = 0; i < a1.length; i++) {
            res |= a1[i] ^ a2[i];
        }
        return (res == 0);
    }

    /**
     * Compares two byte arrays in cycle count constant time.
     * The comparison algorithm will take time proportional to
     * the length of the specified length parameters.
     *
     * @param a1 first byte[] to compare.
     * @param o1 the offest into a1 to start comparison.
     * @param a2 second byte[] to compare.
     * @param o2 the offest into a2 to start comparison.
     * @param len the number of bytes to compare.
     * @return true if the specified number of bytes where equal False otherwise.
     */
    public static boolean isEqual(byte[] a1, int o1, byte[] a2, int o2, int len) {
        // Bounds are checked before the zero-length shortcut, so a negative offset throws even
        // when len is 0. A len of 0 then returns true even for null arrays. Reads past either
        // array's end throw from the loop.
        if (len < 0 || o1 < 0 || o2 < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // if the length of the array to compare if 0 
        if (len == 0) {
            return true;
        }

        if (a1 == null || a2 == null) {
            return false;
        }

        int res = 0;
        for (int i = 0; i < len; i++) {
            res |= a1[i + o1] ^ a2[i + o2];
        }
        return (res == 0);
    }

    /**
           This method computes the number of bits needed to represent
              a 32 bit integer, treated as unsigned (negative values give 32),
              by a binary search over the bit positions.

              @param v the 32 bit number to operate on.      
	      @return the number of bits needed to represent v
	 */ 
	public static int bitLength( int v ) {

                // Binary search on the highest set bit, halving the width at each step. For
                // example, 0x1234 has bit 12 as its highest set bit, so 13 is returned; 0 returns
                // 0, and any negative value returns 32.
                if ((v & ~0xffff) == 0) {
                    if ((v & ~0xff) == 0) {
                        if ((v & ~0xf) == 0) {
                            if ((v & ~3) == 0) {
                                if ((v & ~1) == 0) {
                                    if ((v & ~0) == 0) {
                                        return 0;
                                    }
                                    return 1;
                                }
                                return 2;
                            }
                            if ((v & ~7) == 0) {
                                return 3;
                            }
                            return 4;
                        }
                        if ((v & ~0x3f) == 0) {
                            if ((v & ~0x1f) == 0) {
                                return 5;
                            }
                            return 6;
                        }
                        if ((v & ~0x7f) == 0) {
                            return 7;
                        }
                        return 8;
                    }
                    if ((v & ~0xfff) == 0) {
                        if ((v & ~0x3ff) == 0) {
                            if ((v & ~0x1ff) == 0) {
                                return 9;
                            }
                            return 10;
                        }
                        if ((v & ~0x7ff) == 0) {
                            return 11;
                        }
                        return 12;
                    }
                    if ((v & ~0x3fff) == 0) {
                        if ((v & ~0x1fff) == 0) {
                            return 13;
                        }
                        return 14;
                    }
                    if ((v & ~0x7fff) == 0) {
                        return 15;
                    }
                    return 16;
                }
                if ((v & ~0xffffff) == 0) {
                    if ((v & ~0xfffff) == 0) {
                        if ((v & ~0x3ffff) == 0) {
                            if ((v & ~0x1ffff) == 0) {
                                return 17;
                            }
                            return 18;
                        }
                        if ((v & ~0x7ffff) == 0) {
                            return 19;
                        }
                        return 20;
                    }
                    if ((v & ~0x3fffff) == 0) {
                        if ((v & ~0x1fffff) == 0) {
                            return 21;
                        }
                        return 22;
                    }
                    if ((v & ~0x7fffff) == 0) {
                        return 23;
                    }
                    return 24;
                }
                // The upper half tests positive masks over the high bits instead of complements;
                // the result is the same.
                if ((v & 0xf0000000) == 0) {
                    if ((v & 0xfc000000) == 0) {
                        if ((v & 0xfe000000) == 0) {
                            return 25;
                        }
                        return 26;
                    }
                    if ((v & 0xf8000000) == 0) {
                        return 27;
                    }
                    return 28;
                }
                if ((v & 0xc0000000) == 0) {
                    if ((v & 0xe0000000) == 0) {
                        return 29;
                    }
                    return 30;
                }
                if ((v & 0x80000000) == 0) {
                    return 31;
                }
                return 32;
	}



/**
     * Performs t rounds of the Enhanced Miller-Rabin primality test
     * on the specified candidate.
     *
     * @param m the candidate prime to test.
     * @param t the number of rounds to perform.
     * @param r the source of random bases; the default secure random
     *          instance is used if this is null.
     * @return BigInteger.ZERO if the specified BigInteger is probably prime,
     *         otherwise the value derived from the witness that showed it
     *         to be composite.
     */
    public static BigInteger enhancedMillerRabin(BigInteger m, int t, Random r) {

        BigInteger p;
        BigInteger mMinusOne; // stores 'm - 1'

        mMinusOne = m.subtract( BigInteger.ONE );

        // write m - 1 as 2^v * q with q odd
        int v = mMinusOne.getLowestSetBit();
        // For example, m = 13 gives m - 1 = 12 = 2^2 * 3, so v = 2 and q = 3.
        BigInteger q = mMinusOne.shiftRight(v);

        // A null source is replaced by the default secure random for all rounds.
        if (r == null) {
            r = Entrust.getDefaultSecureRandomInstance();
        }

        for ( int i = 0; i < t; i++ )
        {
            // pick a random base in the range (1, m - 1)
            do {
                // new BigInteger(bits, r) is uniform over [0, 2^bits), so out-of-range draws are
                // retried. For m of 3 or less, no base satisfies 1 < p < m - 1 and this loop never
                // ends.
                p = new BigInteger(m.bitLength(), r);
            } while ( p.compareTo(BigInteger.ONE) <= 0 || p.compareTo(mMinusOne) >= 0 );

            BigInteger gcdPM = p.gcd( m );   // check greatest common divisor of p and m at every iteration.
            if( gcdPM.compareTo( BigInteger.ONE ) > 0 ) {
                return gcdPM;
            }

            // An x of 1 or m - 1 means this base gives no evidence, and the next round starts.
            BigInteger x = p.modPow( q, m );
            if( ! x.equals( BigInteger.ONE ) && !x.equals( mMinusOne ) ) {
                boolean foundMinusOne = false;
                // At most v - 1 squarings, giving x^(2^j * q) for j = 1..v-1. Reaching 1 before m
                // - 1 means oldx is a square root of one other than plus or minus one.
                for( int j = 1; j < v; j++ ) {
                    BigInteger oldx = x;
                    x = oldx.modPow( BigInteger.valueOf(2L), m );
                    if( x.equals( BigInteger.ONE ) ) {
                        // non-trivial square root of one: m is composite
                        return gcdMinusOne(m, oldx);
                    }
                    if( x.equals( mMinusOne ) ) {
                        foundMinusOne = true;
                        break;
                    }
                }
                if( ! foundMinusOne ) {
                    // m - 1 was never reached: m is composite
                    BigInteger oldx = x;
                    BigInteger y = oldx.modPow( BigInteger.valueOf(2L), m );
                    if( y.equals( BigInteger.ONE ) ) {
                        return gcdMinusOne(m, oldx);
                    }
                    return gcdMinusOne(m, y);
                }
            }
        }

        // ZERO only after all t rounds pass; a t of zero or less returns ZERO without testing.
        return BigInteger.ZERO;
    }

    /**
     * Method to deterime whether to size of the specified
     * modulus is sufficient. This implementation always
     * returns false.
     *
     * @param pubKey the public key to test.
     */
     public static boolean checkExponentLength(RSAPublicKey pubKey  ) {
         return ( false ) ; 
     }

     /**
      Computes gcd(n, x - 1) for a witness x of the compositeness of n,
      returning BigInteger.ONE unless that gcd is greater than 1.

      @param n the tested number.
      @param x the x value to compute this algorithm on.
     */
     private static BigInteger gcdMinusOne(BigInteger n, BigInteger x) {
        // When x is a square root of one other than plus or minus one modulo n, gcd(n, x - 1) is a
        // proper factor of n.
        BigInteger z = n.gcd(x.subtract(BigInteger.ONE));
        if (z.compareTo(BigInteger.ONE) > 0) { 
           return z;
        } 
        return BigInteger.ONE;
     }
}

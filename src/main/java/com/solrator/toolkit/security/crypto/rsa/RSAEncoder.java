/*
 * Applies and removes RSA block encodings chosen by a numeric type: 0 right-aligns the data behind
 * zero bytes, 1 and 2 build PKCS#1 v1.5 signature and encryption blocks, and 3 builds an OAEP
 * block with SHA-1, MGF1 and the label P. pad and unpad first check that crypto operations are
 * permitted, then dispatch to private encoders that each return a k-byte block, or decoders that
 * strip one. unpad also takes -1, which tries OAEP and otherwise reads the type from the first
 * byte. The OAEP and MGF1 code rely on the fixed 20-byte hash length.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.utils.CryptoUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

public class RSAEncoder {


    /**
     * SHA-1 output length in bytes; the OAEP seed, the label hash and the MGF1 block size all use
     * it.
     */
    private static int maxHashLength = 20;

    private static byte[] zeroByte = new byte[]{0x00};
    private static byte[] oneByte = new byte[]{0x01};
    private static byte[] twoByte = new byte[]{0x02};

    static byte[] pad(byte[] content, int k, int offset, int inLen, int type, byte[] P, SecureRandom random) throws BadPaddingException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Any type outside 0 to 3 is rejected before the input is touched.
        if (type == 0) {
            return noPad(content, k, offset, inLen);
        } else if (type == 1) {
            return pkcs1Type1Pad(content, k, offset, inLen);
        } else if (type == 2) {
            return pkcs1Type2Pad(content, k, offset, inLen, random);
        } else if (type == 3) {
            return oaepEncode(content, P, k, offset, inLen, random);
        } else {
            throw new BadPaddingException("Unknown blocktype !");
        }
    }

    static byte[] unpad(byte[] decryptedData, int type, byte[] P) throws BadPaddingException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // type -1: try OAEP first, otherwise take the block type from the first byte
        if (type == -1) {
            try {
                return oaepDecode(decryptedData, P);
            } catch (Exception exc) {
                // After an OAEP failure, only a first byte of 0, 1 or 2 is taken as the block
                // type; an empty array or any other first byte ends as a decoding error.
                if (decryptedData.length == 0 || decryptedData[0] < 0 || decryptedData[0] > 2) {
                    throw new BadPaddingException("Decoding error.");
                }
                type = decryptedData[0];
            }
        }
        if (type == 0) {
            return removeZeroPadding(decryptedData);
        } else if (type == 1) {
            return pkcs1Type1Unpad(decryptedData);
        } else if (type == 2) {
            return pkcs1Type2Unpad(decryptedData);
        } else if (type == 3) {
            return oaepDecode(decryptedData, P);
        } else {
            throw new BadPaddingException("Unknown blocktype !");
        }
    }


    private static byte[] oaepEncode(byte[] content, byte[] P, int k, int offset, int inLen, SecureRandom random) throws BadPaddingException {
        MessageDigest hash;
        try {
            hash = AlgorithmID.MessageDigestAlgs.id_sha1.getMessageDigestInstance();
        } catch (Exception exc) {
            throw new BadPaddingException("Can't initialize SHA. " + exc.getMessage());
        }


        // The data block holds a 20-byte label hash, the zero padding, one 0x01 byte and the
        // message, and must be k - 20 bytes long to leave room for the 20-byte seed. That makes k
        // - 41 the longest message: k = 128 allows 87 bytes, and a 10-byte message gets 77 zero
        // bytes, a 108-byte data block and a 128-byte result.
        if (inLen > k - 2 * maxHashLength - 1) {
            throw new BadPaddingException("Message too long");
        }
        byte[] ps = new byte[k - inLen - 2 * maxHashLength - 1];

        for (int i = 0; i < k - inLen - 2 * maxHashLength - 1; i++) {
            ps[i] = (byte) 0x00;
        }

        hash.reset();
        byte[] pHash = hash.digest(P);

        //DB = pHash || PS || 01 || M
        byte[] db = new byte[pHash.length + ps.length + 1 + inLen];

        System.arraycopy(pHash, 0, db, 0, pHash.length);
        System.arraycopy(ps, 0, db, pHash.length, ps.length);
        System.arraycopy(oneByte, 0, db, pHash.length + ps.length, oneByte.length);
        System.arraycopy(content, offset, db, pHash.length + ps.length + oneByte.length, inLen);

        if (random == null) {
            random = Entrust.getDefaultSecureRandomInstance();
        }

        random.nextBytes(new byte[5]);
        byte[] seed = new byte[maxHashLength];
        random.nextBytes(seed);

        // The data-block mask comes from the random seed, and the seed's mask comes from the
        // masked data, so decoding can recover the seed first and then the data block.
        byte[] dbMask = mgf1(seed, k - maxHashLength, hash);
        byte[] maskedDB = xorBytes(db, dbMask);
        byte[] seedMask = mgf1(maskedDB, maxHashLength, hash);
        byte[] maskedSeed = xorBytes(seed, seedMask);

        byte[] encoded = new byte[maskedSeed.length + maskedDB.length];

        System.arraycopy(maskedSeed, 0, encoded, 0, maskedSeed.length);
        System.arraycopy(maskedDB, 0, encoded, maskedSeed.length, maskedDB.length);

        return encoded;
    }


    private static byte[] oaepDecode(byte[] em, byte[] P) throws BadPaddingException {
        MessageDigest hash;
        try {
            hash = AlgorithmID.MessageDigestAlgs.id_sha1.getMessageDigestInstance();
        } catch (Exception exc) {
            throw new BadPaddingException("Can't initialize SHA. " + exc.getMessage());
        }


        // Anything shorter than 41 bytes cannot hold the seed, the label hash and the 0x01
        // separator.
        if (em.length < (2 * maxHashLength + 1)) {
            throw new BadPaddingException("Decoding error.");
        }

        byte[] maskedSeed = new byte[maxHashLength];

        System.arraycopy(em, 0, maskedSeed, 0, maxHashLength);

        byte[] maskedDB = new byte[em.length - maxHashLength];

        System.arraycopy(em, maxHashLength, maskedDB, 0, em.length - maxHashLength);

        // Reverses the encoding order: the seed mask is derived from maskedDB, the seed is
        // unmasked, and only then can the data-block mask be regenerated.
        byte[] seedMask = mgf1(maskedDB, maxHashLength, hash);
        byte[] seed = xorBytes(maskedSeed, seedMask);
        byte[] dbMask = mgf1(seed, em.length - maxHashLength, hash);
        byte[] db = xorBytes(maskedDB, dbMask);

        hash.reset();
        byte[] pHash = hash.digest(P);

        byte[] testHash = new byte[maxHashLength];

        System.arraycopy(db, 0, testHash, 0, maxHashLength);

        // A label different from the one used when encoding hashes differently and is rejected
        // here.
        if (!CryptoUtils.equalsBlock(pHash, testHash)) {
            throw new BadPaddingException("Decoding error.");
        }

        int start = -1;
        // The message starts after the first 0x01 byte found past the 20-byte label hash; if there
        // is none, the block is rejected.
        for (int i = maxHashLength; i < db.length; i++) {
            if (db[i] == 0x01) {
                start = i + 1;
                break;
            }
        }

        if (start == -1) {
            throw new BadPaddingException("Decoding error.");
        }

        byte[] content = new byte[db.length - start];

        System.arraycopy(db, start, content, 0, db.length - start);

        return content;
    }


    private static byte[] pkcs1Type2Pad(byte[] content, int k, int offset, int inLen, SecureRandom random) throws BadPaddingException {

        // At least 8 padding bytes are kept. For k = 64, a 20-byte input gets 42 random non-zero
        // bytes, laid out as 02, padding, 00, data for 64 bytes in all, and 54 bytes is the
        // longest input.
        if (inLen > k - 10) {
            throw new BadPaddingException("Message too long");
        }
        if (random == null) {
            random = Entrust.getDefaultSecureRandomInstance();
        }

        random.nextBytes(new byte[5]);
        byte[] nonZeroBuffer = new byte[1];
        byte[] ps = new byte[k - inLen - 2];

        for (int i = 0; i < k - inLen - 2; i++) {

            // Padding bytes must be non-zero because the unpadder treats the first zero byte as
            // the end of the padding, so zero draws are retried.
            do {
                random.nextBytes(nonZeroBuffer);
            } while (CryptoUtils.equalsBlock(nonZeroBuffer, zeroByte));

            ps[i] = nonZeroBuffer[0];
        }
        byte em[] = new byte[k];
        System.arraycopy(twoByte, 0, em, 0, 1);
        System.arraycopy(ps, 0, em, 1, ps.length);
        System.arraycopy(zeroByte, 0, em, 1 + ps.length, 1);
        System.arraycopy(content, offset, em, 2 + ps.length, inLen);

        return em;
    }


    private static byte[] pkcs1Type2Unpad(byte[] em) throws BadPaddingException {
        //<02 PS 00 Data>- min size = 10 byte

        if (em.length < 10) {
            throw new BadPaddingException("Decoding error.");
        }
        if (em[0] != (byte) 0x02) {
            throw new BadPaddingException("Decoding error.");
        }

        int start = -1;

        for (int i = 1; i < em.length; i++) {
            if (em[i] == (byte) 0x00) {
                start = i + 1;
                break;
            }
        }
        // start reaches 10 only when the first zero is at index 9 or later, that is after 8 or
        // more padding bytes; with no zero at all start stays -1 and is also rejected.
        if (start < 10) {
            throw new BadPaddingException("Decoding error.");
        }

        byte[] content = new byte[em.length - start];

        System.arraycopy(em, start, content, 0, em.length - start);

        return content;
    }


    private static byte[] pkcs1Type1Pad(byte[] content, int k, int offset, int inLen) throws BadPaddingException {
        if (inLen > k - 10) {
            throw new BadPaddingException("Message too long");
        }

        byte[] ps = new byte[k - inLen - 2];

        for (int i = 0; i < ps.length; i++) {
            ps[i] = (byte) 0xFF;
        }

        byte em[] = new byte[k];

        System.arraycopy(oneByte, 0, em, 0, 1);
        System.arraycopy(ps, 0, em, 1, ps.length);
        System.arraycopy(zeroByte, 0, em, 1 + ps.length, 1);
        System.arraycopy(content, offset, em, 2 + ps.length, inLen);

        return em;
    }


    private static byte[] pkcs1Type1Unpad(byte[] em) throws BadPaddingException {
//<01 FF ...FF  00 Data>- min size = 10 byte

        if (em.length < 10) {
            throw new BadPaddingException("Decoding error.");
        }
        if (em[0] != (byte) 0x01) {
            throw new BadPaddingException("Decoding error.");
        }

        int start = -1;

        // Every byte between the leading 0x01 and the first zero must be 0xFF; any other non-zero
        // byte rejects the block.
        for (int i = 1; i < em.length; i++) {
            if (em[i] == (byte) 0x00) {
                start = i + 1;

                break;
            } else if (em[i] != (byte) 0xFF) {
                throw new BadPaddingException("Decoding error.");
            }
        }
        if (start < 10) {
            throw new BadPaddingException("Decoding error.");
        }

        byte[] content = new byte[em.length - start];

        System.arraycopy(em, start, content, 0, em.length - start);

        return content;
    }

    private static byte[] noPad(byte[] content, int k, int offset, int inLen) throws BadPaddingException {
        // The data is right-aligned in k bytes behind at least two leading zeros; e.g. k = 8 and
        // data 05 06 give 00 00 00 00 00 00 05 06.
        if (inLen > k - 2) {
            throw new BadPaddingException("Message too long");
        }
        // Data starting with a zero byte is refused because removeZeroPadding strips every leading
        // zero and could not tell that byte from padding.
        if (content[offset] == 0) {
            throw new BadPaddingException("First block of Message must be zero, if blocktype 0 is chosen.");
        }
        byte em[] = new byte[k];

        System.arraycopy(content, offset, em, (k - inLen), inLen);

        return em;
    }

    private static byte[] removeZeroPadding(byte[] em) throws BadPaddingException {
        if (em.length < 2) {
            throw new BadPaddingException("Decoding error.");
        }
        if (em[0] != (byte) 0x00) {
            throw new BadPaddingException("Decoding error.");
        }

        // Skips every leading zero; the rest, from the first non-zero byte on, is the data, and a
        // block of only zeros is rejected.
        int i = 0;
        while (i < em.length) {
            if (em[i] == 0) {
                i++;
            } else {
                break;
            }
        }
        if (i == em.length) {
            throw new BadPaddingException("Decoding error.");
        }


        byte[] content = new byte[em.length - (i)];

        System.arraycopy(em, i, content, 0, em.length - (i));

        return content;
    }


    private static byte[] mgf1(byte[] seed, int k, MessageDigest hash) throws BadPaddingException {
        return mgf1Generate(seed, k, hash);
    }

    private static byte[] mgf1Generate(byte[] seed, int k, MessageDigest hash) throws BadPaddingException {

        // r is the number of 20-byte hash blocks needed, rounded up: k = 108 gives 6 blocks and
        // 120 bytes, of which the first 108 are returned.
        int r = k / maxHashLength;

        if (k % maxHashLength != 0) {
            r++;
        }

        //  3.  Concatenate the octet strings:
        //  T = T || Hash(mgfSeed || C).

        byte[] outBytes = new byte[maxHashLength * r];

        byte[] buf = new byte[seed.length + 4];
        System.arraycopy(seed, 0, buf, 0, seed.length);

        byte[] c = new byte[maxHashLength];

        for (int i = 0; i < r; i++) {
            // Each block hashes the seed followed by the 4-byte big-endian counter i, reusing buf
            // so only its last four bytes change.
            byte[] i2OS = integerToOctets(i, 4);
            System.arraycopy(i2OS, 0, buf, seed.length, 4);

            hash.reset();

            c = hash.digest(buf);


            System.arraycopy(c, 0, outBytes, i * maxHashLength, maxHashLength);
        }
        //  4.  Output the leading l octets of T as the octet string mask.
        byte[] m = new byte[k];
        System.arraycopy(outBytes, 0, m, 0, k);

        return m;
    }


    /**
     * Fills from the last byte, so the result is big-endian: 258 in 4 bytes gives 00 00 01 02.
     * Zero gives all zeros, and once the width is used up any higher-order bytes are dropped.
     */
    private static byte[] integerToOctets(int in, int bytes) {
        byte[] out = new byte[bytes];

        while (in > 0) {
            if (bytes <= 0) {
                break;
            }
            bytes--;

            int j = in % 256;
            in = in / 256;
            out[bytes] = (byte) j;
        }

        return out;
    }

    private static byte[] xorBytes(byte[] a, byte[] b) {
        // The result has a's length; callers pass masks generated to the same length as the data
        // they cover.
        final byte[] tmp = new byte[a.length];

        CryptoUtils.xorBlock(a, b, tmp);

        return tmp;
    }
}

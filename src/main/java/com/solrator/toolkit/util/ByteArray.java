package com.solrator.toolkit.util;

import java.math.BigInteger;

/**
 * Holds its own copy of a byte array. Methods that replace the array zero the old one first, so an
 * array obtained earlier from getArray() reads as zeros after setArray, append, tail, truncate or
 * wipe.
 */
public class ByteArray {

    byte[] bytes;

    /**
     * A null src2 adds nothing, so the result is a fresh copy of src1.
     */
    public static byte[] append(byte[] src1,
                                byte[] src2) {
        if (src2 == null) {
            return ByteArray.append(src1, src2, 0, 0);

        } else {
            return ByteArray.append(src1, src2, 0, src2.length);
        }
    }

    // This append allows the number of bytes from the second byte array to
    // be specified. We always select a set of contiguous bytes.
    public static byte[] append(byte[] src1,
                                byte[] src2,
                                int offset,
                                int length) {
        // The result is always a new array, and neither source is modified. Null comes back only
        // when both sources are null. For example, {1,2} with {3,4,5}, offset 1 and length 2 gives
        // {1,2,4,5}.
        byte[] dest;
        int    keepLength;
        int    destLength;

        // If either byte array is null, our results will be a copy of
        // the other byte array.
        if (src1 == null && src2 == null) {
            return null;
        }
        // Make sure we don't go past the end of the array
        if ((src2 != null) && (offset < 0
                               || offset > src2.length
                               || length < 0
                               || offset + length < 0
                               || offset + length > src2.length)) {
            // The negative-sum test catches int overflow of offset + length, which would otherwise
            // pass the upper bound check. When src2 is null, offset and length are ignored.
            throw new ArrayIndexOutOfBoundsException();
        }

        // Determine how many bytes from each array are going to be
        // in the result. We'll use the lengths of the arrays since
        // they might be null.
        keepLength = 0;
        destLength = 0;
        if (src1 != null) {
            keepLength = src1.length;
        }
        if (src2 != null) {
            // destLength counts the bytes taken from src2, and keepLength those from src1.
            destLength = length;
        }

        // Allocate a new byte array for the results
        dest = new byte[keepLength + destLength];

        // Copy over the bytes from the first array
        if (keepLength > 0) {
            System.arraycopy(src1, 0, dest, 0, keepLength);
        }

        // Copy over the bytes from the source array
        if (destLength > 0) {
            System.arraycopy(src2, offset, dest, keepLength, destLength);
        }

        // Return our results
        return dest;
    }

    public ByteArray() {
    }

    public ByteArray(byte[] bytes) {
        setArray(bytes);
    }

    public ByteArray(ByteArray value) {
        if (value != null) {
            setArray(value.getArray());
        }
    }

    /**
     * The result is big-endian and always 8 bytes. 258 gives six 0x00 bytes followed by 0x01 and
     * 0x02, and -1 gives eight 0xFF bytes.
     */
    public ByteArray(long value) {
        byte mask;

        mask = (byte) 0xFF;
        bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) (mask & value);
            value = value >>> 8;
        }
    }

    public ByteArray(BigInteger value) {
        if (value != null) {
            // Two's complement with a sign byte where needed, so 255 gives {0x00, 0xFF}, and
            // removeLeadingZeros strips that byte. A null value leaves the array null.
            bytes = value.toByteArray();
        }
    }

    /**
     * Returns the internal array, not a copy.
     */
    public byte[] getArray() {
        return bytes;
    }

    /**
     * A null argument leaves the array null. Passing this object's own array copies zeros, because
     * wipe() clears it before the copy.
     */
    public void setArray(byte[] bytes) {
        // Start by zeroizing any previously allocated memory
        wipe();

        // Keep our own copy of the given bytes
        if (bytes != null) {
            final int bytesLength = bytes.length;

            // Create our own byte array and load it with the bytes we were given
            this.bytes = new byte[bytesLength];
            System.arraycopy(bytes, 0, this.bytes, 0, bytesLength);
        }
        else {
            this.bytes = null;
        }
    }

    public int getLength() {
        if (bytes == null) {
            return 0;
        }
        return bytes.length;
    }

    /**
     * Compares contents. Two null arrays are equal, null and non-null are not, and an empty array
     * differs from null.
     */
    public boolean isEqual(byte[] other) {
        int length;

        // Null is equal to null
        if (bytes == null && other == null) {
            return true;
        }
        if (bytes == null || other == null) {
            return false;
        }
        // Compare our bytes to the other bytes
        length = other.length;
        if (bytes.length != length)
        {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (bytes[i] != other[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean isEqual(ByteArray other) {
        // other must not be null, because its getArray() is called directly.
        return isEqual(other.getArray());
    }

    /**
     * Appending null to a set array still replaces it with a copy and zeros the old one.
     */
    public void append(byte[] value) {
        int originalLength;
        int valueLength;
        byte[] newBytes;

        if (bytes == null && value == null) {
            return;
        }
        originalLength = 0;
        valueLength = 0;
        if (bytes != null) {
            originalLength = bytes.length;
        }
        if (value != null) {
            valueLength = value.length;
        }
        newBytes = new byte[originalLength + valueLength];
        if (originalLength > 0) {
            System.arraycopy(bytes, 0, newBytes, 0, originalLength);
        }
        if (valueLength > 0) {
            System.arraycopy(value, 0, newBytes, originalLength, valueLength);
        }

        wipe();
        bytes = newBytes;
    }

    public void append(byte value) {
        final byte   valueArray[] = {value};

        append(valueArray);
        // The one-byte temporary is zeroed once it has been copied.
        SecureUtils.wipe(valueArray); 
    }

    public void append(ByteArray value) {
        if (value != null) {
            append(value.getArray());
        }
    }

    // This function throws away the first 'offset' bytes of
    // the byte array.
    public void tail(int offset)
        throws IllegalArgumentException {
        byte[] newBytes;

        // A null array makes this a no-op, even for an out-of-range offset. An offset equal to the
        // length leaves an empty array, not null. For example, {1,2,3} with offset 1 gives {2,3}.
        if (bytes == null) {
            return;
        }
        final int originalLength = bytes.length;

        if (offset < 0) {
            throw new IllegalArgumentException("'offset' cannot be less than zero");
        }
        if (offset > originalLength) {
            throw new IllegalArgumentException("'offset' cannot be after the end of the byte array");
        }
        newBytes = new byte[originalLength - offset];

        System.arraycopy(bytes, offset, newBytes, 0, originalLength - offset);

        wipe();
        bytes = newBytes;
    }

    // This function truncates the byte array length to
    // at most 'length' bytes.
    public void truncate(int length)
        throws IllegalArgumentException {
        byte[] newBytes;

        // Null handling is the same as in tail. A length equal to the current length still
        // replaces the array with a copy.
        if (bytes == null) {
            return;
        }
        final int originalLength = bytes.length;

        // Make sure we were not given a length we can't handle
        if (length < 0) {
            throw new IllegalArgumentException("'length' cannot be less than zero");
        }
        if (length > originalLength) {
            throw new IllegalArgumentException("'length' cannot be larger than the size of " +
                                  "the byte array");

        }
        newBytes = new byte[length];

        System.arraycopy(bytes, 0, newBytes, 0, length);

        wipe();
        bytes = newBytes;
    }

    // Remove any leading zero bytes from our data, e.g. the sign byte
    // that BigInteger may prepend to a positive number.
    public void removeLeadingZeros() {
        // With no array set nothing changes. For example, {0,0,5} becomes {5}, and an array of
        // only zero bytes becomes empty.
        int offset;

        // Stop at the first non-zero value or at the end of the array.
        for (offset = 0; bytes != null && offset < bytes.length && bytes[offset] == 0; offset++)
            ;
        tail(offset);
    }

    public void wipe() {
        if (bytes == null) {
            return;
        }
        SecureUtils.wipe(bytes);
        bytes = null;
    }

    public String toHexString() {
        StringBuffer    hexString;
        Character       hexChar;
        int             high;
        int             low;

        // Null gives null and an empty array gives "". Output is upper case with two digits per
        // byte, so {0x0A, (byte) 0xF3} gives "0AF3".
        if (bytes == null) {
            return null;
        }
        final int bytesSize = bytes.length;
        hexString = new StringBuffer(2 * bytesSize);
        for (int i = 0; i < bytesSize; i++) {
            // Masking before the shift discards the sign bits the byte picks up when it is widened
            // to int.
            high = (bytes[i] & 0xF0) >> 4;
            low =  bytes[i] & 0x0F;

            if (high > 9) {
                high = 'A' + (high-10);
            } else {
                high = '0' + high;
            }
            if (low > 9) {
                low = 'A' + (low-10);
            } else {
                low = '0' + low;
            }

            hexChar = new Character((char)high);
            hexString.append(hexChar);

            hexChar = new Character((char)low);
            hexString.append(hexChar);
        }
        return hexString.toString();
    }

    public void fromHexString(String hexString)
        throws IllegalArgumentException,
               NumberFormatException {
        String          subString;
        byte[]          newBytes;

        if (hexString == null) {
            bytes = null;
            return;
        }

        // Every byte takes two hex digits
        if ((hexString.length() % 2) != 0) {
            throw new IllegalArgumentException("The length of 'hexString' must be an even number");
        }

        // Figure out how many bytes we're going to create
        int newLength = hexString.length()/2;

        // Create a temporary variable to hold our data.
        newBytes = new byte[newLength];

        // Loop through each character pair
        int character = 0;
        // Both failure paths throw before setArray, so the current contents are kept when the
        // input is rejected. Either letter case is accepted, so "0af3" gives {0x0A, (byte) 0xF3}.
        for (int byteOffset = 0; byteOffset < newLength; byteOffset++) {
            // Extract the substring (two characters) to work on
            subString = hexString.substring(byteOffset*2, byteOffset*2+2);

            // The number MUST contain only hex digits.
            try {
                if (Character.digit(subString.charAt(0), 16) < 0) {
                    throw new NumberFormatException(subString);
                }
                character = Integer.parseInt(subString, 16);
            } catch (NumberFormatException nfe) {
                throw new NumberFormatException("'hexString' must contain only hexadecimal digits" +
                                " - [0..9],[a..f],[A..F]; found - '" + nfe.getMessage() + "'");
            }

            newBytes[byteOffset] = (byte)character;
        }

        // Use our built in function to create our own copy of the data.
        setArray(newBytes);

        // We're done with the temporary byte array, so zero it out
        SecureUtils.wipe(newBytes);

        // Get rid of the associated references
        newBytes = null;
        subString = null;
    }

    /**
     * Maps 0..255 onto the signed byte with the same bit pattern. For example, 200 gives -56.
     */
    public static byte toByte(int x) {
        if (x > 0x007F)
        {
            return (byte)(x - 0x0100);
        }
        else
        {
            return (byte)x;
        }
    }

    /**
     * Inverse of toByte, so -56 gives 200. The result is always in 0..255.
     */
    public static int toInt(byte x) {
        if (x < 0)
        {
            return (((int)x) + 0x0100);
        }
        else
        {
            return (int)x;
        }
    }

    // Total length of the ASN.1 element at the start of the data:
    // identifier octets, length octets and content.
    public int calculateASNLength()
    {
        int nextOctet;
        int dataLength;
        int lengthOctets;
        int result;
        int indexBackTwo;
        int powerFactor;

        // Reads from index 0. bytes must be non-null and hold at least the tag and length octets,
        // or the reads throw ArrayIndexOutOfBoundsException.
        int dataIdx = 0;
        
        // A first octet whose low five bits are all 1 marks a multi-octet tag, and this loop steps
        // over the following tag octets.
        if ((toInt(bytes[dataIdx]) & 0x1F) == 0x1F)
        {
            do
            {
                nextOctet = toInt(bytes[++dataIdx]);
            } while ((nextOctet & 0x80) != 0);
        }

        nextOctet = toInt(bytes[++dataIdx]);

        // In the short form one length octet holds the content length, so 30 03 ... gives 3 + 2 =
        // 5.
        if (nextOctet < 0x80)
        {
            return (nextOctet + dataIdx + 1);
        }
        else
        {
            // In the long form the low seven bits give the number of length octets, which are read
            // big-endian. For example, 30 82 01 00 gives 2 + 2 + 256 = 260.
            lengthOctets = nextOctet - 0x80;
            dataLength = dataIdx + 1 + lengthOctets;
            result = 0;
            dataIdx++;
            for (indexBackTwo = lengthOctets - 1; indexBackTwo >= 0;
                 indexBackTwo--)
            {
                powerFactor = 1;
                for (int i = 0; i < indexBackTwo; i++)
                {
                    powerFactor = powerFactor * 256;
                }
                result = result + (toInt(bytes[dataIdx]) * powerFactor);
                dataIdx++;
            }
            return (dataLength + result);
        }
    }
}

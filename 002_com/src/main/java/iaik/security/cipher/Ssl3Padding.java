/*
 * Pads data to a multiple of blockSize with zero bytes, followed by one byte holding the count of
 * those zeros. Padding is removed by reading that last byte. For example, with blockSize 8 and len
 * 5, padLength gives 3, so pad writes two zeros and then 2, and returns 3. unpad reads 2, computes
 * v as 3 and returns len minus 3.
 */
package iaik.security.cipher;

import com.solrator.toolkit.security.fips.SecurityEngine;

import javax.crypto.BadPaddingException;

/**
 * Implements the SSL padding.<br>
 */
class Ssl3Padding extends Padding
{

	Ssl3Padding() {
		super("SSL3Padding");
	}
	
	@Override
	int pad(byte[] buf, int off, int len) {
		SecurityEngine.assertCryptoOperationsAllowed();
		int pad = padLength(len)-1;
		for (int i = 0; i < pad; i++)
			buf[off+len+i] = 0;
		buf[off+len+pad] = (byte)pad;
		return pad+1;
	}

	@Override
	int unpad(byte[] buf, int off, int len) throws BadPaddingException {
		SecurityEngine.assertCryptoOperationsAllowed();
		int v = (buf[off+len-1] & 0xff) + 1;
		// The count plus its own byte may not exceed the data length.
		if (v > len)
			throw new BadPaddingException("Invalid SSL3 padding length: " + v);
		return len - v;
	}

	@Override
	int padLength(int len) {
		SecurityEngine.assertCryptoOperationsAllowed();
		// Pads up to a multiple of blockSize.
		int pad = blockSize - (len % blockSize); 
		if (pad == 0)
			pad = blockSize;
		return pad;
	}

}

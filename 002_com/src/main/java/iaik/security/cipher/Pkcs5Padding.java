package iaik.security.cipher;

import com.solrator.toolkit.security.fips.SecurityEngine;

import javax.crypto.BadPaddingException;

/**
 * Implements the PKCS #5 padding procedure.<br>
 * One to <i>n</i> octets are appended to the original
 * data to fill the <i>data block</i>. Each octet has the
 * value <i>n</i>.
 *
 */
class Pkcs5Padding extends Padding
{

	Pkcs5Padding() {
		super("PKCS5Padding");
	}
	
	@Override
	int pad(byte[] buf, int off, int len) {
		// buf must have room for padLength(len) bytes after off+len.
		SecurityEngine.assertCryptoOperationsAllowed();
		int pad = padLength(len);
		for (int i = 0; i < pad; i++)
			buf[off+len+i] = (byte)pad;
		return pad;
	}

	@Override
	int unpad(byte[] buf, int off, int len) throws BadPaddingException {
		SecurityEngine.assertCryptoOperationsAllowed();
		// The last octet, read unsigned, is the pad count; values outside 1..blockSize are
		// rejected.
		int v = buf[off+len-1] & 0xff;
		if ((v < 1) || (v > blockSize))
			throw new BadPaddingException("Invalid PKCS#5 padding length: " + v);
		return len - v;
	}

	@Override
	int padLength(final int len) {
		SecurityEngine.assertCryptoOperationsAllowed();
		// With blockSize 16, len 20 gives 16-4 = 12 and len 32 gives 16, so aligned input always
		// gains a whole block.
		int pad = blockSize - (len % blockSize); 
		if (pad == 0)
			pad = blockSize;
		return pad;
	}

}

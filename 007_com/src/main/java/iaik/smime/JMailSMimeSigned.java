package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JMailSMimeSigned extends SMimeSigned {

    SMimeBodyPart bodyPart;

    /**
     * Write this S/MIME signed data.
     *
     * @param os           The OutputStream to write to.
     * @param blockSize    The block size for byte buffering.
     * @exception java.io.IOException If an I/O error occurs.
     */
	public void writeTo(OutputStream os, int blockSize) throws IOException {

		super.blockSize_ = blockSize;

		try {
			if (bodyPart != null) {
                if(!bodyPart.writing) {
			      bodyPart.writeTo(os);    // writes attached content
                }
			}
			super.writeTo(os, blockSize_);
			SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_SIGNING);
		}
		catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Write this S/MIME signed data.
	 *
	 * @param os           The OutputStream to write to.
	 *
	 * @exception java.io.IOException If an I/O error occurs.
	 */
	public void writeTo(OutputStream os) throws IOException {
		writeTo(os, 2048);
	}

	/**
	 * Get the complete signed content as a byte array.
	 *
	 * @return The signed content as a byte array.
	 *
	 * @exception CMSException If an error occurs generating the signed data.
	 */
	public byte[] toByteArray() throws CMSException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			writeTo(bos);
			return bos.toByteArray();
		}
		catch(Exception e) {
			throw new CMSException(e.getMessage());
		}
	}

	/**
	 * Constructs a JMailSMimeSigned object from an input stream.
	 * @param   docIn      Input stream from which the S/MIME signed data must be read.
	 *
	 * @exception IOException If an I/O error occurred.
	 */
	public JMailSMimeSigned(InputStream docIn) throws IOException {
		super(docIn);
	}

	/**
	 * Constructs a JMailSMimeSigned object from an input stream.
	 * @param   docIn            Input stream from which the S/MIME signed data must be read.
	 * @param   hashAlgorithms   The hash algorithms.
	 *
	 * @exception IOException If an I/O error occurred.
	 */
	public JMailSMimeSigned(InputStream docIn, AlgorithmID[] hashAlgorithms) throws IOException {
		super(docIn, hashAlgorithms);
	}

	/**
	 * Constructs a JMailSMimeSigned object from an input stream.
	 * @param   docIn      Input stream providing the data.
	 * @param   mode       The mode passed on to <code>SMimeSigned</code>.
	 */
	public JMailSMimeSigned(InputStream docIn, int mode) {
		super(docIn, mode);
	}
}

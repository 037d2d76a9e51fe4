package iaik.security.smime;

import iaik.smime.SMIMECounter;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * JMailSMimeSigned extends SMimeSigned with some
 * SMimeJMail related thingys
 *
 */

public class JMailSMimeSigned extends SMimeSigned {

	/**
	 * When set, this part is written ahead of the signed data, so its digest is computed before
	 * the signature is produced.
	 */
	SMimeBodyPart bodyPart;

	public JMailSMimeSigned (byte[] data, int blockSize)
	 throws IOException {
		super( data, blockSize);
		bodyPart = null;
	}


	public JMailSMimeSigned (InputStream in, int blockSize)
			throws IOException {
		super( in, blockSize);
		bodyPart = null;
	}

	public JMailSMimeSigned (InputStream in, AlgorithmID[] digestAlgIDs)
	throws IOException {
		super( in, digestAlgIDs);
		bodyPart = null;
	}
	public JMailSMimeSigned (InputStream in)
			throws IOException {
		super( in);
		bodyPart = null;
	}

	public byte[] toByteArray()
	throws PKCSException {
		try {
		  ByteArrayOutputStream boas = new ByteArrayOutputStream();
	      writeTo(boas);
	      return boas.toByteArray();
	  } catch (Exception e) {
			  throw new PKCSException( e.getMessage());
	  }
	}

	public void writeTo(OutputStream os) throws IOException {
		// The default block size is 2048 bytes.
		writeTo( os, 2048);
	}

	/**
	 * Writes the body part, if not yet written, followed by the signed data to the given stream.
	 *
	 * @param os the stream to write to
	 * @param block_size the block size for streaming
	 *
	 * @exception IOException If an I/O error occurs.

	 */
	public void writeTo(OutputStream os, int block_size) throws IOException {

	  // The block size is stored in the inherited field before anything is written.
	  this.block_size= block_size;


	  try {

		if ( bodyPart != null) {
			// The written flag keeps the body part from being emitted twice when writeTo runs
			// again, for example through toByteArray.
			if ( bodyPart.written == false) {
				bodyPart.writeTo( os);
			}
		}

		super.writeTo( os, block_size);
		SMIMECounter.getInstance().trigger(12);

	  } catch (Exception e) {
		  // Every failure is rethrown as an IOException carrying the cause's toString.
		  throw new IOException(e.toString());
	  }

	}


}

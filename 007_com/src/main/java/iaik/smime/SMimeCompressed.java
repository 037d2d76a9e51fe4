package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CompressedDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SMimeCompressed extends CompressedDataStream {

    /**
     * Constructs an S/MIME CompressedData message.
     */
    public SMimeCompressed() {
        super();
        m_encapContentType = ObjectID.cms_data;
    }

    /**
     * Constructs an S/MIME compressed data message from an input stream.
     *
     * @param in     Input stream from which the compressed data message must be read.
     *
     * @exception    IOException If an I/O error occurrs.
     * @exception    CMSParsingException If a parsing error occurrs.
     */
    public SMimeCompressed(InputStream in) throws IOException, CMSParsingException {
    	super(in);
    }

    /** Set the compression algorithm.
     *  @param compressionAlgorithm The compression algorithm to use.
     */
    public void setCompressionAlgorithm(AlgorithmID compressionAlgorithm) {
       m_compressionAlgorithm = (AlgorithmID)compressionAlgorithm.clone();
    }


    /**
     * Get the compressed data as a ASN.1 object.
     *
     * @param blockSize      The size of the buffer for this data stream.
     * @return ASN1Object The compressed data as a ASN.1 object.
     * @exception CMSException If an error occurs generating the compressed data.
     *
     */
    public ASN1Object toASN1Object(int blockSize) throws CMSException {

        m_blockSize = blockSize;
        if (m_blockSize < 0) m_blockSize = 2048;

        // encode the ObjectIdentifier for the data content type
        SEQUENCE seq = new SEQUENCE(true);

        ASN1Object obj;
        // create the ContentType and encodes it
        seq.addComponent(getContentType());

        obj = super.toASN1Object(m_blockSize);

	    obj = new CON_SPEC(0, obj);
	    obj.setIndefiniteLength(true);
	    seq.addComponent(obj);

        return seq;
    }

    /**
     * Write this compressed data.
     * @param os The OutputStream to write to.
     * @exception java.io.IOException If an I/O error occurs.
     */
    public void writeTo(OutputStream os) throws IOException {

    	writeTo(os, 2048);
    }

    /**
     * Write this compressed data.
     * @param os The OutputStream to write to.
     * @param blockSize The size of the encoded data buffer.
     * @exception java.io.IOException If an I/O error occurs.
     */
    public void writeTo(OutputStream os, int blockSize) throws IOException {

    	m_blockSize = blockSize;
    	try {
    		DerCoder.encodeTo(toASN1Object(), os);
    	}
    	catch(CMSException e) {
    		throw new IOException(e.toString());
    	}
    }
}

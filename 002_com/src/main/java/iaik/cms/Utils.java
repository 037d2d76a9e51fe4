package iaik.cms;

import iaik.asn1.structures.PolicyInformation;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.SigningCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

/**
 * This class contains utility methods used in cms classes.
 */
public class Utils {
	/**
	 *  Size of buffer used implicitly for streaming operations.
	 *  Note, that this is not the size of buffered streams but of
	 *  byte arrays holding data read or written.
	 */
	public final static int STREAM_BUFFER = 0x1000;
	
	/**
	 * Default constructor disabled to prevent instantiation.
	 */
	private Utils() {}
	
	/**
	 * Creates a SigningCertificate-Attribute from the given
	 * certificate chain.
	 *     
	 * @param chain certificate chain, contains
	 * certificates from the signing cetificate to the root cert, 
	 * first chain element must be signer certificate.
	 * 
	 * @param policies to be included into the SigningCertifcate
	 * attribute. Null to omit policies.
	 * 
	 * @param withSignerCert If true, add the signer ESSCertID into the
	 *        signingCertificate attribute.  
     * 
     * @return SigningCertificate object.
     * 
     * @throws CMSException if the SigningCertificate attribute cannot be created
     * from the certificate chain.
     */
	public static SigningCertificate makeSigningCertificate(
			Certificate[] chain, PolicyInformation[] policies, boolean withSignerCert)
    	throws CMSException
	{
        // Any failure is reported as CMSException with only the message, without the cause.
        try {
            SigningCertificate signingCert = null; 
            signingCert=new SigningCertificate(chain, withSignerCert);
            signingCert.setPolicies(policies);
            return signingCert;
        } catch (Exception ex){
            throw new CMSException("Cannot create ESS SigningCertificate: "+ex.getMessage()); 
        }
	}
	
	/**
	 * Creates a SigningCertificate-Attribute containing 
	 * the given certIDs.
	 *     
	 * @param certIDs certIDs (hashes of certificates incl. 
     * issuer DNs and SNs) to be included in the CertificateSet.
     * 
	 * @param policies to be included into the SigningCertifcate
	 * attribute. Null to omit policies.
	 * 
     * @return SigningCertificate object.
     */
	public static SigningCertificate makeSigningCertificate(
			ESSCertID[] certIDs, PolicyInformation[] policies) 
	{
        SigningCertificate signingCert = null; 
        signingCert=new SigningCertificate(certIDs);
    	signingCert.setPolicies(policies);
    	return signingCert;
	}	
	
	/**
	 * Copying utility method.
	 * This method reads all bytes from given <code>source</code>
	 * input stream and writes data to given <code>destination</code>
	 * output stream until all data has been channeled.
	 * 
	 * @param source data source.
	 * 
	 * @param destination Where to write data; if null, data is read and discarded.
	 * 
	 * @param buffer buffer to use for copying; if null, a new one is allocated.
	 * 
	 * @throws IOException If one of the streams cannot be read or written
	 * successfully.
	 * 
	 * @throws NullPointerException If <code>source</code> is <code>null</code>.
	 */
	public static void copyStream(
			InputStream source, OutputStream destination, byte[] buffer) 
		throws IOException 
	{
		if (source == null) {
			throw new NullPointerException("Argument \"source\" must not be null.");
		}
		// The default buffer is 0x1000 = 4096 bytes.
		if (buffer == null) {
			buffer = new byte[STREAM_BUFFER];	
		}
		
		int read;
		
		if (destination != null) {
			// read returns -1 only at end of stream. A zero-byte read writes nothing and loops
			// again. Neither stream is flushed or closed here.
			while ((read = source.read(buffer)) >= 0) {
				destination.write(buffer, 0, read);
			}	
		} else { // "black hole" output
			// Reads to end of stream and discards the data.
			while ((source.read(buffer)) >= 0) {
				// do nothing
			}
		}
	}
}

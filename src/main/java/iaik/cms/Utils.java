package iaik.cms;

import iaik.asn1.structures.PolicyInformation;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.SigningCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

/**
 * This utility class stores some useful static methods for the work with signed data
 * objects.
 *
 */

public class Utils {
  /**
   * The size of an internal buffer used to copy streams.
   * Equal to 4096.
   */
  public static final int STREAM_BUFFER = 4096;

  /**
   * Disables instantiation. This is no instantiable class.
   */
  private Utils() {
  }

  /**
   * Creates a SigningCertificate for the given certificates and adds the given
   * policy information.
   *
   * @param certs the certificates to be included into the SigningCertificate.
   * @param pii the policy information to be included into the SigningCertificate.
   * @param onlySignerCert passed to the SigningCertificate constructor.
   *
   * @return the newly created SigningCertificate.
   *
   * @exception CMSException If the SigningCertificate could not be created.
   */
  public static SigningCertificate makeSigningCertificate (Certificate[] certs,
      PolicyInformation[] pii, boolean onlySignerCert) throws CMSException {

    SigningCertificate sc;
    try {
      // Any failure, including a bad policy list, is reported as CMSException with the original
      // message only.
      sc = new SigningCertificate (certs, onlySignerCert);
      sc.setPolicies (pii);
    } catch (Exception ex) {
      throw new CMSException ("Cannot create ESS SigningCertificate: " + 
                              ex.getMessage());
    }
    return sc;
  }

  /**
   * Adds the given certificate identifiers and policy informations to a
   * SigningCertificate.
   *
   * @param certIDs The ESSCertIDs of the certificates to include.
   * @param policies The policy informations to be included.
   */
  public static SigningCertificate makeSigningCertificate (ESSCertID[] certIDs,
      PolicyInformation[] policies) {
    // Unlike the certificate-based variant, exceptions here are not wrapped.
    SigningCertificate sc = new SigningCertificate (certIDs);
    sc.setPolicies (policies);
    return sc;
  }

  /**
   * Copies the contents of the given InputStream {@code source} into given
   * OutputStream {@code target}. If {@code target} is null, the source is
   * read to its end without writing the data anywhere.
   *
   * @param source the source of the data to be read from.
   * @param target the target to write the data read from the source.
   * @param copyBuffer the buffer that is used as temporary buffer to copy the data.
   * This buffer may be <code>null</code>, in which case a new buffer is created.
   *
   * @exception IOException If an I/O error occurred while reading from source or
   * writing to target.
   */
  public static void copyStream (InputStream source, OutputStream target,
                                 byte[] copyBuffer)
    throws IOException
  {
    // source must not be null; a null target is allowed and means discard.
    if (source == null) {
      throw new NullPointerException ("Argument \"source\" must not be null.");
    }

    // A caller-supplied buffer is reused, and its length sets the read chunk size. null gets a new
    // 4096-byte buffer.
    if (copyBuffer == null) {
      copyBuffer = new byte[STREAM_BUFFER];
    }

    int len;
    if (target != null) {
      // Loops until read returns -1; zero-length reads just continue. Neither stream is closed
      // here.
      while ((len = source.read (copyBuffer)) >= 0) {
        target.write (copyBuffer, 0, len);
      }
    } else {
      // read the data anyway but write it nowhere!
      while ((len = source.read (copyBuffer)) >= 0) { ; // do nothing
      }
    }
  }
}

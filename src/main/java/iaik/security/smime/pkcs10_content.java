package iaik.security.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * This class handles "application/pkcs10" mime type.
 *
 * This command class can be explicitly installed in the system.
 * <PRE>
 *    MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
 *
 *    mc.addMailcap("application/pkcs10;; x-java-content-handler=iaik.security.smime.pkcs10_content");
 *
 *    CommandMap.setDefaultCommandMap(mc);
 * </PRE>
 *
 * <CODE>getContent</CODE> returns an <CODE>iaik.security.smime.PKCS10Content</CODE> object.
 *
 */

public class pkcs10_content implements DataContentHandler {

  /**
   * The data flavor of the handler, which represents "application/pkcs10".
   */
  private ActivationDataFlavor flavor;

  static Class dataClass;

  /**
   * Construct a <CODE>pkcs10_content</CODE> object.
   */
  public pkcs10_content() {
    this.flavor = new ActivationDataFlavor((dataClass == null)
                                           ? dataClass = classForName("java.lang.String")
                                           : dataClass,
                                           "application/pkcs10",
                                           "PKCS10 CertificateRequest");
  }

  /**
   * Return the DataFlavors this <CODE>DataContentHandler</CODE> can process.
   */
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] {this.flavor};
  }

  /**
   * Return the Transfer Data of type <CODE>DataFlavor</CODE> from the
   * <CODE>DataSource</CODE>.
   * Returns the <CODE>PKCS10</CODE> data of type PKCS10Content
   */
  public Object getTransferData(DataFlavor df, DataSource ds)
      throws IOException {

    if (!this.flavor.equals(df)) {
      return null;
    }
    return getContent(ds);
  }

  /**
   * Read and convert the <CODE>PKCS10Content</CODE> data from the
   * <CODE>DataSource</CODE> and return an appropriate <CODE>PKCS10Content</CODE> object.
   * The returned object must be of type PKCS10Content
   */
  public Object getContent(DataSource ds)
      throws IOException {
    if (ds == null) {
      throw new IOException("Cannot get content form null dataSource!");
    }

    return new PKCS10Content(ds);
  }

  /**
   * Write the <CODE>PKCS10Content</CODE> to an output stream.
   *
   * @exception java.io.IOException if an error occurs during write.
   */
  public void writeTo(Object obj, String mimeType,
                      OutputStream os)
      throws IOException {

    try {
      if (obj instanceof PKCS10Content) {
        ((PKCS10Content) obj).writeTo(os);
      }
      else {
        throw new MessagingException("This data content handler only can process " +
                                     "instances of PKCS10Content!");
      }
    }
    catch (MessagingException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Return the class instance for the specified class name.
   *
   * @param className the name of the java class.
   * @return the class instance of the class with the
   *         specified name.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}

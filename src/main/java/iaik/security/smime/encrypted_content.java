package iaik.security.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * This class handles "application/x-pkcs7-mime" mime type.
 *
 * This command class can be explicitly installed in the system.
 * <PRE>
 *    MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
 *
 *    mc.addMailcap("application/x-pkcs7-mime;; x-java-content-handler=iaik.security.smime.encrypted_content");
 *    mc.addMailcap("application/pkcs7-mime;; x-java-content-handler=iaik.security.smime.encrypted_content");
 *
 *    CommandMap.setDefaultCommandMap(mc);
 * </PRE>
 *
 * <CODE>getContent</CODE> returns an <CODE>iaik.security.smime.SignedContent</CODE> or an
 * <CODE>iaik.security.smime.EncryptedContent</CODE> object.
 *
 */

public class encrypted_content implements DataContentHandler {

  /**
   * The data flavor of the handler, which represents "multipart/encrypted".
   */
  private ActivationDataFlavor flavor;

  static Class dataClass;

  /**
   * Construct an <CODE>encrypted_content</CODE> object.
   */
  public encrypted_content() {
    this.flavor = new ActivationDataFlavor((dataClass == null)
                                           ? dataClass = classForName("java.lang.String")
                                           : dataClass,
                                           "multipart/encrypted",
                                           "S/MIME Encrypted");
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
   */
  public Object getTransferData(DataFlavor df, DataSource ds)
      throws IOException {

    if (!this.flavor.equals(df)) {
      return null;
    }
    return getContent(ds);
  }

  public Object getContent(DataSource ds)
      throws IOException {

    InputStream is = ds.getInputStream();
    ObjectID objId;
    try {
      DerInputStream derIn = new DerInputStream(is);

      objId = derIn.readSequence().readObjectID();
    }
    finally {
      is.close();
    }

    if (objId.equals(ObjectID.pkcs7_signedData)) {
      return new SignedContent(ds);
    }
    else if (objId.equals(ObjectID.pkcs7_envelopedData)) {
      return new EncryptedContent(ds);
    }
    else {
      throw new IOException("Unsupported PKCS#7 type!");
    }
  }

  /**
   * Write the object described by this <CODE>DataContentHandler</CODE>
   * to an output stream.
   */
  public void writeTo(Object obj, String mimeType, OutputStream os)
      throws IOException {

    try {
      if (obj instanceof EncryptedContent) {
        ((EncryptedContent) obj).writeTo(os);
      }
      else if (obj instanceof SignedContent) {
        ((SignedContent) obj).writeTo(os);
      }
      else {
        throw new MessagingException("Cannot write this object. " +
                                     "It has to be an instance of " +
                                     "iaik.security.smime.EncryptedContent " +
                                     "or iaik.security.smime.SignedContent!");
      }
    }
    catch (MessagingException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Return the Class object associated with the Java class with
   * the given <CODE>String</CODE> name.
   *
   * @param className the name of the java class.
   * @return the Class object of a class with the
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

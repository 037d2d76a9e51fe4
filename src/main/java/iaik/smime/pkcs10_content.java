package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * This class provides a javax.activation.DataContentHandler which 
 * can process PKCS10 certificate request.<br>
 * 
 * @see     javax.activation.ActivationDataFlavor,
 *	    javax.activation.DataContentHandler
 */
public class pkcs10_content implements DataContentHandler
{
   /**
    * As in the other handlers, the String class is resolved once and kept in the shared static
    * field.
    */
   private ActivationDataFlavor flavor = new ActivationDataFlavor
       (
	(stringClass == null) ?
	 (stringClass = loadClass("java.lang.String")) : stringClass,

	"application/pkcs10", "PKCS10 CertificateRequest"

       );

    static Class stringClass;


   /**
    *  getTransferDataFlavors
    *
    * @return	DataFlavor[] the data flavors of this data content handler.   
    */ 
   public   DataFlavor[]  getTransferDataFlavors() {
       return new DataFlavor[] { flavor };
   }


   /**
    *  getTransferData
    *
    * @param DataFlavor	the flavor to use
    * @param DataSource the data source to read.
    * 
    * @return the data object of the data source, null if the flavor of
    *	the source of the DataSource does not match the passed 
    *	DataFlavor
    */ 
   public   Object getTransferData(DataFlavor flavor,
                               DataSource ds) throws IOException {

	// Only this handler's application/pkcs10 flavor is served; any other flavor gives null.
	if (this.flavor.equals(flavor))
	    return getContent (ds);

        return null;
   }


   /**
    *  getContent
    *
    * @param DataSource the data source to read.
    *
    * @return PKCS10Content the content of the DataSource.
    * @exception IOException if an exception occurs 
    *			(parsing problems, I/O exception)
    */ 
   public   Object getContent(DataSource ds) throws IOException {

       // A null source fails here with IOException rather than later inside PKCS10Content.
       if (ds == null)
	 throw new IOException("Cannot get content form null dataSource!");

       // The content type of the source is not checked; every source is read as a certificate
       // request.
       return new PKCS10Content(ds);
   }
  
    /**
     *  writeTo
     *
     * @param Object the data object to convert
     * @param String  the MIME type of the data
     * @param OutputStream the stream to write to
     *
     * @exception IOException if an I/O exception occurs 
     *			during write to stream
     */ 
    public void writeTo(Object obj, String type, OutputStream os) throws IOException {

	// Any object other than PKCS10Content is refused; the MessagingException is wrapped because
	// the interface allows only IOException.
	try {

	    if (obj instanceof PKCS10Content)
		((PKCS10Content)obj).writeTo (os);
	    else

	    throw new MessagingException ("This data content handler only can process instances of PKCS10Content!");

	} catch (MessagingException me) {
	    throw new IOException(me.toString());
	}
    }


   /**
    * loadClass
    *
    * @param name of the class to be loaded
    * 
    * @return the Class object.   
    */
   static  Class loadClass(String className) 
   {
	    Class c = null;
	    
	    try {
	    
		 // A missing class surfaces as NoClassDefFoundError, an Error rather than a checked
		 // exception.
		 c = Class.forName (className);
	    
	    }
	    catch (ClassNotFoundException cnfe) {
		
		 throw  new NoClassDefFoundError(cnfe.getMessage ());
	    }
	    
	    return c;
   }
}

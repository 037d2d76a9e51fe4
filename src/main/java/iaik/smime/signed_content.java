package iaik.smime;

import iaik.asn1.DerCoder;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * This class provides a javax.activation.DataContentHandler which 
 * can process CMS signed types.<br>
 * 
 * @see     javax.activation.ActivationDataFlavor,
 *	    javax.activation.DataContentHandler
 */
public class signed_content implements DataContentHandler
{
   private ActivationDataFlavor flavor = new ActivationDataFlavor
       (
	(stringClass == null) ?
	 (stringClass = loadClass("java.lang.String")) : stringClass,

	"multipart/signed", "Multipart"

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

	// Matching flavors are always read as SignedContent; the content type of the source is not
	// examined.
	if (this.flavor.equals(flavor))
	    return getContent (ds);

        return null;
   }


   /**
    *  getContent
    *
    * @param DataSource the data source to read.
    * 
    * @return the data object.
    *
    * @exception IOException if an exception occurs 
    *			(parsing problems, I/O exception)
    */ 
   public   Object getContent(DataSource ds) throws IOException {

	// return a SignedContent object constructed from the data source
	return new iaik.smime.SignedContent (ds);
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

	// Types are tested in this order and the first match wins; any other object raises
	// IOException.
	if (obj instanceof JMailSMimeSigned) {

	  // Any exception from JMailSMimeSigned becomes an IOException, keeping only its string form.
	  try {
	    ((JMailSMimeSigned)obj).writeTo (os);
	  } 
          catch (Exception me) {
	    throw new IOException(me.toString());
	  }
        }
        else
	if (obj instanceof iaik.smime.SignedContent) {

	  // Only MessagingException is wrapped here; runtime exceptions pass through unchanged.
	  try {

	    ((iaik.smime.SignedContent)obj).writeTo (os);
	  } 

          catch (MessagingException me) {
	    throw new IOException(me.toString());
	  }
        }
        else
	if (obj instanceof SignedData) {

	  try {
            // A bare SignedData is wrapped in a ContentInfo so the DER output carries the
            // signed-data content type OID.
            SignedData sd = (SignedData)obj;
            ContentInfo opaque_ci = new ContentInfo (sd);
            DerCoder.encodeTo ( 
                                opaque_ci.toASN1Object(), os);
	  } 

          catch (Exception me) {
	    throw new IOException(me.toString());
	  }
        }
        else
        throw new IOException("Cannot write this object. It has to be an instance of iaik.smime.JMailSMimeSigned or iaik.smime.SignedContent!");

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
	    
		 // A missing class surfaces as NoClassDefFoundError, as in the other handlers.
		 c = Class.forName (className);
	    
	    }
	    catch (ClassNotFoundException cnfe) {
		
		 throw  new NoClassDefFoundError(cnfe.getMessage ());
	    }
	    
	    return c;
   }
}

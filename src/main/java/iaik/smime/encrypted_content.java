package iaik.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.cms.CompressedDataStream;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * This class provides a javax.activation.DataContentHandler which 
 * can process CMS enveloped types.<br>
 * 
 * @see     javax.activation.ActivationDataFlavor,
 *	    javax.activation.DataContentHandler
 */
public class encrypted_content implements DataContentHandler
{
   /**
    * The String class is loaded once into the shared static field; a missing class surfaces as
    * NoClassDefFoundError.
    */
   private ActivationDataFlavor flavor = new ActivationDataFlavor
       (
	(stringClass == null) ?
	 (stringClass = loadClass("java.lang.String")) : stringClass,

	"multipart/encrypted", "S/MIME Encrypted"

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

	// Any flavor other than this handler's own yields null instead of an exception.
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

	Object content = null;
	
	String contentType = ds.getContentType ();

	if (contentType != null) {

	  // Lower-casing makes the substring checks case-insensitive; the first matching type name
	  // wins.
	  contentType = contentType.toLowerCase ();

	  if (contentType.indexOf ("application/pkcs7-mime") != -1 ||
	      contentType.indexOf ("application/x-pkcs7-mime") != -1) {

	      // certs-only is read as signed content as well.
	      if (contentType.indexOf ("signed-data") != -1)
		content = new iaik.smime.SignedContent (ds);

	      else

              if (contentType.indexOf ("enveloped-data") != -1)
		  content = new iaik.smime.EncryptedContent (ds);

	      else

	      if (contentType.indexOf ("certs-only") != -1)
		  content = new iaik.smime.SignedContent (ds);
                else
              if(contentType.indexOf("compressed-data")!=-1)
                  content=new iaik.smime.CompressedContent(ds);
	  
	  }
	}
       // With no content type, or none recognised, the DER ContentInfo is read to get the content
       // type OID.
       if(content==null) {

	    // This opens one stream just to peek at the OID; the chosen content class gets the same
	    // data source, which must therefore deliver a fresh stream on each call.
	    InputStream in = ds.getInputStream ();
	    ObjectID contentTypeOID;
	    try {
	      DerInputStream derIn = new DerInputStream (in);
	      contentTypeOID =
		derIn.readSequence ().readObjectID ();
	    } finally {
	      in.close ();
	    }

	    // An OID other than signed, enveloped or compressed data raises IOException.
	    if (contentTypeOID.equals (ObjectID.cms_signedData))
	       content = new iaik.smime.SignedContent (ds);
	    else
	    if (contentTypeOID.equals (ObjectID.cms_envelopedData))
	       content = new iaik.smime.EncryptedContent (ds);
	    else
            if(contentTypeOID.equals(CompressedDataStream.contentType))
              content=new iaik.smime.CompressedContent(ds);
	    else

	    throw new IOException ("Unsupported CMS type!");

        }       

	return content;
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

	// The interface allows only IOException, so MessagingException is wrapped and keeps only its
	// string form.
	try {

	    if (obj instanceof EncryptedContent)

		((EncryptedContent)obj).writeTo (os);

	    else
	    
	    if (obj instanceof SignedContent)

		((SignedContent)obj).writeTo (os);
	    else
	    
            if(obj instanceof CompressedContent) 
                ((CompressedContent)obj).writeTo(os);
            else

	    throw new MessagingException ("Cannot write this object. It has to be an instance of iaik.smime.EncryptedContent or iaik.smime.SignedContent or iaik.smime.CompressedContent!");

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
	    
		 c = Class.forName (className);
	    
	    }
	    catch (ClassNotFoundException cnfe) {
		
		 throw  new NoClassDefFoundError(cnfe.getMessage ());
	    }
	    
	    return c;
   }

}

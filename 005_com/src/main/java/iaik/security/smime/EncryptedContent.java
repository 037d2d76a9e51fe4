package iaik.security.smime;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * The EncryptedContent class represents an S/MIME EnvelopedData content
 * type.
 */
public class EncryptedContent
{
    SMimeEncrypted smimeEncrypted;
    DataHandler dataHandler;

    /**
     * Content is encrypted with Triple-DES CBC and mode 0 unless setEncryptionAlgorithm is called
     * before writeTo.
     */
    AlgorithmID encryptionAlgorithm =
        AlgorithmID.des_EDE3_CBC;
    int encryptionMode = 0;
    /**
     * Recipients are collected here and read only when writeTo builds the envelope.
     */
    Vector recipientInfos;
    ContentType contentType;
    String defaultTransferEncoding;

    /**
     * This is set either by getDataHandler when parsing or by writeTo. getContentInputStream needs
     * it.
     */
    MimeMessage mimeMessage = null;
    SignedContent signedContent = null;

    String contentTransferEncoding = null;

    public EncryptedContent()
    {
        contentType = new ContentType("application", SMimeParameters.b,
                                      null);
        // The name parameter gives the conventional smime.p7m file name for the encrypted part.
        contentType.setParameter("name", "smime.p7m");
        recipientInfos = new Vector();
    }

    /**
     * Create a new EncryptedContent object. The content to encrypt is passed
     * as a SignedContent object. A DataHandler object is constructed with the
     * SignedContent object as Object and the SignedContent contentType as
     * contentType.
     *
     * @param data the content to be encrypted as SignedContent.
     */
    public EncryptedContent(SignedContent data)
    {
        // this() must run first so contentType and recipientInfos exist before setContent uses the
        // object.
        this();
        setContent(data, data.getContentType());
    }

    /**
     * Sets the SMIME type of this EncryptedContent enveloped-data.
     */
    public void setSMimeType()
    {
        // The smime-type parameter is added only when this is called. The default content type has
        // no smime-type.
        contentType.setParameter("smime-type", "enveloped-data");
    }

    /**
     * Creates a new EncryptedContent object through the content of the
     * passed DataSource.
     *
     * @param source the DataSource containing the PKCS#7 EnvelopedData content.
     * @exception IOException if an error happens while reading the DataSource.
     */
    public EncryptedContent(DataSource source)
    throws IOException
    {
        this();
        // dataHandler stays null here. getDataHandler builds it from the parsed envelope on first
        // use.
        smimeEncrypted = new SMimeEncrypted(source.getInputStream());
    }

    /**
     * Returns the value of the MIME headerfield Content-Type associated
     * with this object.
     *
     * @return the content type header.
     */
    public String getContentType()
    {
        return contentType.toString();
    }

    /**
     * Sets the content of this EncryptedContent object
     * through the passed DataHandler.
     *
     * @param dh the DataHandler containing the data to be encrypted.
     */
    public void setDataHandler(DataHandler dh)
    {
        this.dataHandler = dh;
    }


    /**
     * Sets the content to encrypt.
     *
     * @param data the data to be encrypted.
     * @param type a MIME contentType associated with the data
     */
    public void setContent(Object data, String type)
    {
        setDataHandler(new DataHandler(data, type));
        // Only SignedContent data is remembered. writeTo later copies its headers onto the wrapper
        // message when its e flag is set.
        if (data instanceof SignedContent)
        {
            signedContent = (SignedContent)data;
            signedContent.f = true;

            if (signedContent.e)
                defaultTransferEncoding = "base64";
            else
                defaultTransferEncoding = "7bit";
        }
    }

    /**
     * Sets the content of this EncryptedContent object
     * to the passed UTF-encoded text as <i>text/plain</i> to encrypt.
     *
     * @param text the text to be encrypted.
     */
    public void setText(String text)
    {
        setDataHandler(new DataHandler(text, "text/plain"));
    }

    /**
     * Sets the content of this EncryptedContent object
     * to the passed MIME multipart object.
     *
     * @param multiPart the MIME multi part object to be encrypted.
     */
    public void setContent(Multipart multiPart)
    {
        setDataHandler(new DataHandler(multiPart, multiPart.getContentType()));
    }


    /**
     * Returns a set of RecipientInfo objects contained in this EncryptedData content.
     * @return the array of RecipientInfo objects or null, if no recipient
     * infos are stored
     */
    public RecipientInfo[] getRecipientInfos()
    {
        // smimeEncrypted exists only after the DataSource constructor or a writeTo call. Before
        // that, these delegating calls cannot succeed.
        return smimeEncrypted.getRecipientInfos();
    }

    /**
     * Finds the index of a recipient cert in the contained recipient infos. If the
     * searched cert is not found, -1 is returned.
     *
     * @param cert the recipient's cert to search for.
     * @return the index of the given recipient cert or -1 if the recipient was not found.
     */
    public int getRecipientInfoIndex(X509Certificate cert)
    {
        return smimeEncrypted.getRecipientInfoIndex(cert);
    }

    /**
     * Decrypts the symmetric en-/decryption key used to encrypt
     * the content of this object.
     *
     * @param privateKey the private key of the recipient for which this eveloped-data was created.
     * @param recipientInfoIndex the index of the RecipientInfo to decrypt the symmetric key from.
     */
    public int decryptSymmetricKey(PrivateKey privateKey, int recipientInfoIndex)
    throws SMimeException, InvalidKeyException
    {
        // Here the counter is triggered before delegating, so it counts attempts that fail too.
        SMIMECounter.getInstance().trigger(15);
        return smimeEncrypted.decryptSymmetricKey(privateKey, recipientInfoIndex);
    }

    /**
     * Decrypts the symmetric en-/decryption key used to encrypt
     * the content of this object, using the supplied User object.
     *
     * @param recipient User object through which the private key of the
     * recipient is to be accessed for which this eveloped-data was created.
     */
    public void decryptSymmetricKey(User recipient)
    throws UserNotLoggedInException, NotARecipientException, SMimeException
    {
        // The explicit check reports a missing envelope as SMimeException rather than a null
        // dereference.
        if (smimeEncrypted == null) {
            throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
        }

        smimeEncrypted.decryptSymmetricKey(recipient);

        // In this overload the counter is triggered only after the key was decrypted.
        SMIMECounter.getInstance().trigger(15);
    }

    /**
     * Decrypts the symmetric en-/decryption key used to encrypt the content
     * of this object using directly the KAC to access the users private key.
     *
     * @param kac the KeyAndCertificateSource used to access the users private key.
     * @exception SMimeException if an error happens while decrypting the en-/decryption Key.
     */
    public void decryptSymmetricKey(KeyAndCertificateSource kac) throws NotARecipientException, SMimeException
    {
        if (smimeEncrypted == null) {
            throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
        }

        smimeEncrypted.decryptSymmetricKey(kac);

        SMIMECounter.getInstance().trigger(15);
    }


    /**
     * Sets all necessary MIME header fields to the given message object.
     * The following MIME header fields are set:
     * <ul>
     * <li>Content-Disposition: attachment
     * <li>Content-Disposition filename: smime.p7m
     * <li>Content-Transfer-Encoding: base64
     * </ul>
     *
     * @param msg the MessageObject to set the MIME header fields.
     */
    public void setHeaders(Message msg)
    {
        try
        {
            msg.setDisposition("attachment");
            msg.setFileName("smime.p7m");

            // The transfer encoding is always base64, whatever the content.
            msg.addHeader("Content-Transfer-Encoding", "base64");
        }
        catch (MessagingException e)
        {
            // Header failures surface as an unchecked exception, so callers see no checked
            // exception.
            throw new InternalErrorException(e);
        }
    }


    public Object getContent()
    throws IOException, MessagingException
    {
        // dataHandler is built lazily. It stays null when the envelope yields no stream, and null
        // is returned then.
        if (dataHandler == null)
        {
            getDataHandler();
        }
        if (dataHandler == null)
        {
            return null;
        }
        return dataHandler.getContent();
    }


    /**
     * Returns a DataHandler for this EncryptedContent object.
     *
     * @return the DataHandler for this EncryptedContent object.
     * @exception MessagingException if an error happens while creating the DataHandler
     */
    public DataHandler getDataHandler()
    throws MessagingException
    {
        // The first handler is cached. One set through setContent or setDataHandler always wins
        // over parsing.
        if (dataHandler == null)
        {
            InputStream in = smimeEncrypted.getInputStream();
            if (in != null)
            {
                // get the MIME part
                mimeMessage =
                    new MimeMessage((Session)null, in);
                dataHandler = mimeMessage.getDataHandler();
            }
        }
        return dataHandler;
    }


    /**
     * Returns the content of this EncryptedContent object
     * as InputStream.
     */
    public InputStream getInputStream()
    throws IOException, MessagingException
    {
        if (dataHandler == null)
        {
            getDataHandler();
        }
        if (dataHandler == null)
        {
            return null;
        }

        return dataHandler.getInputStream();
    }


    /**
     * Returns the content of this EncryptedContent object as
     * an InputStream. This InputStream contains the MIME content,
     * e.g. body parts and additional MIME header fields.
     *
     * @return the InputStream to read the content of this object from.
     * @exception IOException if an error happens while creating the InputStream.
     */
    public InputStream getContentInputStream()
    throws IOException
    {
        try
        {
            if (dataHandler == null)
            {
                dataHandler = getDataHandler();
            }
            // mimeMessage is only set by parsing in getDataHandler or by writeTo. A handler
            // supplied through setContent alone leaves it null, so this throws.
            if (mimeMessage == null)
                throw new IOException("No message to read!");

            // Piped streams need the writer and reader on different threads. The caller reads
            // while the message is written elsewhere, and a single thread could block forever.
            PipedOutputStream out = new PipedOutputStream();
            PipedInputStream in = new PipedInputStream(out);

            // writes the message into the pipe on a separate thread
            d messageWriter = new d(mimeMessage, out);
            messageWriter.start();

            return in;
        }
        catch (Exception e)
        {
            // Every failure, including the missing message, becomes an IOException carrying only
            // the message text.
            throw new IOException(e.getMessage());
        }
    }



    /**
     * Adds a new recipient of this enveloped date message. The symmetric
     * encryption key, encrypted by the recipient's public key, is added as
     * an additional RecipientInfo object.
     *
     * @param recipientCert the certificate of the recipient who can decrypt
     *        this data.
     * @param keyEncryptionAlgorithm the algorithm used to encrypt the symmetric en-decryption key.
     */
    public void addRecipient(X509Certificate recipientCert,
			     AlgorithmID keyEncryptionAlgorithm
                            )
    {
        try
        {
            recipientInfos.addElement(
                new RecipientInfo(recipientCert, keyEncryptionAlgorithm));
        }
        catch (java.security.NoSuchAlgorithmException e)
	{
            throw new InternalErrorException(e);
        }
    }

    /**
     * Sets the algorithm to be used to encrypt the content of this
     * EncrypedContent object.
     *
     * @param algorithm the algorithm to be used to encrypt the object content.
     * @param mode additional encryption mode
     */
    public void setEncryptionAlgorithm(AlgorithmID algorithm,
                                       int mode)
    {
        // This only affects the next writeTo. getEncryptionAlgorithm reports the algorithm of the
        // current envelope, not this field.
        this.encryptionAlgorithm = algorithm;
        this.encryptionMode = mode;
    }

    /**
     * Returns the encryption algorithm used to encrypt this enveloped-data.
     */
    public AlgorithmID getEncryptionAlgorithm()
    {
        return smimeEncrypted.getEncryptionAlgorithm();
    }

    public void setContentContentTransferEncoding(String contentTransferEncoding)
    {
        // This applies only in writeTo, and only to content that is neither message nor multipart.
        this.contentTransferEncoding = contentTransferEncoding;
    }

    /**
     * Outputs this EncrypedContent object to the given OutputStream.
     *
     * @param out the OutputStream to write encrypted content to.
     * @exception IOException if an I/O related error happens.
     * @exception MessagingException if an error happens generating the content.
     */
    public void writeTo(OutputStream out)
    throws IOException, MessagingException
    {
        InputStream in = null;
        String transferEncoding = null;
        boolean messageContent = false;
        if (dataHandler == null)
            throw new MessagingException("Cannot send message! " +
                                           "No data handler available!");

        String contentType = dataHandler.getContentType();

        // Message content that is already a MimeMessage is encrypted as is after saving its
        // changes. Everything else is wrapped in a new MimeMessage.
        if (contentType.startsWith("message"))
        {
            Object obj = dataHandler.getContent();
            if (obj instanceof MimeMessage)
            {
                mimeMessage = (MimeMessage)obj;
                mimeMessage.saveChanges();
                messageContent = true;
            }
        }
        if (!messageContent)
        {
            mimeMessage = new MimeMessage((Session)null);
            mimeMessage.setDataHandler(dataHandler);
            // Message and multipart content carry their own encoding, so the override is applied
            // only to leaf content.
            if (contentTransferEncoding != null &&
                !contentType.startsWith("message") &&
                !contentType.startsWith("multipart")
               )
            {
                mimeMessage.setHeader("Content-Transfer-Encoding",
                                  contentTransferEncoding);
            }
            if (signedContent != null && signedContent.e)
            {
                signedContent.setHeaders(mimeMessage);
            }
            // saveChanges adds Message-ID and MIME-Version, and they are dropped again. This
            // leaves only content headers on the inner entity.
            mimeMessage.saveChanges();
            mimeMessage.removeHeader("Message-ID");
            mimeMessage.removeHeader("Mime-Version");
        }

        // Piping lets the envelope consume the message while another thread produces it, so the
        // whole message is never buffered. Reading and writing on one thread could deadlock.
        PipedOutputStream mout =  new PipedOutputStream();
        in = new PipedInputStream(mout);

        // writes the message into the pipe on a separate thread
        d messageWriter = new d(mimeMessage, mout);
        messageWriter.start();

        try
        {
            // The envelope is rebuilt on every call and replaces any parsed one. Later recipient
            // or algorithm queries reflect this write.
            smimeEncrypted = new SMimeEncrypted(in, encryptionAlgorithm,
                                                encryptionMode);

            // Recipients are captured now. Ones added later affect only a later writeTo.
            RecipientInfo[] recipients =
                new RecipientInfo[recipientInfos.size()];
            recipientInfos.copyInto(recipients);
            smimeEncrypted.setRecipientInfos(recipients);

            smimeEncrypted.writeTo(out);

            // The counter is triggered only after the envelope was fully written.
            SMIMECounter.getInstance().trigger(14);
        }
        catch (Exception e)
        {
            // All failures, including key-encryption errors, collapse into one MessagingException
            // built from the cause's text.
            throw new MessagingException(e.toString());
        }
        finally
        {
            // The reading end is closed on every path, so the writer thread does not keep writing
            // into an open pipe.
            if (in != null)
                in.close();
        }
    }
}

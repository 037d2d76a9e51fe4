package iaik.security.smime;

import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * <code>SMimeMailer</code> provides a base class for sending
 * S/MIME mail messages via SMTP/MIME. Only the ENCRYPTED mail type
 * is implemented by this class.
 */
public class SMimeMailer extends SmtpMailer
{
  /**
   * Encrypted mail.
   */
  public static final int ENCRYPTED = 1;

  /**
   * Signed mail.
   */
  public static final int SIGNED = 2;

  /**
   * Signed and encrypted mail.
   */
  public static final int SIGNED_AND_ENCRYPTED = 3;

  Vector additionalFields = new Vector();
  Vector recipientInfos;

  AlgorithmID encryptionAlgorithm;
  int keyLength;
  /**
   * The mail type (ENCRYPTED, SIGNED or SIGNED_AND_ENCRYPTED).
   */
  int mailType = 0;

  SecureRandom secureRandom;

  /**
   * Create a <CODE>SMimeMailer</CODE>.
   *
   * @param smtpHost the name of the SMTP server
   * @param mailType mail type to send.
   */
  public SMimeMailer(String smtpHost, int mailType) {
    super(smtpHost);
    this.mailType = mailType;
    recipientInfos = new Vector();
  }

  /**
   * Set sender (from).
   *
   * @param realname realname of the sender
   * @param from Internet email address of the sender
   * @param certificate the certificate
   * @param encryptionAlgorithm the encryption algorithm used
   *
   * @see #setFrom(String name, String from)
   */
  public void setFrom(String realname, String from,
                      X509Certificate certificate,
                      AlgorithmID encryptionAlgorithm)
  {
    setFrom(realname, from);
    try {
      recipientInfos.addElement(new RecipientInfo(certificate,
                                                  encryptionAlgorithm));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalArgumentException(ex.getMessage());
    }
  }

  /**
   * Add a receipient (To).
   *
   * @param realname realname of the receipient
   * @param to Internet email address of the receipient
   * @param certificate the certificate
   * @param encryptionAlgorithm the encryption algorithm used
   *
   * @see #addTo(String realname, String to)
   */
  public void addTo(String realname, String to,
                    X509Certificate certificate,
                    AlgorithmID encryptionAlgorithm)
  {
    addTo(realname, to);
    try {
      recipientInfos.addElement(new RecipientInfo(certificate,
                                                  encryptionAlgorithm));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalArgumentException(ex.getMessage());
    }
  }

  /**
   * Add a carbon copy receipient (Cc).
   *
   * @param realname realname of the carbon copy receipient
   * @param cc Internet email address of the carbon copy receipient
   * @param certificate the certificate
   * @param encryptionAlgorithm the encryption algorithm used
   *
   * @see #addCc(String realname, String cc)
   */
  public void addCc(String realname, String cc,
                    X509Certificate certificate,
                    AlgorithmID encryptionAlgorithm)
  {
    addCc(realname, cc);
    try {
      recipientInfos.addElement(new RecipientInfo(certificate,
                                                  encryptionAlgorithm));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalArgumentException(ex.getMessage());
    }
  }

  /**
   * Add a blind carbon copy receipient (Bcc).
   *
   * @param realname realname of the blind carbon copy receipient
   * @param bcc Internet email address of the blind carbon copy receipient
   * @param certificate the certificate
   * @param encryptionAlgorithm the encryption algorithm used
   *
   * @see #addBcc(String realname, String bcc)
   */
  public void addBcc(String realname, String bcc,
                     X509Certificate certificate,
                     AlgorithmID encryptionAlgorithm)
  {
    addBcc(realname, bcc);
    try {
      recipientInfos.addElement(new RecipientInfo(certificate,
                                                  encryptionAlgorithm));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalArgumentException(ex.getMessage());
    }
  }

  /**
   * Add an additional header field to the mail header.
   *
   * @param field the header field to add
   */
  public void addAdditionalField(String field) {
    additionalFields.addElement(field);
  }

  /**
   * Add date to mail sending time (Date).
   *
   * @see #addDate(Date date)
   */
  public void addDate() {
    addDate(new Date());
  }

  /**
   * Add date (Date).
   *
   * @param date the Date value to be added
   *
   * @see #addDate()
   */
  public void addDate(Date date) {
    StringBuffer date_string = new StringBuffer();
    date_string.append("Date: ");

    SimpleDateFormat sdf = new SimpleDateFormat(
        "EEE, d MMM yyyy HH:mm:ss", Locale.US);
    date_string.append(sdf.format(date));

    int offset = sdf.getTimeZone().getOffset(date.getTime()) / (60 * 1000);
    date_string.append(offset < 0 ? " -" : " +");

    String rawOffset =
        String.valueOf(Math.abs(offset) / 60 * 100 + Math.abs(offset) % 60);
    int l = rawOffset.length();
    while (l++ < 4) {
      date_string.append("0");
    }
    date_string.append(rawOffset);

    addAdditionalField(date_string.toString());
  }

  /**
   * Set the type of encryption used. Note encryption is only used
   * to encrypt the plain text content of the mail.
   *
   * @param algorithm the algorithm used for the encryption of the message
   * @param key_len the key length in bits
   */
  public void setEncryption(AlgorithmID algorithm, int key_len) {
    encryptionAlgorithm = algorithm;
    keyLength = key_len;
  }

  /**
   * Set the secure random generator for the encryption.
   *
   * @param sr SecureRandom the secure random
   */
  public void setSecureRandom(SecureRandom sr) {
    secureRandom = sr;
  }

  /**
   * Send mail. Implemented in this base class only for mailType = ENCRYPTED.
   *
   * @return true - ok, false - problems
   *
   * @exception SmtpException if the mail type is not supported, if encryption
   * fails or if transmission is aborted.
   */
  public boolean sendMail() throws SmtpException {
    try {
      if (mailType != ENCRYPTED) {
        throw new SmtpException(
            "At this time only SMIME_ENCRYPTED is implemented.");
      }

      // write the clear data to the mail output stream
      ByteArrayOutputStream mailOut = new ByteArrayOutputStream();
      PrintWriter writer = new PrintWriter(mailOut, true);
      writeHeaders(writer);

      for (int i = 0; i < additionalFields.size(); i++) {
        writer.println(additionalFields.elementAt(i));
      }

      writeBody(writer);

      // encrypt the clear data now
      SMimeEncrypted mimeData = new
          SMimeEncrypted(mailOut.toByteArray(), encryptionAlgorithm, keyLength);

      RecipientInfo[] ris = new RecipientInfo[recipientInfos.size()];
      recipientInfos.copyInto(ris);
      mimeData.setRecipientInfos(ris);

      // random source for the message id
      if (secureRandom == null) {
        secureRandom = Entrust.getDefaultSecureRandomInstance();
      }

      // encode encrypted data and write the base64 result as the mail text
      setText(Util.toASCIIString(Util.Base64Encode(mimeData.toByteArray())));

      // add a message id
      byte[] messageId = new byte[10];
      secureRandom.nextBytes(messageId);

      String messageIdString = Util.toString(messageId);

      super.addAdditionalField("Message-ID: <" + messageIdString + ">");

      super.addAdditionalField("MIME-Version: 1.0");
      super.addAdditionalField("Content-Type: application/x-pkcs7-mime;");
      super.addAdditionalField("\tname=\"smime.p7m\"");
      super.addAdditionalField("Content-Transfer-Encoding: base64");
      super.addAdditionalField("Content-Disposition: attachment;");
      super.addAdditionalField("\tfilename=\"smime.p7m\"");

      // now send it the super class way!
      return super.sendMail();
    } catch (NoSuchAlgorithmException ex) {
      throw new SmtpException("Encryption Error: " + ex.getMessage());
    } catch (SMimeException ex) {
      throw new SmtpException("Encryption Error: " + ex.getMessage());
    }
  }

  /**
   * Get String representation of object.
   *
   * @return String representation of object
   */
  public String toString() {
    StringBuffer s = new StringBuffer();

    s.append("S/MIME EMail type: ");
    switch (mailType) {
      case ENCRYPTED:
        s.append("ENCRYPTED\n");
        break;
      case SIGNED:
        s.append("SIGNED\n");
        break;
      case SIGNED_AND_ENCRYPTED:
        s.append("SIGNED_AND_ENCRYPTED\n");
        break;
      default:
        s.append("undefined\n");
    }
    s.append("Content encryption algorithm: ");
    s.append((encryptionAlgorithm == null ? "undefined"
              : encryptionAlgorithm.getName()) + "\n");
    s.append("Key length [bits]: " + keyLength + "\n\n");

    s.append( super.toString() );

    return s.toString();
  }
}

/*
 * Sends mail over SMTP as an S/MIME enveloped message, building on the inherited SmtpMailer. The
 * address methods that take a certificate record the address through the inherited method and also
 * queue a KeyTransRecipientInfo for that certificate. addAdditionalField and addDate collect
 * header lines that end up inside the encrypted part. sendMail writes the inherited headers, those
 * lines and the body into a buffer, and encrypts the buffer for every queued recipient. It then
 * sets the text to the base64 envelope and adds the outer S/MIME headers before calling the
 * inherited send.
 */
package iaik.smime;

import com.solrator.toolkit.security.provider.Entrust;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class SMimeMailer extends SmtpMailer {

  /**
   * sendMail accepts only ENCRYPTED; the other two values appear only in toString.
   */
  public static final int ENCRYPTED = 1;
  public static final int SIGNED = 2;
  public static final int SIGNED_AND_ENCRYPTED = 3;


  /**
   * Lines collected here are written into the plaintext that gets encrypted, unlike the fields
   * sendMail passes to super.addAdditionalField.
   */
  int mode = 0;
  Vector additionalFields = new Vector();

  /**
   * Holds one entry per certificate-bearing address call, in call order; the same certificate
   * given twice is queued twice.
   */
  Vector recipientInfos;
  AlgorithmID encryptionAlgorithm;
  int keyLength;
  /**
   * Used only for the Message-ID bytes; if it is still null at send time, the provider's default
   * instance is fetched.
   */
  SecureRandom secureRandom;
  SignerInfo signerInfo;
  X509Certificate certificates[];


  public SMimeMailer(String smtpHost, int mode) {
    super(smtpHost);
    this.mode = mode;
    recipientInfos = new Vector();
  }


  /**
   * The sender's certificate is queued like any recipient's, so the sender is among those the
   * envelope is encrypted for.
   */
  public void setFrom(String name, String emailAdr,
		      X509Certificate cert, AlgorithmID encAlgorithm)
  {
    setFrom(name, emailAdr);
    RecipientInfo rec = new KeyTransRecipientInfo(cert, encAlgorithm);
    recipientInfos.addElement(rec);
  }


  public void addTo(String name, String emailAdr,
		    X509Certificate cert, AlgorithmID encAlgorithm)
  {
    addTo(name, emailAdr);
    RecipientInfo rec = new KeyTransRecipientInfo(cert, encAlgorithm);
    recipientInfos.addElement(rec);
  }


  public void addCc(String name, String emailAdr,
		    X509Certificate cert, AlgorithmID encAlgorithm)
  {
    addCc(name, emailAdr);
    RecipientInfo rec = new KeyTransRecipientInfo(cert, encAlgorithm);
    recipientInfos.addElement(rec);
  }


  public void addBcc(String name, String emailAdr,
		     X509Certificate cert, AlgorithmID encAlgorithm)
  {
    addBcc(name, emailAdr);
    RecipientInfo rec = new KeyTransRecipientInfo(cert, encAlgorithm);
    recipientInfos.addElement(rec);
  }


  public void addAdditionalField(String field) {
    additionalFields.addElement(field);
  }


  public void addDate() {
    addDate(new Date());
  }


  public void addDate(Date date) {

    StringBuffer dateTxt = new StringBuffer();
    dateTxt.append("Date: ");
    SimpleDateFormat sdf = new SimpleDateFormat ("EEE, d MMM yyyy HH:mm:ss", Locale.US);
    dateTxt.append(sdf.format(date));
    // The offset comes from the formatter's time zone at that instant, in minutes, so daylight
    // saving is reflected; for example -330 for five and a half hours west.
    int offset = sdf.getTimeZone().getOffset(date.getTime())/60000;
    dateTxt.append(offset < 0 ? " -" : " +");
    // Packs hours and minutes as hhmm digits: 330 gives 5*100+30 = 530, and 60 gives 100.
    int tz = Math.abs(offset)/60*100 + Math.abs(offset)%60;
    String tzStr = String.valueOf(tz);
    int len = tzStr.length();
    // Left-pads to four digits, so 530 becomes 0530, giving " -0530", and 0 becomes 0000.
    while (len++ < 4) {
      dateTxt.append("0");
    }
    dateTxt.append(tzStr);

    addAdditionalField(dateTxt.toString());
  }


  public void setEncryption(AlgorithmID encryptionAlgorithm, int keyLength) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.keyLength = keyLength;
  }


  public void setSecureRandom(SecureRandom secureRandom) {
    this.secureRandom = secureRandom;
  }


  public boolean sendMail()
    throws SmtpException
  {
    try {
      // This SmtpException is itself caught below and rethrown with the "Encryption Error: "
      // prefix.
      if (this.mode != ENCRYPTED) {
	throw new SmtpException("At this time only SMIME_ENCRYPTED is implemented.");
      }
    
      ByteArrayOutputStream outPL = new ByteArrayOutputStream();
      PrintWriter printerPL = new PrintWriter(outPL, true);

      writeHeaders(printerPL);

      String s;
      for (int i=0; i<additionalFields.size(); i++) {
	s = (String) additionalFields.elementAt(i);
	printerPL.println(s);
      }

      writeBody(printerPL);

      InputStream in = new ByteArrayInputStream(outPL.toByteArray());
      // The third argument is the keyLength stored by setEncryption.
      SMimeEncrypted encrObj = new SMimeEncrypted(in,
						  encryptionAlgorithm,
						  keyLength);
    
      RecipientInfo[] rInfos = new RecipientInfo[recipientInfos.size()];
      // The queued RecipientInfo objects are handed over as they are, without copies.
      recipientInfos.copyInto(rInfos);
      encrObj.setRecipientInfos(rInfos);
      
      if (secureRandom == null) {
	secureRandom = Entrust.getDefaultSecureRandomInstance();
      }

      ByteArrayOutputStream encodedContent = new ByteArrayOutputStream();
      encrObj.writeTo(encodedContent);
      // The DER envelope is base64-encoded and becomes the new message text, so the plaintext body
      // exists only inside the envelope.
      byte[] encoded = Util.Base64Encode(encodedContent.toByteArray());
      setText(new String(encoded));

      byte[] mid = new byte[10];
      secureRandom.nextBytes(mid);

      String messageId = Util.toString(mid);
      // These go to the inherited field list and so stay in the outer, unencrypted header; lines
      // starting with a tab fold onto the header line before them.
      super.addAdditionalField("Message-ID: <"+messageId+">");
      super.addAdditionalField("MIME-Version: 1.0");
      super.addAdditionalField("Content-Type: application/x-pkcs7-mime; smime-type=enveloped-data;");
      super.addAdditionalField("\tname=\"smime.p7m\"");
      super.addAdditionalField("Content-Transfer-Encoding: base64");
      super.addAdditionalField("Content-Disposition: attachment;");
      super.addAdditionalField("\tfilename=\"smime.p7m\"");

      return super.sendMail();

    } catch (NoSuchAlgorithmException nsa) {
      throw new SmtpException("Encryption Error: " +
			      nsa.getMessage());
    } catch (Exception e) {
      throw new SmtpException("Encryption Error: " +
			      e.getMessage());
    }
  }


  public String toString() {

    StringBuffer sb = new StringBuffer();

    sb.append("S/MIME EMail type: ");
    switch (mode) {
    case ENCRYPTED:            sb.append("ENCRYPTED\n"); break;
    case SIGNED:               sb.append("SIGNED\n"); break;
    case SIGNED_AND_ENCRYPTED: sb.append("SIGNED_AND_ENCRYPTED\n"); break;
    default:                   sb.append("undefined\n");
    }

    sb.append("Content encryption algorithm: ");
    sb.append((encryptionAlgorithm == null ? "undefined" : encryptionAlgorithm.getName()) + "\n");
    sb.append("Key length [bits]: " + keyLength + "\n");
    sb.append("\n");

    sb.append(super.toString());
    return sb.toString();
  }


}

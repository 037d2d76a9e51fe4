package com.solrator.toolkit.archive;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Entrust;

import iaik.utils.Base64OutputStream;
import iaik.x509.X509Certificate;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Use PemOutputStream to compress, encrypt and/or sign data.
 * 
**/
public class PemOutputStream extends FilterOutputStream
{
   private PemOptions options = null;

   private PemHeader header = null;

   private OutputStream headerOutput = null;

   private Signature signature = null;
   
   private boolean closed = false;
   
   private SecureRandom random;
   
   private Base64OutputStream base64Stream;


   /**
    * Creates a PEMOutputStream instance with the plain-text to be processed,
    * and the options to be used.
    * 
    * @param user the sender's user object.
    * @param options the options to protect with.
    * @param messageOutputStream the message protected output.
    * @param headerStream the output for the header.
    * @throws UserNotLoggedInException 
    */
   public PemOutputStream(User user, PemOptions options, OutputStream messageOutputStream, OutputStream headerStream) throws ArchiveException, UserNotLoggedInException
   {
      super(messageOutputStream);
      initialize(
         user.getSigningKey(),
         user.getVerificationCertificate(),
         user.getEncryptionCertificate(),
         options,
         headerStream);
   }
   
   /**
    * Creates a PEMOutputStream instance with the plain-text to be processed,
    * and the options to be used.
    * 
    * @param user the sender's user object.
    * @param options the options to protect with.
    * @param messageOutputStream the message protected output.
    * @throws UserNotLoggedInException 
    */
   public PemOutputStream(User user, PemOptions options, OutputStream messageOutputStream) throws ArchiveException, UserNotLoggedInException
   {
      this(user, options, messageOutputStream, null);
   }
   
   /**
    * Creates a PEMOutputStream instance with the plain-text to be processed,
    * and the options to be used.
    * 
    * @param sender the sender's private signing key.
    * @param verificationCertificate the verification cert for the sender.
    * @param encryptionCertificate the encryption cert for the sender.
    * @param options the options to protect with.
    * @param messageOutputStream the message protected output.
    * @param headerStream the output for the header.
    */
   public PemOutputStream(PrivateKey sender, X509Certificate verificationCertificate, X509Certificate encryptionCertificate, PemOptions options, OutputStream messageOutputStream, OutputStream headerStream) throws ArchiveException
   {
      super(messageOutputStream);
      initialize(sender, verificationCertificate, encryptionCertificate, options, headerStream);
   }
   
   private void initialize(
      PrivateKey sender,
      X509Certificate verificationCertificate,
      X509Certificate encryptionCertificate,
      PemOptions options,
      OutputStream headerStream) throws ArchiveException
   {
      setOptions(options);
      if (this.options.isEncrypted() && encryptionCertificate == null)
      {
         throw new ArchiveException("Bad parameters, encrypted but no certificate for encryptor");
      }
      if (this.options.isSigned() && verificationCertificate == null)
      {
         throw new ArchiveException("Bad parameters, signed but no verification certificate");
      }
      if (this.options.isSigned() && sender == null)
      {
         throw new ArchiveException("Bad parameters, signed but no signing key");
      }
      
      if (headerStream != null) {
          // put header on separate stream
		  this.headerOutput = headerStream;
      }

      header = new PemHeader(this.options);
      
      if (this.options.isBase64Encoded())
      {
         base64Stream = new Base64OutputStream(out);
         out = base64Stream;
      }

      // Data is compressed, then encrypted, then Base64 encoded; the signature covers the plain text
      if (this.options.isEncrypted())
      {
         Cipher cipher = null;
         KeyGenerator kg = null;

         try
         {
            cipher = options.getEncryptionAlgorithm().getCipherInstance();
            kg = options.getEncryptionAlgorithm().getKeyGeneratorInstance();
         }
         catch (NoSuchAlgorithmException e)
         {
            throw new ArchiveAlgorithmException("Could not initialize Cipher for decryption", e);
         }

         if (random == null)
         {
            random = Entrust.getDefaultSecureRandomInstance();
         }
         kg.init(options.getKeyLength(), random);
         SecretKey dekey = kg.generateKey();

         try
         {
            cipher.init(Cipher.ENCRYPT_MODE, dekey);
         }
         catch (InvalidKeyException e)
         {
            throw new ArchiveAlgorithmException("Unexpected error initializing encryption", e);
         }

         // Set the global stream to the new cipher stream
         out = new CipherOutputStream(out, cipher);

         // Save this cipher to the header for later use
         header.setCipher(cipher);
         header.setSecretKey(dekey);
         header.setEncryptionCertificate(encryptionCertificate);
      }

      if (this.options.isCompressed())
      {
         out = new DeflaterOutputStream(out);
      }

      if (this.options.isSigned())
      {
         header.setVerificationCertificate(verificationCertificate);

         String signalg = sender.getAlgorithm();

         try
         {
            if (signalg.equalsIgnoreCase("RSA"))
            {
               signature = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getSignatureInstance();
            }
            else if (signalg.equalsIgnoreCase("DSA"))
            {
               signature = AlgorithmID.SignatureAlgs.dsaWithSHA1.getSignatureInstance();
            }
            else
            { // any other key algorithm is treated as ECDSA
               signature = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance();
            }

         }
         catch (NoSuchAlgorithmException e)
         {
            throw new ArchiveAlgorithmException("Could not initialize signing for " + signalg + ", unknown algorithm", e);
         }

         try
         {
            signature.initSign(sender);
         }
         catch (InvalidKeyException e)
         {
            throw new ArchiveAlgorithmException("Unexpected error initializing signing", e);
         }
      }
   }

   /**
    * Writes byte to the output stream.
    */
   public void write(int b) throws IOException
   {
      if (closed)
      {
         throw new ArchiveException("Cannot write data because the stream has been closed.");
      }

      if (options.isSigned())
      {
         try
         {
            signature.update((byte)(b & 0xff));
         }
         catch (SignatureException e)
         {
            throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
         }

      }
      out.write(b);
   }

   /**
    * Encrypts/Writes len bytes to the output stream.
    */
   public void write(byte[] b, int off, int len) throws IOException
   {
	   
      if ((off | len | (b.length - (len + off)) | (off + len)) < 0)
      {
         throw new ArrayIndexOutOfBoundsException();
      }

      if (closed)
      {
         throw new ArchiveException("Cannot write data because the stream has been closed.");
      }

      if (options.isSigned())
      {
         try
         {
            signature.update(b, off, len);
         }
         catch (SignatureException e)
         {
            throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
         }
      }

      out.write(b, off, len);
   }

   public void close() throws IOException
   {
      if (closed)
      {
         return;
      }

      flush();

      out.close();
      
      try
      {
         if (options.isSigned())
         {
            header.setSignature(signature.sign());
         }
         
         if (this.headerOutput != null)
         {
            header.write(headerOutput);
            headerOutput.close();
         }
      }
      catch (SignatureException e)
      {
         throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
      }
      
      
      closed = true;
   }

   private void setOptions(PemOptions options) throws ArchiveException
   {
      if (!options.isEncrypted() && !options.isSigned())
      {
         throw new ArchiveException("Bad options, at least one of encrypted " + "or signed must be set");
      }

      this.options = new PemOptions(options);
   }

   /**
    * Add recipient certificates to a stream for encryption.
    */
   public void addRecipients(X509Certificate certs[])
   {
      for (int i = 0; i < certs.length; ++i)
      {
         boolean ku[] = certs[i].getKeyUsage();
         if (ku != null)
         {
            if (!(ku[2] || ku[3] || ku[4]))
            {
               continue;
            }
         }
         header.addRecipient(certs[i]);
      }
   }
   
   public PemHeader getHeader() {
	   return this.header;
   }
   
   public void useOAEP(boolean b) {
	   header.setUseOaep(b);
   }

   public int countCRLFBytesWrittenDuringBase64Encoding() {
	   if(base64Stream == null) {
		   return 0;
	   }
	   return base64Stream.countCRLFBytesWritten();
   }
}

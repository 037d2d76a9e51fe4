package com.solrator.toolkit.archive;

import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.security.crypto.CipherInputStream;
import com.solrator.toolkit.util.ByteArray;

import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;
import iaik.utils.Base64InputStream;
import iaik.utils.Util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;

/**
 * Use PemInputStream to convert a stream of PEM data to decoded Entrust Archive
 * data.
 * <p>
 * Checks for signatures are only performed on {@code close()}.
 *
 */
public class PemInputStream extends FilterInputStream
{

   private KeyAndCertificateSource keySource;

   private PemParsedHeader header;

   private Signature signature;

   private PrivateKey decryptionKey;

   private String decryptionKeyId;

   private Cipher cipher;

   private boolean headerLoaded;

   private boolean streamInitialized;

   private boolean closed;

   private boolean signatureValid;

   private SignatureException signatureException;


   /**
    * Create a PemInputStream reading protected data from one stream and the
    * PEM header from another.
    *
    * @param keySource the key source that can provide decryption keys
    * @param in the stream containing the Pem message
    * @param loose if true, then lenient parsing is used.
    * @param headerStream the stream containing the Pem header
    * @param streamHeaderMaxSize the maximum size of the header
    */
   public PemInputStream(KeyAndCertificateSource keySource, InputStream in, boolean loose, InputStream headerStream, int streamHeaderMaxSize)
   {
      super(in);

      // the header is only parsed on the first read
      header = new PemParsedHeader(headerStream, streamHeaderMaxSize);
      header.setLoose(loose);

      this.keySource = keySource;
   }

   /**
    * Create a PemInputStream reading protected data from one stream and the
    * PEM header from another, without a key source.
    *
    * @param in the stream containing the Pem message
    * @param loose if true, then lenient parsing is used.
    * @param headerStream the stream containing the Pem header
    * @param streamHeaderMaxSize the maximum size of the header
    */
   public PemInputStream(InputStream in, boolean loose, InputStream headerStream, int streamHeaderMaxSize)
   {
      super(in);

      // the header is only parsed on the first read
      header = new PemParsedHeader(headerStream, streamHeaderMaxSize);
      header.setLoose(loose);
   }

   /**
    * Create to decrypt the wrapped stream with one-use KeySource
    *
    * @param keySource the key source that can provide decryption keys
    * @param in the stream containing the Pem message 
    */
   PemInputStream(KeyAndCertificateSource keySource, InputStream in)
   {
      super(in);
      this.keySource = keySource;
   }

   /**
    * Decrypts the bytes of the PEM archive
    *
    * @return decrypted data
    * @throws IOException
    */
   public int read() throws IOException
   {
      checkOpen();

      if (!streamInitialized)
      {
         initStreams();
      }
      int b = in.read();
      // Only update with plain-text
      if (b >= 0 && header.getOptions().isSigned())
      {
         try
         {
            signature.update((byte)(b & 0xff));
         }
         catch (SignatureException e)
         {
            throw new ArchiveException("Could not calculate signature on protected message", e);
         }
      }

      return b;
   }

   /**
    * Decrypts the bytes of the PEM archive
    *
    * @param b
    * @param off
    * @param len
    * @return decrypted data
    * @throws IOException
    */
   public int read(byte[] b, int off, int len) throws IOException
   {
      checkOpen();

      if (!streamInitialized)
      {
         initStreams();
      }
      int count = in.read(b, off, len);
      // Only update with plain-text
      if (count > 0 && header.getOptions().isSigned())
      {
         try
         {
            signature.update(b, off, count);
         }
         catch (SignatureException e)
         {
            throw new ArchiveException("Could not calculate signature on Entrust Archive", e);
         }
      }

      return count;
   }

   public int available() throws IOException
   {
      if (in == null || closed)
      {
         return 0;
      }
      else if (in.available() > 0)
      {
         return 1;
      }

      return 0;
   }

   /**
    * Close the stream, and perform integrity checks if signed The signature
    * validity will be affected.
    *
    * @throws IOException
    */
   public void close() throws IOException
   {
      if (closed)
      {
         return;
      }
      in.close();
      closed = true;

      try
      {
         if (header.getOptions().isSigned())
         {
            // if the stream was never read, the signature for
            // verification will not have been initialized yet.
            if (signature == null)
            {
               initSignature();
            }

            signatureValid = signature.verify(header.getSignature());
         }
      }
      catch (SignatureException e)
      {
         signatureException = e;
         signatureValid = false;
      }
   }

   /**
    * Does not do anything
    */
   public synchronized void mark(int readlimit)
   {
   }

   /**
    * Unsupported method
    *
    * @throws IOException
    */
   public synchronized void reset() throws IOException
   {
      throw new IOException("mark/reset not supported");
   }

   /**
    * Does not support mark/reset
    */
   public boolean markSupported()
   {
      return false;
   }

   /**
    * Used by the archive to override the PemInputStreams ParsedHeader with the archive's ParsedHeader
    */
   void setHeader(PemParsedHeader header)
   {
      this.header = header;
      headerLoaded = true;
   }

   private void initStreams() throws IOException
   {
      if (!headerLoaded)
      {
         header.parse();
      }

      if (!streamInitialized)
      {
         PemOptions options = header.getOptions();

         if (options.isSigned())
         {
            initSignature();
         }

         if (options.isBase64Encoded())
         {
            in = new Base64InputStream(in);
         }

         if (options.isEncrypted())
         {
            initCipher();
            in = new CipherInputStream(in, cipher);

         }

         if (options.isCompressed())
         {
            in = new InflaterInputStream(in);
         }

         streamInitialized = true;
      }
   }

   private void loadHeader() throws ArchiveException
   {
      if (!headerLoaded)
      {
         header.parse();
      }
      headerLoaded = true;
   }

   private void initCipher() throws ArchiveException
   {
      // Figure out what our keyid is from the header so we can match
      // our decryption key
      // with the key wrapped in the mail header

      byte[] keyinfo = null;
      PrivateKey decryptionKey = null;

      String currentDecryptionKeyId = null;

      if (keySource != null)
      {
         // If we're using a key source, then we set the values to null, so we can
         // search to ensure we are on the recipient list.
         decryptionKey = null;
         currentDecryptionKeyId = null;
         keyinfo = null;

         Iterator mrit = header.getRecipientKeyInfo().keySet().iterator();

         // iterate through all the ids, and for each one, check to see
         // if the key source has a matching key. If a match is
         // found, break out and save the result for future processing
         // out of the loop. Note, if there are multiple entries matched,
         // the first one will be chosen, and no error will be thrown.

         while (mrit.hasNext())
         {
            String id = (String)mrit.next();
            currentDecryptionKeyId = id;

            // Split the serial and name out of our key id
            int loc = id.indexOf(',');
            String name = id.substring(0, loc);
            String serial = id.substring(loc + 1);
            byte[] bname = Util.toASCIIBytes(name);
            try
            {

               // determine the key. if it is null, move to next iteration
               Name dname = new Name(bname);
               BigInteger bSerial = new BigInteger(serial);
               decryptionKey = keySource.getDecryptionKey(dname, bSerial);
            }
            catch (CodingException e)
            { // Cannot be decoded as a Name
               continue;
            }
            catch (NumberFormatException e)
            { // Serial is not a number
               continue;
            }
            if (decryptionKey != null)
            {
               // if decryption key found, break out
               break;
            }
         }
         if (decryptionKey != null)
         {
            // If we found a matching id in the source,
            // get our keyinfo array ready for processing
            keyinfo = (byte[])((byte[])header.getRecipientKeyInfo().get(currentDecryptionKeyId));
         }
         else
         {
            // end of iteration, no match found
            throw new ArchiveException("Cannot decrypt archive: not on recipient list");
         }

      }
      else
      {
         if (this.decryptionKey == null || this.decryptionKeyId == null)
         {
            throw new ArchiveException("Cannot decrypt stream, no decryption key available");
         }
         decryptionKey = this.decryptionKey;
         currentDecryptionKeyId = this.decryptionKeyId;
         // else this is a headerless stream, so we get to use one
         // prvkey with a key id only to decrypt.
         keyinfo = (byte[])((byte[])header.getRecipientKeyInfo().get(currentDecryptionKeyId));
         if (keyinfo == null)
         {
            throw new ArchiveException("Cannot find decryption key matching key id");
         }
      }

      // Now unwrap the key using PKCS v.1.5 padding RSA
      try
      {
         Cipher pkc = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         pkc.init(Cipher.DECRYPT_MODE, decryptionKey);

         ByteArray symkey = new ByteArray(pkc.doFinal(keyinfo));

         // Create an iaik SecretKey for the archive's encryption algorithm
         AlgorithmID dekid = header.getOptions().getEncryptionAlgorithm();
         SecretKey skey = new SecretKey(symkey.getArray(), dekid.getJCAKeyName());
         symkey.wipe();
         symkey = null;

         cipher = dekid.getCipherInstance();
         cipher.init(Cipher.DECRYPT_MODE, skey, header.getParams(), null);
         
         if (header.getOptions().isSigned())
         {
            // signatures are encrypted when the archive is encrypted, so the
            // signature needs to be decrypted before it can be checked.
            header.decryptSignature(cipher);

            // the cipher was used on the signature, so a fresh one is
            // set up for the data stream
            cipher = header.getOptions().getEncryptionAlgorithm().getCipherInstance();
            cipher.init(Cipher.DECRYPT_MODE, skey, header.getParams(), null);
         }
      }
      catch (GeneralSecurityException e)
      {
         throw new ArchiveException("Could not decrypt symmetric key: " + e.getMessage(), e);
      }
   }

   private void initSignature() throws ArchiveException
   {
      String signalg = header.getVerificationCertificate().getPublicKey().getAlgorithm();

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
         else if ("EC".equalsIgnoreCase(signalg) || "ECDSA".equalsIgnoreCase(signalg))
         {
            signature = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance();
         }
         if (signature != null)
         {
            signature.initVerify(header.getVerificationCertificate().getPublicKey());
         }
      }
      catch (Exception e)
      {
         throw new ArchiveException("Entrust Archive signature verification setup failed", e);
      }
      if (signature == null)
      {
         throw new ArchiveAlgorithmException(
            "Entrust Archive signature verification seup failed, the signature algorithm " + signalg + " is not supported");
      }
   }

   private void checkOpen() throws ArchiveException
   {
      if (in == null || closed)
      {
         throw new ArchiveException("Cannot perform stream operations, stream has been closed.");
      }
   }

   public boolean isSignatureValid()
   {
      return signatureValid;
   }

   public SignatureException getSignatureException()
   {
      return signatureException;
   }

   /**
    * Returns the parsed header, loading it first if needed.
    *
    * @return the header of the pem stream
    * @throws ArchiveException
    */
   public PemParsedHeader getHeader() throws ArchiveException
   {
      checkOpen();
      loadHeader();
      return this.header;
   }

   public void setDecryptionKey(PrivateKey decryptionKey, String decryptionKeyId)
   {
      this.decryptionKey = decryptionKey;
      this.decryptionKeyId = decryptionKeyId;
   }

}

/*
 * Builds the text header of a protected archive and writes it to a stream as ASCII. Callers fill
 * its state through the package-private setters (options at construction, then cipher, secret key,
 * certificates, signature, recipients and the OAEP flag) before calling write. write assembles
 * CRLF-terminated fields in a fixed order: Proc-Type, Content-Domain and version; for encrypted
 * archives the DEK-Info line, the originator encryption certificate and its wrapped key; for
 * signed archives the verification certificate, MIC-Info and the signature; then one block per
 * recipient, and a Compress-Info line when compressed. When encrypted, the symmetric key is
 * wrapped for the originator and again for each recipient.
 */
package com.solrator.toolkit.archive;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.ArchiveAlgorithmException;
import com.solrator.toolkit.exceptions.ArchiveException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.x509.X509CertificateWrapper;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Represents the PEM header of an Entrust Archive.
 */
public class PemHeader
{

   private PemOptions options;

   /**
    * Data cipher set by the writer; getDekInfo reads its IV and parameters, and write
    * re-initialises it to encrypt the signature.
    */
   private Cipher cipher;

   private SecretKey secretKey;

   private X509Certificate verificationCertificate;

   private X509Certificate encryptionCertificate;

   private List recipientCertificates;

   /**
    * Raw signature bytes; they are encrypted only while the header is written, and only for
    * encrypted archives.
    */
   private byte[] signature;
   
   private boolean useOaep;

   PemHeader(PemOptions options)
   {
      this.options = options;
      // Starts empty, so an encrypted header with no added recipients carries only the
      // originator's Key-Info block.
      recipientCertificates = new ArrayList();
   }

   /**
    * Write the header to streamed protect message
    *
    * @throws IOException
    */
   public int write(OutputStream os) throws IOException, ArchiveException
   {
      // The size is only an initial capacity; the buffer grows for larger certificates or many
      // recipients.
      StringBuffer header = new StringBuffer(16384);

      // Proc-Type Encrypted or MIC-ONLY
      if (options.isEncrypted())
      {
         header.append("Proc-Type: 4,ENCRYPTED\r\n");
      }
      else
      {
         header.append("Proc-Type: 4,MIC-ONLY\r\n");
      }

      // Content-Domain: RFC822
      header.append("Content-Domain: RFC822\r\n");

      // Version 2.0
      header.append("EntrustFile-Version: 2.0\r\n");

      // DEK-Info: algorithm and IV of the key used to encrypt the file
      if (options.isEncrypted())
      {
         // DEK-Info is built before the signature step below re-initialises the cipher, and it
         // needs cipher to be set; an unsupported algorithm throws here.
         header.append(getDekInfo());

         // Originator-Certificate: for the archive originator, our self
         header.append("Originator-Certificate:\r\n");
         try
         {
            header.append(Util.toASCIIString(Util.Base64Encode(encryptionCertificate.getEncoded())));
            header.append("\r\n");
         }
         catch (Exception e)
         {
            throw new ArchiveException("Could not encode originator encryption certificate for PEM header", e);
         }

         // The key is wrapped for the originator's own encryption certificate, so the sender can
         // also decrypt the archive.
         writeKeyInfo(header, encryptionCertificate, secretKey);
      }

      if (options.isSigned())
      {
         // Originator-Certificate:
         header.append("Originator-Certificate:\r\n");
         try
         {
            header.append(Util.toASCIIString(Util.Base64Encode(verificationCertificate.getEncoded())));
            header.append("\r\n");
         }
         catch (Exception e)
         {
            throw new ArchiveException("Could not encode originator verification certificate for PEM header", e);
         }

         // MIC-Info: for the signature
         String signalg = verificationCertificate.getPublicKey().getAlgorithm();
         // The verification key's algorithm picks the MIC-Info label, matching the mapping
         // PemInputStream.initSignature uses when choosing a verifier.
         if (signalg.equalsIgnoreCase("RSA"))
         {
            header.append("MIC-Info: SHA1, RSA,\r\n");
         }
         else if (signalg.equalsIgnoreCase("DSA"))
         {
            header.append("MIC-Info: SHA1, DSA,\r\n");
         }
         else if ("EC".equalsIgnoreCase(signalg) || "ECDSA".equalsIgnoreCase(signalg))
         {
            header.append("MIC-Info: SHA1, ECDSA,\r\n");
         }
         else
         {
            throw new ArchiveAlgorithmException(
                  "The signature algorithm used to sign is " + signalg + ", but Entrust Archive format only supports RSA with SHA-1, DSA, and ECDSA");
         }

         // Encrypt signature if needed
         byte[] signature2encode = null;
         if (options.isEncrypted())
         {
            try
            {
               // Re-init the cipher with its own parameters before encrypting the signature
               AlgorithmParameters ap = cipher.getParameters();
               // Re-initialising with the cipher's own parameters keeps the IV that DEK-Info
               // announces, so a reader holding the same key and IV can decrypt the signature.
               cipher.init(Cipher.ENCRYPT_MODE, secretKey, ap);
               signature2encode = cipher.doFinal(signature);
            }
            catch (Exception e)
            {
               throw new ArchiveException("Could not encrypt Entrust Archive signature", e);
            }
         }
         else
         {
            signature2encode = signature;
         }

         header.append(Util.toASCIIString(Util.Base64Encode(signature2encode)));
         header.append("\r\n");
      }

      // Send recipient-ID-Asymmetric and Key-Info for each recipient
      if (options.isEncrypted())
      {
         // Recipients are written in the order they were added; duplicates are not filtered and
         // each one gets its own block.
         for (int i = 0; i < this.recipientCertificates.size(); ++i)
         {
            header.append("Recipient-ID-Asymmetric:\r\n");

            header.append(getRecipientName((X509Certificate)recipientCertificates.get(i)));
            header.append("\r\n");

            writeKeyInfo(header, (X509Certificate)recipientCertificates.get(i), secretKey);
         }
      }

      // End of header
      // Compress-Info:
      if (options.isCompressed())
      {
         header.append("Compress-Info: CM-1\r\n");
      }

      // Write To Output Stream
      byte[] outbytes = Util.toASCIIBytes(header.toString());
      // Output is written only here, so any exception thrown earlier leaves os untouched.
      os.write(outbytes);

      // The count equals the character count because the header is converted to ASCII bytes.
      return outbytes.length;
   }

   /**
    * Wraps skey with the certificate's public key; useOaep chooses between the two transformation
    * strings, and any failure becomes an ArchiveException.
    */
   private void writeKeyInfo(StringBuffer header, X509Certificate cert, SecretKey skey) throws ArchiveException
   {
      byte[] keyinfo = null;
      try
      {
         // Wrap the symmetric key with the certificate's RSA public key
         Cipher pkc;
         if(useOaep) {
        	 pkc = Cipher.getInstance("RSA/OAEP/PKCS1Padding");
         }
         else {
        	 pkc = Cipher.getInstance("RSA/2/PKCS1Padding");
         }
         pkc.init(Cipher.WRAP_MODE, cert);
         keyinfo = pkc.wrap(skey);
      }
      catch (Exception e)
      {
         throw new ArchiveException("Could not protect Archive symmetric encryption key", e);
      }

      header.append("Key-Info: RSA,\r\n");
      header.append(Util.toASCIIString(Util.Base64Encode(keyinfo)));
      header.append("\r\n");
   }

   /**
    * Maps the archive's algorithm OID to a DEK-Info line: most CBC ciphers give their IV in hex,
    * some add the key length, AES also adds the block size in bits, and RC2 gives its encoded
    * parameters in Base64.
    */
   private String getDekInfo() throws ArchiveAlgorithmException
   {
      String dekinfo;

      if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.id_aes256_CBC)
         || options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.id_aes192_CBC)
         || options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.id_aes128_CBC))
      {
         // For example, a 256-bit AES key and a 16-byte block yield "DEK-Info: AES-CBC,<iv
         // hex>,256,128".
         dekinfo = "DEK-Info: AES-CBC," + toHex(cipher.getIV()) + "," + options.getKeyLength() + ","
            + (8 * cipher.getBlockSize()) + "\r\n";
      }
      else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.cast5CBC))
      {
         dekinfo = "DEK-Info: CAST5-CBC," + toHex(cipher.getIV()) + "," + options.getKeyLength() + "\r\n";
      }
      else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.cast3CBC))
      {
         dekinfo = "DEK-Info: CAST3-CBC," + toHex(cipher.getIV()) + "," + options.getKeyLength() + "\r\n";
      }
      else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.des_EDE3_CBC))
      {
         // DES variants carry only the IV and no key-length field.
         dekinfo = "DEK-Info: DES-EDE3-CBC," + toHex(cipher.getIV()) + "\r\n";
      }
      else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.desCBC))
      {
         dekinfo = "DEK-Info: DES-CBC," + toHex(cipher.getIV()) + "\r\n";
      }
      else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.ideaCBC))
      {
         dekinfo = "DEK-Info: IDEA-CBC," + toHex(cipher.getIV()) + "," + options.getKeyLength() + "\r\n";
      }
      else if (options.getEncryptionAlgorithm().equalOIDs(AlgorithmID.CipherAlgs.rc2CBC))
      {
         // RC2 parameters are sent whole, as their encoding, instead of as a hex IV.
         AlgorithmParameters ap = null;
         ap = cipher.getParameters();
         byte[] params;
         try
         {
            params = ap.getEncoded();
         }
         catch (IOException e)
         {
            throw new ArchiveAlgorithmException("Could not encode RC2 parameters for encryption", e);
         }
         dekinfo = "DEK-Info: RC2-CBC," + Util.toASCIIString(Util.Base64Encode(params)) + "\r\n";
      }
      else
      {
         // Any OID outside the list above stops the header from being written.
         throw new ArchiveAlgorithmException("Unknown encryption algorithm used to encrypt archive!");
      }
      return dekinfo;
   }

   private String toHex(byte[] in)
   {
      ByteArray ba = new ByteArray(in);
      return ba.toHexString();
   }

   private String getRecipientName(X509Certificate recipientcert)
   {
      X509CertificateWrapper certWrp = new X509CertificateWrapper(recipientcert);
      return certWrp.getHistoryName();
   }

   void setCipher(Cipher cipher)
   {
      this.cipher = cipher;
   }

   void setSecretKey(SecretKey secretKey)
   {
      this.secretKey = secretKey;
   }

   void setSignature(byte[] signature)
   {
      this.signature = signature;
   }

   void setEncryptionCertificate(X509Certificate encryptionCertificate)
   {
      this.encryptionCertificate = encryptionCertificate;
   }

   void setVerificationCertificate(X509Certificate verificationCertificate)
   {
      this.verificationCertificate = verificationCertificate;
   }

   void addRecipient(X509Certificate recipient)
   {
      this.recipientCertificates.add(recipient);
   }
   
   /**
    * Read only when writeKeyInfo runs, so it has to be set before write is called.
    */
   void setUseOaep(boolean b) {
	   this.useOaep = b;
   }
}

package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.InvalidUserException;
import com.solrator.toolkit.exceptions.PKCS7Exception;
import com.solrator.toolkit.exceptions.PropertyChangeException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import com.solrator.toolkit.timestamp.TimeStampClient;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.pkcs7.ContentStream;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.cipher.CAST128ParameterSpec;
import iaik.x509.X509Certificate;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Enumeration;

/** A FilterOutputStream which wraps an OutputStream and encodes the data written to it as a PKCS7 object.

 Depending on the operation, the data written to the PKCS7EncodeStream is signed with the signing key of the
 key and certificate source, encrypted for the recipients, or both, and the resulting PKCS7 object is written
 to the wrapped OutputStream. Defaults are available for the operating parameters of this class, digest
 algorithm, encryption algorithm, etc.
 */
public class PKCS7EncodeStream extends FilterOutputStream {
   static final boolean debug = false;

   public static final int SIGN_AND_ENCRYPT     = 1;
   public static final int ENCRYPT_ONLY         = 2;
   public static final int SIGN_ONLY            = 3;
   public static final int EXPORT_CERTIFICATES  = 4;
   public static final int CLEAR_SIGN           = 5;


   private AlgorithmID encryptionAlgorithm = AlgorithmID.cast5_CBC;
   private int keySize;

   // keysource and related info.
   private KeyAndCertificateSource   keySource;

   // for CLEAR_SIGN support
   private OutputStream dataStream = null;


   // operational parameters
   private int operation = SIGN_AND_ENCRYPT;
   private OutputStream   signatureStream = null;
   private int            blockSize = 0;
   private boolean        started = false;
   private AlgorithmID    digestAlgorithm = AlgorithmID.sha1;

   private CertificateSet recipients = null;
   private CertificateSet includedCertificates = null;


   private ConsumerInputStream   consumerInput = new ConsumerInputStream(2048);
   private Thread                worker = null;

   // for RSA-OAEP support
   private RSAOAEPParameterSpec oaepParams = null;
   // for digest support
   private SignedDataStream signedStream;
   private boolean finished;
   // for timestamping support
   private TimeStampClient timeStampClient;

   // create a PKCS7EncodeStream configured with the default properties using the private key
   //    and certificate chain from the user.
   public PKCS7EncodeStream(User user, OutputStream out, int operation)
           throws InvalidUserException
                , IllegalArgumentException
                , NullPointerException
      {
      super(out);

      // first check the parms
      if (user == null) throw new NullPointerException("user must not be null");
      if (!user.isLoggedIn()) throw new InvalidUserException("User is not logged in");

      // validate keyandcertsource for use
      try {
         keySource = new KeyAndCertificateSource(user);
      } catch (UserNotLoggedInException e) {
         throw new InvalidUserException("User is not logged in");
      } catch (UserFatalException e) {
         throw new InvalidUserException("No certificate chain available", e);
      }

      // do the actually operation initialization.
      initOperation(keySource, out, operation);
   }

   // create a PKCS7EncodeStream configured with the default properties using the private key
   //    and certificate chain from the key and certificate source.
   public PKCS7EncodeStream(KeyAndCertificateSource keyAndCertSource, OutputStream out, int operation)
           throws IllegalArgumentException
                , NullPointerException
      {
         super(out);

         // do the actually operation initialization.
         initOperation(keyAndCertSource, out, operation);
   }


   private void initOperation(KeyAndCertificateSource keyAndCertSource, OutputStream out, int operation)
      throws IllegalArgumentException
           , NullPointerException
   {
      if (keyAndCertSource == null) throw new NullPointerException("keyAndCertSource must not be null");
      if (out == null) throw new NullPointerException("data stream must not be null");

      if (operation < SIGN_AND_ENCRYPT || operation > CLEAR_SIGN) throw new IllegalArgumentException("Illegal PKCS7 operation specified");

      keySource = keyAndCertSource;   // keysource and private key and certificates

      if (keySource.getSigningKey() == null && (operation == SIGN_ONLY || operation == SIGN_AND_ENCRYPT || operation == CLEAR_SIGN))
      {
         throw new IllegalArgumentException("A signing operation is being performed, but no signing key is available.");
      }

      if (keySource.getVerificationCertificate() == null && (operation == SIGN_ONLY || operation == SIGN_AND_ENCRYPT))
      {
         throw new IllegalArgumentException("A signing operation is being performed, but no verification certificate is available.");

      }

      if (keySource.getEncryptionCertificate() == null && (operation == ENCRYPT_ONLY || operation == SIGN_AND_ENCRYPT) )
      {
         throw new IllegalArgumentException("An encryption operation is being performed, but no encryption certificate is available.");
      }


      this.operation       = operation;


      signatureStream      = null;            // only used for clear signing


      if (this.operation == EXPORT_CERTIFICATES)
      {
         // don't need digest or encryption for export.
         digestAlgorithm = null;
         encryptionAlgorithm = null;
      }
      else if (this.operation == ENCRYPT_ONLY)
      {
         // don't need digest for only encryption.
         digestAlgorithm = null;
      }
      else if (this.operation == SIGN_ONLY || this.operation == CLEAR_SIGN)
      {
         // don't need encryption for sign only
         encryptionAlgorithm = null;
      }


      try
      {
         if (encryptionAlgorithm != null)
         {
            recipients           = new CertificateSet();      // recipients are this user, only (for starters)
            recipients.addElement(keySource.getEncryptionCertificate());
         }

         if (this.operation != ENCRYPT_ONLY)
         {
            includedCertificates = new CertificateSet();      // includedCertificate is this.user (for starters)
            includedCertificates.addElement(keySource.getVerificationCertificate());

            // include the encryption cert, if it exists (if dual key mode)
            if (keySource.getEncryptionCertificate() != null) {
               includedCertificates.addElement(keySource.getEncryptionCertificate());
            }


            // include all the certs in the preferred certificate chain for the verification certificate
            X509Certificate[] chain = keySource.getCertificateChain();
            for (int i=0; i<chain.length; i++)
            {
               includedCertificates.addElement(chain[i]);
            }
         }

      }
      catch (java.lang.ClassNotFoundException cnfe)
      {
         throw new NullPointerException("class iaik.x509.X509Certificate not found");  // fatal for our purposes
      }
   }



   // constructor for CLEAR_SIGN format (datastream written to OutputStream)
   /*
      PKCS7EncodeStream can be used in CLEAR_SIGN operation mode . The data stream is written to dataStream
      and the signature is written to stream object. The operation mode is implicitly set to CLEAR_SIGN.
      Note that the user must be logged in or an InvalidUserException will be thrown.
      If the data stream is specified as null, the data stream will not be written to an OutputStream.
   */
   public PKCS7EncodeStream(User user, OutputStream dataStream, OutputStream signatureStream)
           throws InvalidUserException
                , NullPointerException
                , IllegalArgumentException
   {
      super(signatureStream);

      // first check the parms
      if (user == null) throw new NullPointerException("user must not be null");
      if (!user.isLoggedIn()) throw new InvalidUserException();

      // validate keyandcertsource for use
      try {
         keySource = new KeyAndCertificateSource(user);
      } catch (UserNotLoggedInException e) {
         throw new InvalidUserException("User is not logged in");
      } catch (UserFatalException e) {
         throw new InvalidUserException("No certificate chain available", e);
      }

      // do the actual initialization for this operation.
      initClearSign(keySource, dataStream, signatureStream);

   }

   // constructor for CLEAR_SIGN format (datastream written to OutputStream) with KeyAndCertificateSource
   /*
      PKCS7EncodeStream can be used in CLEAR_SIGN operation mode . The data stream is written to dataStream
      and the signature is written to stream object. The operation mode is implicitly set to CLEAR_SIGN.
      If the data stream is specified as null, the data stream will not be written to an OutputStream.
   */
   public PKCS7EncodeStream(KeyAndCertificateSource keyAndCertSource, OutputStream dataStream, OutputStream signatureStream)
           throws NullPointerException
                , IllegalArgumentException
   {
      super(signatureStream);

      // do the actual initialization for this operation.
      initClearSign(keyAndCertSource, dataStream, signatureStream);
   }


   // do the actual initialization for the clearsign operation
   private void initClearSign(KeyAndCertificateSource keyAndCertSource, OutputStream dataStream, OutputStream signatureStream)
           throws NullPointerException
                , IllegalArgumentException
   {
      if (keyAndCertSource == null) throw new NullPointerException("keyAndCertSource must not be null");
      if (signatureStream == null) throw new NullPointerException("signature stream must not be null");

      keySource = keyAndCertSource;   // keysource and private key and certificates
      if (keySource.getSigningKey() == null)
      {
         throw new IllegalArgumentException("A signing operation is being performed, but no signing key is available.");
      }

      if (keySource.getVerificationCertificate() == null)
      {
         throw new IllegalArgumentException("A signing operation is being performed, but no verification certificate is available.");
      }



      this.operation       = CLEAR_SIGN;
      this.dataStream      = dataStream;
      this.signatureStream = signatureStream; // save for later


      try
      {
         setDigestAlgorithm(AlgorithmID.sha1);
      }
      catch (PropertyChangeException pce)
      {
         // can't happen.
         throw new NullPointerException("PropertyChangeException thrown");
      }
      catch (NoSuchAlgorithmException nsae)
      {
         // can't happen (sha1 is always supported)
         throw new NullPointerException("NoSuchAlgorithmException thrown");
      }

      try
      {
         includedCertificates = new CertificateSet();         // includedCertificate is this.user (for starters)
         includedCertificates.addElement(keySource.getVerificationCertificate());     // just include our own certificate

         // include the encryption cert, if it exists (if dual key mode)
         if (keySource.getEncryptionCertificate() != null) {
            includedCertificates.addElement(keySource.getEncryptionCertificate());
         }


         // include all the certs in the preferred certificate chain for the verification certificate
         X509Certificate[] chain = keySource.getCertificateChain();
         for (int i=0; i<chain.length; i++)
         {
            includedCertificates.addElement(chain[i]);
         }

      }
      catch (java.lang.ClassNotFoundException cnfe)
      {
         throw new NullPointerException("class iaik.x509.X509Certificate not found");  // fatal for our purposes
      }

   }


   // getOperation()
   public int getOperation()
   {
      /*
         Returns the operation flag, one of SIGN_AND_ENCRYPT, ENCRYPT_ONLY, SIGN_ONLY,
         EXPORT_CERTIFICATES or CLEAR_SIGN.
      */
      return operation;
   }


   // setBlockSize(int size)
   public void setBlockSize(int blockSize)
      throws PropertyChangeException
   {
   /*
      setBlockSize sets the block size used by the encoded content stream.
      The default blocksize is zero (0).

      This method will throw a PropertyChangeException if write has already been called on this stream with
      a positive block size and the new block size is not positive.

   */
      if (started && (this.blockSize >= 1) && (blockSize < 1)) throw new PropertyChangeException();

      this.blockSize = blockSize;
   }


   public void setOAEPParams(AlgorithmParameterSpec oaepParams)
      throws InvalidParameterSpecException
   {
      if (!(oaepParams instanceof RSAOAEPParameterSpec)) {
         throw new InvalidParameterSpecException("Parameters must be RSA/OAEP parameters.");
      }
      this.oaepParams = (RSAOAEPParameterSpec) oaepParams;
   }


   // setDigestAlgorithm(AlgorithmID id)
   public void setDigestAlgorithm(AlgorithmID id)
      throws PropertyChangeException
           , NullPointerException
           , NoSuchAlgorithmException
   {
      if (digestAlgorithm == null) return;          // in case of encrypt only case
      if (id == null) throw new NullPointerException();
      if (id.equals(digestAlgorithm)) return;       // no change

      if(started)
         throw new PropertyChangeException();

      if (keySource != null)
      {
         // make sure that the algorithm fits what the signer can do (if a signing key is available)
         try {
            String algType = keySource.getSigningKey().getAlgorithm();
            if (algType.equals("DSA"))
            {
               if (!id.equals(AlgorithmID.sha1)) throw new NoSuchAlgorithmException("DSA signing keys can only be used with SHA-1.");
            }
            else if ("EC".equalsIgnoreCase(algType) || "ECDSA".equalsIgnoreCase(algType))
            {
               if (!id.equals(AlgorithmID.sha1)) throw new NoSuchAlgorithmException("ECDSA signing keys can only be used with SHA-1.");
            }
            else if (algType.equals("RSA"))
            {
               if (!id.equals(AlgorithmID.sha) &&
                   !id.equals(AlgorithmID.sha1) &&
                   !id.equals(AlgorithmID.md5) &&
                   !id.equals(AlgorithmID.sha256) &&
                   !id.equals(AlgorithmID.sha384) &&
                   !id.equals(AlgorithmID.sha512)
                  )
               {
                  throw new NoSuchAlgorithmException("RSA signing keys cannot be used with the specified digest algorithm.");
               }
            }
         } catch (NullPointerException npe) {
            // no signing key... we'll allow what they're asking for.
         }
      }

      id.getMessageDigestInstance(); // verify available.
      digestAlgorithm = id;
   }

   // getDigestAlgorithm()
   public AlgorithmID getDigestAlgorithm()
   {
      return digestAlgorithm;
   }


   public void setEncryptionAlgorithm(AlgorithmID id)
      throws PropertyChangeException
           , NoSuchAlgorithmException
   {
      setEncryptionAlgorithm(id, -1);
   }

   public void setEncryptionAlgorithm(AlgorithmID id, int keySize)
      throws PropertyChangeException
           , NoSuchAlgorithmException
   {
      if (id == null) return;
      if (operation != ENCRYPT_ONLY && operation != SIGN_AND_ENCRYPT) return;

      if(started)
        throw new PropertyChangeException("The encryption algorithm cannot be set once the encode operation has begun");

      // verify the algorithm.
      try {
         id.getCipherInstance();    // just verify we can get a cipher instance
      } catch (GeneralSecurityException se) {
         throw new NoSuchAlgorithmException("A Cipher implementation for the '" + id.getImplementationName()
               + "' algorithm is not provided by any of the installed JCA Security Providers");
      }

      try {
         id.getKeyGeneratorInstance(); // just verify we can get a key generator for this algorithm.
      } catch (GeneralSecurityException se) {
         throw new NoSuchAlgorithmException("A KeyGenerator implementation for the '" + id.getImplementationName()
               + "' algorithm is not provided by any of the installed JCA Security Providers");
      }

      if (id.equals(AlgorithmID.aes_128_CBC)) {
         keySize = 128;
      } else if (id.equals(AlgorithmID.aes_128_ECB)) {
         keySize = 128;
      }

      if (id.equals(AlgorithmID.aes_192_CBC)) {
         keySize = 192;
      } else if (id.equals(AlgorithmID.aes_192_ECB)) {
         keySize = 192;
      }

      if (id.equals(AlgorithmID.aes_256_CBC)) {
         keySize = 256;
      } else if (id.equals(AlgorithmID.aes_256_ECB)) {
         keySize = 256;
      }

      if (id.equals(AlgorithmID.cast5_CBC)) {
         try {
            CAST128ParameterSpec params = new CAST128ParameterSpec(id.getParameter());
            keySize = params.getKeyLength();
         } catch (Exception ex) {
            // parameters could not be parsed; keep the given key size
         }
      }

      // algorithm is supported
      encryptionAlgorithm = (AlgorithmID) id.clone();
      this.keySize = keySize;
   }

   // getEncryptionAlgorithm()
   public AlgorithmID getEncryptionAlgorithm()
   {
      return encryptionAlgorithm;
   }

   /** Sets the recipients to whom data will be encrypted in an EnvelopedData.
    *  Each certificate is validated with the certificate verifier of the key source;
    *  those certificates which fail validation are not used and are
    *  returned in a CertificateSet.
    *  <p>
    *  The encryption certificate is automatically added, but the verification
    *  certificate is <b>not</b> automatically included in the list.
    * @param certificates a CertificateSet of X509Certificates for use as data encryption recipients.
    *  Note: if any certificate is rejected, certificates is replaced by the accepted recipients.
    * @return a CertificateSet of X509Certificates not accepted for use, or null if none were rejected.
    * @throws PropertyChangeException thrown if the stream has already been written to.
    */
   public CertificateSet setRecipients(CertificateSet certificates)
      throws PropertyChangeException
   {
      if (recipients == null) return null;      // not allowed in non-encryption mode

      if (started) throw new PropertyChangeException();

      recipients.removeAll();                   // more efficient than allocating recipients object
      recipients.addElement(keySource.getEncryptionCertificate());
      if (certificates == null) return null;

      CertificateSet rejected = null;
      try {
         rejected = new CertificateSet();

      } catch (java.lang.ClassNotFoundException cnfe) {
         // unlikely, but this is fatal to this method.
         throw new NullPointerException("iaik.x509.X509Certificate not found");

      }

      // verify the each certificate in the set before adding it.
      Enumeration iterator = certificates.elements();
      while (iterator.hasMoreElements()) {
         X509Certificate cert = (X509Certificate) iterator.nextElement();
         try {

            keySource.getCertVerifier().validate(cert);
            try {
               recipients.addElement(cert);
            } catch (java.lang.ClassCastException cce) {
               throw new NullPointerException("ClassCastException on cert");
            }
         } catch (CertificationException ce) {
            // unacceptable
            rejected.addElement(cert);

         } catch (NullPointerException npe) {
            rejected.addElement(cert);

         // do next cert.
         }
      }

      if (rejected.size() == 0) rejected = null;   // nothing was rejected.
      else {
         // we have processed all the valid certificates.
         // clean out the input parameter and put in the remaining ones.
         certificates.removeAll();
         Enumeration recipientIterator = recipients.elements();
         while (recipientIterator.hasMoreElements()) {
            certificates.addElement((X509Certificate)recipientIterator.nextElement());
         }
      }
      return rejected;
   }

   // allow the user to set the recipients without doing any verification.
   public void setTrustedRecipients ( CertificateSet certSet)
      throws PropertyChangeException
   {
      if (recipients == null) return;     // not allowed
      if(started) throw new PropertyChangeException();
      // replace certificate set with the contents of new set.

      try {
         if (certSet == null) recipients = new CertificateSet();
         else recipients = new CertificateSet(certSet);
      } catch (java.lang.ClassNotFoundException cnfe) {
         // unlikely, but this is fatal to this method.
         throw new NullPointerException("iaik.x509.X509Certificate not found");
      }

      recipients.addElement(keySource.getEncryptionCertificate());  // be sure we have the encryption cert.
   }

   public CertificateSet getRecipients()
   {
      if (recipients == null) return null;  // nobody to get when not in encryption mode
      else return new CertificateSet(recipients);
   }

   // provide the ability to specifically change the certificate list
   // used by the signing and certificate export operations
   // if a certificate isn't valid, it isn't included and returned in a set for the caller.
   public CertificateSet setIncludedCertificates(CertificateSet certificates)
      throws PropertyChangeException
   {
      if (includedCertificates == null) return null;     // encryptiononly so prop change not allowed
      if(started)
         throw new PropertyChangeException();

      includedCertificates.removeAll();                  // more efficient than allocating recipients object
      if (certificates == null) return null;

      CertificateSet rejected = null;
      try {
         rejected = new CertificateSet();

      } catch (java.lang.ClassNotFoundException cnfe) {
         // unlikely, but this is fatal to this method.
         throw new NullPointerException("iaik.x509.X509Certificate not found");

      }

      // verify the each certificate in the set before adding it.
      Enumeration iterator = certificates.elements();
      while (iterator.hasMoreElements()) {
         X509Certificate cert = (X509Certificate) iterator.nextElement();
         try {

            keySource.getCertVerifier().validate(cert);   // throws certification exception if invalid.
            try {
               includedCertificates.addElement(cert);
            } catch (java.lang.ClassCastException cce) {
               throw new NullPointerException("ClassCastException on cert");
            }

         } catch (CertificationException ce) {
            // someone can say what they want... we'll not accept it.
            rejected.addElement(cert);

         }
      }

      if (rejected.size() == 0) rejected = null;   // nothing was rejected.
      else {
         // we have processed all the valid certificates.
         // clean out the input parameter and put in the remaining ones.
         certificates.removeAll();
         Enumeration iterator2 = includedCertificates.elements();
         while (iterator2.hasMoreElements()) {
            certificates.addElement((X509Certificate)iterator2.nextElement());
         }
      }
      return rejected;
   }

   public CertificateSet getIncludedCertificates()
   {
      if (includedCertificates == null) return null;  // nothing to get in encryption only mode
      else return new CertificateSet(includedCertificates);
   }

   // public methods
   public void write(int oneByte)
      throws IOException
   {
      if (!started) startWorker();

      if (operation == CLEAR_SIGN)
      {
         // for clear sign support
         if (dataStream != null)
         {
            dataStream.write(oneByte);
         }
      }

      if (operation != EXPORT_CERTIFICATES) consumerInput.write(oneByte);
   }

   public void write(byte buffer[])
      throws IOException
   {
      write(buffer, 0, buffer.length);
   }

   public void write(byte buffer[], int offset, int length)
      throws IOException
   {
      if (!started) startWorker();

      if (operation == CLEAR_SIGN)
      {
         // for clear sign support
         if (dataStream != null)
         {
            dataStream.write(buffer, offset, length);
         }
      }

      if (operation != EXPORT_CERTIFICATES) consumerInput.write(buffer, offset, length);
   }

   public void flush()
      throws IOException
   {
      // Does nothing... the base class flush would call the out.flush
      //   method which we don't want done here.
   }

   public void close()
      throws IOException
   {
      if (!started) startWorker();
      consumerInput.close();


      try {
         worker.join();

      } catch (java.lang.InterruptedException ies) {
         throw new PKCS7Exception("interrupted exception", ies);
      }

      // see if any exception happened asynchronously.
      IOException ex = consumerInput.getException();
      out.close();
      if (ex != null) throw ex;

      finished = true;
   }

   public void requestTimeStamp(TimeStampClient client) {
      this.timeStampClient = client;
   }

   private void startWorker()
      throws IOException
   {
      ContentStream contentStream;
      InputStream inputStream=null;

      this.finished = false;
      if (this.operation == SIGN_ONLY)
      {
         contentStream = createSignOnlyStream();
         PKCS7Counter.getInstance().trigger(1);
      } 
      else if (this.operation == CLEAR_SIGN)
      {
         SignedDataStream signedDataStream = createClearSignStream();
         contentStream = signedDataStream;
         inputStream = signedDataStream.getInputStream();
         PKCS7Counter.getInstance().trigger(1);
      } 
      else if (this.operation == EXPORT_CERTIFICATES)
      {
         contentStream = createExportStream();
      } 
      else if (this.operation == ENCRYPT_ONLY)
      {
         contentStream = createEncryptStream();
         PKCS7Counter.getInstance().trigger(3);
      } 
      else
      {
         contentStream = createSignAndEncryptStream();
         PKCS7Counter.getInstance().trigger(1);
         PKCS7Counter.getInstance().trigger(3);
      }

      // set the block size of the encoded content stream
      contentStream.setBlockSize(blockSize);

      this.started = true;

      // start the worker thread.
      worker = new Thread(new ContentWriter(this, contentStream, consumerInput, this.out, inputStream ));
      worker.start();
   }

   private ContentStream createSignOnlyStream()
      throws IOException
   {
      /** This method encodes the input data as SignedData object.
       */

      SignedDataStream sds = new SignedDataStream(consumerInput, 1);

      sds.setCertificates(includedCertificates.getCertificates());

      // create a new signerinfo object
      SignerInfo si = null;
      IssuerAndSerialNumber isn;

      isn = new IssuerAndSerialNumber(keySource.getVerificationCertificate());
      PrivateKey signingKey = keySource.getSigningKey();

      String algType = signingKey.getAlgorithm();
      if (algType.equals("DSA"))
      {
         si = new SignerInfo(isn, digestAlgorithm, AlgorithmID.dsaX957, signingKey);
      }
      else if (algType.equals("RSA"))
      {
         si = new SignerInfo(isn, digestAlgorithm, AlgorithmID.rsaEncryption, signingKey);
      }
      else if ("EC".equalsIgnoreCase(algType) || "ECDSA".equalsIgnoreCase(algType))
      {
         si = new SignerInfo(isn, digestAlgorithm, AlgorithmID.ecdsaWithSHA1, signingKey);
      }
      else throw new PKCS7Exception("unknown algorithm", new NoSuchAlgorithmException(algType));

      Attribute authenticatedAttributes[] = new Attribute[2];
      authenticatedAttributes[0] =
              new Attribute(ObjectID.contentType, new ASN1Object [] { ObjectID.pkcs7_data });

      authenticatedAttributes[1] =
              new Attribute(ObjectID.signingTime, new ASN1Object [] {
                 new ChoiceOfTime().toASN1Object()});
      si.setAuthenticatedAttributes(authenticatedAttributes);

      if (timeStampClient != null) {
         si.requestTimeStamp(timeStampClient);
      }
      try
      {
         sds.addSignerInfo(si);
      }
      catch (NoSuchAlgorithmException nsae)
      {
         throw new PKCS7Exception("unknown algorithm: " + algType, nsae);
      }

      signedStream = sds;

      return sds;
   }

   private SignedDataStream createClearSignStream()
      throws IOException
   {
      /** This method encodes the input data as SignedData object.
       */

      SignedDataStream sds = new SignedDataStream(consumerInput, 2);

      sds.setCertificates(includedCertificates.getCertificates());
      // create a new signerinfo object
      SignerInfo si = null;
      IssuerAndSerialNumber isn;

      isn = new IssuerAndSerialNumber(keySource.getVerificationCertificate());
      PrivateKey signingKey = keySource.getSigningKey();

      String algType = signingKey.getAlgorithm();
      if (algType.equals("DSA"))
      {
         si = new SignerInfo(isn, digestAlgorithm, AlgorithmID.dsaX957, signingKey);
      }
      else if (algType.equals("RSA"))
      {
         si = new SignerInfo(isn, digestAlgorithm, AlgorithmID.rsaEncryption, signingKey);
      }
      else if ("EC".equalsIgnoreCase(algType) || "ECDSA".equalsIgnoreCase(algType))
      {
         si = new SignerInfo(isn, digestAlgorithm, AlgorithmID.ecdsaWithSHA1, signingKey);
      }
      else throw new PKCS7Exception("unknown algorithm", new NoSuchAlgorithmException(algType));

      Attribute authenticatedAttributes[] = new Attribute[2];
      authenticatedAttributes[0] =
              new Attribute(ObjectID.contentType, new ASN1Object [] { ObjectID.pkcs7_data });

      authenticatedAttributes[1] =
              new Attribute(ObjectID.signingTime, new ASN1Object [] {
                 new ChoiceOfTime().toASN1Object()});
      si.setAuthenticatedAttributes(authenticatedAttributes);

      if (timeStampClient != null) {
         si.requestTimeStamp(timeStampClient);
      }
      try
      {
         sds.addSignerInfo(si);
      }
      catch (NoSuchAlgorithmException nsae)
      {
         throw new PKCS7Exception("unknown algorithm: " + algType, nsae);
      }

      signedStream = sds;
      return sds;
   }


   private ContentStream createExportStream()
   {
      /** This method encodes the input data as Signed data with no signatures (degenerate PKCS7)
       */

      SignedDataStream sds = new SignedDataStream(consumerInput, 2);

      // there are no signatures, only the certificates.
      sds.setCertificates(includedCertificates.getCertificates());

      return sds;
   }

   private ContentStream createEncryptStream()
      throws IOException
   {
      /* This method encodes the input data as Enveloped data
       */

      EnvelopedDataStream envDataStream;
      try
      {
         envDataStream = new EnvelopedDataStream(consumerInput, encryptionAlgorithm, keySize);
      }
      catch (Exception ex) // allow generic exception to become a pkcs7 exception
      {
         throw new PKCS7Exception("internal error", ex);
      }

      /** Create recipient info objects and add them to the PKCS7 object
       */

      for (Enumeration e = recipients.elements(); e.hasMoreElements();)
      {
         X509Certificate recipCert = (X509Certificate)e.nextElement();
         try {
            AlgorithmID kea = null;
            if (this.oaepParams != null) {
               kea = new AlgorithmID(AlgorithmID.rsaESOAEP.getAlgorithm(), this.oaepParams.getEncoded());
            } else {
               kea = AlgorithmID.rsaEncryption;
            }
            envDataStream.addRecipientInfo(new RecipientInfo(recipCert, kea));
         }
         catch (Exception ex) // allow generic exception to become a pkcs7 exception
         {
            throw new PKCS7Exception("internal error", ex);
         }
      }

      return envDataStream;
   }

   private ContentStream createSignAndEncryptStream()
      throws IOException
   {
      /* This method encodes the input data as SignedAndEnveloped data
       */

      SignedAndEnvelopedDataStream envDataStream;
      try
      {
         envDataStream = new SignedAndEnvelopedDataStream(consumerInput, encryptionAlgorithm, keySize);
      }
      catch (Exception ex) // allow generic exception to become a pkcs7 exception
      {
         throw new PKCS7Exception("internal error", ex);
      }

      envDataStream.setCertificates(includedCertificates.getCertificates());

      // create a new signerinfo object
      SignerInfo si = null;
      IssuerAndSerialNumber isn;

      isn = new IssuerAndSerialNumber(keySource.getVerificationCertificate());
      PrivateKey signingKey = keySource.getSigningKey();

      String algType = signingKey.getAlgorithm();
      if (algType.equals("DSA"))
      {
         si = new SignerInfo(isn, digestAlgorithm, AlgorithmID.dsaX957, signingKey);
      }
      else if (algType.equals("RSA"))
      {
         si = new SignerInfo(isn, digestAlgorithm, AlgorithmID.rsaEncryption, signingKey);
      }
      else if ("EC".equalsIgnoreCase(algType) || "ECDSA".equalsIgnoreCase(algType))
      {
         si = new SignerInfo(isn, digestAlgorithm, AlgorithmID.ecdsaWithSHA1, signingKey);
      }
      else throw new PKCS7Exception("unknown algorithm", new NoSuchAlgorithmException(algType));

      Attribute authenticatedAttributes[] = new Attribute[2];
      authenticatedAttributes[0] =
              new Attribute(ObjectID.contentType, new ASN1Object [] { ObjectID.pkcs7_data });

      authenticatedAttributes[1] =
              new Attribute(ObjectID.signingTime, new ASN1Object [] {
                 new ChoiceOfTime().toASN1Object()});
      si.setAuthenticatedAttributes(authenticatedAttributes);

      if (timeStampClient != null) {
         si.requestTimeStamp(timeStampClient);
      }
      try
      {
         envDataStream.addSignerInfo(si);
      }
      catch (Exception ex) // allow generic exception to become a pkcs7 exception
      {
         throw new PKCS7Exception("internal error", ex);
      }

      /** Create recipient info objects and add them to the PKCS7 object
       */

      for (Enumeration e = recipients.elements(); e.hasMoreElements();)
      {
         X509Certificate recipCert = (X509Certificate)e.nextElement();
         try {
            AlgorithmID kea = null;
            if (this.oaepParams != null) {
               kea = new AlgorithmID(AlgorithmID.rsaESOAEP.getAlgorithm(), this.oaepParams.getEncoded());
            } else {
               kea = AlgorithmID.rsaEncryption;
            }
            envDataStream.addRecipientInfo(new RecipientInfo(recipCert, kea));
         }
         catch (Exception ex) // allow generic exception to become a pkcs7 exception
         {
            throw new PKCS7Exception("internal error", ex);
         }
      }

      signedStream = envDataStream;
      return envDataStream;
   }

   /** This method returns the message digest bytes if called after the stream has been closed,
       or null if no digest is available.
    */
   public byte [] getDigest()
   {
      if (signedStream == null) return null;
      if (!finished) return null;

      try
      {
         return signedStream.getMessageDigest(digestAlgorithm);
      } catch (Exception e)
      {
         return null;
      }
   }
  /** ConsumerInputStream
   *   A circular buffer connecting the producer (encoder), which writes to it,
   *   and the consumer (worker), which reads from it, until the stream is closed.
   */
   public class ConsumerInputStream extends InputStream
   {
      private byte[]   buffer = null;
      private int capacity = 0;
      private int writeIndex = 0;
      private int readIndex = 0;
      private boolean  closed = false;
      private IOException   exception = null;

      // buffer of the given capacity in bytes
      public ConsumerInputStream(int capacity)
         throws IllegalArgumentException
      {
         if (capacity < 2) throw new IllegalArgumentException("buffer size too small: " + capacity);
         this.capacity = capacity;
         this.buffer = new byte[capacity];

      }

      /**
         write writes a byte to the stream. This method blocks until appropriate availability of the
         buffer.
       */
      public synchronized void write (int oneByte)
            throws IOException
      {
         while (((writeIndex + 1) % capacity) == readIndex){
            try {
               if (this.exception != null) throw this.exception;
               wait();

            } catch (java.lang.InterruptedException ie) {
               // not worried about interruption... just go back to wait.
            }
         }
         if (closed) {
            // if we have been marked as closed we should throw an exception.
            if (this.exception != null) {
               IOException tempException = this.exception;
               this.exception = null;
               throw tempException;
            } else {
               throw new IOException("stream closed");
            }
         }

         // room in buffer.
         buffer[writeIndex] = (byte)oneByte;
         writeIndex = (writeIndex + 1) % capacity;
         // fire all readers that may be waiting for data.
         notifyAll();
      }

      /**
         write writes count bytes from buf to the buffer. This method blocks
         until all the bytes have been placed in the buffer.
       */
      public void write (byte[] buf, int offset, int count)
            throws IOException
      {
         if (offset < 0 || offset > buf.length)
         {
            throw new ArrayIndexOutOfBoundsException ("off = " + offset);
         }
         if (count <= 0) return;
         if ((offset + count) > buf.length)
         {
            throw new ArrayIndexOutOfBoundsException ("off + len = " + (offset + count));
         }


         while (count > 0) {
            synchronized(this){
               // assert that there is room in the buffer to write a piece.
               while (((writeIndex + 1) % capacity) == readIndex)
               {
                  try {
                     if (this.exception != null) throw this.exception;
                     wait();
                  } catch (java.lang.InterruptedException ie) {
                     // not worried about interruption... just go back to wait.
                   }
               }
               // room in buffer to write some data, now calculate how much.
               if (closed) {
                  // if we have been marked as closed we should throw an exception.
                  if (this.exception != null) {
                     IOException tempException = this.exception;
                     this.exception = null;
                     throw tempException;
                  } else {
                     throw new IOException("stream closed");
                  }
               }

               int thisPiece;
               if (readIndex <= writeIndex) {
                  // free space from write index to end of buffer.
                  thisPiece = capacity - writeIndex;
                  if (readIndex == 0) thisPiece--;    // prevent start and end conditions for overflow protection.

               } else {
                  // free space from write index up to read index
                  thisPiece = readIndex - writeIndex - 1;
               }

               // pack as much out as we can up to what we need.
               if (thisPiece > count) thisPiece = count;
               System.arraycopy(buf, offset, buffer, writeIndex, thisPiece);
               // adjust back to the client our buffer.
               offset += thisPiece;
               count -= thisPiece;
               writeIndex = (writeIndex + thisPiece) % capacity;

               // notify all waiting readers that we've got data to be processed

               notifyAll();   // alert all possibly waiting readers
            }
         } // outer while
      }
      // InputStream methods.
      /**
         Returns the number of bytes that can be read (or skipped over) from this input stream
         without blocking by the next caller of a method for this input stream. The next caller
         might be the same thread or or another thread.
       */
      public synchronized int available()
      {
         return (((writeIndex - readIndex) + capacity) % capacity);
      }


      /**
         The read method of ConsumerInputStream reads a byte of data from this input stream. It
         blocks until data is available or the stream is closed.
       */
      public synchronized int read()
      {
         while(true) {
            if (readIndex != writeIndex) break;
            if (closed) return -1;
            try{
               wait();
            } catch (java.lang.InterruptedException ie) {
            }
         }

         int ret = ((int)buffer[readIndex] + 256) % 256;  // java bytes are signed, convert to unsigned.
         readIndex = (readIndex + 1) % capacity;
         // signal any waiting writers that there's a place to write now.
         notifyAll();
         return ret;
      }

      /**
         read reads data from this input stream and places it in array data.
       */
      public int read(byte[] buf)
      {
         return read(buf, 0, buf.length);
      }

      /**
         Reads up to len bytes of data from the input stream into an array of bytes. An attempt is
         made to read as many as len bytes, but a smaller number may be read, possibly zero.
       */
      public int read(byte[] buf, int offset, int len)
      {
         if (offset < 0 || offset >= buf.length)
         {
            throw new ArrayIndexOutOfBoundsException ("off = " + offset);
         }
         if (len <= 0) return 0;
         if ((offset + len) > buf.length)
         {
            throw new ArrayIndexOutOfBoundsException ("off + len = " + (offset + len));
         }

         int ret = 0;
         synchronized(this){
            // wait while there's nothing to read
            // return -1 once the stream is closed and empty
            while(readIndex == writeIndex){
               if (closed) return -1;
               try{
                  wait();
               } catch (java.lang.InterruptedException ie) {
                  // wait was interrupted... not the end of the world.
               }
            }
            // how much do we have available for today?
            if (readIndex > writeIndex) {
               // more to end of buffer, then up to write index remaining
               ret = capacity - readIndex;  // likely > len

            } else {
               ret = writeIndex -readIndex; // likely < len
            }
            if (ret > len) ret = len;

            // copy what is available in buffer at buffer to input array in parms.
            System.arraycopy(buffer, readIndex, buf, offset, ret);
            readIndex = (readIndex + ret) % capacity;

            // signal any waiting writers we have room for more.

            notifyAll();
         }
         return ret;
      }

      /**
         Skips over and discards n bytes of data from this input stream. The skip method may, for
         a variety of reasons, end up skipping over some smaller number of bytes, possibly 0.
       */
      public synchronized long skip(long bytesToSkip)
      {
         if (bytesToSkip <= 0) return 0;
         int avail = (writeIndex - readIndex);
         if (avail < 0) avail += capacity;

         if (avail > bytesToSkip) avail = (int)bytesToSkip;
         readIndex = (readIndex + avail) % capacity;

         notifyAll();            // alert any writers that space opened up
         return (long)avail;
      }

      // close the stream, no further writes will be permitted on this object.
      public synchronized void close()
      {
         closed = true;
         notifyAll();
      }


      //markSupported
      /**
         Tests if this input stream supports the mark and reset methods. Always returns false.
       */
      public boolean markSupported()
      {
         return false;
      }


      // mark
      /** Marks are not supported; this method does nothing.
       */
      public void mark(int readlimit)
      {
      }

      /**
         Marks are not supported; this method always throws an IOException.
         */
      public void reset()
         throws IOException
      {
         throw new IOException("reset not supported");
      }

      // sets the exception for later service.
      public void setException ( IOException ex) {
         exception = ex;
      }

      public IOException getException() {
         return exception;
      }
   }
}

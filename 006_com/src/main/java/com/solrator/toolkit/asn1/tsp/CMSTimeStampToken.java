package com.solrator.toolkit.asn1.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class is used to generate and parse a CMS time-stamp token.
 */
public final class CMSTimeStampToken extends TimeStampToken implements ASN1Type
{

  /**
   * Content information is a TSTInfo ASN.1 object.
   */
  private static final ObjectID tstInfoContentType = new ObjectID( "1.2.840.113549.1.9.16.1.4" , "id-ct-TSTInfo" ) ;

  /**
   * Default message digest hash algorithm used.
   */
  private static final AlgorithmID defaultHashAlgorithm = AlgorithmID.sha1 ;


  /**
   * This ESSCertID instance represents a hash and identification of the TSA's signing certificate
   * that was used to create this timestamp token.
   */
  private ESSCertID tsaCertId ;

  /**
   * This SignedData instance represents the CMS structure that contains the signed
   * timestamp.
   */
  private SignedData signedData ;



  /**
   * Default constructor.
   */
  CMSTimeStampToken()
  {
  }




  /**
   * Constructor that creates a new TimeStampToken with the given
   * TSTInfo, the TSA certificate and the related TSA private key.
   * It uses SHA-1 as message digest algorithm and generates a SignatueAlgorithm based on
   * the TSA Signing key. It always includes the TSA Signing certificate in the returned
   * TimeStampToken.
   *
   * @param tstInfo is the TSTInfo to include in the token.
   * @param tsaCert is the TSA signer certificate to include in the token.
   * @param tsaSigningKey is the TSA signer private key to sign the ESS SigningCertificate in the token.
   * @throws IllegalArgumentException if any of the parameters are null
   * @throws SecurityException if the 'SHA' MessageDigest algorithm implementation could not be obtained
   *         from any of the installed JCA Providers.
   *         This means the TimeStampToken could not be constructed.
   */
  public CMSTimeStampToken( final TSTInfo tstInfo , final X509Certificate tsaCert , final PrivateKey tsaSigningKey )
      throws IllegalArgumentException, SecurityException
  {
    // Delegates with a null digest algorithm, so the default hash is used and the TSA certificate
    // is included in the token.
    this( tstInfo , tsaCert , tsaSigningKey , null , true , true ) ;
  }




  /**
   * Constructor that creates a new TimeStampToken with the given
   * TSTInfo, the TSA certificate and the related TSA private key.
   * It uses SHA-1 or the given message digest algorithm and generates a SignatueAlgorithm based on
   * the TSA Signing key.
   * If includeTSACert is false, the returned TimeStampToken
   * will not contain the TSA certificate.
   * The TSA certificate is required for verification of the
   * TimeStampToken.
   *
   * @param tstInfo is the TSTInfo to include in the token.
   * @param tsaCert is the TSA signer certificate.
   * @param tsaSigningKey is the TSA signer private key.
   * @param messageDigestAlgorithm is the message digest algorithm used to generate a MessageDigest for this timestamp token.
   * @param includeSigningCertificateAttribute not used; the ESS SigningCertificate signed attribute is always included
   * @param includeTSACert if true the TimeStampToken contains the TSA signer certificate
   * @throws IllegalArgumentException if the tstInfo, user certificate, or signing key are null,
   *         or if the signing key is not RSA, DSA or ECDSA
   * @throws SecurityException if a required MessageDigest algorithm implementation could not be obtained
   *         from any of the installed JCA Providers.
   *         This means the TimeStampToken could not be constructed.
   */
  public CMSTimeStampToken( final TSTInfo tstInfo , final X509Certificate tsaCert , final PrivateKey tsaSigningKey ,
      final AlgorithmID messageDigestAlgorithm , final boolean includeSigningCertificateAttribute , final boolean includeTSACert ) throws IllegalArgumentException, SecurityException
  {
    super() ;

    if ( tstInfo == null )
    {
      throw new IllegalArgumentException( "'tstInfo' cannot be null" ) ;
    }

    if ( tsaCert == null )
    {
      throw new IllegalArgumentException( "'tsaCert' cannot be null" ) ;
    }

    if ( tsaSigningKey == null )
    {
      throw new IllegalArgumentException( "'tsaSigningKey' cannot be null" ) ;
    }

    this.tstInfo = tstInfo ;

    final byte[] encodedTSTInfo ;

    try
    {
      // The certificate identifier is built before anything is signed. It goes into the
      // SigningCertificate attribute and also backs getTsaCertHash, the issuer and serial
      // accessors, and isSigner.
      this.tsaCertId = new ESSCertID( tsaCert , true ) ;
    }
    catch ( final CertificateException ce )
    {
      throw new IllegalArgumentException( "'tsaCert' is invalid, it could not be successfully encoded" ) ;
    }
    catch ( final NoSuchAlgorithmException nsae )
    {
      // Configuration error
      throw new SecurityException( "The an implementation for the 'SHA' MessageDigest algorithm is required but could not be obtained from any of installed JCA providers: " + nsae.getMessage() ) ;
    }

    /*
     * The TSTInfo is the encapsulated content, so it is not added
     * as a signed attribute.
     */
    try
    {
      // The TSTInfo is DER-encoded once here and those bytes become the encapsulated content that
      // the signature covers. Changing this.tstInfo afterwards does not change signedData.
      encodedTSTInfo = DerCoder.encode( this.tstInfo.toASN1Object() ) ;
    }
    catch ( final CodingException ce )
    {
      throw new IllegalArgumentException( "'tstInfo' is invalid, it could not be successfully encoded" ) ;
    }

    this.signedData = new SignedData( encodedTSTInfo , tstInfoContentType , 1 ) ;

    // A null messageDigestAlgorithm selects defaultHashAlgorithm.
    final AlgorithmID messageDigestAlgorithmToUse = ( messageDigestAlgorithm == null ? defaultHashAlgorithm :
        messageDigestAlgorithm ) ;

    final AlgorithmID signatureAlgorithmToUse ;
    final String keyAlgorithm = tsaSigningKey.getAlgorithm() ;
    // Key algorithm names are matched exactly and case-sensitively, so only "RSA", "DSA" and
    // "ECDSA" are accepted; for example "EC" is rejected.
    if ( keyAlgorithm.equals( "RSA" ) )
    {
      signatureAlgorithmToUse = AlgorithmID.rsaEncryption ;
    }
    else if ( keyAlgorithm.equals( "DSA" ) )
    {
      // For DSA and ECDSA the signature algorithm is fixed to the SHA-1 variant, whatever
      // messageDigestAlgorithm is. For RSA the digest comes only from messageDigestAlgorithmToUse.
      signatureAlgorithmToUse = AlgorithmID.dsa_With_SHA1 ;
    }
    else if ( keyAlgorithm.equals( "ECDSA" ) )
    {
      signatureAlgorithmToUse = AlgorithmID.ecdsaWithSHA1 ;
    }
    else
    {
      throw new IllegalArgumentException( "'tsaSigningKey' contains an unsupported algorithm: found = '" + keyAlgorithm + ", supported = 'RSA' 'DSA' 'ECDSA'" ) ;
    }

    final SignerInfo signerInfo = new SignerInfo( new IssuerAndSerialNumber( tsaCert ) ,
      messageDigestAlgorithmToUse , signatureAlgorithmToUse , tsaSigningKey ) ;

    final Attribute[] signedAttributes = new Attribute[ 3 ] ;
    // The contentType attribute names the TSTInfo content type, so that it agrees with the
    // eContentType that decode checks.
    signedAttributes[ 0 ] = new Attribute( ObjectID.contentType , new ASN1Object[]
    {
      ObjectID.tstInfo
    } ) ;
    // The signingTime attribute is separate from TSTInfo.genTime; decode never reads it.
    signedAttributes[ 1 ] = new Attribute( ObjectID.signingTime ,
        new ASN1Object[]
        {
          new ChoiceOfTime().toASN1Object()
        } ) ;

    // Exactly one ESSCertID is put in because decode rejects a SigningCertificate holding any
    // other number.
    final SigningCertificate signingCertificate = new SigningCertificate( new ESSCertID[]
    {
      this.tsaCertId
    } ) ;
    signedAttributes[ 2 ] = new Attribute( ObjectID.signingCertificate , new ASN1Object[]
    {
      signingCertificate.toASN1Object()
    } ) ;

    // The signed attributes have to be in place before addSignerInfo, which computes the digest
    // and the signature over them.
    signerInfo.setSignedAttributes( signedAttributes ) ;

    try
    {
      // A NoSuchAlgorithmException here concerns the chosen digest algorithm, not the SHA-1 used
      // for the ESSCertID.
      this.signedData.addSignerInfo( signerInfo ) ;
    }
    catch ( final NoSuchAlgorithmException nsae )
    {
      // Configuration error
      throw new SecurityException( "The an implementation for the '" + messageDigestAlgorithmToUse.getName() + "' MessageDigest algorithm is required but could not be obtained from any of installed JCA providers: " + nsae.getMessage() ) ;
    }

    // When this is false, this.tsaCert stays unset and the token carries no certificates. The
    // verifier must then get the TSA certificate some other way and match it with isSigner.
    if ( includeTSACert )
    {
      this.tsaCert = tsaCert ;

      // add the tsa to the signed data
      final X509Certificate[] certificates =
      {
        this.tsaCert
      } ;
      this.signedData.setCertificates( certificates ) ;
    }
  }




  /**
   * Constructor that takes a ASN1Object containing a TimeStampToken.
   *
   * @param obj contains the ASN encoded TimeStampToken
   * @exception CodingException if there is an error decoding the ASN ASN1Object
   */
  public CMSTimeStampToken( final ASN1Object obj ) throws CodingException
  {
    super() ;
    decode( obj ) ;
  }




  /**
   * Get the Certificates stored in the Time-Stamp Token.
   *
   * @return the certificates stored in the TimeStampToken or <code>null</code> if no certificates are present.
   */
  @Override
  public Certificate[] getCertificates()
  {
    return this.signedData.getCertificates() ;
  }




  /**
   * Get the TSA Certificate hash stored in the Time-Stamp Token.
   *
   * @return the byte array of the TSA certificate hash.
   */
  public byte[] getTsaCertHash()
  {
    // tsaCertId is set by the signing constructor and by a successful decode.
    return tsaCertId.getCertHash() ;
  }




  /**
   * Get the TSA Certificate Issuer stored in the Time-Stamp Token.
   *
   * @return if present, the GeneralNames holding the TSA certificate Issuer distinguished name.
   */
  public GeneralNames getTsaCertIssuer()
  {
    // The issuer and serial part of an ESSCertID is optional; when it is absent this and
    // getTsaCertSerialNumber return null.
    final ESSIssuerSerial issuerSerial = tsaCertId.getIssuerSerial() ;
    if ( issuerSerial != null )
    {
      return issuerSerial.getIssuer() ; // may be null
    }
    else
    {
      return null ;
    }
  }




  /**
   * Get the TSA Certificate Serial Number stored in the Time-Stamp Token.
   *
   * @return if present, the TSA certificate CA-specific serial number.
   */
  public BigInteger getTsaCertSerialNumber()
  {
    final ESSIssuerSerial issuerSerial = tsaCertId.getIssuerSerial() ;
    if ( issuerSerial != null )
    {
      return issuerSerial.getSerialNumber() ;
    }
    else
    {
      return null ;
    }
  }




  /**
   * Decode an ASN.1 ASN1Object to a Java CMSTimeStampToken object.
   *
   * This decode routine will re-construct the Time-Stamp Token by decoding all
   * the components from the ASN1Object, while checking each component.
   *
   * As part of this decoding process. The corresponding TSA signer will be identified
   * within the TimeStampToken, and stored in class variables:
   *
   * <ul>
   * <li> {@link #tsaCert} (public key of TSA)
   * </ul>
   *
   * <p>
   * @param obj ASN1Object object
   * @exception CodingException if there is a problem decoding the ASN.1
   * @exception SecurityException is thrown if the 'SHA' MessageDigest algorithm implementation could not
   *            be obtained from any of the installed JCA Providers while testing whether any of the supplied
   *            certificates are the correct TSA signing certificate.
   */
  @Override
  public void decode( final ASN1Object obj ) throws CodingException, SecurityException
  {
    if ( obj == null )
    {
      throw new IllegalArgumentException( "'obj' cannot be null" ) ;
    }

    try
    {
      final ContentInfo contentInfo ;
      try
      {
        contentInfo = new ContentInfo( obj ) ;
      }
      catch ( final CMSParsingException cpe )
      {
        throw new CodingException( "'contentInfo': " + cpe.getMessage() ) ; // already prefixed with parse error message.
      }

      // The outer content type is checked before the cast below, so a wrong type produces a clear
      // message rather than only a failed cast.
      if ( !contentInfo.getContentType().equals( ObjectID.cms_signedData ) )
      {
        throw new CodingException( "'contentType' must contain id-signedData" ) ;
      }

      try
      {
        this.signedData = ( SignedData ) contentInfo.getContent() ;
      }
      catch ( final ClassCastException cce )
      {
        throw new CodingException( "'content' must be SignedData" ) ;
      }

      try
      {
        try
        {
          // The eContentType must equal tstInfoContentType; any other encapsulated type is
          // rejected before its content is parsed.
          if ( !this.signedData.getEncapsulatedContentType().equals( tstInfoContentType ) )
          {
            throw new CodingException( "'eContentType' must contain id-ct-TSTInfo" ) ;
          }

          /*
           * Pass in the encoded content.
           */
          try
          {
            // getContent returns the raw eContent bytes, which are DER-decoded first and then
            // parsed as a TSTInfo.
            this.tstInfo = new TSTInfo( DerCoder.decode( this.signedData.getContent() ) ) ;
          }
          catch ( final CodingException ce )
          {
            throw new CodingException( "'eContent' must contain a DER encoded TSTInfo: " + ce.getMessage() ) ; // already prefixed with parse error message.
          }
        }
        catch ( final CodingException ce )
        {
          throw new CodingException( "'encapContentInfo': " + ce.getMessage() ) ;
        }

        final SignerInfo[] signerInfos = this.signedData.getSignerInfos() ;
        // Exactly one SignerInfo is required; both zero and several are rejected, and this single
        // signer is the TSA.
        if ( ( signerInfos == null ) || ( signerInfos.length != 1 ) )
        {
          throw new CodingException( "'signerInfos' must contain only one signature" ) ;
        }

        try
        {
          // The SigningCertificate signed attribute is mandatory because it is the only place
          // tsaCertId is read from when decoding.
          final Attribute signingCertificateAttribute = signerInfos[ 0 ].getSignedAttribute( ObjectID.signingCertificate ) ;
          if ( signingCertificateAttribute == null )
          {
            throw new CodingException( "must contain the 'signingCertificate' signed attribute" ) ;
          }

          try
          {
            final ASN1Object[] attributeValues = signingCertificateAttribute.getValue() ;
            // The attribute must hold exactly one value, and that value exactly one ESSCertID,
            // mirroring what the signing constructor writes.
            if ( ( attributeValues == null ) || ( attributeValues.length != 1 ) )
            {
              throw new CodingException( "must contain a single attribute value" ) ;
            }

            final SigningCertificate signingCertificate = new SigningCertificate( attributeValues[ 0 ] ) ;
            try
            {
              final ESSCertID[] essCertIds = signingCertificate.getESSCertIDs() ;
              if ( ( essCertIds == null ) || ( essCertIds.length != 1 ) )
              {
                throw new CodingException( "must contain a single certificate identifier" ) ;
              }

              this.tsaCertId = essCertIds[ 0 ] ;
            }
            catch ( final CodingException ce )
            {
              throw new CodingException( "'certs': " + ce.getMessage() ) ; // already prefixed with parse error message.
            }
          }
          catch ( final CodingException ce )
          {
            throw new CodingException( "'signedAttr' (SigningCertificate): " + ce.getMessage() ) ;
          }
        }
        catch ( final CodingException ce )
        {
          throw new CodingException( "'signerInfo': " + ce.getMessage() ) ;
        }

        /*
         * Identify the TSA certificate within the certificates.
         */
        final X509Certificate[] certificates = this.signedData.getX509Certificates() ;
        // Certificates are optional in SignedData. When none match, this.tsaCert keeps its earlier
        // value, which is null on a freshly decoded instance.
        if ( certificates != null )
        {
          final int numberOfCertificates = certificates.length ;
          // The loop stops at the first candidate the ESSCertID identifies; any later matches are
          // ignored.
          for ( int j = 0 ; j != numberOfCertificates ; j++ )
          {
            final X509Certificate tsaCertCandidate = certificates[ j ] ;
            try
            {
              // identifiesCert hashes the candidate, which is why a missing digest implementation
              // can surface here.
              if ( this.tsaCertId.identifiesCert( tsaCertCandidate ) )
              {
                this.tsaCert = tsaCertCandidate ;
                break ;
              }
            }
            catch ( final NoSuchAlgorithmException nsae )
            {
              // Configuration error
              throw new SecurityException( "The 'SHA' MessageDigest algorithm is required, but an implementation could not be obtained from any of installed JCA providers: " + nsae.getMessage() ) ;
            }
          }
        }
        /*
         * If no TSA certificate is found, no error is raised here.
         */
      }
      catch ( final CodingException ce )
      {
        // Each nesting level adds its own prefix, so messages read from outer to inner. For
        // example: "TimeStampToken decode error - 'content' (SignedData): 'signerInfo':
        // 'signedAttr' (SigningCertificate): must contain a single attribute value".
        throw new CodingException( "'content' (SignedData): " + ce.getMessage() ) ;
      }
    }
    catch ( final Exception e )
    {
      throw new CodingException( "TimeStampToken decode error - " + e.getMessage() ) ;
    }
  }




  /**
   * Get the ASN.1 representation of a TimeStampToken instance.
   *
   * @return A TimeStampToken in the form of the following ASN1Object: <br>
   *         <code>
   * ContentInfo ::= {
   *    contentType ::= cms_signedData ObjectID
   *    content ::= SignedData   }
   *
   * SignedData ::= {
   *         version CMSVersion,
   *         digestAlgorithms DigestAlgorithmIdentifiers,
   *         encapContentInfo EncapsulatedContentInfo,
   *         certificates [0] IMPLICIT CertificateSet OPTIONAL,
   *         crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
   *         signerInfos SignerInfos }
   *
   * CMSVersion ::= INTEGER  {  v0(0), v1(1), v2(2), v3(3), v4(4)  }
   *
   * DigestAlgorithmIdentifiers ::= SET OF DigestAlgorithmIdentifier
   *
   * EncapsulatedContentInfo ::= {
   *     eContentType ContentType,
   *     eContent [0] EXPLICIT OCTET STRING OPTIONAL }
   *             </code>
   *
   * The signerInfos ASN.1 object corresponds to the SignerInfo in the SignedData construct. <br>
   * The eContent ASN.1 OCTET STRING corresponds to the Encapsulated Content Info stored in the SignedData construct. <br>
   * The certificates ASN.1 CertificateSet structure corresponds to the certificates stored within the SignedData construct. <br>
   *
   * @throws CodingException if there is an error encoding the ASN ASN1Object
   */
  @Override
  public ASN1Object toASN1Object() throws CodingException
  {
    // A new ContentInfo wrapper is built from signedData on every call.
    final ContentInfo contentInfo = new ContentInfo( this.signedData ) ;

    try
    {
      return contentInfo.toASN1Object() ;
    }
    catch ( final CMSException e )
    {
      throw new CodingException( "TimeStampToken encode error - " + e.getMessage() ) ;
    }
  }




  /**
   * Verify the signature value of the SignerInfo
   *
   * @param tsaCert is the TSA certificate that was used to sign the token.
   * @throws SignatureException if the signature is not valid.
   * @throws IllegalArgumentException if tsaCert is null.
   */
  @Override
  public void verifySignature( final X509Certificate tsaCert ) throws SignatureException
  {
    if ( tsaCert == null )
    {
      throw new IllegalArgumentException( "'tsaCert' cannot be null" ) ;
    }
    // The signature is checked against the certificate passed in; a mismatch raises
    // SignatureException.
    this.signedData.verify( tsaCert ) ;
  }




  /**
   * Checks whether the certificate signed the time-stamp token.
   */
  @Override
  public boolean isSigner( final X509Certificate cert ) throws SecurityException
  {
    // A null certificate counts as "not the signer" rather than raising an exception.
    if ( cert == null )
    {
      return false ;
    }
    try
    {
      // The match uses only the hash and identifier in the signed ESSCertID; no signature is
      // verified here.
      return this.tsaCertId.identifiesCert( cert ) ;
    }
    catch ( NoSuchAlgorithmException nsae )
    {
      // Configuration error
      throw new SecurityException() ;
    }
  }
}

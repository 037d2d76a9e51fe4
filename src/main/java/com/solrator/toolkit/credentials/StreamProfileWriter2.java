/*
 * Writes an EPF profile to an OutputStream. setCredential must run before write: it checks client
 * policy, fills in the protection algorithm and hash count when they are still unset, and stores
 * the source reader. writeProfile then copies the reader's user state into an ApfFile section by
 * section, writes and closes the stream, and write marks the writer used so canWrite returns false
 * afterwards. A protection algorithm or hash count set through a constructor takes precedence over
 * those defaults.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.OutputStream;
import java.security.KeyException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * An <code>OutputStream</code> based profile writer that
 * persists user data in the Entrust Profile File (EPF) format.
 **/
class StreamProfileWriter2 extends ProfileWriter
  {
  StreamProfileWriter2()
    {}
    
  /**
   * With no algorithm given, protectionAlgorithm stays null and setCredential chooses one later.
   * An iterations value of 0 also leaves the hash count for setCredential to choose.
   */
  StreamProfileWriter2(OutputStream sink_, int iterations_, String directory_, String baseName_)
    {
      this.output = sink_;
      this.hashCount = iterations_;
      this.directory = directory_;
      this.baseName = baseName_;
    }
    
  StreamProfileWriter2(OutputStream sink_, String protectionAlgorithm_, int iterations_, String directory_, String baseName_)
    {
    this.output = sink_;
    this.hashCount = iterations_;
    this.directory = directory_;
    this.baseName = baseName_;

    setProfileProtection(protectionAlgorithm_);
    }

  @Override
void setPasswords(SecureStringBuffer user_password_, SecureStringBuffer existing_password_)
    {/*no op*/}


  @Override
final boolean canWrite()
    { return this.writable; }


  @Override
void setCredential(AbstractCredentialReader credential_)
    throws UserFatalException
    {
    // Checks and settings below use the underlying source reader, not the wrapper that was passed
    // in.
    AbstractCredentialReader reader = credential_.getSource();

    checkClientPolicy(reader);
    ClientSettings client_settings=reader.getPolicy().getClientSettings();
    
    // Token-based readers are rejected when the client policy enforces token use, since this
    // writer produces a profile, not a token.
    switch(reader.getReaderType())
      {
      case TOKEN_READER:
      case SINGLE_LOGIN_READER_TOKEN:
      case TOKEN_CREDENTIAL_CREATOR:
      case TOKEN_CREDENTIAL_RECOVERER:
      case TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER:
        try
          { if (client_settings.getEnforceTokenUse()) {
  	    throw new UserFatalException("The user's policy requires that the Digital Identity be written to a Cryptoki device"); } }

        catch (UserFatalException e) {
          throw e; }
      }

    switch(reader.getReaderType())    
      {
      case TOKEN_READER:
      case SINGLE_LOGIN_READER_TOKEN:
      case TOKEN_CREDENTIAL_CREATOR:
      case TOKEN_CREDENTIAL_RECOVERER:
      case TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER:
      case CREDENTIAL_CREATOR:
      case CREDENTIAL_RECOVERER:
      case CREDENTIAL_CREATOR_OR_RECOVERER:
      case PKCS12_READER:
        // The policy name is mapped through toPbeAlgorithm; for example, a policy of "AES-CBC"
        // selects pbeWithSHA256AndAES-CBC. An unknown policy name throws.
        if (this.protectionAlgorithm==null) {
          this.setProfileProtection(ProfileWriter.toPbeAlgorithm(client_settings.getProfileProtectionPolicy())); }
          
        if (this.hashCount==0) // 0 means not yet set
          this.hashCount=10000;
        
        break;
        
      case STREAM_PROFILE_READER:
      case ROAMING_READER:
      case FILENAME_PROFILE_READER:
      case SINGLE_LOGIN_READER_EPF:
        // The cast assumes readers of these four types are StreamProfileReader2 instances.
        StreamProfileReader2 profile_reader=(StreamProfileReader2)reader;

        if (this.protectionAlgorithm==null)
          {
          // The source profile's settings are copied directly, so a profile re-written from an EPF
          // keeps the protection it was read with.
          this.protectionAlgorithm=profile_reader.getMacAlgorithm();
          this.protectionId=profile_reader.getProtectionType();

          // A source profile with no MAC algorithm falls back to CAST5 protection.
          if (this.protectionAlgorithm==null)
            { setProfileProtection("pbeWithSHA1AndCAST5-CBC"); } }
        
        if (this.hashCount==0)
          {
          this.hashCount=profile_reader.getHashCount();
          
          if (this.hashCount==0)
            { this.hashCount=10000; } }

        break;
                
      // Every reader type not listed is rejected before any state is stored.
      default:
        throw new UserFatalException("Invalid credential-reader; a StreamProfileWriter cannot be used to write a Digital Identity that was read using the credential-reader"); }
            
    // This runs after the defaults are filled in, so a writer that has already written still
    // throws here.
    if (!canWrite())
      throw new UserFatalException("The specified credential-writer cannot do a write operation (some credential-writers can only write once)");
      
    this.credential=reader;
    }
    
    /**
     * Only token reader types and SINGLE_LOGIN_READER_EPF are checked; all other types pass
     * without any policy lookup. Invalid settings always fail. The roaming flag decides which
     * permission is required: non-roaming normally, roaming when an override has set the flag.
     */
    void checkClientPolicy(AbstractCredentialReader credential_)
    throws UserFatalException
    {
    switch (credential_.getReaderType())
      {
      case TOKEN_READER:
      case SINGLE_LOGIN_READER_TOKEN:
      case TOKEN_CREDENTIAL_CREATOR:
      case TOKEN_CREDENTIAL_RECOVERER:
      case TOKEN_CREDENTIAL_CREATOR_OR_RECOVERER:
      case SINGLE_LOGIN_READER_EPF:
        {
        ClientSettings clientSettings = credential_.getPolicy().getClientSettings();

        if (!clientSettings.isValid()) {
          throw new UserFatalException("Valid client policy settings are required when creating a desktop (non-roaming) digital identity or converting a roaming digital identity to a desktop (non-roaming) digital identity; valid client policy settings are automatically retrieved during online login (permission to use a desktop (non-roaming) digital identity is controlled through client policy settings)"); }

        if (!(isRoamingCheckDisabled())) {
          if (!(clientSettings.getPermitNonRoaming())) {
            throw new UserFatalException("The user's client policy settings do not permit a desktop (non-roaming) digital identity"); }}
        else {
          if (!(clientSettings.getPermitRoaming())) {
            throw new UserFatalException("The user's client policy settings do not permit a roaming digital identity"); }} }
        
      default:
      }
    }


  @Override
void write(KeyEntry identity_, EntrustCertTypeSettings cert_type_settings_, boolean log_audit_)
    throws UserFatalException
    {
    writeProfile(identity_, cert_type_settings_);      
    // The flag is cleared only after writeProfile returns normally, so a failed write leaves the
    // writer usable.
    this.writable=false;
    }


    void writeProfile(KeyEntry identity_, EntrustCertTypeSettings cert_type_settings_) 
      throws UserFatalException
      {
      ApfFile epf = new ApfFile();

      try {
        // Eight random bytes are Base64-encoded into a 12-character salt string, which is used
        // both to protect the profile and in the CRC.
        byte[] saltValueAsBytes = new byte[8];

        // The generator is created lazily on first use and then reused for the salt and the seed.
        if( this.random == null ) {
          this.random = Entrust.getDefaultSecureRandomInstance();
        }
        this.random.nextBytes( saltValueAsBytes );

        String saltValue = Util.toASCIIString( Util.Base64Encode( saltValueAsBytes));

        epf = new ApfFile();
        epf.setProtection(this.protectionAlgorithm, this.protectionId, this.hashCount);
        // The password comes from the stored credential and is encoded as UTF-8 bytes.
        epf.setPassword(this.credential.getPassword().toUTF8ByteArray(), saltValue);

            CredentialState rd=this.credential.getUserState();

        boolean is_roaming=rd.isRoaming();
        int profile_version;
        // Roaming state gives version 3; otherwise version 4, which also adds the extra key and
        // intermediate CA sections further down.
        if( is_roaming )
          { profile_version=3; }
        else
          { profile_version=4; }

    // store Salt Value
        epf.putString("Password Token", "SaltValue", saltValue);



// Generate a password token
        String pw_token=epf.createToken(8);

        epf.putString("Password Token", "Token", pw_token);
        epf.putInt("Password Token", "Protection", this.protectionId);
        epf.putInt("Password Token", "Profile Version", profile_version);
        epf.putString("Password Token", "MAC Algorithm", this.protectionAlgorithm);
        epf.putInt("Password Token", "HashCount", this.hashCount);
        // The CRC covers the same salt, token, id, version, algorithm and hash count stored just
        // above, so changing any of those values here must be matched in the CRC inputs.
        epf.putString( "Password Token", "CRC", ApfFile.computeCrc( saltValue, pw_token, this.protectionId, profile_version, this.protectionAlgorithm, this.hashCount ) );



// Generate a random seed
        byte[] rand_seed=new byte[20];

        this.random.nextBytes( rand_seed );
        epf.putBytes( "Protected", "randomSeed", rand_seed );


// store password history in protected
        epf.putBytes( "Protected", "pwHistory", rd.getPasswordHistory().encode() );



// Store Options
        Map options=rd.getOptions().asMap();

        Iterator opt_i=options.entrySet().iterator();
        while(opt_i.hasNext())
          {
          Map.Entry opt=(Map.Entry)opt_i.next();
          String name=(String)opt.getKey();
          String value=(String)opt.getValue();

          epf.putString("Options", name, value );
          }


        // The MAC is computed after every option has been stored; an option added after this line
        // would not be covered by it.
        epf.putString("Password Token", "Options MAC", Util.toString(epf.computeSectionMac("Options"),""));



// store the X.500 name
        Name name=rd.getX500Name();

        // The name section and its MAC are written only when the state has an X.500 name.
        if(name!=null)
          {
          epf.putString("User X.500 Name", "X500name", name.getRFC2253String());
          epf.putString("Password Token", "User X.500 Name MAC", Util.toString(epf.computeSectionMac("User X.500 Name"),""));
          }


// store decryption and signing keys
        List<KeyEntry> private_credentials=rd.getKeyEntries();

        // The returned signature entry supplies the user certificate; when it is null, the
        // certificate section is skipped.
        KeyEntry signature_credential= CredentialStoreSections.writePrivateKeys(epf,private_credentials);

        if(signature_credential!=null)
          epf.putCertificate( "User Certificate", "Certificate", signature_credential.getCertificate() );


// store the last verification key and its certificate
        ListIterator<KeyEntry> s_iter=private_credentials.listIterator(private_credentials.size());

        while(s_iter.hasPrevious())
          {
          KeyEntry c=s_iter.previous();

          if(!"Verification".equals(c.getCertDefinition().getType()))
            continue;

          byte[] unobf_key = null;
            try
            {
              unobf_key = unscrambleKey(c.getKey());
              epf.putBytes( "Digital Signature", "Key", unobf_key);
              }
                catch (KeyException e)
                { throw new UserFatalException("Unable to write keys to the Digital Identity store", e); }
                finally
                {
                // The plain key bytes are wiped whether putBytes succeeds or throws.
                SecureUtils.wipe(unobf_key);
                unobf_key=null;
                }

          epf.putCertificate( "Digital Signature", "Certificate", c.getCertificate());
          break;
          }

        if( profile_version > 3 )
          {
// Store additional keys
          CredentialStoreSections.writeKeys( epf, private_credentials );
          }

        X509Certificate root_ca=rd.getRootCaCertificate();

        if(root_ca!=null)
// Store X.509 Root CA Certificate
          epf.putCertificate( "ROOT CA", "Certificate", root_ca);


//Store X.509 CA Certificates;
        X509Certificate ca_certificate=rd.getCaCertificate();

        // Only the single CA certificate is wrapped in a DER SEQUENCE; intermediate CAs go into
        // their own section for version 4 only.
        SEQUENCE seq=new SEQUENCE();
        seq.addComponent(ca_certificate.toASN1Object());

        epf.putBytes( "CA Certificates", "Certificate", DerCoder.encode(seq));

        if( profile_version > 3 ) {
          CredentialStoreSections.writeIntermediateCACertificates( epf, rd.getIntermediateCaCertificates() );
        }
// now we can write the file
        try
          { epf.writeStream( this.output ); }

        catch( Exception e )
          {
          // A failure on close is ignored so that the original write exception is the one
          // rethrown.
          try { this.output.close(); }
          catch( Exception e2 ) {}
          throw e;
          }

        // On success the writer closes the stream itself, so callers must not expect to reuse it.
        this.output.close();
        }

      catch( Exception e ) {
        // Every exception, checked or unchecked, reaches the caller wrapped as a
        // UserFatalException.
        throw new UserFatalException( "An error occured while writing to an Entrust file-based Digital Identity store(EPF)", e ); }

      finally {
        // The in-memory profile is wiped on every exit path.
        epf.wipe();
        epf=null; }
      }


  /**
   * For example, "pbeWithSHA256AndAES-GCM" selects SHA-256 as the digest, while
   * "pbeWithSHA1AndCAST5-CBC" selects SHA-1.
   */
  void setProfileProtection(String protectionAlgorithm_)
    {
    this.protectionId=EntrustProfileProtectionAlgorithms.getProtectionId(protectionAlgorithm_);

    this.protectionAlgorithm=protectionAlgorithm_;

    // use SHA-256 with AES protection, otherwise SHA-1
    this.digestAlgorithm=protectionAlgorithm.startsWith("pbeWithSHA256AndAES-") ? "SHA-256" : "SHA-1";
    }

  @Override
WriterType getWriterType()
    {
    return WriterType.STREAM_PROFILE_WRITER;
    }

  OutputStream output;
  /**
   * Set to false after a successful write; setCredential refuses to proceed while it is false.
   */
  boolean writable=true;
  private AbstractCredentialReader credential;
  int protectionId;
  String protectionAlgorithm;
  private SecureRandom random; // The random number generator used to generate the salt value
  int saltLength=8;
  String digestAlgorithm; // Hash algorithm matching the protection algorithm
  /**
   * A value of 0 means unset, and setCredential then replaces it with the source profile's count
   * or 10000.
   */
  int hashCount;
  }

/*
 * Writes a credential set to an output stream as a password-protected profile made of named
 * sections and keys. setCredentialReader must run first: it checks client policy against the
 * ancestor reader, fills in any MAC algorithm, protection and hash count not given to the
 * constructor, and keeps that reader. writeStore then reads the password and credential set from
 * the kept reader, builds every section through a HashCountValidator and streams the result.
 * writeAllowed turns false as soon as writeStore starts streaming, so isWritable then makes any
 * later setCredentialReader call fail.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.ClientSettings;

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
import java.util.Map;

class StreamProfileWriter2
        extends BaseCredentialWriter {

    /**
     * Target stream; writeStore closes it on both success and failure, so one instance writes to
     * it only once.
     */
    OutputStream output;
    int protection;
    /**
     * Null means "not chosen yet": setCredentialReader then takes it from the source profile or
     * falls back to the default algorithm.
     */
    String macAlgorithm;
    /**
     * Zero means "not chosen yet"; setCredentialReader replaces it with the source profile's count
     * or 10000.
     */
    int hashCount;
    boolean writeAllowed;
    /**
     * Ancestor reader kept by setCredentialReader; writeStore dereferences it, so
     * setCredentialReader must have succeeded first.
     */
    private BaseCredentialReader credentialReader;
    /**
     * Created lazily by the first writeStore and reused for both the salt and the random seed.
     */
    private SecureRandom random;

    /**
     * Leaves output null, macAlgorithm null and hashCount 0, so the defaults are filled in later
     * and output must be assigned before writeStore.
     */
    StreamProfileWriter2() {
        this.writeAllowed = true;
    }

    StreamProfileWriter2(OutputStream output,
                        String macAlgorithm,
                        int protection,
                        int hashCount) {
        this.output = output;
        this.macAlgorithm = macAlgorithm;
        this.protection = protection;
        this.hashCount = hashCount;
        this.writeAllowed = true;
    }

    @Override
    void changePassword(SecureStringBuffer external,
                                SecureStringBuffer internal) {
    }

    @Override
    final boolean isWritable() {
        return this.writeAllowed;
    }

    @Override
    void setCredentialReader(BaseCredentialReader credentialReader)
            throws UserFatalException {
        // Policy checks, reader-type checks and the stored reader all use the ancestor rather than
        // the reader passed in.
        BaseCredentialReader ancestorReader = credentialReader.getAncestorReader();
        checkPolicy(ancestorReader);

        int readerType = ancestorReader.getReaderType();
        ClientSettings settings = ancestorReader.getUser().getClientSettings();

         // Reader types 2 and 3 are refused outright when the user's settings enforce token use,
         // even though they pass the later type check.
         if ((readerType == 2
                  || readerType == 3)
                  && settings.getEnforceTokenUse() ) {
             throw new UserFatalException("The user's policy requires that the Digital Identity be written to a Cryptoki device");
         }

        // Types 0, 1 and 12 are cast to ProfileCredentialReader so that unset values can be copied
        // from the profile that was read.
        if ((readerType == 0) || (readerType == 1) || (readerType == 12)) {
            ProfileCredentialReader profileReader = (ProfileCredentialReader) ancestorReader;
            // Algorithm and protection are copied together only when no algorithm was given; an
            // algorithm passed to the constructor keeps the protection passed with it.
            if (this.macAlgorithm == null) {
                // get macAlgorithm and protection from that store, if not specified
                this.macAlgorithm = profileReader.getMacAlgorithm();
                this.protection = profileReader.getProtection();

                // set default if no protection algorithm was stored
                if (this.macAlgorithm == null) {
                    this.macAlgorithm = "pbeWithSHA1AndCAST5-CBC";
                    // Protection is derived from the default algorithm's key length, so algorithm
                    // and protection stay consistent with each other.
                    this.protection = EntrustProfileProtectionAlgorithms.keyLengthOf(this.macAlgorithm);
                }
            }

            // Example: caller passes 0 and the source profile stored 2000, so 2000 is used; if
            // both are 0, the count becomes 10000.
            if (this.hashCount == 0) {
                this.hashCount = profileReader.getHashCount();
                if (this.hashCount == 0) {
                    // set default hash count
                    this.hashCount = 10000;
                }
            }
        }
        else {
            // Besides 0, 1 and 12, only types 2, 3 and 7 are accepted; they have no source
            // profile, so only the defaults apply.
            if ((readerType != 2)
                    && (readerType != 3)
                    && (readerType != 7)) {
                throw new UserFatalException("Invalid credential-reader; a StreamProfileWriter cannot be " +
                        "used to write a Digital Identity that was read using the credential-reader");
            }

            if (this.macAlgorithm == null) {
                // set default protection algorithm
                this.macAlgorithm = "pbeWithSHA1AndCAST5-CBC";
                this.protection = EntrustProfileProtectionAlgorithms.keyLengthOf(this.macAlgorithm);
            }

            if (this.hashCount == 0) {
                // set default hash count
                this.hashCount = 10000;
            }
        }

        // Once writeStore has started streaming, this instance refuses any further reader.
        if (!isWritable()) {
            throw new UserFatalException("The specified credential-writer cannot do a write operation " +
                    "(some credential-writers can only write once)");
        }

        this.credentialReader = ancestorReader;
    }

    /**
     * Only reader types 2, 3 and 12 are checked: they need valid client settings that permit a
     * non-roaming identity. Every other type passes without any check.
     */
    void checkPolicy(BaseCredentialReader reader) throws UserFatalException {
        int readerType = reader.getReaderType();
        if ((readerType == 2)
            || (readerType == 3)
            || (readerType == 12)) {
            ClientSettings settings = reader.getUser().getClientSettings();
            if (!settings.isValid()) {
                throw new UserFatalException("Valid client policy settings are required when creating a desktop " +
                        "(non-roaming) digital identity or converting a roaming digital identity to a desktop " +
                        "(non-roaming) digital identity; valid client policy settings are automatically " +
                        "retrieved during online login (permission to use a desktop (non-roaming) digital " +
                        "identity is controlled through client policy settings)");
            }

            if (!settings.getPermitNonRoaming()) {
                throw new UserFatalException("The user's client policy settings do not permit a desktop " +
                        "(non-roaming) digital identity");
            }
        }
    }

    @Override
    void writeStore(CredentialEntry signingEntry)
            throws UserFatalException {
        // All sections are collected in this validator and streamed only at the end; the finally
        // block clears it on every path.
        HashCountValidator writer = new HashCountValidator();
        try {
            // Password token
            byte[] saltBytes = new byte[8];
            if(random == null) {
              random = Entrust.getDefaultSecureRandomInstance();
            }
            random.nextBytes(saltBytes);
            String pwSalt =  Util.toASCIIString( Util.Base64Encode( saltBytes ));

            writer = new HashCountValidator();
            writer.setProtection( macAlgorithm, protection, hashCount );
            writer.setPassword( this.credentialReader.getPassword().toUTF8ByteArray(), pwSalt );

            CredentialSet credentialSet = this.credentialReader.getCredentialSet();
            // Legacy profiles are written as version 3, all others as version 4; only version 4
            // also gets key history and additional certificates.
            int profileVersion = (credentialSet.isLegacyProfile() ? 3 : 4);

            writer.putString( "Password Token", "SaltValue", pwSalt );
            // The inner token is created after the salt is stored and before the other token
            // fields are written.
            String innerToken = writer.createToken();
            writer.putString( "Password Token", "Token", innerToken );
            writer.putInt( "Password Token", "Protection", protection );
            writer.putInt( "Password Token", "Profile Version", profileVersion );
            writer.putString( "Password Token", "MAC Algorithm", macAlgorithm );
            writer.putInt( "Password Token", "HashCount", hashCount );
            // The CRC covers exactly these six values in this order, so a field added to or
            // changed in the Password Token section must be reflected here too.
            String tokenCRC = HashCountValidator.computeCrc( pwSalt,
                    innerToken,
                    protection,
                    profileVersion,
                    macAlgorithm,
                    hashCount
                    );
            writer.putString( "Password Token", "CRC", tokenCRC );

            // A fresh 20-byte random seed is stored in the Protected section alongside the encoded
            // password history.
            byte[] rs = new byte[20];
            random.nextBytes( rs );
            writer.putBytes( "Protected", "randomSeed", rs );

            writer.putBytes( "Protected", "pwHistory", credentialSet.getPasswordHistory().getEncoded() );

            // Options
            Map options = credentialSet.getOptions().getOptionMap();
            Iterator iter = options.entrySet().iterator();
            while( iter.hasNext() ) {
                Map.Entry entry = (Map.Entry)iter.next();
                writer.putString( "Options", (String)entry.getKey(), (String)entry.getValue() );
            }
            // The Options MAC is computed only after every option is stored, and it is kept in the
            // Password Token section; options written after this point would not be covered.
            String optionsMAC = writer.computeMac( "Options" );
            writer.putString( "Password Token", "Options MAC", optionsMAC );

            // User name
            Name userName = credentialSet.getUserName();
            // The name section and its MAC are written only when the set has a user name.
            if( userName != null ) {
                writer.putString( "User X.500 Name", "X500name", userName.getRFC2253String() );
                String userNameMAC = writer.computeMac( "User X.500 Name" );
                writer.putString( "Password Token", "User X.500 Name MAC", userNameMAC );
            }

            List certificates = credentialSet.getProfileEntries();

            // User certificate
            CredentialEntry userCertEntry = CredentialStoreHelper.writeUserKeys(writer, certificates);
            if( userCertEntry != null ) {
                writer.putCertificate( "User Certificate", "Certificate", userCertEntry.getCertificate() );
            }

            // last verification entry
            CredentialEntry userKeysEntry = null;
            // The scan runs backwards, so the last Verification entry wins. Example: entries
            // [Verification A, Encryption, Verification B] select B.
            for( int i=certificates.size()-1; i>=0; i-- ) {
                CredentialEntry tmpEntry = (CredentialEntry)certificates.get( i );
                if( "Verification".equals( tmpEntry.getAttributes().getUsage() ) ) {
                    userKeysEntry = tmpEntry;
                    break;
                }
            }
            if( userKeysEntry != null ) {
                // write signing key
                byte[] caPrivateKey = null;
                try {
                    caPrivateKey = encodePrivateKey(userKeysEntry.getPrivateKey());
                    writer.putBytes( "Digital Signature", "Key", caPrivateKey );
                }
                catch (KeyException e) {
                    throw new UserFatalException("Unable to write keys to the Digital Identity store", e);
                }
                finally {
                    SecureUtils.wipe(caPrivateKey);
                    caPrivateKey = null;
                }
                writer.putCertificate( "Digital Signature", "Certificate", userKeysEntry.getCertificate() );
            }

            if( profileVersion > 3 ) {
                CredentialStoreHelper.writeKeyHistory(writer, certificates);
            }

            // ca root certificate
            X509Certificate rootCA = credentialSet.getRootCaCertificate();
            if( rootCA != null ) {
                writer.putCertificate( "ROOT CA", "Certificate", rootCA );
            }

            // CA certificate, written as a SEQUENCE of certificates
            X509Certificate signCACert = credentialSet.getCaCertificate();

            // The single CA certificate is DER-encoded inside a SEQUENCE rather than stored as a
            // bare certificate.
            SEQUENCE sequenceCerts = new SEQUENCE();
            sequenceCerts.addComponent( signCACert.toASN1Object() );
            writer.putBytes( "CA Certificates", "Certificate", DerCoder.encode( sequenceCerts ) );

            if( profileVersion > 3 ) {
                CredentialStoreHelper.writeAdditionalCertificates(writer, credentialSet.getAdditionalCertificates());
            }

            // The flag is cleared before streaming, so even a failed write blocks reuse of this
            // instance.
            writeAllowed = false;
            try {
                writer.writeStream( output );
            }
            catch (Exception e) {
                // On a streaming failure the stream is closed on a best-effort basis and the
                // original exception is rethrown; an error from close is dropped.
                try {
                    output.close();
                }
                catch (Exception ignore) {
                }
                throw e;
            }
            output.close();
        }
        catch (Exception e) {
            throw new UserFatalException("An error occured while writing to an Entrust file-based Digital Identity store(EPF)",e);
        }
        finally {
            writer.clear();
            writer = null;
        }
    }

    @Override
    int getStoreType() {
        // Store type 0 identifies this writer's output format.
        return 0;
    }
}

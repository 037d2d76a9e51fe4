/*
 * Loads an Entrust file-based digital identity (EPF) from a stream and fills a fresh
 * DigitalIdentity from it. Each load method first reads and CRC-checks the 'Password Token'
 * section, which sets the protection level, MAC algorithm, hash count and profile version on this
 * object. It then either derives the protection keys from a password or installs given keys, and
 * calls readProtectedSections to fill the identity. Problems that are not fatal are recorded on
 * the user's status. A UserFatalException during loading closes the reader and is rethrown
 * wrapped.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class EpfCredentialReader extends CredentialReader
{
    /**
     * The parsed EPF file that every read goes through; set only by the stream constructor and
     * nulled by close(), so a closed reader cannot be loaded again.
     */
    EpfFile reader;
    /**
     * First the value stored in the token, then replaced by the value the EPF file reports after
     * initProtection.
     */
    int protection;
    String macAlgorithm;
    int hashCount;
    /**
     * Read from the token, but may be lowered to 3 when the 'Keys' section is empty, which changes
     * every version check in readProtectedSections.
     */
    int profileVersion;

    /* package */ EpfCredentialReader()
    {
    }

    /* package */  EpfCredentialReader(InputStream is)
    {
        reader = new EpfFile(is);
    }

    /**
     * Validates that the password is compliant with the user's password rules.
     *
     * @param password  the password supplied by the user.
     * @throws          UserBadPasswordException
     */
    @Override
    /* package */ final void validatePassword(User user, SecureStringBuffer password)
       throws UserBadPasswordException, CertificateException
    {
       // Delegates to the rule tester from the user's client settings; returning without an
       // exception means the password is accepted.
       user.getClientSettings().getPasswordRuleTester().validatePassword(password);
    }

    @Override
    /* package */ void loadWithPassword(User newUser, SecureStringBuffer password)
       throws UserFatalException, UserBadPasswordException
    {
        // Both fields are replaced on each load, so no entries from an earlier load carry over.
        user     = newUser;
        identity = new DigitalIdentity();

        try
        {
            // Must run before deriveKeys: it returns the salt at index 0 and the expected token at
            // index 1, and calls initProtection.
            String[] tokenInfo = readPasswordToken();
            
            // first read with utf8
            reader.deriveKeys(password.toUTF8ByteArray(), tokenInfo[0]);

            // check password
            if (!reader.getToken().equalsIgnoreCase(tokenInfo[1]))
            {
                // second read with ascii
                reader.deriveKeys(password.toUSASCIIByteArray(), tokenInfo[0]);
                // A password with non-ASCII characters encodes to different bytes in UTF-8,
                // US-ASCII and ISO-8859-1, so each attempt derives different keys; the first
                // encoding whose token matches wins.
                if (!reader.getToken().equalsIgnoreCase(tokenInfo[1]))
                {
                    // third read with iso8859-1
                    reader.deriveKeys(password.toISO88591ByteArray(), tokenInfo[0]);
                    if (!reader.getToken().equalsIgnoreCase(tokenInfo[1]))
                        throw new UserBadPasswordException("Incorrect Password!");
                }
            }

            // Save password for current session
            storePassword(password);

            // Continue loading the digital identity
            readProtectedSections();
            
        }
        catch (UserFatalException ex)
        {
            // Closing before rethrowing releases the EPF file; the reader field is then null.
            close();
            throw new UserFatalException("An error occured while reading the file-based Entrust Digital Identity (EPF)", ex);
        }
    }

    /* package */ final void loadWithProtectionKeys(User newUser, byte[] encKey, byte[] macKey, byte[] hmacKey) throws UserFatalException
    {
        user     = newUser;
        identity = new DigitalIdentity();

        try
        {
            // The returned salt and token are ignored because keys are supplied directly; the call
            // is still needed for the CRC check, the version rules and initProtection.
            readPasswordToken();
            try
            {
                reader.setProtectionKeys(encKey, macKey, hmacKey);
            }
            catch (GeneralSecurityException e)
            {
                // Wrapping as UserFatalException lets the outer catch close the reader.
                throw new UserFatalException("Invalid EPF protection keys", e);
            }
            readProtectedSections();
        }
        catch (UserFatalException ex)
        {
            close();
            throw new UserFatalException(
                    "An error occured while reading the file-based Entrust Digital Identity (EPF)", ex);
        }
    }

    @Override
    /* package */ int getVersion()
    {
        // Unlike getProfileVersion, this is a fixed value and does not come from the file.
        return 0;
    }
    
    int getProfileVersion()
    {
        return this.profileVersion;
    }

    @Override
    final void close()
    {
        super.close();
        this.reader.close();
        // Nulled after closing so later use of this reader fails instead of touching a closed
        // file.
        this.reader = null;
    }

    final int getProtection()
    {
        return this.protection;
    }

    final String getMacAlgorithm()
    {
        return this.macAlgorithm;
    }

    final int getHashCount()
    {
        return this.hashCount;
    }
    
    //
    // Private Methods
    //

    private String[] readPasswordToken()
       throws UserFatalException
    {
        // [Password Token]
        final String saltValue = reader.getString("Password Token", "SaltValue", true);
        final String token     = reader.getString("Password Token", "Token", true);
        protection             = reader.getInt("Password Token", "Protection", true);
        profileVersion         = reader.getInt("Password Token", "Profile Version", true);
        macAlgorithm           = reader.getString("Password Token", "MAC Algorithm", true);
        hashCount              = reader.getInt("Password Token", "HashCount", true);
        String CRC             = reader.getString("Password Token", "CRC", true);

        // Fix up a CRC string that may have lost leading 0's
        while(CRC.length() < 4)
        {
            // Pads on the left to four characters, e.g. "3A" becomes "003A", before the
            // case-insensitive comparison.
            CRC = '0' + CRC;
        }

        // check CRC
        if(!CRC.equalsIgnoreCase(EpfFile.computeCrc(saltValue, token, protection, profileVersion, macAlgorithm, hashCount)))
        {
            throw new UserFatalException("The 'Password Token' section has been tampered");
        }

        // check 'Profile Version'
        if(profileVersion < 3)
        {
            throw new UserFatalException("Unsupported 'Profile Version'; 3 or greater is supported" + profileVersion);
        }

        // A profile whose [Keys] section is missing or empty is treated as a version 3 profile
        if(profileVersion != 3)
        {
            final Vector keysSection = reader.getSection("Keys");
            if(keysSection == null || keysSection.size() == 0)
            {
                profileVersion = 3;
            }
        }

        // check password token
        try
        {
            reader.initProtection(macAlgorithm, protection, hashCount);
        }
        catch(UserFatalException ex)
        {
            // Something is wrong in the password token section that caused an exception to be thrown
            throw new UserFatalException("The is an error in the 'Password Token' section", ex);
        }

        // Reads the protection back because initProtection may have settled on a different value
        // than the one stored.
        protection = reader.getProtection();

        return new String[]{saltValue, token};
    }

    private void readProtectedSections()
    throws UserFatalException
    {
        // [Protected]
        reader.getProtectedBytes("Protected", "randomSeed", false);

        // The entry is required only for versions above 3; for version 3 a missing entry is
        // recorded as a status and the history is built from the inherited passwordHistory field
        // instead.
        byte[] pwHistory = reader.getProtectedBytes("Protected", "pwHistory", profileVersion > 3);
        UserStatus status = user.getStatus();
        if(pwHistory == null)
        {
            status.addStatus("PASSWORD_HISTORY_NOT_AVAILABLE", "The 'pwHistory' entry in the 'Protected' section in the Entrust file-based Digital Identity store is missing or empty");
            identity.setPasswordHistory(new PasswordHistory(passwordHistory));
        }
        else
        {
            try
            {
                identity.setPasswordHistory(new PasswordHistory(pwHistory));
            }
            catch(Exception ex)
            {
                throw new UserFatalException("The entry 'pwHistory' in section 'Protected' does not contain a properly formatted Password History", ex);
            }
         }

        // [Options]
        final Vector  optionsSection = reader.getSection("Options");
        final String storedMAC       = reader.getString("Password Token", "Options MAC", false);

        // The options are loaded only when both the section and its stored MAC exist; otherwise a
        // status is recorded and the option table is left as it was.
        if(optionsSection == null || optionsSection.size() == 0)
        {
            status.addStatus("OPTIONS_NOT_AVAILABLE","The 'Options' section in the Entrust file-based Digital Identity is missing or empty");
        }
        else if(storedMAC == null)
        {
            status.addStatus("OPTIONS_NOT_AVAILABLE", "The 'Options MAC' entry from the 'Password Token' section in the Entrust file-based Digital Identity store is missing");
        }
        else
        {
            final Iterator           iterator = optionsSection.iterator();
            final OptionTable optionTable = identity.getOptions();

            while(iterator.hasNext())
            {
                String option   = (String) iterator.next();
                // Each entry must contain '='; it splits at the first one, so "A=b=c" sets option
                // "A" to "b=c".
                int    equalPos = option.indexOf('=');

                optionTable.setOption(option.substring(0,equalPos),option.substring(equalPos+1));
            }

            // check Options section MAC
            if(!CryptoUtils.isEqual(reader.computeSectionMac("Options"), Util.toByteArray(storedMAC)))
            {
                status.addStatus("OPTIONS_CHANGED", "The 'Options' section in the Entrust file-base Digital Identity store has been tampered");
            }
        }

        // [Private Keys]
        final List identityList = identity.getEntries();

        // Version 3 layout: the signing key and its certificate come first, then the remaining
        // private keys, then the encryption certificate is attached to the matching key.
        if(profileVersion < 4)
        {
            X509Certificate certificate = reader.getCertificate("Digital Signature", "Certificate", true);
            EntrustPrivateKey entry = reader.getPrivateKey("Digital Signature", "Key", false, true);

            // Entry for the signing key, marked for verification
            IdentityEntry history = new IdentityEntry(entry, certificate);
            EntryAttributes status0 = history.getAttributes();
            status0.setKeyUsage("Verification");
            status0.setRecovered(Boolean.FALSE);
            // The signing entry gets version 0, recovered false and key usage "Verification".
            status0.setVersion(new Integer(0));

            identity.addEntry(history);

            // Read the private keys into the identity's entry list
            EpfSections.readPrivateKeys(reader, identityList, history.getCertificate());

            // the Certificate for decryption
            certificate = reader.getCertificate("User Certificate", "Certificate", true);

            // Matches by issuer DN and serial number; the cast expects the issuer DN to be an IAIK
            // Name.
            IdentityEntry entry1 = identity.findEntry((Name)certificate.getIssuerDN(), certificate.getSerialNumber());

            if (entry1 == null)
                throw new UserFatalException("The 'Private Keys' section does not contain a key that corresponds to the encryption certificate");

            entry1.setCertificate(certificate); // set certificate for encryption key
            entry1.getAttributes().setRecovered(Boolean.FALSE);
        }
        else
        {
            // Version 4 and later keep all keys and certificates in one section read by
            // EpfSections.
            EpfSections.readKeys(reader, identityList);
        }

        // [User X.500 Name]
        final String x500name            = reader.getString("User X.500 Name", "X500name", false);
        final String x500nameStoredMAC   = reader.getString("Password Token", "User X.500 Name MAC", false);

        // These checks only add statuses; the name itself is not stored in the identity here.
        if(x500name == null)
        {
            status.addStatus("X500NAME_NOT_AVAILABLE", "The 'User X.500 Name' section in the Entrust file-based Digital Identity store is missing or empty");
        }
        else if(x500nameStoredMAC == null)
        {
            status.addStatus("X500NAME_NOT_AVAILABLE", "The 'User X.500 Name MAC' entry from the 'Password Token' section in the Entrust file-based Digital Identity store is missing");
        }
        else if(!CryptoUtils.isEqual(reader.computeSectionMac("User X.500 Name"), Util.toByteArray(x500nameStoredMAC)))
        {
            status.addStatus("X500NAME_CHANGED", "The 'User X.500 Name' section in the Entrust file-base Digital Identity store has been tampered");
        }

        // [CA Certificates]
        byte[] chainBytes = reader.getProtectedBytes("CA Certificates", "Certificate", true);
        X509Certificate certificate = new X509Certificate();

        try
        {
            // Only component 0 of the DER structure is decoded, so only the first certificate in
            // the entry is added to the identity.
            certificate.decode(DerCoder.decode(chainBytes).getComponentAt(0));
        }
        catch(Exception ex)
        {
            throw new UserFatalException("The protected entry 'Certificate' in section 'CA Certificates' does not contain properly formatted X.509 Certificates", ex);
        }

        identity.addCaCertificate(certificate);

        // [ROOT CA]
        certificate = reader.getCertificate("ROOT CA", "Certificate", false);
        identity.setRootCaCertificate(certificate);

        // [Roaming Profiles]
        if (profileVersion > 3)
        {
            List profiles = EpfSections.readRoamingProfiles(reader);
            identity.setRoamingProfiles(profiles);
        }
    }

}

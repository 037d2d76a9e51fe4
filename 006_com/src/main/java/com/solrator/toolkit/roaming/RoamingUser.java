/*
 * Wraps a User so that its profile lives on a roaming server rather than in a local file. Login
 * fetches the files with RoamingFileRetriever and feeds the profile bytes to User.login through an
 * in-memory stream. Each operation that can rewrite credentials first installs a
 * StreamProfileWriter over a ByteArrayOutputStream, then uploads whatever was written through a
 * new RoamingFileUpdater. The user, configuration, userName, profileBytes and requestedFiles
 * fields carry state from login to the later calls. register, create and recover instead work
 * through a temporary User that is always logged out in a finally block. The sslLogging flag makes
 * each updater created while it is set log to "ssl.log".
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.CredentialCreator;
import com.solrator.toolkit.credentials.CredentialRecoverer;
import com.solrator.toolkit.credentials.StreamProfileReader;
import com.solrator.toolkit.credentials.StreamProfileWriter;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserCertificateRevokedException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyException;
import java.security.cert.CertificateException;

public final class RoamingUser
{
    private User user;
    private RoamingConfiguration configuration;
    private String connectionSpec = null;
    private String userName = null;
    private byte profileBytes[] = null;
    private EntrustFiles requestedFiles = null;
    private boolean sslLogging = false;

    /**
     * Providers are installed before the configuration and User are built. The spec s is also kept
     * in connectionSpec, so the temporary Users in register, create and recover connect the same
     * way.
     */
    public RoamingUser(String s)
        throws RoamingException, FileNotFoundException, UserFatalException
    {
        Initializer.getInstance().setProviders();
        connectionSpec = s;
        configuration = new RoamingConfiguration(s);
        user = new User();
        user.setConnections(s);
    }

    /**
     * Builds an updater with no user and null extras, so this query needs no login.
     */
    public byte[] getServerVersion(String s)
        throws RoamingException, IOException
    {
        RoamingFileUpdater roamingfileupdater = new RoamingFileUpdater(configuration, null, null, null);
        return roamingfileupdater.getServerVersion(s);
    }

    /**
     * Downloads the roaming files and logs the user in from the profile bytes. It then uploads the
     * profile again only if the login wrote a new one. Returns the int result of User.login
     * unchanged.
     */
    public int login(String s, SecureStringBuffer securestringbuffer)
        throws RoamingException, IOException, CertificateException, UserBadPasswordException, UserFatalException, UserCertificateRevokedException
    {
        userName = s;
        RoamingFileRetriever roamingfileretriever = new RoamingFileRetriever(userName, configuration);
        requestedFiles = roamingfileretriever.retrieveFiles(securestringbuffer);
        profileBytes = requestedFiles.getFile(EntrustFileContentType.entrustRoamingProfile).getWholeValue();
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(profileBytes);
        StreamProfileReader streamprofilereader = new StreamProfileReader(bytearrayinputstream);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        StreamProfileWriter streamprofilewriter = new StreamProfileWriter(bytearrayoutputstream, null, 0);
        // The writer must be installed before User.login so that any profile rewrite made during
        // login is captured in bytearrayoutputstream.
        user.setCredentialWriter(streamprofilewriter);
        int i = user.login(streamprofilereader, securestringbuffer);
        byte abyte0[] = bytearrayoutputstream.toByteArray();
        // An empty buffer means the login rewrote nothing, so profileBytes keeps the downloaded
        // copy and nothing is uploaded.
        if(abyte0.length > 0)
        {
            profileBytes = abyte0;
            try
            {
                RoamingFileUpdater roamingfileupdater = new RoamingFileUpdater(configuration, user);
                if(sslLogging)
                    roamingfileupdater.setSSLLogFile("ssl.log");
                roamingfileupdater.update(profileBytes);
            }
            catch(UserNotLoggedInException nouserloggedinexception) { }
        }
        bytearrayinputstream.close();
        return i;
    }

    /**
     * Returns null when the user is not logged in, and drops the cached bytes in that case too.
     */
    public byte[] getProfile()
        throws UserNotLoggedInException
    {
        if(!isLoggedIn())
            profileBytes = null;
        return profileBytes;
    }

    /**
     * The cached fields are cleared before user.logout, so they are gone even if logout throws
     * UserNotLoggedInException.
     */
    public void logout()
        throws UserNotLoggedInException
    {
        profileBytes = null;
        userName = null;
        requestedFiles = null;
        user.logout();
    }

    /**
     * Uploads a local profile: s names a local profile file whose sibling files are gathered by
     * loadProfileFiles. s1 goes to setPasswordInfo in the place where changePassword passes
     * userName. The work is done under a separate User built from s, the password and
     * connectionSpec, which is logged out afterwards.
     */
    public void register(String s, String s1, SecureStringBuffer securestringbuffer)
        throws UserCertificateRevokedException, UserFatalException, UserBadPasswordException, RoamingException, IOException
    {
        User user1 = new User(s, securestringbuffer, connectionSpec);
        try
        {
            EntrustFiles entrustfiles = loadProfileFiles(s);
            RoamingFileUpdater roamingfileupdater = new RoamingFileUpdater(configuration, user1);
            if(sslLogging)
                roamingfileupdater.setSSLLogFile("ssl.log");
            roamingfileupdater.setPasswordInfo(s1, securestringbuffer, true);
            roamingfileupdater.update(entrustfiles);
        }
        catch(UserNotLoggedInException nouserloggedinexception)
        {
            // UserNotLoggedInException is turned into UserFatalException. The logout in finally
            // still runs and ignores its own UserNotLoggedInException.
            throw new UserFatalException("Could not register as user is not logged in");
        }
        finally
        {
            try
            {
                user1.logout();
            }
            catch(UserNotLoggedInException nouserloggedinexception1) { }
        }
        return;
    }

    /**
     * Uses the userName stored by login; after logout that field is null.
     */
    public void deregister()
        throws UserNotLoggedInException, RoamingException, IOException
    {
        RoamingFileUpdater roamingfileupdater = new RoamingFileUpdater(configuration, user);
        if(sslLogging)
            roamingfileupdater.setSSLLogFile("ssl.log");
        roamingfileupdater.deregister(userName);
    }

    /**
     * Logs a temporary User in through credentialcreator while its writer captures the new
     * profile. Those bytes are uploaded under password info (s, password, true), and the temporary
     * User is logged out whether or not the upload succeeds.
     */
    public void create(String s, SecureStringBuffer securestringbuffer, CredentialCreator credentialcreator)
        throws RoamingException, IOException, UserBadPasswordException, UserFatalException, UserCertificateRevokedException, CertificateException, KeyException
    {
        User user1 = new User();
        user1.setConnections(connectionSpec);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        StreamProfileWriter streamprofilewriter = new StreamProfileWriter(bytearrayoutputstream, null, 0);
        user1.setCredentialWriter(streamprofilewriter);
        user1.login(credentialcreator, securestringbuffer);
        try
        {
            RoamingFileUpdater roamingfileupdater = new RoamingFileUpdater(configuration, user1);
            if(sslLogging)
                roamingfileupdater.setSSLLogFile("ssl.log");
            roamingfileupdater.setPasswordInfo(s, securestringbuffer, true);
            roamingfileupdater.update(bytearrayoutputstream.toByteArray());
        }
        catch(UserNotLoggedInException nouserloggedinexception)
        {
            throw new UserFatalException("Could not create profile", nouserloggedinexception);
        }
        finally
        {
            try
            {
                user1.logout();
            }
            catch(UserNotLoggedInException nouserloggedinexception1) { }
        }
        bytearrayoutputstream.close();
    }

    /**
     * Same sequence as create, except that the temporary User logs in through credentialrecoverer
     * and the captured profile is uploaded as the recovered one.
     */
    public void recover(String s, SecureStringBuffer securestringbuffer, CredentialRecoverer credentialrecoverer)
        throws RoamingException, IOException, UserBadPasswordException, UserFatalException, UserCertificateRevokedException, CertificateException, KeyException
    {
        User user1 = new User();
        user1.setConnections(connectionSpec);
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        StreamProfileWriter streamprofilewriter = new StreamProfileWriter(bytearrayoutputstream, null, 0);
        user1.setCredentialWriter(streamprofilewriter);
        user1.login(credentialrecoverer, securestringbuffer);
        try
        {
            RoamingFileUpdater roamingfileupdater = new RoamingFileUpdater(configuration, user1);
            if(sslLogging)
                roamingfileupdater.setSSLLogFile("ssl.log");
            roamingfileupdater.setPasswordInfo(s, securestringbuffer, true);
            roamingfileupdater.update(bytearrayoutputstream.toByteArray());
        }
        catch(UserNotLoggedInException nouserloggedinexception)
        {
            throw new UserFatalException("Could not recover profile", nouserloggedinexception);
        }
        finally
        {
            try
            {
                user1.logout();
            }
            catch(UserNotLoggedInException nouserloggedinexception1) { }
        }
        bytearrayoutputstream.close();
    }

    /**
     * Sends the given file set under the logged-in user. A missing login is reported as
     * RoamingException rather than UserNotLoggedInException.
     */
    public void update(EntrustFiles entrustfiles)
        throws RoamingException, IOException
    {
        try
        {
            RoamingFileUpdater roamingfileupdater = new RoamingFileUpdater(configuration, user);
            if(sslLogging)
                roamingfileupdater.setSSLLogFile("ssl.log");
            roamingfileupdater.update(entrustfiles);
        }
        catch(UserNotLoggedInException nouserloggedinexception)
        {
            throw new RoamingException("Could not update files as the user is not logged in", nouserloggedinexception);
        }
    }

    /**
     * Allowed only when isPrivileged finds the marker policy in the user's verification
     * certificate; otherwise a RoamingException is thrown before any updater is built.
     */
    public void updateAnother(String s, EntrustFiles entrustfiles)
        throws RoamingException, IOException, UserNotLoggedInException
    {
        if(!isPrivileged())
        {
            throw new RoamingException("The user is not privileged to deregister another user.");
        } else
        {
            RoamingFileUpdater roamingfileupdater = new RoamingFileUpdater(configuration, user);
            if(sslLogging)
                roamingfileupdater.setSSLLogFile("ssl.log");
            roamingfileupdater.updateAnother(s, entrustfiles);
            return;
        }
    }

    public void changePassword(SecureStringBuffer securestringbuffer, SecureStringBuffer securestringbuffer1)
        throws RoamingException, IOException, UserBadPasswordException, UserFatalException, UserNotLoggedInException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        StreamProfileWriter streamprofilewriter = new StreamProfileWriter(bytearrayoutputstream, null, 0);
        user.setCredentialWriter(streamprofilewriter);
        // The passwords are copied into fresh buffers, and only these copies are wiped in finally.
        // setPasswordInfo receives the caller's securestringbuffer1, which this method does not
        // wipe.
        SecureStringBuffer securestringbuffer2 = new SecureStringBuffer(securestringbuffer);
        SecureStringBuffer securestringbuffer3 = new SecureStringBuffer(securestringbuffer1);
        user.changePassword(securestringbuffer2, securestringbuffer3);
        try
        {
            RoamingFileUpdater roamingfileupdater = new RoamingFileUpdater(configuration, user);
            if(sslLogging)
                roamingfileupdater.setSSLLogFile("ssl.log");
            roamingfileupdater.setPasswordInfo(userName, securestringbuffer1, false);
            // profileBytes is replaced before the upload, so getProfile returns the rewritten
            // profile even if the upload throws.
            profileBytes = bytearrayoutputstream.toByteArray();
            roamingfileupdater.update(profileBytes);
        }
        finally
        {
            securestringbuffer2.wipe();
            securestringbuffer3.wipe();
        }
    }

    /**
     * Uploads only when User.updateSigningKeys returns true. On false, profileBytes and the server
     * copy are left untouched.
     */
    public boolean updateSigningKeys()
        throws UserNotLoggedInException, UserFatalException, UserBadPasswordException, IOException, RoamingException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        StreamProfileWriter streamprofilewriter = new StreamProfileWriter(bytearrayoutputstream, null, 0);
        user.setCredentialWriter(streamprofilewriter);
        if(user.updateSigningKeys())
        {
            profileBytes = bytearrayoutputstream.toByteArray();
            RoamingFileUpdater roamingfileupdater = new RoamingFileUpdater(configuration, user);
            if(sslLogging)
                roamingfileupdater.setSSLLogFile("ssl.log");
            roamingfileupdater.update(profileBytes);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Same as updateSigningKeys but for encryption keys: the upload happens only when
     * User.updateEncryptionKeys returns true.
     */
    public boolean updateEncryptionKeys()
        throws UserNotLoggedInException, UserFatalException, UserBadPasswordException, IOException, RoamingException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        StreamProfileWriter streamprofilewriter = new StreamProfileWriter(bytearrayoutputstream, null, 0);
        user.setCredentialWriter(streamprofilewriter);
        if(user.updateEncryptionKeys())
        {
            profileBytes = bytearrayoutputstream.toByteArray();
            RoamingFileUpdater roamingfileupdater = new RoamingFileUpdater(configuration, user);
            if(sslLogging)
                roamingfileupdater.setSSLLogFile("ssl.log");
            roamingfileupdater.update(profileBytes);
            return true;
        } else
        {
            return false;
        }
    }

    public boolean signingKeyUpdateRequired()
        throws UserNotLoggedInException, UserBadPasswordException
    {
        return user.signingKeyUpdateRequired();
    }

    public boolean encryptionKeyUpdateRequired()
        throws UserNotLoggedInException, UserBadPasswordException
    {
        return user.encryptionKeyUpdateRequired();
    }

    public boolean isLoggedIn()
    {
        return user.isLoggedIn();
    }

    public boolean sslLogEnabled()
    {
        return sslLogging;
    }

    public EntrustFiles getRequestedFiles()
    {
        return requestedFiles;
    }

    /**
     * Only affects updaters created after this call; getServerVersion never sets a log file.
     */
    public void enableSSLLog(boolean flag)
    {
        sslLogging = flag;
    }

    /**
     * Collects the profile and its companion files by swapping the extension after the last dot.
     * For example, "dir/p.epf" gives the prefix "dir/p." and then tries "dir/p.epf", "dir/p.pab"
     * and so on through the seven extensions. Files that do not exist are skipped. A name without
     * any dot throws RoamingException.
     */
    private EntrustFiles loadProfileFiles(String s)
        throws RoamingException, IOException
    {
        int i = s.lastIndexOf(".");
        if(i < 0)
            throw new RoamingException("Invalid profile name");
        String s1 = s.substring(0, i + 1);
        int j = 7;
        // aobjectid and as are parallel arrays: index k pairs a content type with its file
        // extension.
        ObjectID aobjectid[] = new ObjectID[j];
        aobjectid[0] = EntrustFileContentType.entrustRoamingProfile;
        aobjectid[1] = EntrustFileContentType.entrustRoamingPAB;
        aobjectid[2] = EntrustFileContentType.entrustRoamingRecipList;
        aobjectid[3] = EntrustFileContentType.entrustRoamingSLA;
        aobjectid[4] = EntrustFileContentType.entrustRoamingPRV;
        aobjectid[5] = EntrustFileContentType.entrustRoamingEOP;
        aobjectid[6] = EntrustFileContentType.entrustRoamingCAPAB;
        String as[] = {
            "epf", "pab", "erl", "sla", "ckl", "eao", "cpb"
        };
        EntrustFiles entrustfiles = new EntrustFiles();
        for(int k = 0; k < j; k++)
        {
            String s2 = (new StringBuffer()).append(s1).append(as[k]).toString();
            File file = new File(s2);
            if(file.isFile())
            {
                FileInputStream fileinputstream = new FileInputStream(s2);
                // The buffer is sized from file.length, cast to int.
                byte abyte0[] = new byte[(int)file.length()];
                try
                {
                    fileinputstream.read(abyte0);
                }
                finally
                {
                    fileinputstream.close();
                }
                // Each file is passed through RoamingFileUpdater.encodeFile and marked REPLACE. A
                // CodingException when building the descriptor leaves that file out of the set.
                OCTET_STRING octet_string = new OCTET_STRING(RoamingFileUpdater.encodeFile(abyte0));
                try
                {
                    EntrustFileDesc entrustfiledesc = new EntrustFileDesc(aobjectid[k], EntrustFileOperation.REPLACE, octet_string);
                    entrustfiles.addFile(entrustfiledesc);
                }
                catch(CodingException codingexception) { }
            }
        }

        return entrustfiles;
    }

    /**
     * Returns true only if the verification certificate carries a CertificatePolicies extension
     * containing a policy identifier exactly equal to the string s. A missing extension gives
     * false, and a failure to read the extension becomes RoamingException.
     */
    private boolean isPrivileged()
        throws UserNotLoggedInException, RoamingException
    {
        X509Certificate x509certificate = user.getVerificationCertificate();
        CertificatePolicies certificatepolicies = null;
        try
        {
            certificatepolicies = (CertificatePolicies)x509certificate.getExtension(CertificatePolicies.oid);
        }
        catch(X509ExtensionInitException x509extensioninitexception)
        {
            throw new RoamingException((new StringBuffer("Failed checking certificate policy. ")).append(x509extensioninitexception.getMessage()).toString());
        }
        if(certificatepolicies == null)
            return false;
        String s = "1.2.840.113533.7.75.3";
        PolicyInformation apolicyinformation[] = certificatepolicies.getPolicyInformation();
        for(int i = 0; i < apolicyinformation.length; i++)
            if(apolicyinformation[i].getPolicyIdentifier().getID().compareTo(s) == 0)
                return true;

        return false;
    }
}

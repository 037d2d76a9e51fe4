package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

/**
 * Extension of IniFile for use with Mac OS export file.
 *
 */
public class MacUtil extends IniFile {

    /**
     * Fetches the identifier for the CA that issued the certificate associated
     * with the user's identity as obtained from the Mac export file
     * given the filename and the password for the profile.
     *
     * @param filename The name of the import file from which to retrieve the
     * identifier of the CA that issued the certificate associated with the
     * user's identity
     * @param password The password for the file specified by {@code filename}
     * @return DN of the CA.
     * @throws FileNotFoundException if the given file cannot be opened
     * @throws UserFatalException if either the password does not
     * match the import file or filename does not point to a valid import
     * file
     * @throws UnsupportedEncodingException if a UTF-8 encoding is not
     * available
     */
    public static String getUserCADN( String filename, SecureStringBuffer password )
            throws FileNotFoundException, UserFatalException, UnsupportedEncodingException {

        // Stays null, and is returned as null, when no certificate is found.
        String theCADN = null;
        aK ik = new aK(filename);
        // read Token
        int prof_version = ik.b("Password Token", "Profile Version", true);
        String saltValue = ik.getString("Password Token", "SaltValue");
        int protection = ik.getInt("Password Token", "Protection");
        String macAlg = ik.getString("Password Token", "MAC Algorithm");
        int hashCnt = ik.getInt("Password Token", "HashCount");
        String token = ik.getString("Password Token", "Token");

        int kdfIVLen = 0;

        if (token.length() > 0) {
            // Half the token length. A 32-character token gives 16, which selects the call that
            // also passes "SHA-1".
            kdfIVLen = token.length() >> 1;
        }

        if (kdfIVLen == 16) {
            ik.a(macAlg, protection, hashCnt, "SHA-1");
        }
        else{
            ik.a(macAlg, protection, hashCnt);
        }
        // The password is converted to US-ASCII bytes and combined with the salt string read from
        // the token section.
        ik.a( password.toUSASCIIByteArray(), saltValue );

        // Versions below 4 hold one certificate, with "Digital Signature" as the fallback section.
        // Version 4 and later use numbered entries under "Keys".
        if( prof_version < 4 ) {
            X509Certificate cert = ik.h("User Certificate", "Certificate", true);
            if( null != cert ) {
                theCADN = new String( cert.getIssuerDN().getName().getBytes("UTF-8"), "UTF-8" );
            } else {
                cert = ik.h("Digital Signature", "Certificate", true);
                if( null != cert ) {
                    theCADN = new String( cert.getIssuerDN().getName().getBytes("UTF-8"), "UTF-8" );
                }
            }
        } else { // Profile Version 4 and later
            int keyCount = ik.b("Keys", "KeyCount", true);
            // A negative count is rejected. Zero skips the loop and returns null.
            if (keyCount < 0) {
                throw new UserFatalException("The entry 'KeyCount' in " +
                            "section 'Keys' contains a negative integer");
            }

            X509Certificate latestCert = null;
            // Counts down from KeyCount to 1. KeyCount 3 reads Certificate3, Certificate2 and
            // Certificate1, and missing entries are skipped.
            while (keyCount > 0) {
                X509Certificate cert = ik.e("Keys", "Certificate" + keyCount, false);
                if (null != cert) {
                    if (null != latestCert) {
                        // The test is strictly after. On a tie the higher-numbered entry, which is
                        // read first, wins.
                        if (cert.getNotBefore().after(latestCert.getNotBefore())) {
                            latestCert = cert;
                        }
                    } else {
                        latestCert = cert;
                    }
                }
                --keyCount;
            }
            if (null != latestCert) {
                theCADN = new String( latestCert.getIssuerDN().getName().getBytes("UTF-8"), "UTF-8");
            }
        }
        return theCADN;
    }
}

package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class MacUtil extends IniFile
{
    /**
     * Returns the User CA's DN stored in the profile.
     *
     * @param fileName Full path name to the profile
     * @param password the profile password
     * @return the User CA's DN
     * @throws UserFatalException if the key count of the profile is negative
     */
    public static String getUserCADN( final String fileName,final SecureStringBuffer password) throws FileNotFoundException,UserFatalException,UnsupportedEncodingException
    {
        java.lang.String caDN = null;
        // Reads the MAC settings from the "Password Token" section and applies the password before
        // any certificate is read.
        final java.io.FileInputStream fis = new java.io.FileInputStream( fileName);
        final ApfFile apfFile;
        try
        {
            apfFile = new ApfFile( fis);
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch( final java.io.IOException e)
            {
                // Ignore
            }
        }
        final java.lang.String section = "Password Token";

        final int version = apfFile.readInt( section, "Profile Version", true);

        java.lang.String saltStr;
        saltStr = apfFile.getString( section, "SaltValue");
        final int pwFlag = apfFile.getInt( section, "Protection", true);

        final java.lang.String algoStr = apfFile.getString( section, "MAC Algorithm");
        final int hashCount = apfFile.getInt( section, "HashCount", true);
        
        final java.lang.String token = apfFile.getString( section, "Token");
        
        int size;
        // The size is half the token length. A 32-character token gives 16, which selects a SHA-1
        // digest. Any other length, including empty, uses plain initMac.
        size = token.length() > 0 ? token.length() >> 1 : 0;

        if(size == 16)
        {
          apfFile.configureProtection( algoStr, pwFlag, hashCount, "SHA-1");
        }
        else
        {
          apfFile.setProtection( algoStr, pwFlag, hashCount);
        }

        apfFile.unlockWithPassword( password.toUSASCIIByteArray(), saltStr);

        // For profile versions 4 and later, use the key certificate created most recently
        if( version < 4)
        {
            iaik.x509.X509Certificate dsCert = apfFile.readCertificate( "User Certificate", "Certificate", true);
            if( null != dsCert)
            {
                caDN = new java.lang.String( dsCert.getIssuerDN().getName().getBytes( "UTF-8"), "UTF-8");
            }
            else
            {
                // check for a digital signature certificate
                dsCert = apfFile.readCertificate( "Digital Signature", "Certificate", true);
                if( null != dsCert)
                {
                    caDN = new java.lang.String( dsCert.getIssuerDN().getName().getBytes( "UTF-8"), "UTF-8");
                }
            }
        }
        else
        {
            final int count = apfFile.readInt( "Keys", "KeyCount", true);
            // A negative count is rejected. A count of zero skips the loop and returns null.
            if( count < 0)
            {
                throw new UserFatalException( "The entry 'KeyCount' in section 'Keys' contains a negative integer");
            }

            iaik.x509.X509Certificate candidateCert;
            iaik.x509.X509Certificate dataCert = null;
            java.util.Date createDt;
            java.util.Date createDtRef = null;
            java.lang.String enName = null;

            // keyCount is always one-based; we want the latest created key
            for( int i=count; i>0; i--)
            {
                enName = "Certificate" + i;
                candidateCert = apfFile.readCertificate( "Keys", enName, false);

                if( null == candidateCert)
                {
                    continue;
                }

                if( null == dataCert)
                {
                    // the first will be used as a reference if nothing better is found
                    createDtRef = candidateCert.getNotBefore();
                    dataCert = candidateCert;
                    continue;
                }

                createDt = candidateCert.getNotBefore();

                if( createDt.after( createDtRef))
                {
                    // more recent date. Use it as the new reference.
                    createDtRef = createDt;
                    dataCert = candidateCert;
                }
            }

            if( null != dataCert)
            {
                caDN = new java.lang.String( dataCert.getIssuerDN().getName().getBytes( "UTF-8"), "UTF-8");
            }
        }

        return caDN;
    }
}

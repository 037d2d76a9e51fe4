package com.solrator.toolkit.util;

import com.solrator.toolkit.CertificateSet;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;

/**
 * Used to read certificates from .ini file
 */
public class IniCertReader {

  public static X509Certificate[] readPEMCerts (IniFile ini, int dirtype) {
     String cacertfile, servercertfile;
     X509Certificate[] most_trusted1= null;
     X509Certificate[] most_trusted2= null;
     cacertfile = ini.getString("Directory Connection Settings",
           "SecureLDAPCACertPEMFile");
     servercertfile = ini.getString("Directory Connection Settings",
           "SecureLDAPServerCertPEMFile");
     // With both settings empty there is nothing to read and null is returned.
     if (cacertfile.equals("") && servercertfile.equals(""))
         return null;
     try (FileInputStream caIn = new FileInputStream(cacertfile)) {
        // A CA file that cannot be read is ignored, leaving only the server certificates.
        most_trusted1 = Util.readPEMCerts(caIn, dirtype);
     } catch (Exception e) {}
     try (FileInputStream serverIn = new FileInputStream(servercertfile)) {
        most_trusted2 = Util.readPEMCerts(serverIn, dirtype);
     } catch (Exception e) {
       // Null is returned only when both files failed. Otherwise any set that could not be read is
       // passed to joinsets as null.
       if (most_trusted1 == null && most_trusted2 == null)
               return null;
     }

     CertificateSet s1=null;
     CertificateSet s2=null;
     if (most_trusted1 != null)
        s1 = new CertificateSet(most_trusted1);
     if (most_trusted2 != null)
        s2 = new CertificateSet(most_trusted2);

     CertificateSet join= CertificateSet.joinsets(s1,s2);
     X509Certificate[] most_trusted = join.getCertificates();
     return most_trusted;
   }

}

/*
 * Loads trusted certificates for the secure directory connection: it reads the CA and server PEM
 * file paths from the ini file's connection settings, parses each file that can be read, and
 * returns the two certificate sets merged into one array.
 */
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
     X509Certificate[] caCerts= null;
     X509Certificate[] serverCerts= null;
     cacertfile = ini.getString("Directory Connection Settings",
           "SecureLDAPCACertPEMFile");
     servercertfile = ini.getString("Directory Connection Settings",
           "SecureLDAPServerCertPEMFile");
     // Null is returned only when both paths are empty; a single empty path fails to open below
     // and is skipped.
     if (cacertfile.equals("") && servercertfile.equals(""))
         return null;
     // A failure on the CA file is ignored, so the server file alone can still give a result.
     try (FileInputStream caIn = new FileInputStream(cacertfile)) {
        caCerts = Util.readPEMCerts(caIn, dirtype);
     } catch (Exception e) {}
     try (FileInputStream serverIn = new FileInputStream(servercertfile)) {
        serverCerts = Util.readPEMCerts(serverIn, dirtype);
     } catch (Exception e) {
       // With CA certificates read but no server path, this is reached with serverCerts null, and
       // joinsets gets a null serverSet.
       if (caCerts == null && serverCerts == null)
               return null;
     }

     CertificateSet caSet=null;
     CertificateSet serverSet=null;
     if (caCerts != null)
        caSet = new CertificateSet(caCerts);
     if (serverCerts != null)
        serverSet = new CertificateSet(serverCerts);

     CertificateSet join= CertificateSet.joinsets(caSet,serverSet);
     return join.getCertificates();
   }

}

package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.util.IniCertReader;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.x509.X509CRL;

import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

/**
 * Seamlessly manage many LDAP endpoints.
 * 
 * @see JNDIDirectory
 * @see IniFile
 */

public final class MultipleDirectories implements LdapDirectory {
   private JNDIDirectory directory;
   private Vector hosts;
   private Vector ports;
   private X509Certificate [] trustCerts; 
   private String ldapVersion="3";
   private int operationTimeLimit=30;
   private int connectTimeLimit =30;
   private boolean secureLDAP = false;

   /** An IniFile containing the Directory addresses, comma separated, in the
    *  <b>Server</b> entry of the [Entrust Settings] section (or in the
    *  <b>SecureLDAPServer</b> entry when SecureLDAP=1 is set in the
    *  [Directory Connection Settings] section), for example:<br>
    *   <pre>
    *   [Entrust Settings]
    *   Server=dir1.example+5678,dir2.example,127.0.0.1+390
    *  </pre>
    *      
    * Note that the port is optional; if present the address is separated
    * from the port with a plus sign <b>+</b>
    */
   public MultipleDirectories (IniFile file) throws ParseException {
    this(file, null);
   }

   /** An IniFile containing the Directory addresses, comma separated, in the
    *  <b>Server</b> entry of the [Entrust Settings] section (or in the
    *  <b>SecureLDAPServer</b> entry when SecureLDAP=1 is set in the
    *  [Directory Connection Settings] section), for example:<br>
    *   <pre>
    *   [Entrust Settings]
    *   Server=dir1.example+5678,dir2.example,127.0.0.1+390
    *  </pre>
    *  and any trust certificates added.
    *  When no trust certificates are given, the PEM certificates of the
    *  IniFile are used.
    * 
    * Note that the port is optional; if present the address is separated
    * from the port with a plus sign <b>+</b>
    */
   public MultipleDirectories (IniFile file, X509Certificate [] trustCerts)
                                                    throws ParseException  {
      // add each directories
      this.hosts = new Vector(); 
      this.ports = new Vector(); 
      String dirs = file.getString("Entrust Settings", "Server");
      
      String section = "Directory Connection Settings";
      // LDAPS
      String secureLDAP = file.getString(section, "SecureLDAP");
      if(secureLDAP.equals("1")){
          dirs=file.getString("Entrust Settings", "SecureLDAPServer");  
          this.secureLDAP = true;
      }
      parseDirectoryAddresses(dirs);
      
      ldapVersion = file.getString(section, "DirectoryProtocol", "LDAPV3");
      this.operationTimeLimit = file.getInt(section, "DirectoryOperationTimeLimit", 30);
      this.connectTimeLimit = file.getInt(section, "DirectoryConnectTimeLimit", 30);
      
      if(trustCerts == null){
    	  this.trustCerts = IniCertReader.readPEMCerts(file, 100000);
        }else{
          this.trustCerts = trustCerts;
        }
   }
   
   public MultipleDirectories (String dirAddress) throws ParseException  {
      // add each directories
      this.hosts = new Vector(); 
      this.ports = new Vector(); 
      parseDirectoryAddresses(dirAddress);
   }
   
   private void parseDirectoryAddresses(String dirs) throws ParseException  {
      // directories should not be null
      if (dirs == null) 
          throw new NullPointerException("The directory address is null.");

      // this is allowed: directories are just not setup 
      if (dirs.length() == 0) return;
        
      // extract each directory addresses
      int port;
      int end=-1;
      do {
        int start=end+1;  
        end=dirs.indexOf(",",start);
        if (end==-1)
           end=dirs.length();
        
        // separate the address from the port
        String adr=dirs.substring(start,end).trim();
        port=389;
        if(secureLDAP) port=636;

        int sep=adr.indexOf("+");
        
        if (sep!=-1) {
            try {
               port =Integer.parseInt(adr.substring(sep+1));
            } catch (NumberFormatException nfe) {
               throw new ParseException(adr.substring(sep+1)+" is not a parsable integer string.",start+sep);
            }
        }

        // add the host and port
        hosts.add(sep!=-1 ? adr.substring(0,sep) : adr);
        ports.add(new Integer(port));
            
      } while (end+1<dirs.length());
   }
   
   
   private JNDIDirectory createAvailableDirectory() {
                
            for(int i=0; i< hosts.size(); i++){
                JNDIDirectory directory= new JNDIDirectory((String) hosts.elementAt(i),
                		((Integer) (ports.elementAt(i))).intValue());
                if(trustCerts!=null){
                	directory.getLDAPSConfig().addTrustCerts(trustCerts);
                }
                if(this.ldapVersion.equalsIgnoreCase("LDAPV2")) {
                   try{
                       directory.setLdapVersion("2"); 
                   }
                   catch(NamingException nex){
                       continue;
                   }
                
                }
                // The time limits are configured in seconds and set in milliseconds
                directory.setConnectionTimeout(connectTimeLimit*1000);
                directory.setSearchTimeout(operationTimeLimit*1000);	
                if (this.secureLDAP){
                	directory.getLDAPSConfig().setSSLEnabled(true);
                }
                
                if (directory.isAvailable())
                   return directory;
                
            }

      return null;
   }
 
   public byte[][] getAttr(String dnName, String attrName)
      throws NamingException {
      if (directory!=null) {
         try {
            return directory.getAttr(dnName, attrName);
         } catch (NamingException ke) {
         }
      }
      
      directory=createAvailableDirectory();

      if (directory==null) 
         throw new CommunicationException("Could not find any available Directory");

      return directory.getAttr(dnName, attrName);
   }

   public X509CRL[] getCRLs(String dnName, boolean baseCrlRequested)
      throws NamingException, CRLException {
      if (directory!=null) {
         try {
            return directory.getCRLs(dnName, baseCrlRequested);
         } catch (NamingException ke) {
         }
      }

      directory=createAvailableDirectory();
      if (directory==null) 
         throw new CommunicationException("Could not find any available Directory");
      
      return directory.getCRLs(dnName, baseCrlRequested);

   }

   /**
    * This method returns true when the directory is currently reachable 
    * and available. False otherwise.
    */
   public boolean isAvailable() {
      if (directory==null || !directory.isAvailable()) { 
         directory=createAvailableDirectory();
      }
         
      return (directory!=null);
   }

   /**
    * Not supported
    */
   public void setClientCredentials(X509Certificate sigCert,X509Certificate encCert,PrivateKey encKey) {
   }

   public JNDIDirectory getDirectory(){
	   if(directory == null){
		   directory = createAvailableDirectory();
	   }
	   return directory;
   }

}

package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.LdapURLException;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

/**
   LDAPURLParser provides the methods to parse the informations from an LDAP URL.
   The URL must be of the following form:
   ** <scheme>://<host>:<port>/<DN>?<attribute list>
   ** ?<searchscope>?<filter>?<extended info>
*/
public class LdapURLParser {
    /**
     * Raw, undecoded URL text; every separator index below points into it.
     */
    private String input;
    private int schemeSeparator;
    private int portSeparator;
    private int pathSeparator;
    private int attributesSeparator;
    private int scopeSeparator;
    private int filterSeparator;
    private int extensionsSeparator;
    
    private int length;
    
    public LdapURLParser(String input) throws LdapURLException {
        schemeSeparator = -1;
        portSeparator = -1;
        pathSeparator = -1;
        attributesSeparator = -1;
        scopeSeparator = -1;
        filterSeparator = -1;
        extensionsSeparator = -1;

       try {
                        // Checks the escapes: a malformed %XX sequence throws here and is rethrown
                        // as LdapURLException. Fields are decoded later, one at a time, by
                        // decodeField.
                        decodePercentEscapes(input);
                        this.input = input;
        } catch(Exception e) { 
	         throw new LdapURLException("URL string contains invalid charecter" + e.getMessage());
        }
        length = this.input.length();
           
        if (!isLdapURL()) {
            throw new LdapURLException("Not a LDAP URL.");
        } 
        
        try {
          schemeSeparator = this.input.indexOf(':');
          
          if (schemeSeparator < length) {
            portSeparator = this.input.indexOf(':', schemeSeparator + 1);
            pathSeparator = this.input.indexOf('/', schemeSeparator + 3);
            if ((pathSeparator != -1) && (portSeparator > pathSeparator)) {
              portSeparator = -1;
            }
          }
                    
          if ((pathSeparator != -1) && (pathSeparator < length)) {
              // Each '?' is searched only after the previous one was found, so fields are
              // positional: the text after the first '?' is attributes, after the second scope,
              // and so on.
              attributesSeparator = this.input.indexOf('?', pathSeparator + 1);
              
              if ((attributesSeparator != -1) && (attributesSeparator < length)) {
                  scopeSeparator = this.input.indexOf('?', attributesSeparator + 1);
                  
                  if ((scopeSeparator != -1) && (scopeSeparator < length)) {
                      filterSeparator = this.input.indexOf('?', scopeSeparator + 1);
                      
                      if ((filterSeparator != -1) && (filterSeparator < length)) {
                          extensionsSeparator = this.input.indexOf('?', filterSeparator + 1);
                      }
                  }
              }
          }                
         } catch(Exception e){
            String emsg = "Invalid LDAP URL format." + e.getMessage();
            throw new LdapURLException( emsg );
         }
    }
       
   /**
    * Parses the scheme from the URL
    */
    public String parseScheme() {
        if (isLdapURL()) {            
            if( schemeSeparator != -1) {
                return input.substring(0, schemeSeparator);
            } else {
               return input.substring(0, schemeSeparator - 3);
            }
        }
        return null;
    }
    
    /**
    * Parses the hostname from the URL
    */
    public String parseHost() {
        if(schemeSeparator == -1 ||
           ((schemeSeparator + 2) >= length - 1)||
           ((schemeSeparator + 2) == (pathSeparator - 1))) {
            return null;
        }
        
        // The host ends at the port colon if present, else at the path slash, else at the end of
        // the string.
        if (pathSeparator == -1 && portSeparator == -1) {
            return decodeField(input.substring(schemeSeparator + 3));
        } else if (portSeparator == -1) {
            return decodeField(input.substring(schemeSeparator + 3, pathSeparator));
        } else {
            return decodeField(input.substring(schemeSeparator + 3, portSeparator));
        }
    }
    
    /**
    * Parses the port number from the URL
    */
    public int parsePort() {
        // With no colon, or a colon as the last character, the standard LDAP port 389 is returned.
        // A non-numeric port makes Integer.parseInt throw NumberFormatException to the caller.
        if (portSeparator == -1 || portSeparator >= (length - 1)) {
          return  389;
        }
        
        if (pathSeparator == -1) {
          return Integer.parseInt(decodeField(input.substring(portSeparator + 1)));
        } else {
          return Integer.parseInt(decodeField(input.substring(portSeparator + 1, pathSeparator)));
        }
        
    }
    
    /**
    * Parses the distinguished name from the URL
    */
    public Name parseDN() {
        // Null when there is no path, the slash is the last character, or a '?' follows the slash
        // at once.
        if ((pathSeparator == -1) || (pathSeparator >= (length - 1))||
           ((pathSeparator + 1) == attributesSeparator)) {
            return null;
        }
        
        String DN = "";
        if (attributesSeparator == -1) {
          DN = input.substring(pathSeparator + 1);
        } else {
          DN =input.substring(pathSeparator + 1, attributesSeparator);
        }
        
        // Any failure here, including a decoding error from decodeField, ends in the null return
        // below.
        try {
              return new RFC2253NameParser(decodeField(DN)).parse();
        } catch (RFC2253NameParserException e1) {
        } catch (Exception e1) {
        }
        
        return null;
    }
    
    
    /**
    * Parses the comma-seperated list of attributes from the URL
    */
    public String parseAttributes() {
        // An absent list, a trailing '?' or an empty field between two '?' gives null. The
        // comma-separated list is returned as one decoded string.
        if ((attributesSeparator == -1) || (attributesSeparator >= (length - 1))||
           ((attributesSeparator) == (scopeSeparator - 1))) {
            return null;
        }
        
        if (scopeSeparator == -1) {
          return  decodeField(input.substring(attributesSeparator + 1));
        } else {
          return decodeField(input.substring(attributesSeparator + 1, scopeSeparator));
        }
    }
    
    /**
    * Parses the scope from the URL
    */
    public int parseScope() {
        // An absent or empty scope returns 1, the value of SCOPE_BASE.
        if ((scopeSeparator == -1) || (scopeSeparator >= (length - 1))||
           ((scopeSeparator) == (filterSeparator - 1))) {
            return 1;
        }
        
        String s;
        if (filterSeparator == -1) {
          s = decodeField(input.substring(scopeSeparator + 1));
        } else {
          s = decodeField(input.substring(scopeSeparator + 1, filterSeparator));
        }
        
        // Matching uses equals, so only lowercase base, one and sub are recognized; anything else,
        // such as SUB, gives -1.
        if (s.equals("base")) {
            return LdapURL.SCOPE_BASE;
        } else if (s.equals("one")) {
            return LdapURL.SCOPE_ONE;
        } else if (s.equals("sub")) {
            return LdapURL.SCOPE_SUB;
        } else {
            return -1;
        }
    }
    
    /**
    * Parses the filter from the URL
    */
    public String parseFilter() {
        if ((filterSeparator == -1)||(filterSeparator >= (length - 1))||
           ((filterSeparator) == (extensionsSeparator - 1))) {        
            return "(objectclass=*)";
        }
        
        if (extensionsSeparator == -1) {
          return  decodeField(input.substring(filterSeparator + 1));
        } else {
          return decodeField(input.substring(filterSeparator + 1, extensionsSeparator));
        }
    }
    
    /**
    * Parses the extensions from the URL
    */
    public String parseExtensions() {
        if ((extensionsSeparator == -1) || (extensionsSeparator >= (length - 1))) {
            return null;
        }
        
        // No fifth '?' is searched, so everything after the fourth, including any further '?',
        // forms the extensions.
        return decodeField(input.substring(extensionsSeparator + 1));
    }
    
    /**
     * Looks for the correct scheme followed by a colon at the beginning
     */
    public boolean isLdapURL() {
        return input.startsWith("ldap://");
    }

    // decodes the %XX escape sequences of one URL field
    private String decodeField(String field) {
        // Turns any decoding failure into an unchecked IllegalArgumentException, so the parse
        // methods need no throws clause.
        try {
            return decodePercentEscapes(field);
        } catch (Exception e) {
            throw new IllegalArgumentException("URL string contains invalid charecter" + e.getMessage());
        }
    }

    // decodes %XX escape sequences
    private String decodePercentEscapes(String str) throws Exception
    { StringBuffer sb= new StringBuffer();

     try
      { for (int i= 0; i < str.length(); i++)
          { char c= str.charAt(i);

            switch (c)
             { case '%':
                 { sb.append((char)Integer.parseInt(str.substring(i+1,i+3),16));
                   i+=2;
                   break; }

               default:
                 { sb.append(c); break; } }

          
        }
      }
     catch (NumberFormatException e) { throw new IllegalArgumentException(); }
     
     // converts the decoded string into ASCII bytes
     byte[] b=Util.toASCIIBytes(sb.toString());
        
     // The decoded text goes through Util.toASCIIBytes and is rebuilt with the platform default
     // charset.
     return (new String(b));
  
   }
    

}

/*
 * Holds the parts of an LDAP URL as plain fields, filled once at construction by an LdapURLParser,
 * and rebuilds URL text from them. Absent parts keep the parser's defaults: port 389, scope 1 and
 * filter (objectclass=*), with null for missing text parts. Scope is one of the SCOPE_ constants,
 * or -1 for an unrecognized scope word.
 */
package com.solrator.toolkit.util;

import iaik.asn1.structures.Name;

/**
   Parse an URL with the following format:
   ** <scheme>://<host>:<port>/<DN>?<attribute list>
   ** ?<searchscope>?<filter>?<extended info>
*/
public class LdapURL {
    /**
     * These are the values LdapURLParser.parseScope returns and toString maps back to base, one
     * and sub.
     */
    public static final int SCOPE_BASE = 1;
    public static final int SCOPE_ONE = 2;
    public static final int SCOPE_SUB = 3;
    
    protected String scheme = null;
    protected String host = null;
    protected int port = -1;
    protected Name dn = null;
    protected String attributes = null;
    protected int scope = -1;
    protected String filter = null;
    protected String extensions = null;
    
    private LdapURLParser parser;
    
    public LdapURL(String url) throws Exception {
        parser = new LdapURLParser(url);
        parse();
    }
    
    public String getScheme() {
        return scheme;
    }
        
    public String getHost() {
        return host;
    }
        
    public int getPort() {
        return port;
    }
    
    public iaik.asn1.structures.Name getDN() {
        return dn;
    }
    
    public String getAttributes() {
        return attributes;
    }
    
    public int getScope() {
        return scope;
    }
    
    public String getFilter() {
        return filter;
    }
    
    public String getExtensions() {
        return extensions;
    }
        
    public static boolean isLdapURL(String s) {
        if (s.startsWith("ldap://")) {
            return true;
        }
        return false;
    }
    
    public boolean isLdapURL() {
        return parser.isLdapURL();
    }
    
    @Override
    public String toString() {
        // Parts are appended only when set, each with its delimiter. Because port and scope get
        // defaults, :389 and ?base appear even when the source URL omitted them.
        StringBuffer buf = new StringBuffer();
        
        if ( scheme != null) {
            buf.append(scheme + ":");
        }
        
        if (host != null) {
            buf.append("//" + host);
        }
        if (port != -1) {
            buf.append(":" + port);
        }
        if (dn != null) {
            buf.append("/" + dn);
        }
        
        if (attributes != null) {
            buf.append("?" + attributes);
        }
        
        
        if (scope != -1) {
          switch (scope) {
          case -1:
              buf.append("?InvalidScope");
              break;
          case 1:
              buf.append("?base");
              break;
          case 2:
              buf.append("?one");
              break;
          case 3:
              buf.append("?sub");
              break;
          }
        }
        
        if (filter != null) {
            buf.append("?" + filter);
        }
        
        if (extensions != null) {
            buf.append("?" + extensions);
        }
        
        return buf.toString();
    }
    
    /**
     * True when both host and DN are null, whatever the other parts hold.
     */
    public boolean isEmpty() {
        return (host == null) && (dn == null);
    }
    
    private void parse() {
        
        // Each parse method only reads the separator indexes fixed in the parser's constructor, so
        // the order of these calls does not change the results.
        scheme = parser.parseScheme();
        
        host = parser.parseHost();
          
        port = parser.parsePort();
        
        dn = parser.parseDN();
          
        attributes = parser.parseAttributes();
        
        filter = parser.parseFilter();
        
        scope = parser.parseScope();
        
        extensions = parser.parseExtensions();
    }
}

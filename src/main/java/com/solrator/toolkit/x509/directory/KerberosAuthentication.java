/*
 * Holds the JNDI settings used to bind to an LDAP directory with GSSAPI. One constructor builds
 * them from user, password and host, while the other adopts a caller's map as it stands.
 * DirectoryConnector merges getEnvironment's map into its own environment when it builds its
 * settings.
 */
package com.solrator.toolkit.x509.directory;

import java.util.Hashtable;
import java.util.Map;

public class KerberosAuthentication extends AuthenticationType
{

  private Map<String, String> attributes = null;
  private String realm = null;

  public KerberosAuthentication(String user, String password, String host)
  {
      Map<String,String> hashtable = new Hashtable<String,String>();
      hashtable.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
      // adds the provider URL LDAP://host
      hashtable.put("java.naming.provider.url", "LDAP://" + host);
      // adds simple authentication
      hashtable.put("java.naming.security.authentication", "simple");
      // sets authentication to GSSAPI
      hashtable.put("java.naming.security.authentication", "GSSAPI");
      // The principal joins user and host, so user u on host h gives u@h.
      hashtable.put("java.naming.security.principal", user+"@"+host);
      hashtable.put("java.naming.security.credentials", password);
      this.attributes = hashtable;
  }

  public KerberosAuthentication(Map<String,String> attributes)
  {
      // Keeps the caller's map itself, so later changes to it show up through getEnvironment.
      this.attributes = attributes;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.solrator.toolkit.x509.directory.AuthenticationType#getRealm()
   */
  @Override
  String getRealm()
  {
    return realm;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.solrator.toolkit.x509.directory.AuthenticationType#getEnvironment()
   */
  @Override
  Map getEnvironment()
  {
      return attributes;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.solrator.toolkit.x509.directory.AuthenticationType#replaceEnvironment(java.util.Map)
   */
  @Override
  Map replaceEnvironment(Map attrs)
  {
    // Empties the map passed in and hands back this object's own map rather than a copy.
    attrs.clear();
    return this.attributes;
  }

}

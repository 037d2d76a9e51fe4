package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.util.net.LDAPConnection;
import com.solrator.toolkit.util.net.LDAPSearchData;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used by Toolkit Cert Validation to retrieve and parse CRLs from a directory server. The Distribution Point
 * names associated with each certificate are used to find the associated directory entry.
 */

public final class DirectoryCRLRS extends RevocationStore {
  /**
   * Default period, handed to LDAPConnection, during which a search that loaded no CRL is not
   * repeated.
   */
  public static final int DEFAULT_INVALID_SEARCH_TIMEOUT = 10000;

  /**
   * Both maps live as long as this store and are shared by all its lookups.
   */
  private Map invalidSearches = new HashMap();

  private Map attributeCache = new HashMap();
  private int invalidSearchTimeout = DEFAULT_INVALID_SEARCH_TIMEOUT;

  @Override
  final String getStoreId() {
    return "DirectoryCRLRS";
  }

  public DirectoryCRLRS(ValidationInfo vInfo) {
    super(vInfo);
  }

  public int getInvalidSearchTimeout() {
    return invalidSearchTimeout;
  }

  public void setInvalidSearchTimeout(int timeout) {
    // Negative timeouts are clamped to zero.
    if (timeout < 0) {
      invalidSearchTimeout = 0;
    }
    else {
      invalidSearchTimeout = timeout;
    }
  }

  @Override
  protected GeneralName getCrlsByType(Collection crlList, CRLType crlType, GeneralNames distPointNameList) {
    // Verify we have an LDAP directory to send the request to
    LdapDirectory directory = (m_validationInfo == null) ? null : m_validationInfo.getDirectory();
    // With offline lookup enabled, the search goes ahead even without a directory, and a null
    // directory is passed on.
    if (directory == null && m_enableOfflineLookup == false) {
      if (traceLog.isBasicTraceEnabled()) {
        trace("No Directory (user is offline); Directory based revocation store will not be searched for CRLs");
      }
      return null;
    }

    LDAPConnection connection = new LDAPConnection(m_validationInfo);

    Enumeration distribNamesE = distPointNameList.getNames();
    while (distribNamesE.hasMoreElements()) {
      GeneralName distributionName = (GeneralName) distribNamesE.nextElement();
      // A null result moves on to the next distribution point name.
      LDAPSearchData savedAttribute = connection.getAttributeFromDPName(distributionName,
          crlType, directory, attributeCache, invalidSearches, getInvalidSearchTimeout());
      if (savedAttribute == null) {
        continue;
      }

      // If no CRL of the requested type was loaded, fall back to the CRL attribute
      if (loadCRLs(crlList, connection, savedAttribute) == true) {
        return distributionName;
      }
      else if (crlType.getDirectoryAttributeName().equals(CRLType.CRL.getDirectoryAttributeName()) == false) {
        savedAttribute = connection.getAttributeFromDPName(distributionName, CRLType.CRL, directory, attributeCache,
            invalidSearches, getInvalidSearchTimeout());
        if (savedAttribute == null) {
          continue;
        }
        if (loadCRLs(crlList, connection, savedAttribute) == true) {
          return distributionName;
        }
      }
    }
    return null;
  }

  @Override
  protected String getName() {
    return "LDAP Directory revocation store";
  }

  /**
   * Loads the CRLs from the ldap data saved in the LDAPSearchData object into the CRL list.
   *
   * @param crlList Collection of CRLs
   * @param connection LDAPConnection
   * @param savedAttribute LDAPSearchData
   * @return boolean returns true if at least one CRL was loaded
   */
  private boolean loadCRLs(Collection crlList, LDAPConnection connection, LDAPSearchData savedAttribute) {
    // Null entries and entries that fail to parse are skipped. Any one good entry makes the call
    // succeed, and all good entries are kept.
    boolean crlLoaded = false;
    int size = 0;
    byte[][] ldapData = savedAttribute.getLdapData();
    if (ldapData != null) {
      // Missing LDAP data counts as zero entries and so marks the search invalid.
      size = ldapData.length;
    }
    for (int iLoop = 0; iLoop < size; iLoop++) {
      if (ldapData[iLoop] != null) {
        byte[] currentLdapData = ldapData[iLoop];

        CRLHolder crlHolder = null;

        try {
          crlHolder = new CRLHolder(new X509CRL(currentLdapData));
        }
        catch (CRLException e) {
          if (traceLog.isBasicTraceEnabled()) {
            trace("Invalid CRL structure found in Directory", e);
          }
          continue;
        }

        crlList.add(crlHolder);
        crlLoaded = true;
      }
    }
    // This also happens when every entry failed to parse, not only when none were returned.
    if (crlLoaded == false) {
      // Nothing was found for this CRL; we'll add it to the list of invalid searches
      // so that we don't search again for a certain period
      connection.putInvalidSearch(invalidSearches, savedAttribute);
    }
    return crlLoaded;
  }
}

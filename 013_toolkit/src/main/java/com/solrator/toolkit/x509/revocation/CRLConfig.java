package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.ValidationInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Stores the configuration information for the CRL Revocation Checker.
 *
 * <P><EM>This class is only intended to be instantiated within the implementation for revocation checkers and the
 * validation object. <B>CHANGING ANY OF THE CONFIGURATION PARAMETERS OF THIS CLASS OUTSIDE OF THE VALIDATION OBJECT MAY
 * LEAD TO UNEXPECTED RESULTS.</B></EM>
 */
public class CRLConfig {

  static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.revocation.CRLConfig",
      "CRLConfig");

  /**
   * Class names in first-seen order with duplicates removed. Stores are built from these names
   * only while the store list is empty.
   */
  LinkedList storeClassNames;

  /**
   * Once this list is non-empty, every later getRevocationStores call returns it as is and never
   * rebuilds it from the class names.
   */
  LinkedList stores;

  private boolean requireCRL;

  private boolean enableOfflineLookup;

  /**
   * Creates a new CRLConfig object that will look in the specified set of RevocationStores.
   * <P>
   * For each string in the array of classes, getRevocationStores will call the constructor taking a ValidationInfo and
   * returns all the successfully created RevocationStores. If one of the classes cannot be constructed, no
   * RevocationStore is returned for it and a trace message is written.
   * <P>
   * The stores are created in the order specified in the array.
   * <P>
   * If a String representing a class is specified multiple times, it is used only once.
   *
   * @param newRevocationStoreClassName an array of String objects representing the fully qualified name of RevocationStore
   *          classes.
   * @param requireCRL whether a CRL is required to check the revocation status of a certificate
   */
  public CRLConfig(String[] newRevocationStoreClassName, boolean requireCRL) {
    storeClassNames = new LinkedList();
    stores = new LinkedList();

    if (newRevocationStoreClassName != null) {
      for (int i = 0; i < newRevocationStoreClassName.length; i++) {
        // contains compares with equals, so a repeated name keeps the position of its first
        // occurrence, and a null entry is added at most once.
        if (storeClassNames.contains(newRevocationStoreClassName[i]) == false) {
          storeClassNames.add(newRevocationStoreClassName[i]);
        }
      }
    }
    this.requireCRL = requireCRL;
  }

  /**
   * Creates a new CRLConfig object that will look in the specified set of RevocationStores.
   * <P>
   * If the same RevocationStore object occurs more than once, it will be used only once.
   *
   * @param newRevocationStoreArray an array of RevocationStore objects.
   * @param requireCRL whether a CRL is required to check the revocation status of a certificate
   */
  public CRLConfig(RevocationStore[] newRevocationStoreArray, boolean requireCRL) {
    stores = new LinkedList();

    if (newRevocationStoreArray != null) {
      for (int i = 0; i < newRevocationStoreArray.length; i++) {
        // Duplicates are found with the stores' equals, so distinct but equal stores are kept only
        // once.
        if (stores.contains(newRevocationStoreArray[i]) == false) {
          stores.add(newRevocationStoreArray[i]);
        }
      }
    }
    // With no class names, an empty store array stays empty: each getRevocationStores call
    // rebuilds from zero names and returns nothing.
    storeClassNames = new LinkedList();
    this.requireCRL = requireCRL;
  }

  /**
   * Returns an array of String objects containing the class names of the RevocationStore classes which will be used to
   * look for CRL information.
   *
   * @return String[] containing the class names of the RevocationStore classes.
   */
  public String[] getRevocationStoreClassNames() {
    // toArray fills a new array, so callers can change the result without touching this
    // configuration.
    return (String[]) storeClassNames.toArray(new String[0]);
  }

  /**
   * Returns an array of RevocationStore objects.
   *
   * @return RevocationStore[] containing sequential RevocationStore objects.
   */
  public RevocationStore[] getRevocationStores(ValidationInfo info) {

    if ((stores != null) && (stores.size() > 0)) {
      // Only a true value is pushed to the stores. After the flag is set back to false, stores
      // that were already enabled stay enabled.
      if (enableOfflineLookup) {
        Iterator storeIter = stores.iterator();
        while (storeIter.hasNext()) {
          ((RevocationStore) storeIter.next()).enableOfflineLookup(enableOfflineLookup);
        }
      }
      return (RevocationStore[]) stores.toArray(new RevocationStore[0]);
    }
    else {
      // The stores are built with the ValidationInfo of the first call that produces at least one
      // store. If every class fails, creation is tried again on the next call.
      stores = createStores((String[]) storeClassNames.toArray(new String[0]), info);
      return (RevocationStore[]) stores.toArray(new RevocationStore[0]);
    }
  }

  /**
   * Returns true if the user requires to receive CRLs in order to
   * check the revocation status of a certificate - otherwise, false
   * @return boolean
   */
  public boolean getRequireCRL() {
    return requireCRL;
  }

  /**
   * Builds one store per name, in array order, through its public constructor taking a
   * ValidationInfo. A name that cannot be loaded or constructed is traced and skipped, so the
   * result may be shorter than the input.
   */
  private LinkedList createStores(String[] classNames, ValidationInfo info) {
    LinkedList stores = new LinkedList();
    for (int i = 0; i < classNames.length; i++) {
      try {
        Class[] paramsArray = new Class[1];
        paramsArray[0] = ValidationInfo.class;
        RevocationStore strs = (RevocationStore) Class.forName(classNames[i])
            .getConstructor(paramsArray)
            .newInstance(new Object[]{info});
        if (enableOfflineLookup) {
          strs.enableOfflineLookup(enableOfflineLookup);
        }
        stores.add(strs);
      }
      catch (ClassNotFoundException e) {
        log.trace("Class with name '" + classNames[i] + "' not found");
      }
      catch (SecurityException e) {
        log.trace("Could not load Class with name '" + classNames[i] + "' due to a Security Exception: " + e.getMessage());
      }
      catch (NoSuchMethodException e) {
        log.trace("No Method found for class '" + classNames[i] + "' " + e.getMessage());
      }
      catch (IllegalArgumentException e) {
        log.trace("IllegalArgumentException occured when trying to load class '" + classNames[i] + "' " + e.getMessage());
      }
      catch (InstantiationException e) {
        log.trace("Could not instantiate constructor for class'" + classNames[i] + "'" + e.getMessage());
      }
      catch (IllegalAccessException e) {
        log.trace("IllegalAccessException occured when trying to load class '" + classNames[i] + "' " + e.getMessage());
      }
      catch (InvocationTargetException e) {
        log.trace("InvocationTargetException occured when trying to load class '" + classNames[i] + "' " + e.getMessage());
      }
    }
    return stores;
  }

  /**
   * Sets whether the revocation stores may look up CRLs while the user is offline.
   * @param enableOfflineLookup boolean
   */
  public void setEnableOfflineLookup(boolean enableOfflineLookup) {
    this.enableOfflineLookup = enableOfflineLookup;
  }

  /**
   * Returns true if the revocation stores may look up CRLs while the user is offline, otherwise false.
   * @return boolean
   */
  public boolean getEnableOfflineLookup() {
    return enableOfflineLookup;
  }

  /**
   * Compares the specified object with this object
   * @param obj the object to compare with
   * @return true if the object are the same, otherwise false
   */
  public boolean equals(Object obj) {
    // The flags must match, stores are compared by class name and position only, and class names
    // are compared by string equality in order.
    if (obj == this) {
      return true;
    }
    else if (obj != null && obj.getClass() == this.getClass()) {
      CRLConfig objectToCompYrself = (CRLConfig) obj;
      if (objectToCompYrself.requireCRL != requireCRL) {
        return false;
      }
      else if (objectToCompYrself.enableOfflineLookup != enableOfflineLookup) {
        return false;
      }
      else if (objectToCompYrself.stores == null && stores != null) {
        return false;
      }
      else if (objectToCompYrself.stores != null && stores == null) {
        return false;
      }
      else if (objectToCompYrself.stores != null && stores != null) {
        if (objectToCompYrself.stores.size() != stores.size()) {
          return false;
        }
        else {
          for (int index = 0; index < objectToCompYrself.stores.size(); index++) {
            if (((RevocationStore) objectToCompYrself.stores.get(index)).getClass().getName().equals(
                ((RevocationStore) stores.get(index)).getClass().getName()) == false) {
              return false;
            }
          }
        }
      }
      if (objectToCompYrself.storeClassNames == null && storeClassNames != null) {
        return false;
      }
      else if (objectToCompYrself.storeClassNames != null && storeClassNames == null) {
        return false;
      }
      else if (objectToCompYrself.storeClassNames != null && storeClassNames != null) {
        if (objectToCompYrself.storeClassNames.size() != storeClassNames.size()) {
          return false;
        }
        else {
          for (int index = 0; index < objectToCompYrself.storeClassNames.size(); index++) {
            if (((String) objectToCompYrself.storeClassNames.get(index)).equals((String) storeClassNames.get(index)) == false) {
              return false;
            }
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * @return int
   * @see java.lang.Object#hashCode()
   */

  public int hashCode() {
    int h = 11;
    h = 31 * h + ((true == this.requireCRL) ? 0 : 1);
    h = 31 * h + ((true == this.enableOfflineLookup) ? 0 : 1);
    int storesHash = 0;
    if (null != this.stores) {
      Iterator storeIter = this.stores.iterator();
      while (storeIter.hasNext()) {
        Object store = storeIter.next();
        storesHash = 31 * storesHash + (null == store ? 0 : store.getClass().getName().hashCode());
      }
    }
    h = 31 * h + storesHash;
    h = 31 * h + ((null == this.storeClassNames ? 0 : this.storeClassNames.hashCode()));
    return h;
  }
}

/*
 * Represents a keychain item by its class string, which may be one of the listed constants or any
 * other string passed in from this package.
 */
package com.solrator.toolkit.keychain;

public class KeychainItem {
  

  public static final String GENERICPASSWORD = "kSecClassGenericPassword";
  public static final String INTERNETPASSWORD= "kSecClassInternetPassword";
  public static final String CERTIFICATE     = "kSecClassCertificate";
  public static final String KEY             = "kSecClassKey";
  public static final String IDENTITY        = "kSecClassIdentity";

  private String itemClass;

  KeychainItem(String itemClass) {
    this.itemClass = itemClass;
  }

  String getItemClass() {return itemClass;}

  /**
   * Both methods are final and keep Object identity, so two items with the same itemClass are
   * never equal, and subclasses cannot change this.
   */
  final public boolean equals(Object obj){return super.equals(obj);}

  final public int hashCode(){return super.hashCode();}

}

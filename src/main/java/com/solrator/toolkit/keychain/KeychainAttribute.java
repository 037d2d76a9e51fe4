/*
 * Holds native keychain attribute names as string constants. The class has no fields of its own,
 * so an instance passed to getKeyChainAttributeTypeAndValue or wrapped in
 * KeychainAttributeTypeAndValue carries no state.
 */
package com.solrator.toolkit.keychain;

public class KeychainAttribute {

  public static final String ATTR_ACCESS          = "kSecAttrAccess";
  public static final String ATTR_ACCESSIBLE      = "kSecAttrAccessible";
  public static final String ATTR_ACCESSGROUP     = "kSecAttrAccessGroup";
  public static final String ATTR_SYNCHRONIZABLE  = "kSecAttrSynchronizable";
  public static final String ATTR_CREATIONDATE    = "kSecAttrCreationDate";
  public static final String ATTR_MODIFICATIONDATE= "kSecAttrModificationDate";
  public static final String ATTR_DESCRIPTION     = "kSecAttrDescription";
  public static final String ATTR_COMMENT         = "kSecAttrComment";
  public static final String ATTR_CREATOR         = "kSecAttrCreator";
  public static final String ATTR_TYPE            = "kSecAttrType";
  public static final String ATTR_LABEL           = "kSecAttrLabel";
  public static final String ATTR_IS_INVISIBLE    = "kSecAttrIsInvisible";
  public static final String ATTR_IS_NEGATIVE     = "kSecAttrIsNegative";
  public static final String ATTR_SYNC_VIEW_HINT  = "kSecAttrSyncViewHint";

}

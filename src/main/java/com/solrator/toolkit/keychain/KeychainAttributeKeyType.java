/*
 * Adds key type names to the inherited attribute constants. Since all of them are static, they can
 * be reached through either class name, and an instance adds no state.
 */
package com.solrator.toolkit.keychain;

public class KeychainAttributeKeyType extends KeychainAttribute{

  public static final String KEY_TYPE_RSA    = "kSecAttrKeyTypeRSA";
  public static final String KEY_TYPE_DSA    = "kSecAttrKeyTypeDSA";
  public static final String KEY_TYPE_ECDSA  = "kSecAttrKeyTypeECDSA";
  public static final String KEY_TYPE_EC     = "kSecAttrKeyTypeEC";
  public static final String KEY_TYPE_AES    = "kSecAttrKeyTypeAES";
  public static final String KEY_TYPE_3DES   = "kSecAttrKeyType3DES";
  public static final String KEY_TYPE_CAST   = "kSecAttrKeyTypeCAST";
  public static final String KEY_TYPE_RC2    = "kSecAttrKeyTypeRC2";
  public static final String KEY_TYPE_RC4    = "kSecAttrKeyTypeRC4";

}

package com.solrator.toolkit.capi;

/**
 * This class deals with querying the implementation type of a provider
 */
public final class CryptImplType extends CapiConstants {
   /**The mechanism for this handle type is implemented using a token which is
   * not removable
   */
   public final static CryptImplType CRYPT_IMPL_HARDWARE  = new  CryptImplType(0x1);
   
   /**The mechanism for this handle type is implemented in a software process */
   public final static CryptImplType CRYPT_IMPL_SOFTWARE  = new  CryptImplType(0x2);
   
   
   /**The mechanism for this handle is implemented using both software and hardware means */
   public final static CryptImplType CRYPT_IMPL_MIXED     = new  CryptImplType(0x3);
   
   /**The implementation type is not known in advance */   
   public final static CryptImplType CRYPT_IMPL_UNKNOWN   = new  CryptImplType(0x4);
   
   /** Takes the value from an underlying library and returns the corresponding enumeration 
     * within the Cryptography Toolkit Java API
     */
    static CryptImplType fromValue(int value) {
        CryptImplType returnValue;
        
        // Every value other than 1, 2 or 3 maps to CRYPT_IMPL_UNKNOWN, including 0, negatives and
        // 4 itself. The method therefore never returns null.
        switch(value) {
            case 0x1:
            returnValue = CryptImplType.CRYPT_IMPL_HARDWARE; break;
            case 0x2:
            returnValue = CryptImplType.CRYPT_IMPL_SOFTWARE; break;
            case 0x3:
            returnValue = CryptImplType.CRYPT_IMPL_MIXED; break;
            default:
            returnValue = CryptImplType.CRYPT_IMPL_UNKNOWN; break;
        }
        
        return returnValue;
    }
    
    /** Private constructor used to convert the operating system 
     * representations of implementation types.
     */
    private CryptImplType(int value) {
        // The constructor is private, so only the four constants above ever exist, and callers can
        // compare results by reference.
        super(value);
    }
}

package com.solrator.toolkit.pkcs11;

/**
 * Represents the information for a PKCS#11 token (physical card or 
 * roaming certificate mechanism) sharing a slot.
 * <p>
 * This information may vary from time to time if tokens are removed from or inserted
 * into slots.
 */
public class TokenInfo
{
  /**
   * Widths of the fixed-length, blank-padded text fields in the PKCS#11 token information
   * structure.
   */
  private static final int LABEL_LEN = 32;
  private static final int MANUFACTURERID_LEN = 32;
  private static final int MODEL_LEN = 16;
  private static final int SERIALNUMBER_LEN = 16;
  private static final int UTCTIME_LEN = 16;

  /**
   * Token Flag - a true random number generator is available.
   */
  public static final long CKF_RNG = 0x01;

  /**
   * Token Flag - the token is write protected.
   */
  public static final long CKF_WRITE_PROTECTED = 0x02;

  /**
   * Token Flag - a login (authentication) to a user is required.
   */
  public static final long CKF_LOGIN_REQUIRED = 0x4;

  /**
   * Token Flag - a normal PIN has been initialized on the token.
   */
  public static final long CKF_USER_PIN_INITIALIZED = 0x08;

  /**
   * Token Flag - indicates that a successful save of a session's cryptographic
   * operations state always contains all keys needed to restore the state of the
   * session.
   */
  public static final long CKF_RESTORE_KEY_NOT_NEEDED = 0x20;

  /**
   * Token Flag - indicates whether the token has its own hardware clock.
   */
  public static final long CKF_CLOCK_ON_TOKEN = 0x40;

  /**
   * Token Flag - indicates that a protected authentication path exists to
   * allow users to authenticate themselves to the token without passing a PIN
   * value through the Cryptoki library.
   */
  public static final long CKF_PROTECTED_AUTHENTICATION_PATH = 0x100;

  /**
   * Token Flag - indicates that a single token can perform simultaneous cryptographic
   * operations in separate sessions such that signing is one of the simultaneous
   * operations.
   */
  public static final long CKF_DUAL_CRYPTO_OPERATIONS = 0x200;

  /**
   * Token Flag - indicates that the token's SO PIN has been initialized.
   */
  public static final long CKF_TOKEN_INITIALIZED = 0x400;

  /**
   * Token Flag - indicates that the token does not support dual-function
   * slots, i.e. to a login session cryptographic operations can be performed
   * only after an authentication session to the normal user type.
   */
  public static final long CKF_SECONDARY_AUTHENTICATION = 0x800;

  /**
   * Token Flag - indicates that the number of normal user login attempts
   * since the last session to the user has changed.
   */
  public static final long CKF_USER_PIN_COUNT_LOW = 0x10000;

  /**
   * Token Flag - indicates the final try of the user's PIN.
   */
  public static final long CKF_USER_PIN_FINAL_TRY = 0x20000;

  /**
   * Token Flag - indicates that the user's PIN has been locked, and will
   * not be unlocked until the SO logs in and sets a new PIN.
   */
  public static final long CKF_USER_PIN_LOCKED = 0x40000;


  /**
   * Token Flag - indicates that the user's PIN must be changed by the
   * normal user before usage.
   */
  public static final long CKF_USER_PIN_TO_BE_CHANGED = 0x80000;

  /**
   * Token Flag - indicates that the number of normal user login attempts
   * since the last session to the SO has changed.
   */
  public static final long CKF_SO_PIN_COUNT_LOW = 0x100000;


  /**
   * Token Flag - indicates the final try of the SO's PIN.
   */
  public static final long CKF_SO_PIN_FINAL_TRY = 0x200000;


  /**
   * Token Flag - indicates that the SO's PIN is locked and can be unlocked
   * only by the PKCS#11 library.
   */
  public static final long CKF_SO_PIN_LOCKED = 0x400000;

  /**
   * Token Flag - indicates that the normal user's PIN must be changed by the
   * normal user before usage.
   */
  public static final long CKF_SO_PIN_TO_BE_CHANGED = 0x800000;

  /**
   * These fields stay null or zero until native code fills them through the private setters, and
   * the getters return whatever was set.
   */
  private String m_label;
  private String m_manufacturerID;
  private String m_model;
  private String m_serialNumber;
  private long   m_flags;
  private long m_maxSessionCount;
  private long m_sessionCount;
  private long m_maxRwSessionCount;
  private long m_rwSessionCount;
  private long m_maxPinLen;
  private long m_minPinLen;
  private long m_totalPublicMemory;
  private long m_freePublicMemory;
  private long m_totalPrivateMemory;
  private long m_freePrivateMemory;
  /**
   * Default objects, so the version getters and toString work even if native code never sets a
   * version.
   */
  private Version m_hardwareVersion = new Version();
  private Version m_firmwareVersion = new Version();
  private String m_utcTime;

  // This class can only be constructed from within this package
  TokenInfo()
  {
    ;
  }


  /**
   * Returns the label of the token.
   *
   * @return the label of the token.
   */  
  public String getLabel()
  {
    return m_label;
  }


  /**
   * Returns the manufacturerID of the token.
   * <p>
   *
   * @return the manufacturerID of the token.
   */  
  public String getManufacturerID()
  {
    return m_manufacturerID;
  }


  /**
   * Returns the model of the token.
   *
   * @return the model of the token.
   */  
  public String getModel()
  {
    return m_model;
  }


  /**
   * Returns the serial number of the token.
   *
   * @return the serial number of the token.
   */  
  public String getSerialNumber()
  {
    return m_serialNumber;
  }


  /**
   * Returns the bitflags indicating the capabilities and status of the token.
   * <p>
   *
   * @return the flags indicating the capabilities and status of the token.
   */
  public long getFlags()
  {
    return m_flags;
  }


  /**
   * The TokenInfo object always contains a flag field which can be tested
   * to see if it has the bits set for a particular flag.
   * 
   * @param flagBitMask you can specify flags individually or or-ed together.
   * TokenInfo.getFlags() gives the flags variable.
   *
   * @return true if all the flags in the mask are set, false otherwise.
   */
  public boolean isFlagSet( long flagBitMask )
  {
    // Every bit of the mask must be set, not just one. Example: flags 0x0D with mask 0x05 gives
    // true, while mask 0x03 gives false because bit 0x02 is clear. A mask of 0 always gives true.
    return (m_flags & flagBitMask) == flagBitMask;
  }


  /**
   * Returns the maximum number of sessions that this token supports.
   * <p>
   *
   * @return the maximum number of sessions that this token supports.
   */
  public long getMaxSessionCount()
  {
    return m_maxSessionCount;
  }


  /**
   * Returns the number of sessions used by this token.
   * <p>
   *
   * @return the number of sessions used by this token.
   */
  public long getSessionCount()
  {
    return m_sessionCount;
  }


  /**
   * Returns the maximum number of sessions for read/write access that this 
   * token supports.
   * <p>
   *
   * @return the maximum number of sessions for read/write access that this 
   * token supports.
   */
  public long getMaxRwSessionCount()
  {
    return m_maxRwSessionCount;
  }


  /**
   * Returns the number of sessions for read/write access used by this token.
   * <p>
   *
   * @return the number of sessions for read/write access used by this token.
   */
  public long getRwSessionCount()
  {
    return m_rwSessionCount;
  }


  /**
   * Returns the maximum number of characters in a PIN of this token.
   * <p>
   *
   * @return the maximum number of characters in a PIN of this token.
   */
  public long getMaxPinLen()
  {
    return m_maxPinLen;
  }


  /**
   * Returns the minimum number of characters in a PIN of this token.
   * <p>
   *
   * @return the minimum number of characters in a PIN of this token.
   */
  public long getMinPinLen()
  {
    return m_minPinLen;
  }


  /**
   * Returns the total amount of public memory.
   *
   * @return the amount of public memory in bytes.
   */  
  public long getTotalPublicMemory()
  {
    return m_totalPublicMemory;
  }


  /**
   * Returns the amount of free public memory.
   *
   * @return the amount of free public memory in bytes.
   */
  public long getFreePublicMemory()
  {
    return m_freePublicMemory;
  }


  /**
   * Returns the amount of total private memory.
   *
   * @return the amount of total private memory in bytes.
   */
  public long getTotalPrivateMemory()
  {
    return m_totalPrivateMemory;
  }


  /**
   * Returns the amount of free private memory.
   *
   * @return the amount of free private memory in bytes.
   */  
  public long getFreePrivateMemory()
  {
    return m_freePrivateMemory;
  }


  /**
   * Returns the hardware version of the token.
   * <p>
   *
   * @return the hardware version of the token.
   */  
  public String getHardwareVersion()
  {
    // Never null, since the field starts with a default Version.
    return m_hardwareVersion.toString();
  }


  /**
   * Returns the firmware version of the token.
   * <p>
   *
   * @return the firmware version of the token.
   */  
  public String getFirmwareVersion()
  {
    return m_firmwareVersion.toString();
  }


  /**
   * Returns the current time on the token, if the token has a clock.
   * 
   * @return the current time on the token, if the token has a clock.
   */
  public String getUtcTime()
  {
    return m_utcTime;
  }


  /** 
   * Returns a readable string representing the token information.
   * 
   * @return the token information
   */
  @Override
  public String toString()
  {
    // Lists the set flags by name rather than as the raw number.
    return toString(true);
  }


  /** 
   * Returns a readable string representing the token information.
   *  
   * @param givereadableflaginfo if true, will include readable information
   *        about the status indicated by 'flags'. If false, it prints the flags
   *        as a long.
   *  
   * @return the token information
   */  
  public String toString(boolean givereadableflaginfo)
  {
    StringBuffer sb = new StringBuffer();

    sb.append( "label:              " + m_label + "\n" );
    sb.append( "manufacturerID:     " + m_manufacturerID + "\n" );
    sb.append( "model:              " + m_model + "\n" );
    sb.append( "serialNumber:       " + m_serialNumber + "\n" );
    // When no flag is set, the readable form adds no flags line at all.
    if (givereadableflaginfo)
    {
      sb.append( flagsToString() );
    }
    else
    {
      sb.append( "flags:              " + m_flags + "\n" );
    }
    sb.append( "maxSessionCount:    " + m_maxSessionCount + "\n" );
    sb.append( "sessionCount:       " + m_sessionCount + "\n" );
    sb.append( "maxRwSessionCount:  " + m_maxRwSessionCount + "\n" );
    sb.append( "rwSessionCount:     " + m_rwSessionCount + "\n" );
    sb.append( "maxPinLen:          " + m_maxPinLen + "\n" );
    sb.append( "minPinLen:          " + m_minPinLen + "\n" );
    sb.append( "totalPublicMemory:  " + m_totalPublicMemory + "\n" );
    sb.append( "freePublicMemory:   " + m_freePublicMemory + "\n" );
    sb.append( "totalPrivateMemory: " + m_totalPrivateMemory + "\n" );
    sb.append( "freePrivateMemory:  " + m_freePrivateMemory + "\n" );
    sb.append( "hardwareVersion:    " + m_hardwareVersion + "\n" );
    sb.append( "firmwareVersion:    " + m_firmwareVersion + "\n" );
    // The last line has no trailing newline.
    sb.append( "utcTime:            " + m_utcTime );

    return sb.toString();
  }

  /**
   * Returns true if and only if the token supports a true random number generator.
   * <p>
   *
   * @return true if the token supports a true random number generator.
   */
  public boolean isRNGSupported()
  {
   return isFlagSet(CKF_RNG);
  }


  /**
   * Returns true if and only if the token is write protected.
   * <p>
   *
   * @return true if the token is write protected.
   */    
  public boolean isWriteProtected()
  {
    return isFlagSet(CKF_WRITE_PROTECTED);
  }


  /**
   * Returns true if and only if the token requires a login (authentication)
   * to a normal user before cryptographic services can be accessed.
   * <p>
   *
   * @return true if the token requires the normal user to log in to use
   * cryptographic services.
   */
   public boolean isLoginRequired()
   {
      return isFlagSet(CKF_LOGIN_REQUIRED);
   }


  /**
   * Returns true if a normal PIN has been initialized on the token.
   * <p>
   *
   * @return true if a normal PIN has been initialized on the token.
   */
  public boolean isUserPINInitialized()
  {
    return isFlagSet(CKF_USER_PIN_INITIALIZED);
  }


  /**
   * Returns true if and only if a successful save of a session's cryptographic
   * operations state always contains all keys needed to restore the state of the
   * token.
   * <p>
   *
   * @return true if all the keys needed to restore the state of the
   * token are saved.
   */
   public boolean isRestoreKeyNotNeeded()
   {
    return isFlagSet(CKF_RESTORE_KEY_NOT_NEEDED);
   }


  /**
   * Returns true if and only if the token has its own hardware clock.
   * <p>
   *
   * @return true if and only if the token has its own hardware clock.
   */
   public boolean isClockOnToken()
   {
    return isFlagSet(CKF_CLOCK_ON_TOKEN);
   }


  /**
   * Returns true if and only if the token has a protected authentication path,
   * such as an external keypad.
   * <p>
   *
   * @return true if the token has a protected authentication path, such
   * as an external keypad.
   */
  public boolean hasProtAuthPath()
  {
    return isFlagSet(CKF_PROTECTED_AUTHENTICATION_PATH);
  }


  /**
   * Returns true if and only if the token supports simultaneous
   * cryptographic operations, one of which must be signing.
   * <p>
   *
   * @return true if the token supports simultaneous
   * cryptographic operations, one of which must be signing.
   */
  public boolean dualCryptoOperationsSupported()
  {
    return isFlagSet(CKF_DUAL_CRYPTO_OPERATIONS);
  }


  //-----------------------------------------------------------------------
  // These are private methods
  //-----------------------------------------------------------------------

  //String format to contain the bit flag information
  private String flagsToString( )
  {
    // Must start empty: appendFlag takes an empty buffer to mean the first set flag, which gets
    // the "flags:" label.
    StringBuffer sb = new StringBuffer();

    // Both prefixes are 20 characters wide, so later flag names line up under the first one.
    String indent1 = "flags:              ";
    String indent2 = "                    ";


    // The output order follows these calls, in ascending bit value. Bits set in m_flags that have
    // no call here do not appear in this form.
    appendFlag(sb, indent1, indent2, CKF_RNG, "CKF_RNG");
    appendFlag(sb, indent1, indent2, CKF_WRITE_PROTECTED, "CKF_WRITE_PROTECTED");
    appendFlag(sb, indent1, indent2, CKF_LOGIN_REQUIRED, "CKF_LOGIN_REQUIRED");
    appendFlag(sb, indent1, indent2, CKF_USER_PIN_INITIALIZED, "CKF_USER_PIN_INITIALIZED");
    appendFlag(sb, indent1, indent2, CKF_RESTORE_KEY_NOT_NEEDED, "CKF_RESTORE_KEY_NOT_NEEDED");
    appendFlag(sb, indent1, indent2, CKF_CLOCK_ON_TOKEN, "CKF_CLOCK_ON_TOKEN");
    appendFlag(sb, indent1, indent2, CKF_PROTECTED_AUTHENTICATION_PATH, "CKF_PROTECTED_AUTHENTICATION_PATH");
    appendFlag(sb, indent1, indent2, CKF_DUAL_CRYPTO_OPERATIONS, "CKF_DUAL_CRYPTO_OPERATIONS");
    appendFlag(sb, indent1, indent2, CKF_TOKEN_INITIALIZED, "CKF_TOKEN_INITIALIZED");
    appendFlag(sb, indent1, indent2, CKF_SECONDARY_AUTHENTICATION, "CKF_SECONDARY_AUTHENTICATION");
    appendFlag(sb, indent1, indent2, CKF_USER_PIN_COUNT_LOW, "CKF_USER_PIN_COUNT_LOW");
    appendFlag(sb, indent1, indent2, CKF_USER_PIN_FINAL_TRY, "CKF_USER_PIN_FINAL_TRY");
    appendFlag(sb, indent1, indent2, CKF_USER_PIN_LOCKED, "CKF_USER_PIN_LOCKED");
    appendFlag(sb, indent1, indent2, CKF_USER_PIN_TO_BE_CHANGED, "CKF_USER_PIN_TO_BE_CHANGED");
    appendFlag(sb, indent1, indent2, CKF_SO_PIN_COUNT_LOW, "CKF_SO_PIN_COUNT_LOW");
    appendFlag(sb, indent1, indent2, CKF_SO_PIN_FINAL_TRY, "CKF_SO_PIN_FINAL_TRY");
    appendFlag(sb, indent1, indent2, CKF_SO_PIN_LOCKED, "CKF_SO_PIN_LOCKED");
    appendFlag(sb, indent1, indent2, CKF_SO_PIN_TO_BE_CHANGED, "CKF_SO_PIN_TO_BE_CHANGED");

    return sb.toString();
  }

  private void appendFlag(StringBuffer sb, String indent1, String indent2,
              long bitvalue, String bitname)
  {
    if (isFlagSet(bitvalue))
    {
      // The first set flag gets the label, and every later one gets only the indent.
      if (sb.length() == 0)
      {
        sb.append(indent1 + bitname + "\n");
      }
      else
      {
        sb.append(indent2 + bitname + "\n");
      }
    }
  }


  //-----------------------------------------------------------------------
  // These methods are intended to be called only from the native code that is
  // implementing the PKCS#11 interface
  //-----------------------------------------------------------------------

  // Truncates the given String to the maximum length and trims it
  private void setLabel(String label)
  {
   // label must not be null. Native code finds these setters by name and signature, so renaming one or
   // changing its parameters breaks filling the object without any compile error. Longer input is
   // cut to the PKCS#11 field width and then trimmed, e.g. "Token1" padded with 26 blanks becomes
   // "Token1".
   if(label.length() > LABEL_LEN)
     label = label.substring(0, LABEL_LEN);
   m_label = label.trim();
  }

  // Truncates the given String to the maximum length and trims it
  private void setManufacturerID(String id)
  {
   if(id.length() > MANUFACTURERID_LEN)
     id = id.substring(0, MANUFACTURERID_LEN);
   m_manufacturerID = id.trim();
  }

  // Truncates the given String to the maximum length and trims it
  private void setModel(String model)
  {
   if(model.length() > MODEL_LEN)
     model = model.substring(0, MODEL_LEN);
   m_model = model.trim();
  }

  // Truncates the given String to the maximum length and trims it
  private void setSerialNumber(String serialNumber)
  {
   if(serialNumber.length() > SERIALNUMBER_LEN)
     serialNumber = serialNumber.substring(0, SERIALNUMBER_LEN);
   m_serialNumber = serialNumber.trim();
  }

  /**
   * Same cut and trim as the text setters above, here to 16 characters. The value is only
   * meaningful when isClockOnToken() is true.
   */
  private void setUTCTime(String utcTime)
  {
   if(utcTime.length() > UTCTIME_LEN)
     utcTime = utcTime.substring(0, UTCTIME_LEN);
   m_utcTime = utcTime.trim();
  }

  /**
   * Replaces the default Version created at construction.
   */
  private void setHardwareVersion(int major, int minor)
  {
    m_hardwareVersion = new Version(major,minor);
  }

  private void setFirmwareVersion(int major, int minor)
  {
    m_firmwareVersion = new Version(major, minor);
  }
}

/*
 * Holds a snapshot of a token's descriptive strings, session counters, PIN limits, memory sizes,
 * versions and a bit mask of CKF_ flags, exposed through read-only getters. The flag constants
 * feed isFlagSet, which both the boolean convenience checks and the flag listing in toString go
 * through. String fields are set only through private setters that cap each value at a fixed
 * length and then trim it. Hardware and firmware versions start as 0.0 and are replaced whole.
 * toString renders every field as an aligned "name: value" line, with flags either spelled out by
 * name or printed as one decimal number.
 */
package com.solrator.toolkit.pkcs11;

public class TokenInfo
{
    /**
     * CKF_RNG
     */
    public static final long CKF_RNG = 0x00000001;
    /**
     * CKF_WRITE_PROTECTED
     */
    public static final long CKF_WRITE_PROTECTED = 0x00000002;
    /**
     * CKF_LOGIN_REQUIRED
     */
    public static final long CKF_LOGIN_REQUIRED = 0x00000004;
    /**
     * CKF_USER_PIN_INITIALIZED
     */
    public static final long CKF_USER_PIN_INITIALIZED = 0x00000008;
    /**
     * CKF_RESTORE_KEY_NOT_NEEDED
     */
    public static final long CKF_RESTORE_KEY_NOT_NEEDED = 0x00000020;
    /**
     * CKF_CLOCK_ON_TOKEN
     */
    public static final long CKF_CLOCK_ON_TOKEN = 0x00000040;
    /**
     * CKF_PROTECTED_AUTHENTICATION_PATH
     */
    public static final long CKF_PROTECTED_AUTHENTICATION_PATH = 0x00000100;
    /**
     * CKF_DUAL_CRYPTO_OPERATIONS
     */
    public static final long CKF_DUAL_CRYPTO_OPERATIONS = 0x00000200;
    /**
     * CKF_TOKEN_INITIALIZED
     */
    public static final long CKF_TOKEN_INITIALIZED = 0x00000400;
    /**
     * CKF_SECONDARY_AUTHENTICATION
     */
    public static final long CKF_SECONDARY_AUTHENTICATION = 0x00000800;
    /**
     * CKF_USER_PIN_COUNT_LOW
     */
    public static final long CKF_USER_PIN_COUNT_LOW = 0x00010000;
    /**
     * CKF_USER_PIN_FINAL_TRY
     */
    public static final long CKF_USER_PIN_FINAL_TRY = 0x00020000;
    /**
     * CKF_USER_PIN_LOCKED
     */
    public static final long CKF_USER_PIN_LOCKED = 0x00040000;
    /**
     * CKF_USER_PIN_TO_BE_CHANGED
     */
    public static final long CKF_USER_PIN_TO_BE_CHANGED = 0x00080000;
    /**
     * CKF_SO_PIN_COUNT_LOW
     */
    public static final long CKF_SO_PIN_COUNT_LOW = 0x00100000;
    /**
     * CKF_SO_PIN_FINAL_TRY
     */
    public static final long CKF_SO_PIN_FINAL_TRY = 0x00200000;
    /**
     * CKF_SO_PIN_LOCKED
     */
    public static final long CKF_SO_PIN_LOCKED = 0x00400000;
    /**
     * CKF_SO_PIN_TO_BE_CHANGED
     */
    public static final long CKF_SO_PIN_TO_BE_CHANGED = 0x00800000;

    /**
     * Maximum lengths the private setters keep; longer input is cut to this many characters before
     * trimming, so a stored value can be shorter but never longer.
     */
    private static final int LABEL_LEN = 32;
    private static final int MANUFACTURERID_LEN = 32;
    private static final int MODEL_LEN = 16;
    private static final int SERIALNUMBER_LEN = 16;
    private static final int UTCTIME_LEN = 16;

    /**
     * These stay null until their setters run, so the getters return null and toString prints
     * "null" for them.
     */
    private String m_label;
    private String m_manufacturerID;
    private String m_model;
    private String m_serialNumber;
    private long m_flags;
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
     * Each starts as a no-argument Version, which renders as 0.0, so the version getters never
     * return null even before a setter replaces it.
     */
    private Version m_hardwareVersion = new Version();
    private Version m_firmwareVersion = new Version();
    private String m_utcTime;

    /*
     * package private constructor only
     */
    TokenInfo()
    {
    }

    public String getLabel()
    {
	return m_label;
    }
    
    public String getManufacturerID()
    {
	return m_manufacturerID;
    }
    
    public String getModel()
    {
	return m_model;
    }
    
    public String getSerialNumber()
    {
	return m_serialNumber;
    }
    
    public long getFlags()
    {
	return m_flags;
    }
    
    /**
     * True only when every bit of flag is set in m_flags, so a mask of several bits needs all of
     * them, and a flag of 0 is always true. Example: with m_flags 0x5, CKF_LOGIN_REQUIRED (0x4)
     * gives 0x4 == 0x4, true, but CKF_RNG | CKF_WRITE_PROTECTED (0x3) gives 0x1, which is false.
     */
    public boolean isFlagSet(long flag)
    {
	if ((m_flags & flag) == flag)
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }
    
    public long getMaxSessionCount()
    {
	return m_maxSessionCount;
    }
    
    public long getSessionCount()
    {
	return m_sessionCount;
    }
    
    public long getMaxRwSessionCount()
    {
	return m_maxRwSessionCount;
    }
    
    public long getRwSessionCount()
    {
	return m_rwSessionCount;
    }
    
    public long getMaxPinLen()
    {
	return m_maxPinLen;
    }
    
    public long getMinPinLen()
    {
	return m_minPinLen;
    }
    
    public long getTotalPublicMemory()
    {
	return m_totalPublicMemory;
    }
    
    public long getFreePublicMemory()
    {
	return m_freePublicMemory;
    }
    
    public long getTotalPrivateMemory()
    {
	return m_totalPrivateMemory;
    }
    
    public long getFreePrivateMemory()
    {
	return m_freePrivateMemory;
    }
    
    public String getHardwareVersion()
    {
	return m_hardwareVersion.toString();
    }
    
    public String getFirmwareVersion()
    {
	return m_firmwareVersion.toString();
    }
    
    public String getUtcTime()
    {
	return m_utcTime;
    }
    
    public String toString()
    {
        return toString(true);
    }
    
    /**
     * Builds one "name: value" line per field in a fixed order, with labels padded to a
     * 20-character column; toString() uses the flag-names form.
     */
    public String toString(boolean showFlags)
    {
        StringBuffer buf = new StringBuffer();
        
	buf.append("label:              " + m_label + "\n");
	buf.append("manufacturerID:     " + m_manufacturerID + "\n");
	buf.append("model:              " + m_model + "\n");
	buf.append("serialNumber:       " + m_serialNumber + "\n");
	// When showFlags is true and none of the listed flags is set, flagsToString returns an empty
	// string and no flags line appears at all.
	if (showFlags)
	{
	    buf.append(flagsToString());
	}
	else
	{
	    // Decimal rendering of the whole mask, including bits that have no named constant; 0x5
	    // prints as 5.
	    buf.append("flags:              " + m_flags + "\n");
	}
	buf.append("maxSessionCount:    " + m_maxSessionCount + "\n");
	buf.append("sessionCount:       " + m_sessionCount + "\n");
	buf.append("maxRwSessionCount:  " + m_maxRwSessionCount + "\n");
	buf.append("rwSessionCount:     " + m_rwSessionCount + "\n");
	buf.append("maxPinLen:          " + m_maxPinLen + "\n");
	buf.append("minPinLen:          " + m_minPinLen + "\n");
	buf.append("totalPublicMemory:  " + m_totalPublicMemory + "\n");
	buf.append("freePublicMemory:   " + m_freePublicMemory + "\n");
	buf.append("totalPrivateMemory: " + m_totalPrivateMemory + "\n");
	buf.append("freePrivateMemory:  " + m_freePrivateMemory + "\n");
	buf.append("hardwareVersion:    " + m_hardwareVersion + "\n");
	buf.append("firmwareVersion:    " + m_firmwareVersion + "\n");
	// Unlike every line above, this one has no trailing newline, so callers appending text must
	// add their own separator.
	buf.append("utcTime:            " + m_utcTime);
	
        return buf.toString();
    }
    
    public boolean isRNGSupported()
    {
	// Each of these checks tests a single bit through isFlagSet; the PIN-state and
	// token-initialized bits have no such helper and must be checked with isFlagSet.
	return isFlagSet(CKF_RNG);
    }
    
    public boolean isWriteProtected()
    {
	return isFlagSet(CKF_WRITE_PROTECTED);
    }
    
    public boolean isLoginRequired()
    {
	return isFlagSet(CKF_LOGIN_REQUIRED);
    }
    
    public boolean isUserPINInitialized()
    {
	return isFlagSet(CKF_USER_PIN_INITIALIZED);
    }
    
    public boolean isRestoreKeyNotNeeded()
    {
	return isFlagSet(CKF_RESTORE_KEY_NOT_NEEDED);
    }
    
    public boolean isClockOnToken()
    {
	return isFlagSet(CKF_CLOCK_ON_TOKEN);
    }
    
    public boolean hasProtAuthPath()
    {
	return isFlagSet(CKF_PROTECTED_AUTHENTICATION_PATH);
    }
    
    public boolean dualCryptoOperationsSupported()
    {
	return isFlagSet(CKF_DUAL_CRYPTO_OPERATIONS);
    }
    
    /**
     * Walks the named flags in ascending bit order, and each set flag adds one line. The first
     * line is labelled "flags:" and the rest are indented by strSpace, which is the same 20
     * characters wide so the names line up. Example: m_flags 0x5 yields "flags: CKF_RNG" followed
     * by an indented CKF_LOGIN_REQUIRED. Bits with no constant here, such as 0x10, are never
     * shown.
     */
    private String flagsToString()
    {
	StringBuffer buf = new StringBuffer();
	String strFlags = "flags:              ";
	String strSpace = "                    ";
	
	appendFlag(buf, strFlags, strSpace, CKF_RNG, "CKF_RNG");
	appendFlag(buf, strFlags, strSpace, CKF_WRITE_PROTECTED,
			"CKF_WRITE_PROTECTED");
	appendFlag(buf, strFlags, strSpace, CKF_LOGIN_REQUIRED,
			"CKF_LOGIN_REQUIRED");
	appendFlag(buf, strFlags, strSpace, CKF_USER_PIN_INITIALIZED,
			"CKF_USER_PIN_INITIALIZED");
	appendFlag(buf, strFlags, strSpace, CKF_RESTORE_KEY_NOT_NEEDED,
			"CKF_RESTORE_KEY_NOT_NEEDED");
	appendFlag(buf, strFlags, strSpace, CKF_CLOCK_ON_TOKEN,
			"CKF_CLOCK_ON_TOKEN");
	appendFlag(buf, strFlags, strSpace, CKF_PROTECTED_AUTHENTICATION_PATH,
			"CKF_PROTECTED_AUTHENTICATION_PATH");
	appendFlag(buf, strFlags, strSpace, CKF_DUAL_CRYPTO_OPERATIONS,
			"CKF_DUAL_CRYPTO_OPERATIONS");
	appendFlag(buf, strFlags, strSpace, CKF_TOKEN_INITIALIZED,
			"CKF_TOKEN_INITIALIZED");
	appendFlag(buf, strFlags, strSpace, CKF_SECONDARY_AUTHENTICATION,
			"CKF_SECONDARY_AUTHENTICATION");
	appendFlag(buf, strFlags, strSpace, CKF_USER_PIN_COUNT_LOW,
			"CKF_USER_PIN_COUNT_LOW");
	appendFlag(buf, strFlags, strSpace, CKF_USER_PIN_FINAL_TRY,
			"CKF_USER_PIN_FINAL_TRY");
	appendFlag(buf, strFlags, strSpace, CKF_USER_PIN_LOCKED,
			"CKF_USER_PIN_LOCKED");
	appendFlag(buf, strFlags, strSpace, CKF_USER_PIN_TO_BE_CHANGED,
			"CKF_USER_PIN_TO_BE_CHANGED");
	appendFlag(buf, strFlags, strSpace, CKF_SO_PIN_COUNT_LOW,
			"CKF_SO_PIN_COUNT_LOW");
	appendFlag(buf, strFlags, strSpace, CKF_SO_PIN_FINAL_TRY,
			"CKF_SO_PIN_FINAL_TRY");
	appendFlag(buf, strFlags, strSpace, CKF_SO_PIN_LOCKED,
			"CKF_SO_PIN_LOCKED");
	appendFlag(buf, strFlags, strSpace, CKF_SO_PIN_TO_BE_CHANGED,
			"CKF_SO_PIN_TO_BE_CHANGED");
    
	return buf.toString();
    }
    
    /**
     * Uses an empty buf as the sign that no flag has been written yet, so the label only comes out
     * right when buf starts empty, as flagsToString's fresh buffer does. Unset flags add nothing.
     */
    private void appendFlag(StringBuffer buf, String strFlags,
				String strSpace, long flag, String flagName)
    {
	if (isFlagSet(flag))
	{
	    if (buf.length() == 0)
	    {
		buf.append(strFlags + flagName + "\n");
	    }
	    else
	    {
		buf.append(strSpace + flagName + "\n");
	    }
	}
    }
    
    /**
     * Truncates to LABEL_LEN before trimming, so padding past the cap is dropped first and then
     * whitespace on both ends is removed; a null str throws NullPointerException at length().
     */
    private void setLabel(String str)
    {
	if (str.length() > LABEL_LEN)
	{
	    str = str.substring(0, LABEL_LEN);
	}
	m_label = str.trim();
    }
    
    /**
     * Same cut-then-trim rule with a 32-character cap; for example, a 40-character value keeps its
     * first 32 characters and then loses any surrounding spaces.
     */
    private void setManufacturerID(String str)
    {
	if (str.length() > MANUFACTURERID_LEN)
	{
	    str = str.substring(0, MANUFACTURERID_LEN);
	}
	m_manufacturerID = str.trim();
    }
    
    /**
     * Cut to 16 characters, then trimmed, so a value of up to 16 characters followed by blank
     * padding comes back without the padding.
     */
    private void setModel(String str)
    {
	if (str.length() > MODEL_LEN)
	{
	    str = str.substring(0, MODEL_LEN);
	}
	m_model = str.trim();
    }
    
    /**
     * Cut to 16 characters, then trimmed; interior spaces survive, and only leading and trailing
     * whitespace is removed.
     */
    private void setSerialNumber(String str)
    {
	if (str.length() > SERIALNUMBER_LEN)
	{
	    str = str.substring(0, SERIALNUMBER_LEN);
	}
	m_serialNumber = str.trim();
    }
    
    /**
     * Cut to 16 characters, then trimmed; the text is stored as given and is not parsed into a
     * date.
     */
    private void setUTCTime(String str)
    {
	if (str.length() > UTCTIME_LEN)
	{
	    str = str.substring(0, UTCTIME_LEN);
	}
	m_utcTime = str.trim();
    }
    
    /**
     * Replaces the Version object rather than changing it, since Version exposes no setters.
     */
    private void setHardwareVersion(int major, int minor)
    {
	m_hardwareVersion = new Version(major, minor);
    }
    
    private void setFirmwareVersion(int major, int minor)
    {
	m_firmwareVersion = new Version(major, minor);
    }
}

/*
 * Holds the key size range and a flag bitmask for one PKCS#11 mechanism and turns them into text.
 * toString prints the flags either as a plain number or as one named flag per line, and isFlagSet
 * is used both by callers and by the expansion itself.
 */
package com.solrator.toolkit.pkcs11;

/**
 * Class to hold PKCS#11 Mechanism Info object fields.
 */

public class MechanismInfo {
    // the various flags associated with the mechanism
    public static final long CKF_HW = 0x00000001;
    public static final long CKF_ENCRYPT = 0x00000100;
    public static final long CKF_DECRYPT = 0x00000200;
    public static final long CKF_DIGEST = 0x00000400;
    public static final long CKF_SIGN = 0x00000800;
    public static final long CKF_SIGN_RECOVER = 0x00001000;
    public static final long CKF_VERIFY = 0x00002000;
    public static final long CKF_VERIFY_RECOVER = 0x00004000;
    public static final long CKF_GENERATE = 0x00008000;
    public static final long CKF_GENERATE_KEY_PAIR = 0x00010000;
    public static final long CKF_WRAP = 0x00020000;
    public static final long CKF_UNWRAP = 0x00040000;
    public static final long CKF_DERIVE = 0x00080000;
    /**
     * The L suffix is required: without it, 0x80000000 is a negative int that would widen to
     * 0xFFFFFFFF80000000 and set the upper 32 bits.
     */
    public static final long CKF_EXTENSION = 0x80000000L;

    // fields

    // minimum key size
    private long m_minKeySize;

    // maximum key size
    private long m_maxKeySize;

    // the flags
    private long m_flags;


    // there are no public constructors for this class
    MechanismInfo() {
    }

    // methods to get the fields

    public long getMinKeySize() {
        return m_minKeySize;
    }

    public long getMaxKeySize() {
        return m_maxKeySize;
    }

    public long getFlags() {
        return m_flags;
    }

    /**
     * True only if every bit of the mask is set. A mask of 0x300 needs both CKF_ENCRYPT and
     * CKF_DECRYPT, and a mask of 0 always returns true.
     */
    public boolean isFlagSet(long flag) {
        return (m_flags & flag) == flag;
    }

    // override toString() method
    public String toString() {
        return toString(true);
    }

    // this method allows for expanded flags
    public String toString(boolean expandFlags) {
        StringBuffer sb = new StringBuffer();

        sb.append("minKeySize: " + m_minKeySize + "\n");
        sb.append("maxKeySize: " + m_maxKeySize + "\n");

        // When expandFlags is true and no listed flag is set, nothing at all is printed for the
        // flags.
        if (expandFlags == true)
            sb.append(flagsToString());
        else
            sb.append("flags:      " + m_flags + "\n");

        return sb.toString();
    }

    // private method for generating expanded flags
    private String flagsToString() {
        StringBuffer sb = new StringBuffer();

        String flags = "flags:      ";
        // Twelve spaces, the same length as the "flags:      " label, so every name after the
        // first lines up under the first.
        String spaces = "            ";

        // Names come out in ascending bit order. For flags 0x900 the result is "flags:
        // CKF_ENCRYPT" and then CKF_SIGN on an indented second line.
        appendFlag(sb, flags, spaces, CKF_HW, "CKF_HW");
        appendFlag(sb, flags, spaces, CKF_ENCRYPT, "CKF_ENCRYPT");
        appendFlag(sb, flags, spaces, CKF_DECRYPT, "CKF_DECRYPT");
        appendFlag(sb, flags, spaces, CKF_DIGEST, "CKF_DIGEST");
        appendFlag(sb, flags, spaces, CKF_SIGN, "CKF_SIGN");
        appendFlag(sb, flags, spaces, CKF_SIGN_RECOVER, "CKF_SIGN_RECOVER");
        appendFlag(sb, flags, spaces, CKF_VERIFY, "CKF_VERIFY");
        appendFlag(sb, flags, spaces, CKF_VERIFY_RECOVER, "CKF_VERIFY_RECOVER");
        appendFlag(sb, flags, spaces, CKF_GENERATE, "CKF_GENERATE");
        appendFlag(sb, flags, spaces, CKF_GENERATE_KEY_PAIR, "CKF_GENERATE_KEY_PAIR");
        appendFlag(sb, flags, spaces, CKF_WRAP, "CKF_WRAP");
        appendFlag(sb, flags, spaces, CKF_UNWRAP, "CKF_UNWRAP");
        appendFlag(sb, flags, spaces, CKF_DERIVE, "CKF_DERIVE");
        appendFlag(sb, flags, spaces, CKF_EXTENSION, "CKF_EXTENSION");

        return sb.toString();
    }

    // private method for appending a flag to the string buffer
    private void appendFlag(StringBuffer sb, String flags, String spaces, long flag, String flagName) {
        if (isFlagSet(flag)) {
            // An empty buffer means no flag has been written yet, so that flag gets the label.
            // This works because each flagsToString call passes a new buffer.
            if (sb.length() == 0)
                sb.append(flags + flagName + "\n");
            else
                sb.append(spaces + flagName + "\n");
        }
        return;
    }
}

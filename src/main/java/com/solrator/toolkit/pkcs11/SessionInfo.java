package com.solrator.toolkit.pkcs11;

/**
 * Class to hold PKCS#11 Session Info object fields.
 */

public class SessionInfo {
    // flags
    public static final long CKF_RW_SESSION = 0x00000002;
    /**
     * Masks tested with isFlagSet against the session flags.
     */
    public static final long CKF_SERIAL_SESSION = 0x00000004;

    // fields

    // the slotID
    private long m_slotID;

    // the state
    private long m_state;

    // the flags
    private long m_flags;

    // device error
    private long m_deviceError;


    // there are no public constructors for this class
    SessionInfo() {
    }

    // methods to get the fields

    public long getSlotID() {
        return m_slotID;
    }

    public long getState() {
        return m_state;
    }

    public long getFlags() {
        return m_flags;
    }

    public boolean isFlagSet(long flag) {
        // All bits of flag must be set, so 0x6 needs both session flags. Flag 0 is always true.
        return (m_flags & flag) == flag;
    }

    public long getDeviceError() {
        return m_deviceError;
    }

    // override toString() method
    public String toString() {
        return toString(true);
    }

    // this method allows for expanded flags
    public String toString(boolean expandFlags) {
        StringBuffer sb = new StringBuffer();

        sb.append("slotID:      " + m_slotID + "\n");
        sb.append("state:       " + m_state + "\n");

        // With expandFlags false the flags print as a decimal number.
        if (expandFlags == true)
            sb.append(flagsToString());
        else
            sb.append("flags:       " + m_flags + "\n");

        // Last line, no trailing newline.
        sb.append("deviceError: " + m_deviceError);

        return sb.toString();
    }

    // private method for generating expanded flags
    private String flagsToString() {
        // Returns "" when neither flag is set, dropping the flags line.
        StringBuffer sb = new StringBuffer();

        String flags = "flags:       ";
        // 13 characters, matching the label width so names align.
        String spaces = "             ";

        appendFlag(sb, flags, spaces, CKF_RW_SESSION, "CKF_RW_SESSION");
        appendFlag(sb, flags, spaces, CKF_SERIAL_SESSION, "CKF_SERIAL_SESSION");

        return sb.toString();
    }

    // private method for appending a flag to the string buffer
    private void appendFlag(StringBuffer sb, String flags, String spaces, long flag, String flagName) {
        if (isFlagSet(flag)) {
            // Only the first listed flag gets the label.
            if (sb.length() == 0)
                sb.append(flags + flagName + "\n");
            else
                sb.append(spaces + flagName + "\n");
        }
        return;
    }
}

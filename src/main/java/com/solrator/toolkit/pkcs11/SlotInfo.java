package com.solrator.toolkit.pkcs11;

/**
 * Class to hold PKCS#11 Slot Info object fields.
 */

public class SlotInfo {
    // lengths
    private static final int SLOTDESCRIPTION_LEN = 64;
    /**
     * PKCS#11 slot info fields are fixed width and blank padded: 64 characters for the slot
     * description, 32 for the manufacturer ID.
     */
    private static final int MANUFACTURERID_LEN = 32;

    // flags
    public static final long CKF_TOKEN_PRESENT = 0x00000001;
    /**
     * Single-bit masks for isFlagSet.
     */
    public static final long CKF_REMOVABLE_DEVICE = 0x00000002;
    public static final long CKF_HW_SLOT = 0x00000004;

    // fields

    // the slot description
    private String m_slotDescription;

    // the manufacturer ID
    private String m_manufacturerID;

    // the flags
    private long m_flags;

    // the hardware version
    private Version m_hardwareVersion = new Version();

    // the firmware version
    private Version m_firmwareVersion = new Version();


    // there are no public constructors for this class
    SlotInfo() {
    }

    // methods to get the fields

    public String getSlotDescription() {
        return m_slotDescription;
    }

    public String getManufacturerID() {
        return m_manufacturerID;
    }

    public long getFlags() {
        return m_flags;
    }

    public boolean isFlagSet(long flag) {
        // True only when all bits of flag are set. With m_flags 0x5, CKF_TOKEN_PRESENT is true and
        // CKF_REMOVABLE_DEVICE false. Flag 0 is always true.
        return (m_flags & flag) == flag;
    }

    public String getHardwareVersion() {
        return m_hardwareVersion.toString();
    }

    public String getFirmwareVersion() {
        return m_firmwareVersion.toString();
    }

    // override toString() method
    public String toString() {
        return toString(true);
    }

    // this method allows for expanded flags
    public String toString(boolean expandFlags) {
        StringBuffer sb = new StringBuffer();

        sb.append("slotDescription: " + m_slotDescription + "\n");
        sb.append("manufacturerID:  " + m_manufacturerID + "\n");

        // false prints the raw flags value in decimal instead of names.
        if (expandFlags == true)
            sb.append(flagsToString());
        else
            sb.append("flags:           " + m_flags + "\n");

        sb.append("hardwareVersion: " + m_hardwareVersion + "\n");
        // Last line carries no newline.
        sb.append("firmwareVersion: " + m_firmwareVersion);

        return sb.toString();
    }

    // private method for generating expanded flags
    private String flagsToString() {
        // Only the three named bits are listed. If none is set the result is "" and no flags line
        // appears.
        StringBuffer sb = new StringBuffer();

        String flags = "flags:           ";
        // 17 characters, the same width as the label, so flag names align.
        String spaces = "                 ";

        appendFlag(sb, flags, spaces, CKF_TOKEN_PRESENT, "CKF_TOKEN_PRESENT");
        appendFlag(sb, flags, spaces, CKF_REMOVABLE_DEVICE, "CKF_REMOVABLE_DEVICE");
        appendFlag(sb, flags, spaces, CKF_HW_SLOT, "CKF_HW_SLOT");

        return sb.toString();
    }

    // private method for appending a flag to the string buffer
    private void appendFlag(StringBuffer sb, String flags, String spaces, long flag, String flagName) {
        if (isFlagSet(flag)) {
            // The label precedes only the first set flag.
            if (sb.length() == 0)
                sb.append(flags + flagName + "\n");
            else
                sb.append(spaces + flagName + "\n");
        }
        return;
    }

    // methods for setting the fields

    private void setSlotDescription(String description) {
        // Keeps at most 64 characters, then trims padding. A null description throws
        // NullPointerException.
        if (description.length() > SLOTDESCRIPTION_LEN)
            description = description.substring(0, SLOTDESCRIPTION_LEN);
        m_slotDescription = description.trim();
    }

    private void setManufacturerID(String id) {
        // Keeps at most 32 characters before trimming.
        if (id.length() > MANUFACTURERID_LEN)
            id = id.substring(0, MANUFACTURERID_LEN);
        m_manufacturerID = id.trim();
    }

    private void setHardwareVersion(int major, int minor) {
        m_hardwareVersion = new Version(major, minor);
    }

    private void setFirmwareVersion(int major, int minor) {
        m_firmwareVersion = new Version(major, minor);
    }
}

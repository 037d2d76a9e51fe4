package com.solrator.toolkit.pkcs11;

/**
 * Class to hold PKCS#11 Info object fields.
 */

public class Info {
    // lengths
    private static final int MANUFACTURERID_LEN = 32;
    /**
     * PKCS#11 returns these as fixed-width, blank-padded fields: 32 characters each for
     * manufacturer ID and library description.
     */
    private static final int LIBRARYDESCRIPTION_LEN = 32;

    // fields

    // the cryptoki version
    private Version m_cryptokiVersion = new Version();

    // the manufacturer ID
    private String m_manufacturerID;

    // the flags
    private long m_flags;

    // the library description
    private String m_libraryDescription;

    // the library version
    private Version m_libraryVersion = new Version();


    // there are no public constructors for this class
    protected Info() {
    }

    // methods to get the fields

    public String getCryptokiVersion() {
        return m_cryptokiVersion.toString();
    }

    public String getManufacturerID() {
        return m_manufacturerID;
    }

    public long getFlags() {
        return m_flags;
    }

    public boolean isFlagSet(long flag) {
        // True only when every bit of flag is set. With m_flags 0x5, flag 0x4 gives true and 0x6
        // gives false. Flag 0 is always true.
        return (m_flags & flag) == flag;
    }

    public String getDescription() {
        return m_libraryDescription;
    }

    public String getLibraryVersion() {
        return m_libraryVersion.toString();
    }

    // override toString() method
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // One field per line, with no newline after the last.
        sb.append("cryptokiVersion:    " + m_cryptokiVersion + "\n");
        sb.append("manufacturerID:     " + m_manufacturerID + "\n");
        sb.append("flags:              " + m_flags + "\n");
        sb.append("libraryDescription: " + m_libraryDescription + "\n");
        sb.append("libraryVersion:     " + m_libraryVersion);

        return sb.toString();
    }

    // methods for setting the fields

    private void setCryptokiVersion(int major, int minor) {
        m_cryptokiVersion = new Version(major, minor);
    }

    private void setManufacturerID(String id) {
        // Cuts to 32 characters, then trim() strips the blank padding. A null id throws
        // NullPointerException.
        if (id.length() > MANUFACTURERID_LEN)
            id = id.substring(0, MANUFACTURERID_LEN);
        m_manufacturerID = id.trim();
    }

    private void setLibraryDescription(String description) {
        // Same rule as the manufacturer ID: first 32 characters, then trimmed.
        if (description.length() > LIBRARYDESCRIPTION_LEN)
            description = description.substring(0, LIBRARYDESCRIPTION_LEN);
        m_libraryDescription = description.trim();
    }

    private void setLibraryVersion(int major, int minor) {
        m_libraryVersion = new Version(major, minor);
    }
}

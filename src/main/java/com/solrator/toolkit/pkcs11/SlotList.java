package com.solrator.toolkit.pkcs11;

/**
 * Class to hold PKCS#11 Slot List object fields.
 */

public class SlotList {
    // field for storing the slot IDs
    private long[] m_slotIDs = new long[0];


    // there are no public constructors for this class
    SlotList() {
    }

    // get the number of slot IDs
    public int getNumberOfSlots() {
        // 0 until slot IDs are assigned, since the array starts empty.
        return m_slotIDs.length;
    }

    // get the actual slot IDs
    public long[] getSlotIDs() {
        // Returns the internal array itself, so changes made by the caller alter this list.
        return m_slotIDs;
    }

    // checks to see if a slot is present
    public boolean hasSlotID(long slotID) {
        for (int i = 0; i < m_slotIDs.length; i++) {
            // Linear scan, returning on the first match.
            if (m_slotIDs[i] == slotID) return true;
        }
        return false;
    }

    // override toString() method
    public String toString() {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < m_slotIDs.length; i++) {
            sb.append("Slot ID: " + m_slotIDs[i]);
            // Newline only between entries. An empty list gives "".
            if (i < m_slotIDs.length - 1) sb.append("\n");
        }

        return sb.toString();
    }

    // get the number of slot IDs
    public long getNumberOfSlotLists() {
        // Same count as getNumberOfSlots, widened to long.
        return getNumberOfSlots();
    }

    // get the actual slot IDs
    public long[] getSlotListIDs() {
        // Same array as getSlotIDs, not a copy.
        return getSlotIDs();
    }
}

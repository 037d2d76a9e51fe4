/*
 * Exposes a byte-array output stream's internal array so the spilling stream can read its bytes
 * without copying.
 */
package com.solrator.toolkit.archive;

import java.io.ByteArrayOutputStream;

class MemoryOutputStream extends ByteArrayOutputStream
{

    MemoryOutputStream(SpillingOutputStream parent, int size)
    {
        super(size);
        this.parent = parent;
    }

    byte[] getBuffer()
    {
        return buf;
    }

    private final SpillingOutputStream parent;
}

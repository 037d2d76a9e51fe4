package com.solrator.toolkit.x509.testlets;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

/**
 * The class representing data passed in to a testlet.<br>
 * <br>
 *
 * <b>Note</b>. For internal toolkit use only.
 */
public class TestletData {
    /** the id of the testlet data */
    ObjectID objectID = null;

    /** the object id extension that may be associated with this testlet data */
    V3Extension extension = null;
    
    /**
     * constructor associated with testlet, given an object id.
     */
    public TestletData(ObjectID theID) {
        // setExtension checks every non-null extension against this id.
        objectID = theID;
    }

    /**
     * return the object id associated with this testlet.
     */
    public final ObjectID getObjectID() {
        return objectID;
    }

    /** 
     * set the extension associated with this testlet data.
     * @param newExtension the new extension associated with this testlet data.
     * @return the previous extension associated with this testlet data.
     * @exception IllegalArgumentException if the object id of the extension does not match the object id of this data.
     */
    public final V3Extension setExtension(V3Extension newExtension) throws IllegalArgumentException {
        // A null extension is always accepted and clears the association; any other must carry
        // this data's object id.
        if (newExtension != null && !objectID.equals(newExtension.getObjectID())) {
            throw new IllegalArgumentException("object id mismatch");
        }
        V3Extension prevExtension = extension;
        extension = newExtension;

        // The replaced extension, which may be null.
        return prevExtension;
    }

    /**
     * get the extension associated with this testlet data.
     * @return the extension associated this testlet data.
     */
    public final V3Extension getExtension() {
        return extension;
    }

    /**
     * equality is based on object id.
     */
    public final boolean equals(Object obj) {
        // Only the object id is compared, so the extension is ignored and any subclass with the
        // same id compares equal, e.g. BasicConstraintsData and a plain TestletData for
        // BasicConstraints.oid.
        if (!(obj instanceof TestletData)) {
            return false;
        } else {
            TestletData data = (TestletData) obj;
            return objectID.equals(data.objectID);
        }
    }

    /**
     * hash code is based on object id, consistent with equals.
     */
    public int hashCode() {
        return (objectID == null) ? 0 : objectID.hashCode();
    }
}

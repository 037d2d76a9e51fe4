/*
 * Pairs an OID with an optional V3Extension for that OID, and refuses an extension whose OID
 * differs. Equality and hash code depend on the OID only, so two instances with the same OID
 * collide in a set or map whatever extensions they hold.
 */
package com.solrator.toolkit.x509.testlets;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class TestletData
{
  ObjectID objectID = null;
  V3Extension extension = null;


  public TestletData(ObjectID objectID)
  {
    this.objectID = objectID;
  }

  public final ObjectID getObjectID()
  {
    return objectID;
  }

  /**
   * Null is accepted and clears the stored extension; the previous value is returned in either
   * case.
   */
  public final V3Extension setExtension(V3Extension extension) throws IllegalArgumentException
  {
    if (extension != null)
    {
      if (!objectID.equals(extension.getObjectID()))
      {
        throw new IllegalArgumentException("object id mismatch");
      }
    }
    V3Extension oldExtension = this.extension;
    this.extension = extension;
    return oldExtension;
  }

  public final V3Extension getExtension()
  {
    return extension;
  }

  public final boolean equals(Object obj)
  {
    if (obj instanceof TestletData)
    {
      return objectID.equals(((TestletData)obj).objectID);
    }
    return false;
  }

  public final int hashCode()
  {
    return objectID.hashCode();
  }

}

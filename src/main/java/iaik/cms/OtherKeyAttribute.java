package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * This class represents the otherKeyAttribute type of RecipientKeyIdentifiers:
 *
 * <pre>
 * OtherKeyAttribute ::= SEQUENCE {
 *    keyAttrID OBJECT IDENTIFIER,
 *    keyAttr ANY DEFINED BY keyAttrID OPTIONAL
 * }
 * </pre>
 *
 */
public class OtherKeyAttribute implements ASN1Type {
  /** Factory for creating KeyAttribute objects. */
  private static ClassRegistry registry = new ClassRegistry();

  ObjectID keyAttributeID;
  KeyAttribute keyAttribute;

  /**
   * The KeyAttribute Class is loaded on first use and cached. create and register both pass it as
   * the registry key, so they must resolve the same class.
   */
  static Class keyAttributeClass;
  /**
   * Creates the correct KeyAttribute for the given ObjectID.
   *
   * @param  keyAttrID    the keyAttrID.
   * @return the KeyAttribute described by the given keyAttrID.
   */
  public static KeyAttribute create(ObjectID keyAttrID)
      throws InstantiationException {
      // decode treats an InstantiationException from here as meaning no usable class is registered
      // for keyAttrID.
      return (KeyAttribute)registry.create(keyAttributeClass == null ? keyAttributeClass = loadClass( "iaik.cms.KeyAttribute") : keyAttributeClass, keyAttrID, false);
  }

  /**
   * Register a specific KeyAttribute class for the given ObjectID.
   *
   * @param  keyAttrID       the keyAttrID.
   * @param  clazz        the class implementing the KeyAttribute described
   *                      by the given keyAttrID.
   */
  public static void register(ObjectID keyAttrID, Class clazz) {
      // Registrations are static, so they affect every later decode of an OtherKeyAttribute.
      registry.register(keyAttributeClass == null ? keyAttributeClass = loadClass( "iaik.cms.KeyAttribute") : keyAttributeClass, keyAttrID, clazz);
  }

  /**
   * Default constructor.
   */
  public OtherKeyAttribute() {
  }

  /**
   * Constructor.
   *
   * @param  keyAttrID        the keyAttrID.
   */
  public OtherKeyAttribute(ObjectID keyAttrID) {
    if (keyAttrID == null) {
      throw new IllegalArgumentException("Cannot create OtherKeyAttribute. " +
                                         "Missing keyAttrID!");
    }
    this.keyAttributeID = keyAttrID;
  }

  /**
   * Constructor.
   *
   * @param  keyAttr      the KeyAttribute.
   */
  public OtherKeyAttribute(KeyAttribute keyAttr) {
    this.keyAttribute = keyAttr;
    // keyAttr must not be null; its ID is read before the check, so a null keyAttr fails with
    // NullPointerException.
    keyAttributeID = keyAttr.getKeyAttributeID();
    if (keyAttributeID == null) {
      throw new IllegalArgumentException("Cannot create OtherKeyAttribute. " +
                                         "Missing keyAttrID!");
    }
  }

  /**
   * Constructor.
   *
   * @param  in           the DER-encoded ASN.1 value.
   * @exception CodingException   is thrown if the given ASN.1 object cannot be
   *                              correctly decoded.
   */
  public OtherKeyAttribute(ASN1Object in) throws CodingException {
    decode(in);
  }

  /**
   * Get the KeyAttribute.
   *
   * @return the KeyAttribute.
   */
  public KeyAttribute getKeyAttribute() {
    return keyAttribute;
  }

  /**
   * Get the ObjectID of this OtherKeyAttribute.
   *
   * @return the ObjectID.
   */
  public ObjectID getKeyAttributeID() {
    return keyAttributeID;
  }

  /**
   * Decode the given ASN.1 value.
   *
   * @param  in           the ASN.1 object to decode.
   * @exception CodingException
   */
  public void decode(ASN1Object in) throws CodingException {
    // The cast requires the first component to be an OBJECT IDENTIFIER; anything else fails with
    // ClassCastException, not CodingException.
    keyAttributeID = (ObjectID)in.getComponentAt(0);
    if (keyAttributeID == null) {
      throw new CodingException("Cannot create OtherKeyAttribute. " +
                                "Missing keyAttrID!");
    }

    // The value is decoded only when exactly two components are present; otherwise keyAttribute is
    // left as it was, which is null for a new object.
    if (in.countComponents() == 2) {
      try {
        // try to find a matching KeyAttribute object
        keyAttribute = create(keyAttributeID);
        keyAttribute.decode(in.getComponentAt(1));
      } catch (InstantiationException ex) {
        // could not create the correct KeyAttribute object,
        // create default object
        keyAttribute = new UnknownKeyAttribute(keyAttributeID);
        keyAttribute.decode(in.getComponentAt(1));
      }
    }
  }

  /**
   * Encode this OtherKeyAttribute.
   *
   * @return the ASN.1 object for this OtherKeyAttribute.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE out = new SEQUENCE();
    out.addComponent(keyAttributeID);
    // keyAttr is OPTIONAL, so a null attribute writes only the identifier.
    if (keyAttribute != null) {
      out.addComponent(keyAttribute.toASN1Object());
    }
    return out;
  }

  /**
   * Compare with the given Object for equality.
   *
   * @return true if the OtherKeyAttribute is equal to the given Object, false otherwise.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof OtherKeyAttribute) {
      OtherKeyAttribute otherAttr = (OtherKeyAttribute)o;
      // The identifier must be the same for both
      if (keyAttributeID.equals(otherAttr.getKeyAttributeID())) {
        // if the keyAttribute is not set, the other one must not be set
        KeyAttribute otherKeyAttr = otherAttr.getKeyAttribute();
        // Objects are equal only when both values are present and equal, or both are absent; if
        // only one side has a value they are not equal.
        if (keyAttribute != null && otherKeyAttr != null) {
          return otherKeyAttr.equals(keyAttribute);
        }
        else if (keyAttribute == null && otherKeyAttr == null) {
          // both are null
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns a hashcode for this OtherKeyAttribute.
   *
   * @return a hashcode for this OtherKeyAttribute.
   */
  public int hashCode() {
    return (keyAttributeID == null) ? 0 : keyAttributeID.hashCode();
  }

    /**
     * Get a string representation of this object.
     *
     * @return  a string representation of this object.
     */
    public String toString() {
    StringBuffer out = new StringBuffer();
    out.append(keyAttributeID.getName() + "\n");
    if (keyAttribute != null) {
      out.append(keyAttribute);
    }
    return out.toString();

  }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // A missing class becomes an Error, so create and register declare no checked
            // exception for it.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}

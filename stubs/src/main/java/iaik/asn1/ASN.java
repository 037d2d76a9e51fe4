// Stand-in for the third-party ASN.1 library: tag descriptor, type registry and SET OF/SEQUENCE OF helpers.
package iaik.asn1;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ASN implements Cloneable {
  public static final int UNIVERSAL_CLASS = 0x00;
  public static final int APPLICATION = 0x40;
  public static final int CONTEXT_SPECIFIC = 0x80;
  public static final int PRIVATE = 0xC0;

  public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
  public static final ASN INTEGER = new ASN(2, "INTEGER");
  public static final ASN BIT_STRING = new ASN(3, "BIT STRING");
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
  public static final ASN NULL = new ASN(5, "NULL");
  public static final ASN ObjectID = new ASN(6, "OBJECT ID");
  public static final ASN ENUMERATED = new ASN(10, "ENUMERATED");
  public static final ASN UTF8String = new ASN(12, "UTF8String");
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
  public static final ASN SET = new ASN(17, "SET");
  public static final ASN NumericString = new ASN(18, "NumericString");
  public static final ASN PrintableString = new ASN(19, "PrintableString");
  public static final ASN T61String = new ASN(20, "T61String");
  public static final ASN IA5String = new ASN(22, "IA5String");
  public static final ASN UTCTime = new ASN(23, "UTCTime");
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
  public static final ASN VisibleString = new ASN(26, "VisibleString");
  public static final ASN GeneralString = new ASN(27, "GeneralString");
  public static final ASN UniversalString = new ASN(28, "UniversalString");
  public static final ASN BMPString = new ASN(30, "BMPString");
  public static final ASN CON_SPEC = new ASN(0, "CONTEXT SPECIFIC", CONTEXT_SPECIFIC);
  public static final ASN APP = new ASN(0, "APPLICATION", APPLICATION);

  private static final Map<Integer, Class<?>> registry = new HashMap<>();
  private static final ASN[] UNIVERSAL = {BOOLEAN, INTEGER, BIT_STRING, OCTET_STRING, NULL, ObjectID, ENUMERATED,
      UTF8String, SEQUENCE, SET, NumericString, PrintableString, T61String, IA5String, UTCTime, GeneralizedTime,
      VisibleString, GeneralString, UniversalString, BMPString};

  int tag;
  int tagClass;
  String name;

  public ASN(int tag, String name) {
    this(tag, name, UNIVERSAL_CLASS);
  }

  ASN(int tag, String name, int tagClass) {
    this.tag = tag;
    this.name = name;
    this.tagClass = tagClass;
  }

  public int getTag() { return tag; }
  public int getTagClass() { return tagClass; }
  public String getName() { return name; }

  public boolean equals(Object o) {
    return o instanceof ASN && ((ASN) o).tag == tag && ((ASN) o).tagClass == tagClass;
  }

  public int hashCode() { return tagClass << 24 ^ tag; }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  public String toString() {
    return tagClass == UNIVERSAL_CLASS ? name : "[" + tagClassToString(tagClass) + " " + tag + "]";
  }

  public static String tagClassToString(int tagClass) {
    switch (tagClass) {
      case UNIVERSAL_CLASS: return "UNIVERSAL";
      case APPLICATION: return "APPLICATION";
      case CONTEXT_SPECIFIC: return "CONTEXT SPECIFIC";
      case PRIVATE: return "PRIVATE";
      default: return "UNKNOWN";
    }
  }

  static ASN forTag(int tag) {
    for (ASN a : UNIVERSAL) {
      if (a.tag == tag) {
        return a;
      }
    }
    return new ASN(tag, "UNIVERSAL " + tag);
  }

  /** Registers the class that decodes the given universal tag. */
  public static synchronized void register(ASN type, Class<?> cls) {
    registry.put(type.tag, cls);
  }

  /** Creates an empty object for a universal tag (the decoder's factory). */
  static ASN1Object create(int tag) throws CodingException {
    switch (tag) {
      case 1: return new BOOLEAN(false);
      case 2: return new INTEGER();
      case 3: return new BIT_STRING();
      case 4: return new OCTET_STRING();
      case 5: return new NULL();
      case 6: return new ObjectID();
      case 10: return new ENUMERATED();
      case 12: return new UTF8String();
      case 16: return new SEQUENCE();
      case 17: return new SET();
      case 23: return new UTCTime();
      case 24: return new GeneralizedTime();
      case 27: return new GeneralString();
      case 30: return new BMPString();
      case 18: case 19: case 20: case 22: case 26: case 28:
        return new OtherString(tag);
      default:
    }
    Class<?> cls;
    synchronized (ASN.class) {
      cls = registry.get(tag);
    }
    if (cls == null) {
      throw new CodingException("Unknown ASN.1 universal tag " + tag);
    }
    try {
      return (ASN1Object) cls.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new CodingException("Cannot create " + cls.getName() + ": " + e, e);
    }
  }

  /** Creates an object of the given universal type carrying the given value. */
  public static ASN1Object create(ASN type, Object value) throws InstantiationException {
    try {
      ASN1Object o = create(type.tag);
      o.setValue(value);
      return o;
    } catch (CodingException | RuntimeException e) {
      throw new InstantiationException(e.getMessage());
    }
  }

  public static SET createSetOf(Object[] objects) throws CodingException {
    return createSetOf(objects, false);
  }

  public static SET createSetOf(Vector objects) throws CodingException {
    return createSetOf(objects.toArray(), false);
  }

  /**
   * SET OF the given ASN1Types or ASN1Objects; if asked, written sorted by encoding (DER), the order
   * being taken when the SET is encoded, so encode listeners of the components have filled them.
   */
  public static SET createSetOf(Object[] objects, boolean sort) throws CodingException {
    ASN1Object[] items = toObjects(objects);
    SET set = new SET();
    set.sortOnEncode = sort;
    for (ASN1Object o : items) {
      set.addComponent(o);
    }
    return set;
  }

  public static SEQUENCE createSequenceOf(Vector objects) throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (ASN1Object o : toObjects(objects.toArray())) {
      seq.addComponent(o);
    }
    return seq;
  }

  private static ASN1Object[] toObjects(Object[] objects) throws CodingException {
    ASN1Object[] r = new ASN1Object[objects == null ? 0 : objects.length];
    for (int i = 0; i < r.length; i++) {
      Object o = objects[i];
      r[i] = o instanceof ASN1Type ? ((ASN1Type) o).toASN1Object() : (ASN1Object) o;
    }
    return r;
  }

  /** Decodes each component of a SEQUENCE OF / SET OF into a new instance of the given ASN1Type class. */
  public static Object[] parseSequenceOf(ASN1Object obj, Class cls) throws CodingException {
    if (!(obj instanceof ConstructedType)) {
      throw new CodingException("SEQUENCE OF / SET OF expected, found " + (obj == null ? null : obj.getAsnType()));
    }
    int n = obj.countComponents();
    Object[] r = (Object[]) java.lang.reflect.Array.newInstance(cls, n);
    for (int i = 0; i < n; i++) {
      try {
        java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
        c.setAccessible(true);
        ASN1Type t = (ASN1Type) c.newInstance();
        t.decode(obj.getComponentAt(i));
        r[i] = t;
      } catch (ReflectiveOperationException e) {
        throw new CodingException("Cannot create " + cls.getName() + ": " + e, e);
      }
    }
    return r;
  }
}

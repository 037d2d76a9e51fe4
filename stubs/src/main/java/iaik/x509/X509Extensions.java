// Stand-in for the third-party X.509 library: a list of extensions (RFC 5280 Extensions) kept as
// identifier -> DER-encoded value, split by criticality, with a registry of implementation classes
// that turns a stored value into its extension object. Own code written from its callers.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.CertificateIssuer;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.DeltaCRLIndicator;
import iaik.x509.extensions.ErrorExtension;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.FreshestCRL;
import iaik.x509.extensions.HoldInstructionCode;
import iaik.x509.extensions.InvalidityDate;
import iaik.x509.extensions.IssuerAltName;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.PrivateKeyUsagePeriod;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.qualified.QCStatements;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class X509Extensions {

  private static final Hashtable<ObjectID, Class<?>> implementations = new Hashtable<>();

  static {
    register(AuthorityKeyIdentifier.oid, AuthorityKeyIdentifier.class);
    register(BasicConstraints.oid, BasicConstraints.class);
    register(CRLDistributionPoints.oid, CRLDistributionPoints.class);
    register(CRLNumber.oid, CRLNumber.class);
    register(CertificateIssuer.oid, CertificateIssuer.class);
    register(CertificatePolicies.oid, CertificatePolicies.class);
    register(DeltaCRLIndicator.oid, DeltaCRLIndicator.class);
    register(ExtendedKeyUsage.oid, ExtendedKeyUsage.class);
    register(FreshestCRL.oid, FreshestCRL.class);
    register(HoldInstructionCode.oid, HoldInstructionCode.class);
    register(InvalidityDate.oid, InvalidityDate.class);
    register(IssuerAltName.oid, IssuerAltName.class);
    register(IssuingDistributionPoint.oid, IssuingDistributionPoint.class);
    register(KeyUsage.oid, KeyUsage.class);
    register(NameConstraints.oid, NameConstraints.class);
    register(PolicyConstraints.oid, PolicyConstraints.class);
    register(PolicyMappings.oid, PolicyMappings.class);
    register(PrivateKeyUsagePeriod.oid, PrivateKeyUsagePeriod.class);
    register(ReasonCode.oid, ReasonCode.class);
    register(SubjectAltName.oid, SubjectAltName.class);
    register(SubjectKeyIdentifier.oid, SubjectKeyIdentifier.class);
    register(NetscapeCertType.oid, NetscapeCertType.class);
    register(QCStatements.oid, QCStatements.class);
  }

  /** ObjectID -> byte[] (DER encoding of the extension value). */
  protected Hashtable critical_extensions = new Hashtable();
  protected Hashtable noncritical_extensions = new Hashtable();
  /** Order in which the extensions were read or added; encoding follows it. */
  private final Vector<ObjectID> order = new Vector<>();

  /** Registers the class that implements the extension with the given identifier. */
  public static void register(ObjectID oid, Class cls) {
    implementations.put(oid, cls);
  }

  /** A new, uninitialised extension object of the class registered for the identifier. */
  public static V3Extension create(ObjectID oid) throws InstantiationException {
    Class<?> cls = implementations.get(oid);
    if (cls == null) {
      throw new InstantiationException("No implementation registered for " + oid.getID());
    }
    try {
      return (V3Extension) cls.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new InstantiationException("Cannot create " + cls.getName() + ": " + e);
    }
  }

  public X509Extensions() { }

  /** Reads a SEQUENCE OF Extension. */
  public X509Extensions(ASN1Object extensions) throws X509ExtensionException {
    try {
      for (int i = 0; i < extensions.countComponents(); i++) {
        ASN1Object ext = extensions.getComponentAt(i);
        ObjectID oid = (ObjectID) ext.getComponentAt(0);
        boolean crit = false;
        int v = 1;
        if (ext.countComponents() == 3) {
          crit = ((Boolean) ext.getComponentAt(1).getValue()).booleanValue();
          v = 2;
        }
        put(oid, crit, (byte[]) ext.getComponentAt(v).getValue());
      }
    } catch (CodingException | ClassCastException e) {
      throw new X509ExtensionException("Invalid extensions: " + e.getMessage());
    }
  }

  /** Stores an extension value given as its DER encoding. */
  void put(ObjectID oid, boolean crit, byte[] value) {
    removeExtension(oid);
    (crit ? critical_extensions : noncritical_extensions).put(oid, value);
    order.addElement(oid);
  }

  /**
   * Adds the extension, replacing one with the same identifier.
   * @return true if an extension with this identifier was already there
   */
  public boolean addExtension(V3Extension extension) throws X509ExtensionException {
    byte[] value = DerCoder.encode(extension.toASN1Object());
    ObjectID oid = extension.getObjectID();
    boolean had = hasExtension(oid);
    (extension.isCritical() ? critical_extensions : noncritical_extensions).put(oid, value);
    (extension.isCritical() ? noncritical_extensions : critical_extensions).remove(oid);
    if (!had) {
      order.addElement(oid);
    }
    return had;
  }

  /** @return true if the extension was there */
  public boolean removeExtension(ObjectID oid) {
    boolean had = critical_extensions.remove(oid) != null | noncritical_extensions.remove(oid) != null;
    order.removeElement(oid);
    return had;
  }

  public void removeAllExtensions() {
    critical_extensions.clear();
    noncritical_extensions.clear();
    order.clear();
  }

  public boolean hasExtension(ObjectID oid) {
    return critical_extensions.containsKey(oid) || noncritical_extensions.containsKey(oid);
  }

  public boolean hasExtensions() {
    return countExtensions() > 0;
  }

  public int countExtensions() {
    return critical_extensions.size() + noncritical_extensions.size();
  }

  public boolean isCritical(ObjectID oid) {
    return critical_extensions.containsKey(oid);
  }

  /** The identifiers in their order, including any a subclass stored directly. */
  Vector<ObjectID> oids() {
    Vector<ObjectID> all = new Vector<>();
    for (ObjectID oid : order) {
      if (hasExtension(oid)) {
        all.addElement(oid);
      }
    }
    for (Hashtable<?, ?> t : new Hashtable<?, ?>[] {critical_extensions, noncritical_extensions}) {
      for (Object k : t.keySet()) {
        if (!all.contains(k)) {
          all.addElement((ObjectID) k);
        }
      }
    }
    return all;
  }

  /** The DER encoding of the value, or null. */
  public byte[] getRawExtensionValue(ObjectID oid) {
    byte[] v = (byte[]) critical_extensions.get(oid);
    return v != null ? v : (byte[]) noncritical_extensions.get(oid);
  }

  /**
   * The extension object for the identifier, initialised from its value; an UnknownExtension if
   * no class is registered; null if absent.
   */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    byte[] value = getRawExtensionValue(oid);
    if (value == null) {
      return null;
    }
    boolean crit = isCritical(oid);
    V3Extension ext;
    try {
      ext = create(oid);
    } catch (InstantiationException e) {
      ext = new UnknownExtension(oid);
    }
    ext.setCritical(crit);
    try {
      ext.init(DerCoder.decode(value));
    } catch (X509ExtensionException | CodingException | RuntimeException e) {
      throw new X509ExtensionInitException(oid, crit, e.toString());
    }
    return ext;
  }

  /**
   * All extensions, each as its extension object; one that fails to initialise is listed as an
   * ErrorExtension. Null when there are none.
   */
  public Enumeration listExtensions() {
    if (!hasExtensions()) {
      return null;
    }
    Vector<V3Extension> list = new Vector<>();
    for (ObjectID oid : oids()) {
      try {
        list.addElement(getExtension(oid));
      } catch (X509ExtensionInitException e) {
        list.addElement(new ErrorExtension(oid, isCritical(oid), e.getMessage()));
      }
    }
    return list.elements();
  }

  /** The extension value wrapped in its OCTET STRING (as in the JCA), or null. */
  public byte[] getExtensionValue(String oid) {
    byte[] v = getRawExtensionValue(ObjectID.getObjectID(oid));
    return v == null ? null : DerCoder.encode(new OCTET_STRING(v));
  }

  public Set<String> getCriticalExtensionOIDs() {
    return ids(critical_extensions);
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return ids(noncritical_extensions);
  }

  private static Set<String> ids(Hashtable<?, ?> table) {
    Set<String> s = new HashSet<>();
    for (Object k : table.keySet()) {
      s.add(((ObjectID) k).getID());
    }
    return s;
  }

  /** True if a critical extension has no registered implementation. */
  public boolean hasUnsupportedCriticalExtension() {
    for (Object k : critical_extensions.keySet()) {
      if (!implementations.containsKey(k)) {
        return true;
      }
    }
    return false;
  }

  /** The SEQUENCE OF Extension. */
  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    for (ObjectID oid : oids()) {
      SEQUENCE ext = new SEQUENCE();
      ext.addComponent(oid);
      if (isCritical(oid)) {
        ext.addComponent(new BOOLEAN(true));
      }
      ext.addComponent(new OCTET_STRING(getRawExtensionValue(oid)));
      seq.addComponent(ext);
    }
    return seq;
  }
}

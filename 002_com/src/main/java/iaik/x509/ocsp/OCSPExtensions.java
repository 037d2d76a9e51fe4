package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.InternalErrorException;
import iaik.x509.UnknownExtension;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import iaik.x509.ocsp.extensions.AcceptableResponses;
import iaik.x509.ocsp.extensions.ArchiveCutoff;
import iaik.x509.ocsp.extensions.CrlID;
import iaik.x509.ocsp.extensions.Nonce;
import iaik.x509.ocsp.extensions.ServiceLocator;

import java.util.Enumeration;

/**
 * This class represents a list of OCSP extensions.
 * 
 */
public class OCSPExtensions extends X509Extensions {

  static {
    // register all extensions here
    register(AcceptableResponses.oid,AcceptableResponses.class);
    register(ArchiveCutoff.oid,ArchiveCutoff.class);
    register(CrlID.oid,CrlID.class);
    register(Nonce.oid,Nonce.class);
    register(ServiceLocator.oid,ServiceLocator.class);
  }

  /**
   * Default constructor to create an empty OCSP Extensions object.
   */
  public OCSPExtensions() { }
  
  /**
   * Constructs the Extensions object from ASN.1.
   * 
   * @param extensions ASN1Object the Extensions object in ASN.1
   * @throws X509ExtensionException if the extensions object could not be decoded successfully
   */
  public OCSPExtensions (ASN1Object extensions) throws X509ExtensionException {
    super(extensions);
  }

  /**
   * Return the specific OCSP extension identified by the given <code>oid</code> from the extensions list.
   *
   * @param oid the ObjectID of the extension
   * @return the V3Extension if present and successfully initialized; null otherwise.
   * @throws X509ExtensionInitException if initialization fails.
   */
  @Override
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    byte[] bytes = (byte[]) critical_extensions.get(oid);
    // The critical table is checked first, so an OID found there is reported as critical.
    boolean critical = true;
    if (bytes == null) {
      bytes = (byte[]) noncritical_extensions.get(oid);
      if (bytes == null) {
        return null;
      }
      critical = false;
    }
    V3Extension ext = null;
    try {
      // An OID with no registered class still yields an extension object, as an UnknownExtension,
      // so callers never get null for a present entry.
      ext = create(oid);
    } catch (InstantiationException ex) {
      ext = new UnknownExtension(oid);
    }
    ext.setCritical(critical);
    try {
      // The Nonce value is not DER-decoded like the others; the stored bytes are wrapped in a new
      // OCTET STRING before init, matching how toASN1Object writes Nonce back out.
      if (oid.equals(Nonce.oid)) {
        ext.init(new OCTET_STRING(bytes));
      } else {
        ext.init(DerCoder.decode(bytes));
      }
    } catch (X509ExtensionException ex) {
      // Both failure kinds are reported as one init exception that carries the OID and its
      // criticality.
      throw new X509ExtensionInitException(oid, critical, ex.toString());
    } catch (CodingException ex) {
      throw new X509ExtensionInitException(oid, critical, ex.toString());
    }
    return ext;
  }

  /**
   * Get the ASN.1 representation of this Extensions object.
   *
   * @return the ASN.1 representation of this Extensions as an ASN1Object.
   * @exception X509ExtensionException if the extensions could not be generated.
   */
  @Override
  public ASN1Object toASN1Object() throws X509ExtensionException {

    ASN1Object seq = new SEQUENCE();
    SEQUENCE seq1 = null;

    // All critical entries are written before the non-critical ones. Within each group the order
    // follows key enumeration.
    Enumeration enumeration = critical_extensions.keys();

    while (enumeration.hasMoreElements()) {
      seq1 = new SEQUENCE();
      ObjectID oid = (ObjectID)enumeration.nextElement();
      seq1.addComponent(oid);
      seq1.addComponent(new BOOLEAN(true));

      // get the encoding of the extension
      byte[] encoding = (byte[]) critical_extensions.get(oid);
      if (encoding == null) {
        throw new InternalErrorException("Extension value = null!");
      }
      // For a Nonce, the stored bytes are decoded and placed directly as the extension value
      // instead of being wrapped in an OCTET STRING. If they do not decode, encoding fails.
      if (oid.equals(Nonce.oid)) {
        try {
          seq1.addComponent(DerCoder.decode(encoding));
        } catch (CodingException ex) {
          throw new X509ExtensionException(
              "Cannot add Nonce extension: Invalid Encoding: " + ex.getMessage());
        }
      } else {
        seq1.addComponent(new OCTET_STRING(encoding));
      }
      ((SEQUENCE)seq).addComponent(seq1);

    }

    enumeration = noncritical_extensions.keys();

    while (enumeration.hasMoreElements()) {
      seq1 = new SEQUENCE();
      ObjectID oid = (ObjectID)enumeration.nextElement();
      // No BOOLEAN is added here, because DER omits the critical flag when it has its default
      // value FALSE.
      seq1.addComponent(oid);

      // get the encoding of the extension
      byte[] encoding = (byte[]) noncritical_extensions.get(oid);
      if (encoding == null) {
        throw new InternalErrorException("Extension value = null!");
      }
      if (oid.equals(Nonce.oid)) {
        try {
          seq1.addComponent(DerCoder.decode(encoding));
        } catch (CodingException ex) {
          throw new X509ExtensionException(
              "Cannot add Nonce extension: Invalid Encoding: " + ex.getMessage());
        }
      } else {
        seq1.addComponent(new OCTET_STRING(encoding));
      }
      ((SEQUENCE)seq).addComponent(seq1);
    }
    // With no extensions stored, this is an empty SEQUENCE.
    return seq;
  }

}

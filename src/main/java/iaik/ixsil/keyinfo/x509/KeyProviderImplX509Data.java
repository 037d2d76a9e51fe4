/*
 * Turns the X509Data children of a signature KeyInfo into Java objects (certificates, CRLs, and
 * issuer-serial, SKI and subject-name hints), writes them back as DOM elements, and picks the key
 * that verifies the signature. Each X509Data element becomes one X509Data object in x509Data_, and
 * its hints keep the order of the XML children. getVerifierKey pools the hints of all stored
 * X509Data objects and hands every certificate and CRL to a trust manager. That trust manager is
 * either set beforehand or loaded from the key-manager properties on first use. It then returns
 * the public key of the first trusted candidate. Writing elements needs the constructor that takes
 * the owner Document.
 */
package iaik.ixsil.keyinfo.x509;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.BOOLEAN;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.ixsil.core.UriResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * One instance holds the hints of any number of X509Data elements belonging to a single KeyInfo.
 */
public class KeyProviderImplX509Data
    implements KeyProviderInterface {

    /**
     * Certificate type passed to CertificateFactory.getInstance when decoding both certificates
     * and CRLs.
     */
    protected static final String JCA_CERTTYPE_X509_ = "X.509";

    /**
     * X509Data objects in KeyInfo order. setKeyInfoSubelements and insertX509DataAt fill it, and
     * getKeyInfoSubelements and getVerifierKey read it.
     */
    protected Vector x509Data_;

    /**
     * Owner document for every element the create methods build; it is null when the no-argument
     * constructor was used.
     */
    protected Document signatureDOMDoc_;
    /**
     * Stays null until setTrustManager is called or getVerifierKey loads the configured default.
     * Once set, it receives the certificates and CRLs of every later getVerifierKey call.
     */
    protected X509TrustManagerInterface trustManager_;

    /**
     * Leaves the signature document unset, so this instance can parse and resolve hints, but
     * getKeyInfoSubelements throws KeyProvider.12.
     */
    public KeyProviderImplX509Data() {
        x509Data_ = new Vector();
    }

    public KeyProviderImplX509Data(Document signatureDOMDoc) {
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
        x509Data_ = new Vector();
        signatureDOMDoc_ = signatureDOMDoc;
    }

    /** Sets the signature trust manager
     * @param trustManager the trust manager component
     */
    public void setTrustManager(X509TrustManagerInterface trustManager) {
        Utils.checkArgForNull(trustManager, "trustManager");
        trustManager_ = trustManager;
    }

    /** Parses a list of elements as subelements of a keyinfo element.
     * @param x509DataElements The list of subelementes of the keyinfo element
     * @throws KeyProviderException if unable to parse a KeyInfo subelement
     */
    public void setKeyInfoSubelements(Element[] x509DataElements)
        throws KeyProviderException {
        // Each array entry yields exactly one X509Data object appended to x509Data_. A second call
        // therefore adds to the hints already parsed rather than replacing them.
        Utils.checkArgForNull(x509DataElements, "x509DataElements");
        for (int i = 0; i < x509DataElements.length; i++) {
            NodeList x509DataChildren = x509DataElements[i].getChildNodes();
            X509Data x509Data = new X509Data();
            int j = 0;
            // position of the next hint; advances for every child element
            int hintIndex = 0;
            Element x509DataChildElem = null;
            // Walks the child list with index j. The inner loop skips text, comment and other
            // non-element nodes, one element is handled per pass, and the trailing scan moves j to
            // the next element or ends the loop at the last child.
            while (true) {
                // find the next element node
                while (x509DataChildren.item(j).getNodeType() != Node.ELEMENT_NODE) {
                    j += 1;
                }
                x509DataChildElem = (Element)x509DataChildren.item(j);
                // Matching uses the namespace plus the local name. An unknown element, or one with
                // a known name in another namespace, matches none of the five flags and is skipped
                // without error.
                boolean x509CRLElemFlag = DOMUtils.
                    checkExpandedElementName(x509DataChildElem,
                                             "http://www.w3.org/2000/09/xmldsig#",
                                             "X509CRL");
                boolean x509CertificateElemFlag = DOMUtils.
                    checkExpandedElementName(x509DataChildElem,
                                             "http://www.w3.org/2000/09/xmldsig#",
                                             "X509Certificate");
                boolean x509IssuerSerialElemFlag = DOMUtils.
                    checkExpandedElementName(x509DataChildElem,
                                             "http://www.w3.org/2000/09/xmldsig#",
                                             "X509IssuerSerial");
                boolean x509SKIElemFlag = DOMUtils.
                    checkExpandedElementName(x509DataChildElem,
                                             "http://www.w3.org/2000/09/xmldsig#",
                                             "X509SKI");
                boolean x509SubjectNameElemFlag = DOMUtils.
                    checkExpandedElementName(x509DataChildElem,
                                             "http://www.w3.org/2000/09/xmldsig#",
                                             "X509SubjectName");
                // X509 hint
                if (x509CRLElemFlag) {
                    x509Data.insertHintAt(parseX509CRL(x509DataChildElem),
                                          hintIndex);
                } else if (x509CertificateElemFlag) {
                    x509Data.insertHintAt(parseX509Certificate(x509DataChildElem),
                                          hintIndex);
                } else if (x509IssuerSerialElemFlag) {
                    x509Data.insertHintAt(parseX509IssuerSerial(x509DataChildElem),
                                          hintIndex);
                } else if (x509SKIElemFlag) {
                    x509Data.insertHintAt(parseX509SKI(x509DataChildElem),
                                          hintIndex);
                } else if (x509SubjectNameElemFlag) {
                    x509Data.insertHintAt(parseX509SubjectName(x509DataChildElem),
                                          hintIndex);
                }
                // This also advances for a skipped element. For children X509Certificate, unknown,
                // X509SKI, insertHintAt therefore receives indexes 0 and 2.
                hintIndex++;
                // check for more children
                boolean noMoreChildElements = true;
                // The bound getLength() - 1 keeps item(j) inside the list. If only non-element
                // nodes follow, noMoreChildElements stays true and this X509Data is finished.
                while (j < x509DataChildren.getLength() - 1) {
                    j += 1;
                    if (x509DataChildren.item(j).getNodeType() == Node.ELEMENT_NODE) {
                        noMoreChildElements = false;
                        break;
                    }
                }
                if (noMoreChildElements) {
                    break;
                }
            }
            x509Data_.add(x509Data);
        }
    }

    /** Returns the list of elements representing the keyinfo subelements of
     * this KeyInfo keyProvider.
     * @return the list of Elements representing keyinfo subelements holded
     * by this keyprovider, or null if there aren't
     * @throws KeyProviderException if the inner Document of this KeyProvider
     * has not been set, or if unable to create the required KeyInfo subelements
     */
    public Element[] getKeyInfoSubelements()
        throws KeyProviderException {
        // No element can be created without an owner document, so this check comes before any
        // other work.
        if (signatureDOMDoc_ == null) {
            throw new KeyProviderException("KeyProvider.12");
        }
        // check if there are any subelements to return
        if (x509Data_.size() == 0) {
            return null;
        }
        Element[] x509DataElements =
            new Element[x509Data_.size()];
        for (int i = 0; i < x509Data_.size(); i++) {
            // The qualified name is the configured prefix concatenated with the local name, so a
            // prefix of "dsig:" gives "dsig:X509Data". Any colon must be part of the property
            // value itself.
            Element x509DataElem =
                signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                        "X509Data");
            X509Data x509Data = (X509Data)x509Data_.elementAt(i);
            for (int j = 0; j < x509Data.getHintNumber(); j++) {
                Object cert = x509Data.getHintAt(j);
                Element x509DOMElem;
                // X509CRL is tested first, then the certificate and reference hint classes. Any
                // other object in a hint list stops serialization with an unchecked
                // IXSILRuntimeException.
                if (cert instanceof X509CRL) {
                    x509DOMElem = createX509CRLDOMElem((X509CRL)cert);
                } else if (cert instanceof X509Certificate) {
                    x509DOMElem = createX509CertificateDOMElem(
                                      (X509Certificate) cert);
                } else if (cert instanceof X509SKI) {
                    x509DOMElem = createX509SKIDOMElem((X509SKI) cert);
                } else if (cert instanceof X509IssuerSerial) {
                    x509DOMElem = createX509IssuerSerialDOMElem(
                                      (X509IssuerSerial) cert);
                } else if (cert instanceof X509SubjectName) {
                    x509DOMElem = createX509SubjectNameDOMElem(
                                      (X509SubjectName) cert);
                } else {
                    throw new IXSILRuntimeException("IXSILRuntime.01");
                }
                x509DataElem.appendChild(x509DOMElem);
            }
            x509DataElements[i] = x509DataElem;
        }
        return x509DataElements;
    }

    /** Gets the key used for verifying the signature
     * @return the verification key as specified into the content of the KeyInfo
     * element of this signature keyProvider.
     * @throws KeyProviderException if unable to get the verification key
     */
    public Key getVerifierKey()
        throws KeyProviderException {
        // if there is no trustManager specified, the default implementation
        // configured in the key manager properties will be used.
        if (trustManager_ == null) {
            // The class named by the key-manager property is created through its no-argument
            // constructor. Any exception while loading, instantiating or casting it is reported as
            // KeyProvider.05.
            try {
              trustManager_ =
                  (X509TrustManagerInterface)IXSILInit.forName(IXSILInit.
                      getKeyManagerProperty("KeyProviderImplX509Data.X509TrustManagerDefaultImplementingClass")).newInstance();
            } catch (Exception ex) {
              throw new KeyProviderException("KeyProvider.05", ex);
            }
        }
        // sort the hints of all X509Data elements into certificates, CRLs
        // and other hints
        Vector x509CertWithHints = new Vector();
        Vector x509CRLWithHints = new Vector();
        Vector x509OtherHints = new Vector();

        for (int i = 0; i < x509Data_.size(); i++) {
            X509Data x509Data = (X509Data) x509Data_.get(i);
            for (int j = 0; j < x509Data.getHintNumber(); j++) {
                Object hint = x509Data.getHintAt(j);
                if (hint instanceof X509CRL) {
                    x509CRLWithHints.add(hint);
                } else if (hint instanceof X509Certificate) {
                    x509CertWithHints.add(hint);
                } else {
                    x509OtherHints.add(hint);
                }
            }
        }
        try {
          X509Certificate[] cerStore = new X509Certificate[x509CertWithHints.size()];
          for (int l = 0; l < cerStore.length; l++) {
            cerStore[l] = (X509Certificate)x509CertWithHints.get(l);
          }
          // All certificates and CRLs are handed to the trust manager before the first isTrusted
          // call, so they are already present when the candidates are checked.
          trustManager_.putCertificates(cerStore);
          for (Enumeration crlEnum = x509CRLWithHints.elements(); crlEnum.hasMoreElements(); ) {
            trustManager_.putCRL((X509CRL)crlEnum.nextElement());
            System.err.println("Added CRL");
          }

          int i = 0;
          // Certificates are tried in document order, and the first trusted candidate wins. A lone
          // certificate is always a candidate. In a longer list only those accepted by
          // isEndEntityCertificate are, so a certificate judged to be an issuer is never returned
          // here even if trusted.
          for (i = 0; i < cerStore.length; i++) {

            if (cerStore.length == 1 ||
                isEndEntityCertificate(cerStore[i], cerStore)) {
              if (trustManager_.isTrusted(cerStore[i])) {
                return cerStore[i].getPublicKey();
              }
            }
          }
          // Reference hints are consulted only when no embedded certificate produced a key. Each
          // hint is resolved through the trust manager's lookup methods and must itself pass
          // isTrusted.
          for (i = 0; i < x509OtherHints.size(); i++) {
            Object o = x509OtherHints.get(i);
            if (o instanceof X509SKI) {
              X509Certificate cert = trustManager_.getCertificate( ((X509SKI)o).getSKIValue());
              if (cert != null) {
                if (trustManager_.isTrusted(cert)) {
                  return cert.getPublicKey();
                }
              }
            }
            else if (o instanceof X509IssuerSerial) {
              X509Certificate cert = trustManager_.getCertificate(((
                  X509IssuerSerial) o).getIssuerName(),
                                                                  ((
                  X509IssuerSerial) o).getSerialNumber());
              if (cert != null) {
                if (trustManager_.isTrusted(cert)) {
                  return cert.getPublicKey();
                }
              }
            }
            else if (o instanceof X509SubjectName) {
              // A lookup that returns null or several certificates falls through to the next hint.
              X509Certificate[] certs = trustManager_.getCertificates( ((
                  X509SubjectName) o).getSubjectName());
              // only an unambiguous subject name is accepted
              if (certs != null && certs.length == 1) {
                if (trustManager_.isTrusted(certs[0])) {
                  return certs[0].getPublicKey();
                }
              }

            }
          }
        } catch (Exception ex) {
          // The try covers putCertificates, putCRL, isTrusted, the lookups and
          // isEndEntityCertificate. A KeyProviderException from isEndEntityCertificate is
          // therefore wrapped again as KeyProvider.15, and no later candidate is tried.
          throw new KeyProviderException("KeyProvider.15", ex);
        }
        // Reached when nothing yielded a trusted certificate, including the case of no hints at
        // all.
        throw new KeyProviderException("KeyProvider.13", new Object [] {"X509Data"});
    }


    /** Inserts an X509Data KeyInfo subelement at the specified position in this
     * KeyInfo signature keyProvider.
     * @param x509Data the X509Data subelement to be inserted
     * @param index the position in this keyprovider list of this X509Data
     * element
     * @return the X509Data element inserted into the list of X509Data elements,
     * or null if the given index is out of range.
     * @throws KeyProviderException if an empty X509Data element is given
     */
    public X509Data insertX509DataAt(X509Data x509Data, int index)
        throws KeyProviderException {
        Utils.checkArgForNull(x509Data, "data");
        // An index equal to size is allowed and appends. The range check runs before the empty
        // check, so an out-of-range index returns null even for an X509Data without hints.
        if ((index < 0) || (index > x509Data_.size())) {
            return null;
        }
        if (x509Data.getHintNumber() == 0) {
            throw new KeyProviderException("KeyProvider.14");
        }
        x509Data_.insertElementAt(x509Data, index);
        return x509Data;
    }

    /** Gets the X509Data KeyInfo subelement at position index
     * @param index the position of the searched X509Data KeyInfo subelement
     * @return the found X509Data KeyInfo subelement using the given index, or
     * null if the given index is out of range
     */
    public X509Data getX509DataAt(int index) {
        // Unlike insertion, an index equal to size is out of range here.
        if ((index < 0) || (index >= x509Data_.size())) {
            return null;
        }
        return (X509Data) x509Data_.elementAt(index);
    }

    /** Removes the X509Data KeyInfo subelement at position index (if any)
     * @param index the position of the X509Data KeyInfo subelement to be removed
     * @return the removed X509Data KeyInfo subelement using the given index, or
     * null if the given index is out of range.
     */
    public X509Data removeX509DataAt(int index) {
        if ((index < 0) || (index >= x509Data_.size())) {
            return null;
        }
        X509Data x509Data = (X509Data) x509Data_.elementAt(index);
        x509Data_.removeElementAt(index);
        return x509Data;
    }

    /** @return the number of X509Data subelements of this KeyInfo keyProvider
     */
    public int getX509DataNumber() {
        return x509Data_.size();
    }

    /** Sets the resolver parameters to be passed to the URI resolvers
     * @param parameters the parameters struct
     */
    public void setUriResolverParameters(UriResolverParameters parameters) {

    }

    /***********************************************************************
     * XML to object representation
     */

    protected X509CRL parseX509CRL(Element x509CRLElem)
        throws KeyProviderException {
        try {
            // Only the element's first child is read and it must be a Text node. Its characters
            // become ISO-8859-1 bytes before Base64 decoding. A missing first child or a comment
            // in that position throws, and the error is reported as KeyProvider.06.
            byte [] derX509CRL = Utils.base64Decode(((Text) x509CRLElem.getFirstChild()).
                                                    getNodeValue().getBytes(IXSILConstants.
                JAVA_ENCODING_ISO88591_));
            // The factory is requested from the provider named in this call. If that provider is
            // not installed, getInstance fails and the CRL is reported as unparsable.
            CertificateFactory certFac = CertificateFactory.getInstance(JCA_CERTTYPE_X509_, "IAIK");
            return (X509CRL) certFac.generateCRL(new ByteArrayInputStream(derX509CRL));
        } catch (Exception ex) {
            throw new KeyProviderException("KeyProvider.06", ex);
        }
    }

    protected X509Certificate parseX509Certificate(Element x509CertificateElem)
        throws KeyProviderException {
        try {
            // Same decoding steps as parseX509CRL; every failure here maps to KeyProvider.07.
            byte [] derX509Certificate =
                Utils.base64Decode(((Text) x509CertificateElem.getFirstChild()).getNodeValue().
                                   getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
            CertificateFactory certFac = CertificateFactory.getInstance(JCA_CERTTYPE_X509_, "IAIK");
            return (X509Certificate) certFac.generateCertificate(new
                ByteArrayInputStream(derX509Certificate));
        } catch (Exception ex) {
            throw new KeyProviderException("KeyProvider.07", ex);
        }
    }

    protected X509IssuerSerial parseX509IssuerSerial(Element x509IssuerSerialElem)
        throws KeyProviderException {
        try {
            Element x509IssuerElem = DOMUtils.
                getChildElementByTagNameNS(x509IssuerSerialElem,
                                           "http://www.w3.org/2000/09/xmldsig#",
                                           "X509IssuerName", 1);
            Element x509SerialElem = DOMUtils.
                getChildElementByTagNameNS(x509IssuerSerialElem,
                                           "http://www.w3.org/2000/09/xmldsig#",
                                           "X509SerialNumber", 1);
            // Only the first child node of each element is read. Text interrupted by a comment is
            // cut at the comment.
            Text issuerNameNode = (Text)x509IssuerElem.getFirstChild();
            Text serialNumberNode = (Text)x509SerialElem.getFirstChild();
            //check the x509serialNumber format
            BigInteger sn = null;
            try {
                // BigInteger(String) takes an optional sign and decimal digits only, so "1234"
                // parses while "0x4D2" fails. The serial text is not trimmed, so surrounding
                // whitespace also fails here and gives KeyProvider.11.
                sn = new BigInteger(serialNumberNode.getNodeValue());
            } catch (Exception ex) {
                Object[] params = {"X509IssuerSerial","X509IssuerName and X509SerialNumber"};
                throw new KeyProviderException("KeyProvider.11", params);
            }

            try {
                // Whitespace around the issuer name is removed first. Any exception from the
                // X509IssuerSerial constructor is reported as an unparsable issuer name.
                String in = issuerNameNode.getNodeValue().trim();
                return new X509IssuerSerial(in,sn);

            } catch (Exception ex) {
                Object[] params = {"X509 name","X509IssuerName"};
                throw new KeyProviderException("KeyProvider.11", params);
            }
        } catch (Exception ex) {
            // Rethrowing unchanged keeps the specific KeyProvider.11 messages from being replaced
            // by the generic KeyProvider.08.
            if (ex instanceof KeyProviderException) throw (KeyProviderException)ex;
            throw new KeyProviderException("KeyProvider.08", ex);
        }
    }

    protected X509SKI parseX509SKI(Element x509SKIElem)
        throws KeyProviderException {
        try {
            // The SKI is kept as the raw decoded bytes, which is the form getVerifierKey later
            // passes to the trust manager lookup.
            byte [] skiBytes = Utils.base64Decode(((Text) x509SKIElem.getFirstChild()).getNodeValue().
                                   getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
            return new X509SKI(skiBytes);
        } catch (Exception ex) {
            throw new KeyProviderException("KeyProvider.09", ex);
        }
    }

    protected X509SubjectName parseX509SubjectName(Element
                                                   x509SubjectNameElem)
        throws KeyProviderException {
        try {
            Node subjectNameNode = x509SubjectNameElem.getFirstChild();

            try {
                // Unlike the issuer-serial case, this error keeps the original exception as its
                // cause.
                String sn = subjectNameNode.getNodeValue().trim();
                return new X509SubjectName(sn);
            } catch (Exception ex) {
                Object[] params = {"X509 name","X509SubjectName"};
                throw new KeyProviderException("KeyProvider.11", params, ex);
            }
        } catch (Exception ex) {
            if (ex instanceof KeyProviderException) throw (KeyProviderException)ex;
            throw new KeyProviderException("KeyProvider.10", ex);
        }
    }

    /***********************************************************************
     *  Object to XML representation
     */

    protected Element createX509CRLDOMElem(X509CRL cert) {
        Element x509Elem =
            signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                             IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                             "X509CRL");
        try {
            // Mirrors parseX509CRL: the DER encoding is Base64-encoded and read as ISO-8859-1
            // text. Encoding failures become the unchecked IXSILRuntimeException, which
            // getKeyInfoSubelements does not declare.
            String derCRL = new String(Utils.base64Encode(cert.getEncoded()),
                                       IXSILConstants.JAVA_ENCODING_ISO88591_);
            x509Elem.appendChild(signatureDOMDoc_.createTextNode(derCRL));
            return x509Elem;
        } catch (Exception ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
    }

    protected Element createX509CertificateDOMElem(X509Certificate cert) {
        Element x509Elem =
            signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                             IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                             "X509Certificate");
        try {
            // Same steps as createX509CRLDOMElem, using the certificate's DER encoding.
            String derCertificate =
                new String(Utils.base64Encode(cert.getEncoded()),
                           IXSILConstants.JAVA_ENCODING_ISO88591_);
            x509Elem.appendChild(signatureDOMDoc_.createTextNode(derCertificate));
            return x509Elem;
        } catch (Exception ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
    }

    protected Element createX509SKIDOMElem(X509SKI ski) {
        Element x509Elem =
            signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                             IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                             "X509SKI");
        try {
            // Base64 of the raw SKI bytes, the inverse of parseX509SKI.
            x509Elem.appendChild(signatureDOMDoc_.createTextNode(
                new String(Utils.base64Encode(ski.getSKIValue()),
                           IXSILConstants.JAVA_ENCODING_ISO88591_)));
            return x509Elem;
        } catch (Exception ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
    }

    protected Element createX509IssuerSerialDOMElem(X509IssuerSerial
                                                    x509IssuerSerial) {
        Element x509Elem =
            signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                             IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                             "X509IssuerSerial");

        // The issuer name child is appended before the serial number child, so they appear in that
        // order in the output.
        Element x509IssuerNameElem =
            signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                             IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                             "X509IssuerName");
        x509Elem.appendChild(x509IssuerNameElem);
        x509IssuerNameElem.appendChild(signatureDOMDoc_.createTextNode(
            x509IssuerSerial.getIssuerNameString()));

        Element x509SerialNumberElem =
            signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                             IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                             "X509SerialNumber");
        x509Elem.appendChild(x509SerialNumberElem);
        // BigInteger.toString() gives the decimal form that parseX509IssuerSerial reads back;
        // serial 1234 is written as "1234".
        x509SerialNumberElem.appendChild(signatureDOMDoc_.createTextNode(
            x509IssuerSerial.getSerialNumber().toString()));

        return x509Elem;
    }

    protected Element createX509SubjectNameDOMElem(X509SubjectName
                                                   x509SubjectName) {
        Element x509Elem =
            signatureDOMDoc_.createElementNS("http://www.w3.org/2000/09/xmldsig#",
                                             IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
                                             "X509SubjectName");

        // The name text is written as returned; parseX509SubjectName trims it when reading it
        // back.
        x509Elem.appendChild(signatureDOMDoc_.
                             createTextNode(x509SubjectName.getSubjectNameString()));
        return x509Elem;
    }

	/** Returns true if the given certificate matches the given chain
	* requirements
	*/
    public boolean isEndEntityCertificate(X509Certificate cert,
                                           X509Certificate[] certs) throws KeyProviderException {
      // The first rule that applies decides the answer. Basic constraints are used if present.
      // Otherwise a key-usage bit marking a certificate signer gives false. Otherwise the answer
      // is false if the certificate verifies another entry of certs. Any unexpected exception
      // becomes KeyProvider.19.
      try {
        // test if the basic constraints extension (2.5.29.19) is present
        byte[] encValue = cert.getExtensionValue("2.5.29.19");
        if (encValue != null) {

          ASN1Object value = DerCoder.decode(encValue);

          SEQUENCE basicConstraints;
          if (value instanceof SEQUENCE) {
            basicConstraints = (SEQUENCE)value;
          }
          else {
            basicConstraints = (SEQUENCE) DerCoder.decode(
                (byte[]) value.getValue());
          }

          // if the sequence is empty return true
          if (basicConstraints.countComponents() == 0) {
            return true;
          }

          ASN1Object firstComponent = basicConstraints.getComponentAt(0);
          // A first component that is not a BIT_STRING is cast to BOOLEAN and read as cA: cA true
          // gives false and cA false gives true. Any other type fails the cast and ends in
          // KeyProvider.19. Whenever this extension is present, the later rules never run.
          if (firstComponent.getAsnType().equals(ASN.BIT_STRING)) {
            return true;
          }
          else {
            return ! (Boolean)( (BOOLEAN) firstComponent).getValue();
          }
        }

        // if no result till now check if keyUsage extension (2.5.29.15) is present
        encValue = cert.getExtensionValue("2.5.29.15");
        if (encValue != null) {
          ASN1Object value = DerCoder.decode(encValue);

          BIT_STRING keyUsage;
          if (value instanceof BIT_STRING) {
            keyUsage = (BIT_STRING)value;
          }
          else {
            keyUsage = (BIT_STRING) DerCoder.decode(
                (byte[]) value.getValue());
          }

          String usageStr = keyUsage.getBinaryString();
          // Index 5 of the key usage bit string is keyCertSign. DER drops trailing zero bits, so
          // "1" (digitalSignature only) is shorter than six and passes on, while "000001" returns
          // false.
          if (usageStr.length() >= 6 && usageStr.charAt(5) == '1') {
            return false;
          }
        }

        // lastly take a look at the other certifiates if they are allowed
        // to sign this certificate
        if (certs != null) {
          // A certificate counts as an issuer when an entry names its subject as issuer and that
          // entry's signature verifies with its public key. certs may include cert itself, so a
          // self-signed certificate reaching this loop is reported as not an end entity.
          // getVerifierKey does not call this method for a single certificate.
          for (int i = 0; i < certs.length; i++) {
            if (cert.getSubjectDN().equals(certs[i].getIssuerDN())) {
              try {
                // Only SignatureException is treated as "not signed by this key". Other verify
                // failures, such as an unsupported algorithm or an unusable key, reach the outer
                // catch and become KeyProvider.19.
                certs[i].verify(cert.getPublicKey());
                return false;
              }
              catch (SignatureException ex) {
                // fail -> cert cannot sign certs
              }
            }
          }
        }
      } catch (Exception ex) {
        throw new KeyProviderException("KeyProvider.19",ex);
      }
      // Default when no rule found evidence of an issuer, for example a certificate with neither
      // extension and no certs to compare against.
      return true;
    }
}

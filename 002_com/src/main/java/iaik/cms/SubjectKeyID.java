package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * This class implements the ASN.1 type "SubjectKeyIdentifier".
 * <pre>
 * SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 * It is used as an identifier to mark RecipientInfo or SignerInfo structures within
 * CMS structures.
 *
 * @see CertificateIdentifier
 */
public class SubjectKeyID implements CertificateIdentifier {

    /**
     * Raw identifier bytes, kept by reference; null after the no-argument constructor.
     */
    private byte[] keyIdentifier;

    /**
     * Generate a SubjectKeyID
     */
    public SubjectKeyID() {}

    /**
     * Generate a SubjectKeyID object from the given byte array.
     *
     * @param kidValue value of SubjectKeyIdentifier as byte array.
     */
    public SubjectKeyID(byte[] kidValue)
    {
        keyIdentifier = kidValue;
    }

    /**
     * Create SubjectKeyID object from the given certificate.
     *
     * @param cert X509Certificate
     *
     * @exception X509ExtensionException if creation fails.
     */
    public SubjectKeyID(X509Certificate cert) throws X509ExtensionException
    {
        // Throws if the certificate has no SubjectKeyIdentifier extension.
        loadKeyIdentifier(cert);
    }

    /**
     * Constructor to create SubjectKeyID object from the given ASN object.
     *
     * @param asn ASN.1 structure for SKID decoding.
     *
     * @exception CodingException if decoding fails.
     */
    public SubjectKeyID(ASN1Object asn) throws CodingException
    {
        decode(asn);
    }

    // loads key identifier from given certificate
    private void loadKeyIdentifier(X509Certificate cert) throws X509ExtensionException, IllegalArgumentException
    {
        keyIdentifier = extractKeyIdentifier(cert);
    }

    /**
     * Shared by construction and matching. A missing extension throws here, which identifiesCert
     * turns into false.
     */
    private byte[] extractKeyIdentifier(X509Certificate cert) throws X509ExtensionException {
        SubjectKeyIdentifier skidExtension = (SubjectKeyIdentifier)
                cert.getExtension(SubjectKeyIdentifier.oid);

        if (skidExtension == null) {
            throw new X509ExtensionException("No SubjectKeyIdentifier extension included in given cert!");
        }
        return skidExtension.get();
    }

    /**
     * Returns this SubjectKeyIdentifier as byte array.
     *
     * @return this SubjectKeyIdentifier as byte array.
     */
    public byte[] getKeyIdentifier()
    {
        return keyIdentifier;
    }


    // ---------------- implementation of the ASN1Type interface ---------------------

    /**
     * Set the data from the given ASN.1 object into this object.
     *
     * @param asn ASN.1 structure for SKID decoding.
     *
     * @exception CodingException if decoding fails.
     */
    public void decode(ASN1Object asn) throws CodingException
    {
        keyIdentifier = (byte[])asn.getValue();
    }

    /**
     * Returns the ASN.1 representation of the data in this object.
     *
     * @return the ASN.1 representation of this object
     */
    public ASN1Object toASN1Object()
    {
        ASN1Object retval = null;
        try{
            retval = ASN.create(ASN.OCTET_STRING,keyIdentifier);
        }
        catch(InstantiationException ie){}

        return retval;
    }

    /**
     * Get the type of key identifier.
     *
     * @return 1, the SubjectKeyIdentifier type id.
     */
    public int getKeyIdType()
    {
        // Type id 1 is what SignerInfo maps to version 3 and SignerRecipientIdentifier to [0]
        // tagging.
        return 1;
    }

    /**
     * Returns the name of the containend KeyIdentifier.
     *
     * @return "SubjectKeyIdentifier".
     */
    public String getKeyIdTypeName()
    {
        return "SubjectKeyIdentifier";
    }

    /**
     * Verifies if this SubjectKeyID identifies the given certificate.
     *
     * @param cert certificate to be identified.
     *
     * @return true if this SubjectKeyID identifies the given cert, false otherwise.
     */
    public boolean identifiesCert(X509Certificate cert)
    {
        try {
          byte[] certKeyIdentifier = extractKeyIdentifier(cert);

          // A null identifier on either side never identifies a certificate.
          if ((keyIdentifier==null)||(certKeyIdentifier==null)) {
            return false;
          }

          return CryptoUtils.equalsBlock(keyIdentifier, certKeyIdentifier);
        } catch (X509ExtensionException ex) {
          return false;
        }
    }

    /**
     * Compares two SubjectKeyIDs for equality.
     *
     * @param o object to be compared with <code>this</code>.
     *
     * @return <code>true</code> if this SubjectKeyIdentifier is the same as <code>o</code>,
     * <code>false</code> otherwise.
     */
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        } else {
            byte[] kid = null;

            // Accepts a SubjectKeyID or a certificate SubjectKeyIdentifier extension and compares
            // the bytes. Two null identifiers are equal; exactly one null is not.
            if(o instanceof SubjectKeyID) {
                kid = ((SubjectKeyID)o).getKeyIdentifier();
            }
            else if(o instanceof SubjectKeyIdentifier) {
                kid = ((SubjectKeyIdentifier)o).get();
            }
            else {
                return false;
            }

            if(keyIdentifier == null || kid == null) {
                return (keyIdentifier == null) && (kid == null);
            }
            return CryptoUtils.equalsBlock(keyIdentifier, kid);

        }
    }

    /**
     * Computes the hash code of this SubjectKeyIdentifier.
     *
     * @return this SubjectKeyIdentifier's hash code.
     */
    public int hashCode()
    {
        // The hash is computed over the bytes, consistent with the byte-wise equals.
        return Util.calculateHashCode(keyIdentifier);
    }

    /**
     * Creates a string representation of the contents of this object.
     *
     * @return A string representation of this SubjectKeyID.
     */
    public String toString() {
        return Util.toString(keyIdentifier);
    }
}

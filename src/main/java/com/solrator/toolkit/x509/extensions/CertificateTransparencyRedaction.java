package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.exceptions.EntrustLogicError;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectAltName;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * An instance of a Certificate Transparency Redaction Extension. This type of
 * extension contains a sequence of Integers which represent the number of DNS
 * subdomains to redact from the corresponding entry in the
 * SubjectAltName-Extension. The DNS-Name in the SubjectAltName consists of a
 * String of domains divided by '.'. For example you may have an entry in the
 * SubjectAltName-Extension like "www.secretlink.mydomain2.mydomain3.com". With
 * a redaction of the number "1" assigned to it. The entry would be changed to
 * "(PRIVATE).secretlink.mydomain2.mydomain3.com".
 * <ul>
 * <li>the extension conforms to the ASN.1 definition:
 * <p/>
 * <code><pre>
 *          RedactedLabels ::= SEQUENCE OF INTEGER
 * </pre></code>
 * <p/>
 * </ul>
 * This class does not support changing the existing SubjectAltName-Extension.
 * It only supports a modified copy for the certificate digest that is to be
 * displayed for validation. To use this class instantiate it with a list of the
 * DNS Names and the Redaction for each in a valid format. You can then return a
 * redacted copy of the SubjectAltName using the processRedaction method passing
 * in the original SubjectAltName, a modified copy will be returned. To change
 * the string used to replace redacted domains use the processRedaction(SAN,
 * string) method overload
 */
public class CertificateTransparencyRedaction
    extends V3Extension
{
    /**
     * The ObjectIdentifier of this extension.
     */

    public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.11129.2.4.6", "CertificateTransparencyRedaction");

    /**
     * This stays null after the no-argument constructor until init runs. toASN1Object and
     * processRedaction read it without a check.
     */
    private int[] redactionList;

    /** Token used when null is passed to processRedaction. */
    public static final String REDACTION_TOKEN = "(PRIVATE)";

    /**
     * Creates new Extension instance.
     */
    public CertificateTransparencyRedaction() {
        super();
    }

    /**
     * Constructs a new Instance of this Redaction container
     * @param redactionList
     *            of integer values which must be positive or 0
     */
    public CertificateTransparencyRedaction(int[] redactionList) {
        if (redactionList == null) {
            throw new IllegalArgumentException("The redaction list must be an array of integers with value 0 or more");
        }
        else {
            for (int i = 0; i < redactionList.length; i++) {
                if (redactionList[i] < 0) {
                    throw new IllegalArgumentException(
                            "The redaction list must not contain an integer with value less than 0");
                }
            }
            // The caller's array is kept, not copied, so later changes to it alter this extension.
            this.redactionList = redactionList;
        }
    }

    /**
     * Initializes ASN1 specific parts of this extension.
     * 
     * @param extensionValue
     *            the ASN.1 structure to initialize this object from.
     */
    public void init(ASN1Object extensionValue) throws X509ExtensionException {
        SEQUENCE redactionSequence;
        try {
            redactionSequence = (SEQUENCE) extensionValue;
        }
        catch (Exception e) {
            throw new X509ExtensionException("must ba a SEQUENCE: " + e.getMessage());
        }
        int redactionCount = redactionSequence.countComponents();
        int[] redactions = new int[redactionCount];
        for (int index = 0; index < redactionCount; index++) {
            // Every component must be an INTEGER; anything else fails on this cast.
            INTEGER currentInt = (INTEGER) redactionSequence.getComponentAt(index);
            BigInteger intValue = (BigInteger) currentInt.getValue();
            // compareTo returns -1 only below Integer.MAX_VALUE, so the largest accepted value is
            // 2147483646. Checking before intValue keeps larger values from wrapping.
            if (intValue.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) != -1) {
                throw new X509ExtensionException("The Value of Integer is too large for a redaction");
            }
            int redactionValue = intValue.intValue();
            if (intValue.signum() < 0) {
                throw new X509ExtensionException("The Value of a redaction value cannot be negative");
            }
            else {
                redactions[index] = redactionValue;
            }
        }
        // The list is replaced only after every value passes, so a failed init leaves the previous
        // list in place.
        this.redactionList = redactions;
        return;
    }

    /**
     * Returns the ASN1 representation of this extension.
     * 
     * @return the extension's ASN.1 representation.
     */
    public ASN1Object toASN1Object() throws X509ExtensionException {
        SEQUENCE extension = new SEQUENCE();
        for (int index = 0; index < redactionList.length; index++) {
            INTEGER redactionValue = new INTEGER(redactionList[index]);
            extension.addComponent(redactionValue);
        }
        return extension;
    }

    /**
     * Copies the passed in SubjectAltName and modifies it by redacting the
     * required parts using the Redaction "(PRIVATE)". See
     * processRedaction(SubjectAltName, String) for changes and usage.
     * 
     * @param subjectAltName
     *            to process
     * @return copy of subjectAltName with redactions applied
     */
    public SubjectAltName processRedaction(SubjectAltName subjectAltName) {
        return processRedaction(subjectAltName, REDACTION_TOKEN);
    }

    /**
     * Copies the passed in SubjectAltName and modifies it by redacting the
     * required parts using the redaction String as a replacement. This method
     * does not alter the original SubjectAltName.
     * @param subjectAltName
     *            to process
     * @param redactionreplacement
     *            to change redacted domain names to
     * @return Copy of the subjectAltName with redactions applied
     */
    public SubjectAltName processRedaction(SubjectAltName subjectAltName, String redactionreplacement) {
        // A null replacement falls back to REDACTION_TOKEN through the one-argument overload.
        if (redactionreplacement == null) {
            return processRedaction(subjectAltName);
        }
        else if (subjectAltName != null) {
            // This is the index of the last redaction. The counter stops there, so extra dNSName
            // entries reuse the last count: with {1, 2} and three DNS names the counts are 1, 2,
            // 2. With an empty list this is -1, and no dNSName is redacted.
            int maxRedactions = redactionList.length - 1;
            GeneralNames oldGeneralNames = subjectAltName.getGeneralNames();
            GeneralNames newGeneralNames = new GeneralNames();
            GeneralName currentName;
            int currentRedaction = 0;
            int currentEntryCount = 0;
            Enumeration generalNamesEnumeration = oldGeneralNames.getNames();

            while (generalNamesEnumeration.hasMoreElements()) {
                currentName = (GeneralName) generalNamesEnumeration.nextElement();
                // Null entries and non-DNS names are copied through unchanged and keep their
                // position.
                if (currentName != null) {
                    if (currentName.getType() == GeneralName.dNSName) {
                        int redactions = maxRedactions < 0 ? 0 : redactionList[currentRedaction];
                        currentEntryCount++;
                        Object value = currentName.getName();
                        if (value instanceof String) {
                            String stringValue = (String) value;
                            String redactedValue = redactName(redactions, stringValue, redactionreplacement);
                            // A new GeneralName is built, so the caller's SubjectAltName is left
                            // untouched.
                            currentName = new GeneralName(GeneralName.dNSName, redactedValue);
                            if (currentRedaction < maxRedactions) {
                                currentRedaction++;
                            }
                        }
                        else {
                            throw new EntrustLogicError(
                                    "The DNSName was a format other than String. That was not allowed when this code was written");
                        }
                    }
                }
                newGeneralNames.addName(currentName);
            }
            // This counts only dNSNames. It passes when there are at least as many dNSNames as
            // redaction values: three values and two dNSNames throw, while three values and five
            // dNSNames pass.
            if (currentEntryCount > maxRedactions) {
                return (new SubjectAltName(newGeneralNames));
            }
            else {
                throw new IndexOutOfBoundsException(
                        "There must not be more Integers in the redaction list than DNS-IDs in the SubjectAltName");
            }
        }
        else {
            // A null SubjectAltName is handed back as null.
            return subjectAltName;
        }
    }

    /**
     * Determines the Redacted DNS Name based on the number to redact and the
     * String to use as a replacement.
     * @param number
     *            of segments to mask
     * @param dnsValue
     *            String value of the DNSName
     * @param redaction
     *            the String to use as the redaction
     * @return the newDNSName with redaction added
     */
    String redactName(int number, String dnsValue, String redaction) {
        // Zero leaves the name as it is. Otherwise the first number labels are replaced by one
        // token: "a.b.example.com" with 2 becomes "(PRIVATE).example.com". At least one label must
        // remain, so "a.com" with 2 throws.
        if (number < 1) {
            return dnsValue;
        }
        else {
            if (redaction == null) {
                redaction = REDACTION_TOKEN;
            }
            // split takes a regular expression, hence the escaped dot.
            String[] keys = dnsValue.split("\\.");
            if (number >= keys.length) {
                throw new IllegalArgumentException("Can't redact more than number of domains in the DNS String");
            }
            else {
                StringBuffer redactedValue = new StringBuffer();
                redactedValue.append(redaction + ".");
                for (int index = number; index < keys.length - 1; index++) {
                    redactedValue.append(keys[index]);
                    redactedValue.append(".");
                }
                redactedValue.append(keys[keys.length - 1]);
                return redactedValue.toString();
            }
        }
    }

    /**
     * Returns the internal array itself.
     */
    public int[] getRedactedList() {
        return redactionList;
    }

    /**
     * Returns the extension's object identifier.
     * 
     * @return the object identifier of this extension.
     */
    public ObjectID getObjectID() {
        return oid;
    }

    /**
     * Returns a hash code of this object.
     * 
     * @return a hash code value.
     */
    public int hashCode() {
        return oid.hashCode();
    }

}

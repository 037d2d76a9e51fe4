package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.asn1.structures.DistributionPointName;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * V3 Extension.
 *<pre>
 *  id-ce-issuingDistributionPoint OBJECT IDENTIFIER ::= { id-ce 28 } 
 *
 *  issuingDistributionPoint ::= SEQUENCE { 
 *       distributionPoint          [0] DistributionPointName OPTIONAL,
 *       onlyContainsUserCerts      [1] BOOLEAN DEFAULT FALSE,
 *       onlyContainsCACerts        [2] BOOLEAN DEFAULT FALSE,
 *       onlySomeReasons            [3] ReasonFlags OPTIONAL,
 *       indirectCRL                [4] BOOLEAN DEFAULT FALSE
 *  }
 *</pre>
 */
public class IssuingDistributionPoint extends V3Extension {

    /**
     * Object identifier associated with the IssuingDistributionPoint extension.
     */
    public static final ObjectID oid = new ObjectID("2.5.29.28", "IssuingDistributionPoint");

    /**
     * The DistributionPointName of this extension.
     */
    private DistributionPointName distributionPoint = null;

    /**
     * Specifies whether the CRL contains only user certificates.
     */
    private boolean onlyContainsUserCerts = false;

    /**
     * Specifies whether the CRL contains only CA certificates.
     */
    private boolean onlyContainsCACerts = false;

    /**
     * The ReasonFlags of this extension.
     */
    private int reasons = -1;

    /**
     * Specifies whether the CRL is an indirect CRL.
     */
    private boolean indirectCRL = false;

    /**
     * Returns the object identifier of the IssuingDistributionPoint.
     * 
     * @return The object identifier of the IssuingDistributionPoint.
     */
    public ObjectID getObjectID() {
        return oid;
    }
    
    
    /**
     * 
     * @param extensionValue The DER ASN1Object of the ExtensionValue to initialize this class from.
     * @throws X509ExtensionException
     */
    public void init(ASN1Object extensionValue) throws X509ExtensionException {
        try {
            // Fields are not reset first. A component absent from the value keeps its earlier or
            // default value (false, or -1 for reasons).
            for (int i = 0; i < extensionValue.countComponents(); i++) {
                    
                    ASN1Object tempExtension = extensionValue.getComponentAt(i);

                    // Components are dispatched on their context tag, 0 to 4. Any other tag is
                    // silently ignored.
                    switch(tempExtension.getAsnType().getTag()) {
                        case 0:
                            // contains a DistributionPointName
                            distributionPoint = new DistributionPointName((ASN1Object)(tempExtension.getValue()));
                            break;
                        // Booleans are read from the first content byte, and any non-zero byte
                        // counts as true. An empty value throws ArrayIndexOutOfBoundsException.
                        case 1:
                            // is or is not the DistributionPoint for ONLY user certs
                            onlyContainsUserCerts = 
                            ((((byte[])((ASN1Object)tempExtension.getValue()).getValue())[0] != 0) ? true : false);
                            break;
                        case 2:
                            // is or is not the DistributionPoint for ONLY CA certs
                            onlyContainsCACerts = 
                            ((((byte[])((ASN1Object)tempExtension.getValue()).getValue())[0] != 0) ? true : false);
                            break;
                        // Only the first byte of ReasonFlags is kept, sign-extended to int, so
                        // 0x80 becomes -128. Reason bits beyond the first eight are dropped.
                        case 3:
                            // the list of revocation reasons that may be stored in 
                            // this DistributionPoint
                            Object rv = tempExtension.getValue();
                            reasons = (rv instanceof BIT_STRING)
                                ? (int) (((byte[]) ((BIT_STRING) rv).getValue())[0])
                                : (int) (((byte[]) ((ASN1Object) rv).getValue())[1]);
                            break;
                        case 4:
                            // is or is not an indirect CRL
                            indirectCRL = 
                                ((((byte[])((ASN1Object)tempExtension.getValue()).getValue())[0] != 0) ? true : false);
                            break;
                        default:
                            break;
                    }
                }
        } catch (CodingException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    /**
     * Returns the ExtensionValue of this extension as an ASN.1 object.
     *
     * @return The ASN.1 object representing the value of this extension.
     */
    public ASN1Object toASN1Object() throws X509ExtensionException {
        // bigTrue.toByteArray() gives {0xFF} and bigFalse.toByteArray() gives {0x00}, each a
        // one-byte boolean content.
        BigInteger bigTrue = BigInteger.valueOf(-1);
        BigInteger bigFalse = BigInteger.valueOf(0);
        try {
            ASN1Object extensionValue;
            // Components are added in tag order 0 to 4, matching the SEQUENCE layout.
            extensionValue = new SEQUENCE();
            
            if (distributionPoint != null) {
                ASN1Object temp = distributionPoint.toASN1Object();
                extensionValue.addComponent(new CON_SPEC(0, temp));
            }

            if (onlyContainsUserCerts == true) {
                // Each boolean component is written only when true. The third
                // CON_SPEC argument marks the tag as implicit.
                extensionValue.addComponent(new CON_SPEC(1, 
                                            new OCTET_STRING(bigTrue.toByteArray()), true));
            }

            if (onlyContainsCACerts== true) {
                extensionValue.addComponent(new CON_SPEC(2, 
                                            new OCTET_STRING(bigTrue.toByteArray()), true));
            }

            // reasons is written whenever it is neither zero nor the unset default -1.
            // Only the low eight bits of the int are kept.
            if (reasons != 0 && reasons != -1) {
                byte[] bArray = new byte[1];
                bArray[0] = (byte) reasons;
                // Inside this block, the local BIT_STRING hides the field of the same name.
                BIT_STRING reasons = new BIT_STRING(bArray);
                extensionValue.addComponent(new CON_SPEC(3, reasons));
            }

            if (indirectCRL == true) {
                extensionValue.addComponent(new CON_SPEC(4, 
                                            new OCTET_STRING(bigTrue.toByteArray()), true));
            }
            return extensionValue;
        } catch (CodingException e) {
            throw new X509ExtensionException(e.getMessage());    
        }
    }

    /**
     * Sets the DistributionPoint.
     *
     * @param distributionPoint The DistributionPoint extery.
     */
    public void setDistributionPoint(DistributionPointName distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    /**
     * Returns the DistributionPoint extery.
     *
     * @return The DistributionPoint extery.
     */
    public DistributionPointName getDistributionPoint () {
        return distributionPoint;
    }

    /**
     * Sets the OnlyContainsUserCerts.
     *
     * @param onlyContainsUserCerts The OnlyContainsUserCerts extery.
     */
    public void setOnlyContainsUserCerts(boolean onlyContainsUserCerts) {
        this.onlyContainsUserCerts = onlyContainsUserCerts;
    }

    /**
     * Returns the OnlyContainsUserCerts extery.
     *
     * @return The OnlyContainsUserCerts extery.
     */
    public boolean getOnlyContainsUserCerts () {
        return onlyContainsUserCerts;
    }

    /**
     * Sets the OnlyContainsCACerts.
     *
     * @param onlyContainsCACerts The OnlyContainsCACerts extery.
     */
    public void setOnlyContainsCACerts(boolean onlyContainsCACerts) {
        this.onlyContainsCACerts = onlyContainsCACerts;
    }

    /**
     * Returns the OnlyContainsCACerts extery.
     *
     * @return The OnlyContainsCACerts extery.
     */
    public boolean getOnlyContainsCACerts () {
        return onlyContainsCACerts;
    }

    /**
     * Sets the Reasons.
     *
     * @param reasons The Reasons extery.
     */
    public void setReasons(int reasons) {
        // Only the low eight bits survive encoding. A value of 0 leaves the component out.
        this.reasons = reasons;
    }

    /**
     * Returns the Reasons extery.
     *
     * @return The Reasons extery.
     */
    public int getReasons () {
        return reasons;
    }

    /**
     * Returns the indirectCRL extery.
     *
     * @return The indirectCRL extery.
     */
    public boolean getIndirectCRL () {
        // No setter exists, so this value comes only from init().
        return indirectCRL;
    }

    /**
     * Returns a hash code for this extension.
     *
     * @return a hash code for this extension.
     */
    public int hashCode() {
        return oid.hashCode();
    }

    /**
     * Returns a string representation of this extension.
     *
     * @return a string representation of this extension.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (distributionPoint != null) {
            sb.append(distributionPoint.toString() + "\n");
        }
        sb.append("onlyContainsUserCerts = " + onlyContainsUserCerts + "\n");
        sb.append("onlyContainsCACerts = " + onlyContainsCACerts + "\n");
        // The value prints as a signed int, so a first byte of 0x80 shows as -128.
        sb.append("onlySomeReasons = " + reasons + "\n");
        sb.append("indirectCRL = " + indirectCRL);
        return sb.toString();
    }
}

package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.GeneralSubtree;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.util.Enumeration;

/**
 * A testlet for the SubjectAltName X.509 v3 certificate extension.<br>
 * <br>
 * <code>
 * <pre>
 * id-ce-subjectAltName OBJECT IDENTIFIER ::=  { id-ce 17 }
 *
 * SubjectAltName ::= GeneralNames
 *
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 *
 * GeneralName ::= CHOICE 
 *     {
 *      otherName [0]               OtherName,
 *      rfc822Name [1]              IA5String,
 *      dNSName [2]                 IA5String,
 *      x400Address [3]             ORAddress,
 *      directoryName [4]           Name,
 *      ediPartyName [5]            EDIPartyName,
 *      uniformResourceIdentifier [6]  IA5String,
 *      iPAddress [7]               OCTET STRING,
 *      registeredID [8]            OBJECT IDENTIFIER
 *     }
 *
 * OtherName ::= SEQUENCE
 *     {
 *     type       OBJECT IDENTIFIER,
 *     value      [0] EXPLICIT ANY DEFINED BY type
 *     }
 *
 * EDIPartyName ::= SEQUENCE
 *     {
 *      nameAssigner [0]           DirectoryString OPTIONAL,
 *      partyName    [1]           DirectoryString
 *     }
 * </pre>
 * </code>
 *
 * <b>Note</b>. For internal toolkit use only.
 */
public class SubjectAltNameCertTestlet implements CertTestlet {
    /**
     * Null until notify runs; validate reads it without a null check, so notify must come first.
     */
    private GeneralNames generalNames = null;
    private boolean critical;

    /*
     * init method for interface CertTestlet.
     * @param certChain the certificate chain to be validated.
     * @param dataSet parameters necessary to the testlet.
     */
    public void init(X509Certificate[] certChain, TestletDataSet dataSet) {
    }

    /**
     * notify method for interface CertTestlet.
     * @param extension extension to be processed.
     * @param dataSet parameters necessary to the testlet.
     */
    public void notify(V3Extension extension, TestletDataSet dataSet) {
        SubjectAltName san = (SubjectAltName) extension;
        generalNames = san.getGeneralNames();
        critical = san.isCritical();
    }

    /**
     * validate method for interface CertTestlet.
     * @param currCert certificate to be validated.
     * @param dataSet parameters necessary to the testlet.
     */
    public void validate(X509Certificate currCert, TestletDataSet dataSet) throws ExtensionException {
        // A critical extension must hold at least one name.
        if (critical) {
            // An empty name list fails a critical extension before any single name is examined.
            if (generalNames.getNames().hasMoreElements() == false) {
                throw new ExtensionException("No recognized name form found in this critical extension.");
            }
        }

        // indexed by name type 0..8 (see top-of-file)
        boolean[] rfcFailure = new boolean[9];
        // test each name and mark the types that have an empty or missing value
        Enumeration e = generalNames.getNames();
        while (e.hasMoreElements()) {
            GeneralName generalName = (GeneralName) e.nextElement();
            // type indexes rfcFailure, so it must lie in 0..8.
            int type = generalName.getType();
            Object validObj = generalName.getName();

            // a missing name value fails its type
            if (validObj == null) {
                rfcFailure[type] = true;
                continue;
            }

            switch (type) {
                case GeneralName.rfc822Name:
                case GeneralName.dNSName:
                case GeneralName.uniformResourceIdentifier:
                case GeneralName.iPAddress:
                    // These four forms are read as String; an empty string marks the type as
                    // failed.
                    if (((String) validObj).length() == 0) {
                        rfcFailure[type] = true;
                    }
                    break;
                case GeneralName.directoryName:
                    if (((Name) validObj).isEmpty()) {
                        rfcFailure[type] = true;
                    }
                    break;
                case GeneralName.registeredID:
                    if (((ObjectID) validObj).getID().length() == 0) {
                        rfcFailure[type] = true;
                    }
                    break;
            }
        }

        // Each failed type is reported once, lowest type number first, and the first failure that
        // is not tolerated ends validation.
        for (int i = 0; i < rfcFailure.length; i++) {
            if (rfcFailure[i]) {
                // In a critical extension any failed name form rejects the certificate outright.
                if (critical) {
                    throw new ExtensionException("Failed parsing name form " + i + " in this critical extension.");
                } else {
                    // OK if Certificate SubjectField is non-null and...
                    // ...NameConstraints does not effect name form
                    Name name = (Name) currCert.getSubjectDN();
                    // In a non-critical extension a failed form is tolerated only if the subject
                    // DN is non-empty and no NameConstraints subtree uses that form.
                    if (name == null || name.isEmpty()) {
                        throw new ExtensionException("Failed parsing name form " + i + " in this extension.");
                    } else {
                        try {
                            // Either excluded or permitted subtrees of the failed form are enough
                            // to reject.
                            NameConstraints nc = (NameConstraints) currCert.getExtension(NameConstraints.oid);
                            if (nc != null && (hasSubtreeOfType(nc.getExcludedSubtrees(), i) || hasSubtreeOfType(
                                    nc.getPermittedSubtrees(), i))) {
                                throw new ExtensionException("Failed parsing name form " + i + " in this extension.");
                            }
                        } catch (ExtensionException ex) {
                            // Rethrown so the catch-all below swallows only errors while reading
                            // NameConstraints, which then count as no constraint.
                            throw ex;
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    /*
     * reset method for interface CertTestlet.
     * @param dataSet parameters necessary to the testlet.
     */
    public void reset(TestletDataSet dataSet) {
        // Clears the names and criticality so nothing from one extension reaches a later validate.
        generalNames = null;
        critical = false;
    }

    /**
     * True if any subtree base has the given GeneralName type; a null array holds none.
     */
    private boolean hasSubtreeOfType(GeneralSubtree[] subtrees, int type) {
        if (subtrees == null) {
            return false;
        }
        for (int i = 0; i < subtrees.length; i++) {
            if (subtrees[i].getBase().getType() == type) {
                return true;
            }
        }
        return false;
    }
}

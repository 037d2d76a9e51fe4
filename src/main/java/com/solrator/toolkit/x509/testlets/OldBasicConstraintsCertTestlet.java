package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.x509.extensions.OldBasicConstraints;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
 * A testlet for the BasicConstraints X.509 v3 certificate extension.<br>
 * <br>
 * <code>
 * <pre>
 * 
 * id-ce-basicConstraints OBJECT IDENTIFIER ::=  { id-ce 19 }
 * 
 * BasicConstraints ::= SEQUENCE {
 *      cA                      BOOLEAN             DEFAULT FALSE,
 *      pathLenConstraint       INTEGER             (0..MAX) OPTIONAL } 
 * </pre>
 * </code>
 *
 * The extension is read through <code>OldBasicConstraints</code>.<br>
 * <br>
 *
 * <b>Note</b>. For internal toolkit use only.
 */
public class OldBasicConstraintsCertTestlet implements CertTestlet {
    // The certificate chain.
    private X509Certificate[] certificateChain = null;

    /**
     * Stays false when no extension was seen, so validate then rejects every certificate except
     * the last in the chain.
     */
    private boolean caFlag = false;

    /**
     * -1 means no path length constraint; validate skips the length check for any negative value.
     */
    private int pathLenConstraint = -1;

    /**
     * Stores the certificate chain.
     */
    public void init(X509Certificate[] certChain, TestletDataSet dataSet) {
        certificateChain = certChain;
    }

    /**
     * Records the ca flag and the path length constraint of the extension.
     */
    public void notify(V3Extension extension, TestletDataSet dataSet) {
        // extension is an instance of OldBasicConstraints...
        OldBasicConstraints bc = (OldBasicConstraints) extension;
        caFlag = bc.ca();

        pathLenConstraint = bc.getPathLenConstraint();
    }

    public void validate(X509Certificate currCert, TestletDataSet dataSet) throws ExtensionException {
        // Every certificate but the last one in the chain must have the ca flag set.
        if (caFlag == false && currCert.equals(certificateChain[certificateChain.length - 1]) == false)
            throw new ExtensionException("BasicConstraints is invalid.");

        if (pathLenConstraint > -1){
            // Work out how far from the end certificate we are
            int position = 0;
            // Matching uses equals; if the certificate appears more than once, the first index
            // wins.
            for (position = 0; position < certificateChain.length && certificateChain[position].equals(currCert) == false; position++) {
            }
            if (position == certificateChain.length) {
                throw new ExtensionException("Could not find certificate in chain.");
            }
            // Counts the intermediate certificates after the current one, not the end certificate;
            // e.g. with 4 certificates and the current one at index 1, 1 follows it, so a
            // constraint of 0 fails.
            if (pathLenConstraint < certificateChain.length - position - 2) {
                throw new ExtensionException("Path is too long - violates BasicConstraints.");
            }
        }
    }

    /**
     * Restores the no-extension defaults so values recorded by notify do not carry into a later
     * validate.
     */
    public void reset(TestletDataSet dataSet) {
        caFlag = false;
        pathLenConstraint = -1;
    }
}

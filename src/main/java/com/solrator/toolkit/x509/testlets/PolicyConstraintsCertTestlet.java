package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.PolicyConstraints;

/**
 * A testlet for the PolicyConstraints X.509 v3 certificate extension.<br>
 * <br>
 * <code>
 * <pre>
 * id-ce-policyConstraints OBJECT IDENTIFIER ::=  { id-ce 36 }
 * 
 * PolicyConstraints ::= SEQUENCE {
 *      requireExplicitPolicy           [0] SkipCerts OPTIONAL,
 *      inhibitPolicyMapping            [1] SkipCerts OPTIONAL }
 *
 * SkipCerts ::= INTEGER (0..MAX)
 * </pre>
 * </code>
 *
 * <b>Note</b>. For internal toolkit use only.
 */
public class PolicyConstraintsCertTestlet implements CertTestlet {
    // The certificate chain.
    private X509Certificate[] certificateChain = null;

    /**
     * -1 means no requireExplicitPolicy value; validate returns at once for any negative value.
     */
    private int requireExplicitPolicy = -1;

    /**
     * Stores the certificate chain.
     */
    public void init(X509Certificate[] certChain, TestletDataSet dataSet) {
        certificateChain = certChain;
    }

    /**
     * Records the requireExplicitPolicy value of the extension.
     */
    public void notify(V3Extension extension, TestletDataSet dataSet) {
        // extension is an instance of PolicyConstraints...
        PolicyConstraints pc = (PolicyConstraints) extension;

        requireExplicitPolicy = pc.getRequireExplicitPolicy();
    }

    /**
     * Checks that every certificate beyond the skipped ones carries a certificate policy.
     */
    public void validate(X509Certificate currCert, TestletDataSet dataSet) throws ExtensionException {
        if (requireExplicitPolicy < 0)
            return;

        // Work out how far from the end certificate we are
        int position = 0;
        for (position = 0; position < certificateChain.length && certificateChain[position].equals(currCert) == false; position++) {
        }
        if (position == certificateChain.length) {
            throw new ExtensionException("Could not find current certificate in chain.");
        }
        // Skips requireExplicitPolicy certificates after the current one; e.g. at index 1 with a
        // value of 2, checking starts at index 4. With 0, every later certificate is checked.
        for (int i = position + requireExplicitPolicy + 1; i < certificateChain.length; i++) {
            X509Certificate next = certificateChain[i];

            CertificatePolicies cp = null;
            CertificatePolicies p = new CertificatePolicies();
            try {
                // An extension that fails to initialise is ignored, leaving cp null, so it is
                // reported as a missing policy.
                cp = (CertificatePolicies) next.getExtension(p.getObjectID());
            } catch (X509ExtensionInitException ex) {
            }

            if (cp == null) {
                throw new ExtensionException("Required certificate policy is missing.");
            } else {
                PolicyInformation[] pi = cp.getPolicyInformation();
                // A policies extension that is present but holds no entries counts as missing.
                if (pi == null || pi.length == 0) {
                    throw new ExtensionException("Required certificate policy is missing.");
                }
            }
        }
    }

    public void reset(TestletDataSet dataSet) {
        // Clears the recorded value so a later validate returns at once until notify runs again.
        requireExplicitPolicy = -1;
    }
}

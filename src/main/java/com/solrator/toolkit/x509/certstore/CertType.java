package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.util.net.LDAPAttributeType;

/**
 * The directory attributes certificates are read from.
 */
final class CertType extends LDAPAttributeType {

    /** The crossCertificatePair attribute of a CA entry. */
    static final CertType CROSSCERT = new CertType("crossCertificatePair", "Cross Certificate Pair");

    private CertType(String directoryAttributeName, String displayString) {
        super(directoryAttributeName, displayString);
    }
}

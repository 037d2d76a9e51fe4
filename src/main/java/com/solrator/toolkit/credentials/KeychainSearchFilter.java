/*
 * Combines several certificate filters so that a certificate is accepted only when every member
 * filter accepts it. Filters are asked in list order, and the first rejection ends the check.
 */
package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.util.LinkedList;
import java.util.List;

public class KeychainSearchFilter implements KeychainCertFilter {

    private List<KeychainCertFilter> filters = new LinkedList<KeychainCertFilter>();

    public KeychainSearchFilter(List<KeychainCertFilter> filters) {
        // Uses the given list itself in place of the default empty list.
        this.filters = filters;
    }
    
    public KeychainSearchFilter(KeychainCertFilter filters[]) {
        for (int i=0; i<filters.length; i++) {
            this.filters.add(filters[i]);
        }
    }

    public boolean acceptCertificate(X509Certificate cert) {
        for (KeychainCertFilter filter : filters){
            if (!filter.acceptCertificate(cert))
                return false;
        }
        // Reached also when the list is empty, so an empty filter accepts every certificate.
        return true;
    }
}

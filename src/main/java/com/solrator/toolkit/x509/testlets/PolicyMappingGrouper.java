package com.solrator.toolkit.x509.testlets;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the pairs of a policy mappings extension by issuer domain policy.
 */
final class PolicyMappingGrouper {

    private final PolicyMapping[] mappings;

    PolicyMappingGrouper(PolicyMapping[] mappings) {
        this.mappings = mappings;
    }

    /**
     * @return issuerDomainPolicy (ObjectID) -> the subjectDomainPolicy values (List of ObjectID)
     *         mapped from it, in the order of the extension
     */
    Map groupMappings() {
        Map groups = new LinkedHashMap();
        for (int i = 0; i < mappings.length; i++) {
            ObjectID issuer = mappings[i].getIssuerDomainPolicy();
            List subjects = (List) groups.get(issuer);
            if (subjects == null) {
                subjects = new ArrayList();
                groups.put(issuer, subjects);
            }
            if (!subjects.contains(mappings[i].getSubjectDomainPolicy())) {
                subjects.add(mappings[i].getSubjectDomainPolicy());
            }
        }
        return groups;
    }
}

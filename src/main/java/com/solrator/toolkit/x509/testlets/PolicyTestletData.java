package com.solrator.toolkit.x509.testlets;

import iaik.x509.X509Certificate;
import iaik.x509.extensions.CertificatePolicies;

/**
 * The state of certificate policy processing along a chain (RFC 5280 6.1.2): the valid policy
 * tree and the explicit_policy, policy_mapping and inhibit_anyPolicy counters, which start at
 * n + 1 (n certificates after the trust anchor) or at 0 when the matching flag is set.
 */
final class PolicyTestletData extends TestletData {

    private final PolicyTree validPolicyTree = new PolicyTree();
    private int explicitPolicyCount;
    private int policyMappingCount;
    private int inhibitAnyPolicyCount;

    PolicyTestletData(X509Certificate[] chain, boolean requireExplicitPolicy,
        boolean inhibitAnyPolicy, boolean inhibitPolicyMapping) {
        super(CertificatePolicies.oid);
        int n = chain.length - 1;
        explicitPolicyCount = requireExplicitPolicy ? 0 : n + 1;
        inhibitAnyPolicyCount = inhibitAnyPolicy ? 0 : n + 1;
        policyMappingCount = inhibitPolicyMapping ? 0 : n + 1;
    }

    PolicyTree getValidPolicyTree() {
        return validPolicyTree;
    }

    int getExplicitPolicyCount() {
        return explicitPolicyCount;
    }

    void setExplicitPolicyCount(int count) {
        explicitPolicyCount = count;
    }

    int getPolicyMappingCount() {
        return policyMappingCount;
    }

    void setPolicyMappingCount(int count) {
        policyMappingCount = count;
    }

    int getInhibitAnyPolicyCount() {
        return inhibitAnyPolicyCount;
    }

    void setInhibitAnyPolicyCount(int count) {
        inhibitAnyPolicyCount = count;
    }
}

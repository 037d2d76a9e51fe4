/*
 * Holds one node of a policy tree: its valid policy, qualifiers, a criticality flag and a list of
 * expected policies, plus links to its parent and children and its depth. A new node starts at
 * depth 0 with no parent; the tree code sets depth and parent and adds the node to its parent's
 * children list. The expected set starts from the constructor's values, and the first
 * addExpectedPolicies call replaces them.
 */
package com.solrator.toolkit.x509.testlets;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyQualifierInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Defining a policy node in a policy tree.
 *
 * <b>Note</b>. For internal toolkit use only.
 */
final class PolicyNode {
    private PolicyNode parent;
    /**
     * Handed out directly by getChildren, so callers add and remove children through this same
     * list.
     */
    private List children = new java.util.LinkedList();
    private int depth;
    /**
     * Stays false until the first addExpectedPolicies call, while the expected set still holds the
     * constructor's values.
     */
    private boolean expectedSetModified;

    public PolicyNode getParent() {
        return parent;
    }

    int getDepth() {
        return depth;
    }

    PolicyNode(ObjectID validPolicy, PolicyQualifierInfo[] qualifierSet, boolean criticality,
            ObjectID expectedPolicy) {
        this.validPolicy = validPolicy;
        this.qualifierSet = qualifierSet;
        this.criticality = criticality;

        this.expectedPolicySet = new java.util.LinkedList();
        this.expectedPolicySet.add(expectedPolicy);
    }

    PolicyNode(ObjectID validPolicy, PolicyQualifierInfo[] qualifierSet, boolean criticality,
            List expectedPolicySet) {
        this.validPolicy = validPolicy;
        this.qualifierSet = qualifierSet;
        this.criticality = criticality;
        // Copies the given list, so later changes to the caller's list do not reach this node.
        this.expectedPolicySet = new java.util.LinkedList(expectedPolicySet);
    }

    /**
     * Linear scan comparing with ObjectID.equals, so duplicates in the set are harmless.
     */
    boolean expectsPolicy(ObjectID policyID) {
        Iterator it = this.expectedPolicySet.iterator();
        while (it.hasNext()) {
            if (((ObjectID) it.next()).equals(policyID)) {
                return true;
            }
        }
        return false;
    }

    boolean hasChildWithPolicy(ObjectID policyID) {
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            if (((PolicyNode) it.next()).validPolicy.equals(policyID)) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        StringBuffer buffy = new StringBuffer();
        buffy.append("Policy: " + validPolicy.toString() + " Expected:");
        for (Iterator i = expectedPolicySet.iterator(); i.hasNext();) {
            buffy.append(" " + ((ObjectID) i.next()).toString());
        }
        buffy.append("\r\n");
        return buffy.toString();
    }

    /**
     * addExpectedPolicies appends the given policies to the expected set; the first call
     * discards the initial expected set.
     */
    void addExpectedPolicies(List givenSet) {
        // Drop the initial expected set on the first update.
        if (!expectedSetModified) {
            // Example: a node built with expected {A} becomes {B, C} after addExpectedPolicies([B,
            // C]), then {B, C, D} after a second call with [D].
            expectedPolicySet = new LinkedList();
            expectedSetModified = true;
        }
        for (Iterator it = givenSet.iterator(); it.hasNext();) {
            this.expectedPolicySet.add(it.next());
        }
    }

    private final ObjectID validPolicy;
    private final PolicyQualifierInfo[] qualifierSet;
    private List expectedPolicySet;
    private boolean criticality;

    public List getChildren() {
        return children;
    }

    public boolean getCriticalityIndicator() {
        return criticality;
    }

    /**
     * Returns the live list, so changes made through it alter this node's expected set.
     */
    public List getExpectedPolicySet() {
        return expectedPolicySet;
    }

    public PolicyQualifierInfo[] getQualifierSet() {
        return qualifierSet;
    }

    public ObjectID getValidPolicy() {
        return this.validPolicy;
    }

    void setCriticality(boolean criticality) {
        this.criticality = criticality;
    }

    void setParent(PolicyNode parent) {
        this.parent = parent;
    }

    /**
     * The tree sets this to the parent's depth plus one when it adds the node.
     */
    void setDepth(int depth) {
        this.depth = depth;
    }
}

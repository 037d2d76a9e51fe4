/*
 * Represents one node of a certificate policy tree: a valid policy, its qualifiers, a criticality
 * flag and the set of policies it expects to see next. PolicyTree sets the parent and depth after
 * construction and changes the live children list directly. The expected set starts as one policy
 * or as a copy of a list; the first addExpectedPolicies call replaces it, and later calls add to
 * it.
 */
package com.solrator.toolkit.x509.testlets;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyQualifierInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A policy node in X.509 certificate policy information.
 */
final class PolicyNode
{
  /**
   * Null for the root, and for nodes that PolicyTree.removeSubtree has cut off.
   */
  private PolicyNode parent;
  /**
   * Returned as the live list by getChildren, so PolicyTree's additions and removals change this
   * node directly.
   */
  private List children = new LinkedList();
  /**
   * Stays 0 until setDepth is called; PolicyTree sets it to the parent's depth plus one.
   */
  private int depth;
  /**
   * False until the first addExpectedPolicies call, which discards the set built by the
   * constructor.
   */
  private boolean expectedSetReplaced;
  private ObjectID validPolicy;
  private PolicyQualifierInfo[] qualifierSet;
  private boolean criticalityIndicator;
  private List expectedPolicySet;

  private PolicyNode(ObjectID validPolicy, PolicyQualifierInfo[] policyQualifiers, boolean criticalityIndicator, ObjectID expectedPolicy)
  {
    this.validPolicy = validPolicy;
    this.qualifierSet = policyQualifiers;
    this.criticalityIndicator = criticalityIndicator;
    this.expectedPolicySet = new LinkedList();
    this.expectedPolicySet.add(expectedPolicy);
  }

  /**
   * Copies the list, so later changes to the caller's list do not reach this node.
   */
  private PolicyNode(ObjectID validPolicy, PolicyQualifierInfo[] policyQualifiers, boolean criticalityIndicator, List expectedPolicies)
  {
    this.validPolicy = validPolicy;
    this.qualifierSet = policyQualifiers;
    this.criticalityIndicator = criticalityIndicator;
    this.expectedPolicySet = new LinkedList(expectedPolicies);
  }

  /**
   * Linear scan using ObjectID.equals; false for an empty set.
   */
  boolean expectsPolicy(ObjectID value)
  {
    for (Iterator i = expectedPolicySet.iterator(); i.hasNext();)
      if (((ObjectID)i.next()).equals(value))
        return true;

    return false;
  }

  /**
   * Compares each direct child's valid policy only; grandchildren are not searched.
   */
  boolean hasChildWithPolicy(ObjectID policy)
  {
    for (Iterator i = children.iterator(); i.hasNext();)
      if (((PolicyNode)i.next()).validPolicy.equals(policy))
        return true;

    return false;
  }

  /**
   * Ends with CRLF, so PolicyTree.toString prints one line per node.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Policy: " + validPolicy.toString() + " Expected:");
    for (Iterator i = expectedPolicySet.iterator(); i.hasNext();)
      sb.append(" " + ((ObjectID)i.next()).toString());
    sb.append("\r\n");
    return sb.toString();
  }

  /**
   * If the node's expected policy set hasn't been replaced yet, start a new empty set;
   * then add the elements from the specified list.
   */
  void addExpectedPolicies(List policyList)
  {
    // For a node built with {P}, addExpectedPolicies([A]) gives {A}, and then
    // addExpectedPolicies([B]) gives {A, B}.
    if (!expectedSetReplaced)
    {
      expectedPolicySet = new LinkedList();
      expectedSetReplaced = true;
    }

    Iterator i = policyList.iterator();
    while (i.hasNext())
      expectedPolicySet.add(i.next());
  }

  /* Getters and setters */
  public List getChildren()
  {
    return children;
  }


  public boolean getCriticalityIndicator()
  {
    return criticalityIndicator;
  }


  public List getExpectedPolicySet()
  {
    return expectedPolicySet;
  }


  public PolicyNode getParent()
  {
    return parent;
  }


  public PolicyQualifierInfo[] getQualifierSet()
  {
    return qualifierSet;
  }


  int getDepth()
  {
    return depth;
  }


  public ObjectID getValidPolicy()
  {
    return validPolicy;
  }

  void setCriticalityIndicator(boolean criticalityIndicator)
  {
    this.criticalityIndicator = criticalityIndicator;
  }


  void setParent(PolicyNode parent)
  {
    this.parent = parent;
  }


  void setDepth(int depth)
  {
    this.depth = depth;
  }


  // Package-visible constructors delegating to the private ones
  PolicyNode(ObjectID validPolicy, PolicyQualifierInfo[] policyQualifiers, boolean criticalityIndicator, ObjectID expectedPolicy, PolicyNodeContext dummy)
  {
    // The last argument is never read; PolicyTree passes null to it.
    this(validPolicy, policyQualifiers, criticalityIndicator, expectedPolicy);
  }

  PolicyNode(ObjectID validPolicy, PolicyQualifierInfo[] policyQualifiers, boolean criticalityIndicator, List expectedPolicies, PolicyNodeContext dummy)
  {
    this(validPolicy, policyQualifiers, criticalityIndicator, expectedPolicies);
  }

}

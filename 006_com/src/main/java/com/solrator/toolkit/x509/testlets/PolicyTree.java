/*
 * Builds and trims a certificate policy tree. Each node is linked to its parent and children and
 * is also listed in a per-depth list, where levels index 0 holds the anyPolicy root. Adding or
 * removing a node updates both structures, so they keep describing the same tree. prune drops
 * childless nodes from the bottom up and empties the whole tree once a level runs out; after
 * clear, the root is gone and methods that read level 0 no longer have a node to read.
 */
package com.solrator.toolkit.x509.testlets;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyQualifierInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This is a linked tree data structure used in storing X.509 certificate policy information.
 * Nodes are kept both as children of their parents and in a list per depth.
 */

final class PolicyTree
{

  /**
   * Index equals depth; each entry is a list of the nodes at that depth.
   */
  private List levels = new ArrayList();
  
  /**
   * The root has the policy anyPolicy, no qualifiers, is non-critical and expects anyPolicy.
   */
  PolicyTree()
  {
    List ls = new ArrayList(1);
    ls.add(new PolicyNode(ObjectID.anyPolicy, new PolicyQualifierInfo[0], false, ObjectID.anyPolicy, (PolicyNodeContext)null));
    levels.add(ls);
  }
  
  void addChild(PolicyNode parent, ObjectID validPolicy, PolicyQualifierInfo[] policyQualifiers, boolean criticalityIndicator, ObjectID expectedPolicy)
  {
    PolicyNode childNode = null;
    childNode = new PolicyNode(validPolicy, policyQualifiers, criticalityIndicator, expectedPolicy, (PolicyNodeContext)null);
    childNode.setDepth(parent.getDepth() + 1) ;
    childNode.setParent(parent);
    parent.getChildren().add(childNode);
    // getOrCreateLevel appends at most one new level, so the child's depth must not exceed
    // levels.size(); children belong at most one level below the current deepest level.
    List sl = (List)getOrCreateLevel(childNode.getDepth(), true);
    sl.add(childNode);
  }
  
  void addChildWithExpectedSet(PolicyNode parent, ObjectID validPolicy, PolicyQualifierInfo[] policyQualifiers, boolean criticalityIndicator, List expectedPolicies)
  {
    PolicyNode childNode = null;
    childNode = new PolicyNode(validPolicy, policyQualifiers, criticalityIndicator, expectedPolicies, (PolicyNodeContext)null);
    childNode.setDepth(parent.getDepth() + 1) ;
    childNode.setParent(parent);
    parent.getChildren().add(childNode);
    List sl = (List)getOrCreateLevel(childNode.getDepth(), true);
    sl.add(childNode);
  }
  

  /**
   * Descendants are removed from their level lists before the node itself is unlinked from its
   * level and from its parent's children.
   */
  void removeNode(PolicyNode policyNode)
  {
    removeSubtree(policyNode);
    List sl = (List)getLevel(policyNode.getDepth());
    sl.remove(policyNode);
    if (policyNode.getParent() != null)
      ((List)policyNode.getParent().getChildren()).remove(policyNode);
  }
  
  /**
   * Recurses first, so deeper levels are cleared before this node's direct children leave level
   * depth + 1. The children stay in root's children list but lose their parent link.
   */
  private void removeSubtree(PolicyNode root)
  {
    for (Iterator i = ((root.getChildren()).iterator()); i.hasNext(); )
      removeSubtree((PolicyNode)i.next());
    List sl = (List)getLevel(root.getDepth() + 1);
    for (Iterator i = ((root.getChildren()).iterator()); i.hasNext(); )
    {
      PolicyNode pn = (PolicyNode)i.next();
      pn.setParent((PolicyNode)null);
      sl.remove(pn);
    }
  }
  
  /**
   * Iterator.remove avoids a ConcurrentModificationException while the level list is edited. Only
   * the matching nodes are unlinked; their own children are left as they are.
   */
  void removeNodesWithPolicy(ObjectID validPolicy, int depth)
  {

    List sl = (List)getLevel(depth);
    if (sl != null)
    {
      for (Iterator snip = sl.iterator(); snip.hasNext();)
      {
        PolicyNode policyNode = (PolicyNode)snip.next();
        if (policyNode.getValidPolicy().equals(validPolicy))
        {
          snip.remove();
          if (policyNode.getParent() != null)
            ((List)policyNode.getParent().getChildren()).remove(policyNode);
        }
      }
    }
    
  }
  
  /**
   * Walks from depth - 1 up to the root and removes childless nodes, leaving the nodes at depth
   * itself. With levels [root], [A, B], [C under A] and depth 2, B is removed at level 1 and A and
   * the root stay. If a level is missing or becomes empty, the tree is cleared; on the next step
   * getLevel returns null and the method clears again and returns.
   */
  void prune(int depth)
  {
    if (levels.size() == 1) // There's only a root node
      return;
    for (int currentDepth = depth - 1; currentDepth >= 0; currentDepth--)
    {
      List sl = (List)getLevel(currentDepth);
      if (sl == null)
      {
        clear();
        return;
      }
      else 
      {
        for (Iterator snip = sl.iterator(); snip.hasNext();)
        {
          PolicyNode policyNode = (PolicyNode)snip.next();         
          if (policyNode.getChildren().isEmpty())
          {
            snip.remove();
            if (policyNode.getParent() != null)
              ((List)policyNode.getParent().getChildren()).remove(policyNode);  
          }
        }
        if (sl.isEmpty())
        {
          clear();
        }
      }
    }
  }

  void clear()
  {
    // Removes the root as well, so isEmpty2 becomes true and getLevel(0) returns null.
    levels = new LinkedList();
  }
  
  boolean isEmpty2()
  {
    return levels.size() == 0;
  }
  
  /**
   * Starting from the root, removes non-anyPolicy children whose policy is not in
   * userConstrainedPolicySet, and returns the children that are left.
   */
  List getAcceptedPolicyNodes(List userConstrainedPolicySet)
  {
    PolicyNode rootNode = (PolicyNode)(getLevel(0).get(0));
    LinkedList anyPolicyNodes = new LinkedList();

    if (rootNode.getValidPolicy().equals(ObjectID.anyPolicy))
    {
      collectAcceptedNodes(userConstrainedPolicySet, anyPolicyNodes, rootNode);
    }

    return anyPolicyNodes;
  }
  
  private void collectAcceptedNodes(List userConstrainedPolicySet, List anyPolicyNodes, PolicyNode candidateNode)
  {
    // Matches are collected first and removed afterwards, because removeNode changes
    // candidateNode's children list while it is being iterated.
    List snipList = new LinkedList();
    for (Iterator iterator = candidateNode.getChildren().iterator(); iterator.hasNext();)
    {
      PolicyNode node = (PolicyNode)iterator.next();
      if (node.getValidPolicy().equals(ObjectID.anyPolicy))
      {
        collectAcceptedNodes(userConstrainedPolicySet, anyPolicyNodes, node);
      }
      else if (!userConstrainedPolicySet.contains(node.getValidPolicy()))
      {
        snipList.add(node);
      }
    }
    for (Iterator snip = snipList.iterator(); snip.hasNext();)
    {
      removeNode((PolicyNode)snip.next()); 
    }
    // Nodes from deeper anyPolicy branches are added first, then this node's surviving children,
    // including the anyPolicy children themselves. With root children {X = anyPolicy, P1, P2} and
    // the set {P1}, P2 is removed, and the result is X's kept children, then X, then P1.
    for (Iterator gather = candidateNode.getChildren().iterator(); gather.hasNext();)
    {
      anyPolicyNodes.add(gather.next());
    }
  }
  
  /**
   * Does nothing if no level exists at that depth.
   */
  void setCriticality(int depth, boolean criticalityIndicator)
  {
    List sl = (List)getLevel(depth);
    if (sl != null)
    {
      for (Iterator level = sl.iterator(); level.hasNext();)
      {
        PolicyNode policyNode = (PolicyNode)level.next();
        policyNode.setCriticalityIndicator(criticalityIndicator);
      }
    }
  }
  
  List getLevel(int depth)
  {
    return getOrCreateLevel(depth, false);
  }
  
  /**
   * With create true and depth at or beyond the end, a new empty level is appended and returned
   * regardless of how far depth lies past the end. With create false, null is returned.
   */
  private List getOrCreateLevel(int depth, boolean create)
  {
    List level = null;
    if (depth >= levels.size() && create)
    {  
      level = new LinkedList();
      levels.add(level);
      return level;
    }
    else if (depth >= levels.size() && !create)
    {
      return null; 
    }   
    return (List)levels.get(depth);
  }
  
  /**
   * Throws NullPointerException if no level exists at depth.
   */
  Iterator levelIterator(int depth) throws NullPointerException
  {
    return ((getLevel(depth)).iterator());
  }
  
  public String toString()
  {
    if (levels.size() == 0)
      return "";
     
    StringBuffer buffer = new StringBuffer(1024);
    PolicyNode root = (PolicyNode)getLevel(0).get(0);
    appendNode(root, buffer);
    return buffer.toString();
  }
  
  private void appendNode(PolicyNode node, StringBuffer buffer)
  {
    String s = "";
    // Indents by four spaces for each depth, and prints the nodes depth first, parent before
    // children.
    for (int i = 0; i < node.getDepth(); i++)
    {
      s += "    ";
    }
    buffer.append(s + node.toString());
    for (int i = 0; i < node.getChildren().size(); i++)
    {
      appendNode((PolicyNode)node.getChildren().get(i), buffer);
    }
  }
}

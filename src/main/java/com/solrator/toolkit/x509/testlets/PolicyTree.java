package com.solrator.toolkit.x509.testlets;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyQualifierInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Defining a tree of <code>PolicyNode</code>s.
 *
 * <b>Note</b>. For internal toolkit use only.
 */
final class PolicyTree {
    /**
     * levels.get(d) lists every node at depth d; level 0 holds the single anyPolicy root. An empty
     * list means the tree has been emptied.
     */
    private List levels = new ArrayList();

    PolicyTree() {
        List level = new ArrayList(1);
        // Root: anyPolicy as both valid and expected policy, no qualifiers, not critical, depth 0.
        level.add(new PolicyNode(ObjectID.anyPolicy, new PolicyQualifierInfo[0], false, ObjectID.anyPolicy));
        this.levels.add(level);
    }

    void addChild(PolicyNode parent, ObjectID validPolicy, PolicyQualifierInfo[] qualifierSet, boolean critical,
            ObjectID expectedPolicy) {
        PolicyNode newNode = new PolicyNode(validPolicy, qualifierSet, critical, expectedPolicy);
        newNode.setDepth(parent.getDepth() + 1);
        newNode.setParent(parent);
        parent.getChildren().add(newNode);
        // The parent is at most one level above the deepest, so at most one level is appended and
        // its index matches the new depth.
        getLevelOrCreate(newNode.getDepth(), true).add(newNode);
    }

    void addChildWithExpectedSet(PolicyNode parent, ObjectID validPolicy, PolicyQualifierInfo[] qualifierSet,
            boolean critical, List expectedPolicies) {
        PolicyNode newNode = new PolicyNode(validPolicy, qualifierSet, critical, expectedPolicies);
        newNode.setDepth(parent.getDepth() + 1);
        newNode.setParent(parent);
        parent.getChildren().add(newNode);
        getLevelOrCreate(newNode.getDepth(), true).add(newNode);
    }

    void removeNode(PolicyNode node) {
        // Descendants are detached first; the node then leaves its own level and its parent's
        // child list.
        removeSubtree(node);
        getLevel(node.getDepth()).remove(node);
        if (node.getParent() != null) {
            node.getParent().getChildren().remove(node);
        }
    }

    // remove all children of node and their associated subtrees.
    private void removeSubtree(PolicyNode node) {
        Iterator i = node.getChildren().iterator();
        while (i.hasNext()) {
            // two-step because removing subtree could be deeper than one level
            removeSubtree((PolicyNode) i.next());
        }
        // Each child's own subtree is already cleared, so only the direct children remain to
        // detach here.
        List childLevel = getLevel(node.getDepth() + 1);
        i = node.getChildren().iterator();
        while (i.hasNext()) {
            PolicyNode child = (PolicyNode) i.next();
            child.setParent((PolicyNode) null);
            childLevel.remove(child);
        }
    }

    /**
     * removes all of the <code>PolicyNode</code>s having the given policy, at specified level.
     */
    void removePolicyNodes(ObjectID policy, int depth) {
        List level = getLevel(depth);
        if (level != null) {
            Iterator i = level.iterator();
            while (i.hasNext()) {
                PolicyNode node = (PolicyNode) i.next();
                if (node.getValidPolicy().equals(policy)) {
                    i.remove();
                    if (node.getParent() != null) {
                        node.getParent().getChildren().remove(node);
                    }
                }
            }
        }
    }

    /**
     * Works upward from currDepth - 1 to the root, so a parent whose last child was just pruned is
     * removed in the same pass.
     */
    void pruneLeafNodes(int currDepth) {
        // special case -- if we've not added any levels, then we can't remove any leaf nodes.
        if (levels.size() == 1) {
            return;
        }
        // Iterate up from currDepth - 1 to 0 to catch all levels that have become invalid.

        for (int i = currDepth - 1; i >= 0; i--) {
            List level = getLevel(i);
            // A missing level means the tree is not that deep, so the whole tree is treated as
            // empty.
            if (level == null) {
                clearLevels();
                return;
            }
            Iterator it = level.iterator();
            while (it.hasNext()) {
                PolicyNode node = (PolicyNode) it.next();
                if (node.getChildren().isEmpty()) {
                    it.remove();
                    if (node.getParent() != null) {
                        node.getParent().getChildren().remove(node);
                    }
                }
            }
            // If any level is empty, all of the levels above are empty.
            if (level.isEmpty()) {
                // Afterwards getLevel returns null for the next depth, so the loop ends through
                // the branch above.
                clearLevels();
            }
        }
    }

    void clearLevels() {
        // Leaves no root: isEmpty then reports true and getLevel returns null for every depth.
        levels = new LinkedList();
    }

    boolean isEmpty() {
        return levels.size() == 0;
    }

    /**
     * collectUnexpectedNodes -- below anyPolicy nodes starting at the root, removes the children whose valid
     * policy is not in the given list, and collects the children that remain.
     *
     * @param unexpectedPolicies the list of policies whose nodes are kept.
     * @return a list of the children left under anyPolicy nodes.
     */
    List collectUnexpectedNodes(List unexpectedPolicies) {
        // set current level to the root node -- PolicyTree must have a root node
        PolicyNode node = (PolicyNode) getLevel(0).get(0);

        // Receives the children kept under anyPolicy nodes, not the ones removed.
        LinkedList deletedNodes = new LinkedList();
        // Only a root with anyPolicy is descended into; otherwise the result is empty.
        if (node.getValidPolicy().equals(ObjectID.anyPolicy)) {
            collectUnexpectedNodesFrom(unexpectedPolicies, deletedNodes, node);
        }
        return deletedNodes;
    }

    private void collectUnexpectedNodesFrom(List unexpectedPolicies, List deletedNodes, PolicyNode subNode) {
        // Removals wait for a second pass because changing the children list during iteration
        // would throw ConcurrentModificationException.
        LinkedList doomed = new LinkedList();
        for (Iterator it = subNode.getChildren().iterator(); it.hasNext();) {
            PolicyNode branchNode = (PolicyNode) it.next();
            // anyPolicy children are never removed; their own children are processed first.
            if (branchNode.getValidPolicy().equals(ObjectID.anyPolicy)) {
                collectUnexpectedNodesFrom(unexpectedPolicies, deletedNodes, branchNode);
            } else if (!unexpectedPolicies.contains(branchNode.getValidPolicy())) {
                doomed.add(branchNode);
            }
        }
        for (Iterator it2 = doomed.iterator(); it2.hasNext();) {
            PolicyNode doomedNode = (PolicyNode) it2.next();
            removeNode(doomedNode);
        }
        // Everything left, anyPolicy children included, is collected.
        for (Iterator it3 = subNode.getChildren().iterator(); it3.hasNext();) {
            deletedNodes.add(it3.next());
        }
    }

    void setCriticalityAtLevel(int depth, boolean criticality) {
        List level = getLevel(depth);
        if (level != null) {
            Iterator it = level.iterator();
            while (it.hasNext()) {
                PolicyNode node = (PolicyNode) it.next();
                node.setCriticality(criticality);
            }
        }
    }

    List getLevel(int i) {
        return getLevelOrCreate(i, false);
    }

    private List getLevelOrCreate(int i, boolean create) {
        // A created level is appended at index levels.size(), so callers ask for at most one depth
        // past the deepest.
        if (i >= levels.size() && create == true) {
            List level = new LinkedList();
            levels.add(level);
            return level;
        } else if (i >= levels.size() && create == false) {
            return null;
        } else {
            return (List) levels.get(i);
        }
    }

    /**
     * Throws NullPointerException for a depth that has no level.
     */
    Iterator levelIterator(int level) throws NullPointerException {
        return getLevel(level).iterator();
    }

    public String toString() {
        if (levels.size() == 0) {
            return "";
        }

        StringBuffer buf = new StringBuffer(1024);

        // Prints depth-first from the root, four spaces of indent per depth; a non-empty tree
        // always has level 0.
        appendNode((PolicyNode) getLevel(0).get(0), buf);

        return buf.toString();
    }

    private void appendNode(PolicyNode node, StringBuffer buf) {
        String leading = "";
        for (int i = 0; i < node.getDepth(); i++) {
            leading += "    ";
        }
        buf.append(leading + node.toString());
        Iterator it = node.getChildren().iterator();
        while (it.hasNext()) {
            appendNode((PolicyNode) it.next(), buf);
        }
    }
}

package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;
import com.solrator.toolkit.x509.extensions.InhibitAnyPolicy;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyMapping;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A testlet for validating certificate policies. This testlet is
 * instantiated with a list of acceptable policies.
 */
public class CertificatePoliciesCertTestlet implements CertTestlet
{
  private X509Certificate[] chain = null;
  /**
   * If anyPolicy is in this list, applyRequiredPolicies returns without filtering the final level.
   */
  private List policyOids = null;
  private boolean requireExplicitPolicy = false;
  private boolean inhibitAnyPolicy = false;
  private boolean inhibitPolicyMapping = false;
  /**
   * When set, the policies and flags are re-read on every init and override the constructor
   * values.
   */
  private ClientSettings clientSettings;
  /**
   * Set back to true on every init, so after one failure every later validate call for the same
   * chain throws.
   */
  private boolean qualifiersParsable = true;

  /**
   * Accepts a configuration list of acceptable policies and
   * a flag to indicate if an explicit policy is required.
   */
  public CertificatePoliciesCertTestlet(ObjectID[] policies, boolean requireExplicitPolicy)
  {
    // policies must not be null; an empty array gives an empty list.
    this.policyOids = new ArrayList(policies.length);
    for (int i = 0; i < policies.length; i++)
    {
      this.policyOids.add(policies[i]);
    }
    this.requireExplicitPolicy = requireExplicitPolicy;
  }

  /** 
   * Accepts a configuration list of acceptable policies and business control
   * flags, from which the requireExplicitPolicy, inhibitAnyPolicy and
   * inhibitPolicyMapping flags are read.
   */
  public CertificatePoliciesCertTestlet(ObjectID[] policies, BIT_STRING flags)
  {
    initFromFlags(policies, flags);
  }

  /**
   * Takes the acceptable policies and business control flags from the
   * given client settings when the testlet is initialized.
   */
  public CertificatePoliciesCertTestlet(ClientSettings settings)
  {
    clientSettings = settings;
  }

  private void initFromSettings(ClientSettings settings)
  {
    if (settings == null)
      throw new IllegalArgumentException("Client settings are required, but null was found");
    List oids = settings.getAcceptablePolicyOids();
    BIT_STRING flags = settings.getBusinessControlFlags();
    // The settings list may hold only ObjectIDs, or toArray throws ArrayStoreException.
    this.initFromFlags((ObjectID[]) oids.toArray(new ObjectID[oids.size()]),  flags);
  }
  
  private void initFromFlags(ObjectID[] policies, BIT_STRING flags)
  {
    this.policyOids = new ArrayList(policies.length);
    for (int i = 0; i < policies.length; i++)
    {
      this.policyOids.add(policies[i]);
    }
    // Extract the requireExplicitPolicy & other flags from the business control field.
    byte[] flagsBlock = (byte[]) flags.getValue();
    // Only the first byte is read. For example, 0xC8 sets all three flags: 0x80 explicit policy,
    // 0x40 policy mapping, 0x08 anyPolicy. An empty bit string leaves the previous values.
    if (flagsBlock.length > 0)
    {
      // set the requireExplicitPolicy flag
      this.requireExplicitPolicy = ((flagsBlock[0] & 0x80) == 0x80);
      this.inhibitAnyPolicy = ((flagsBlock[0] & 0x08) == 0x08);
      this.inhibitPolicyMapping = ((flagsBlock[0] & 0x40) == 0x40);
    }
  }

  public void init(X509Certificate[] certChain, TestletDataSet data)
  {
    // Because of this, changes to the settings take effect on the next chain.
    if (clientSettings !=  null)
      this.initFromSettings(clientSettings);
    this.chain = certChain;
    this.qualifiersParsable = true;
    // A fresh data object per chain; its counters start from the three flags above.
    data.addElement(new PolicyTestletData(certChain, this.requireExplicitPolicy, 
      this.inhibitAnyPolicy, this.inhibitPolicyMapping));
  }

  public void notify(V3Extension ext, TestletDataSet data)
  {
    // Stored even when null, so a certificate without the extension clears the value the previous
    // certificate left.
    TestletData tData = data.getTestletData(CertificatePolicies.oid);
    tData.setExtension(ext);
    if (ext != null)
    {
      CertificatePolicies cpolicies = (CertificatePolicies) ext;
      PolicyInformation[] policies = cpolicies.getPolicyInformation();
      if (cpolicies.isCritical())
      {
        for (int i = 0; i < policies.length; i++)
        {
          // A single unparsed qualifier in a critical extension is enough to fail.
          if (!policies[i].qualifiersParsed())
          {
            // unparsable qualifiers in critical extensions MUST invalidate the entire chain
            qualifiersParsable = false;
            break;
          }
        }
      }
    }
  }

  public void validate(X509Certificate cert, TestletDataSet data)
    throws ExtensionException
  {
    if (!qualifiersParsable) throw new ExtensionException("Unable to parse qualifiers in critical extension");
    int chainPosition     = data.getChainPosition();
    // Guards the tree levels used below, which are indexed by chainPosition and chainPosition - 1.
    if (chainPosition >= chain.length || chainPosition < 0 || !chain[chainPosition].equals(cert)) {
      throw new ExtensionException("Could not find current certificate in chain.");
    }
    PolicyTestletData certPolicyData = null;
    CertificatePolicies certPolicies = null;

    certPolicyData        = (PolicyTestletData) data.getTestletData(CertificatePolicies.oid);
    PolicyTree validPolicyTree    = certPolicyData.getValidPolicyTree();
    int inhibitAnyPolicyCount     = certPolicyData.getInhibitAnyPolicyCount();
    // Read before this certificate changes the counters, so the check below uses the value
    // inherited from earlier certificates.
    int explicitPolicyCount       = certPolicyData.getExplicitPolicyCount();

    try {
      // A stored extension of another type is treated as absent.
      certPolicies = (CertificatePolicies) certPolicyData.getExtension();
    }
    catch (ClassCastException cce) {
      // no extension has been discovered
      certPolicies = null;
    }
    // Once the tree is emptied, later certificates skip the branch below, because it needs a
    // non-empty tree.
    if (certPolicies == null) {
      // If the CertificatePolicies extension is not present,
      // set the valid_policy_tree to NULL.
      validPolicyTree.clearLevels();
    }
    else if (!validPolicyTree.isEmpty())
    {
      /* RFC 3280:
      If the CertificatePolicies extension is marked as critical:
          the valid policy tree is pruned so that the only nodes of depth i
          that remain are those labeled with policies identified in the
          CertificatePolicies extension.  If there is not a node of depth i
          labeled with a given policy in the CertificatePolicies extension, a
          single node of depth i labeled with the policy is added as a child
          of the node of depth i-1 that has included the policy in its
          expected_policy_set.
      */

      PolicyInformation[] policies = certPolicies.getPolicyInformation();

      // Each policy is matched against level chainPosition - 1, and the new nodes go one level
      // below it.
      for (int i = 0; i < policies.length; i++)
      {
        // for each PolicyInfo that is not ANY_POLICY in certPolicies.
        //  set = part of any policy mapping
        //  if some valid node in validPolicyTree with that VP is in the set
        //  for all valid node in validPolicyTree with VP = ANY_POLICY p 
        //    append new PolicyNode to parent with expected_policy_set {policy} 
        //  if not, no match at all node in validPolicyTree with that VP in the set
        //  for all valid node in validPolicyTree with VP = ANY_POLICY
        //    append new PolicyNode to parent with expected_policy_set {policy} 
        boolean matched = false;
        ObjectID policyId = policies[i].getPolicyIdentifier();

        // An anyPolicy entry only adds expected policies that do not yet have a child under their
        // node.
        if (policyId.equals(ObjectID.anyPolicy))
        {
          // in the last case, we need to add other certificatepolicyies oids
          // for all nodes with policy ANY_POLICY at depth level
          // 1. We should only add other ids if the current are not matching any policy node at level
          // 2. Special processing for trust anchor and root

          /** RFC3280/4.2.1.4
           * If inhibit anyPolicy is greater than 0 or 
           * the certificate is not the last one and is self-issued:
           */
          int lastPosition = chain.length - 1;
          // the last certificate of the chain counts as intermediate if it is not the target certificate
          if (chainPosition == lastPosition && !cert.equals(data.getTargetCertificate()))
          {
            // For example, with a chain of 3 at position 2 that is not the target, lastPosition
            // becomes 3, so a self-issued last certificate still qualifies.
            lastPosition++;
          }
          if (inhibitAnyPolicyCount > 0 ||
            (chainPosition < lastPosition && cert.isSelfIssued()))
          {
            Iterator iter = validPolicyTree.levelIterator(chainPosition - 1);
            while (iter.hasNext())
            {
              PolicyNode node = (PolicyNode) iter.next();
              List expectedPolicies = node.getExpectedPolicySet(); // get a set of ObjectID
              for (Iterator policyIter = expectedPolicies.iterator(); policyIter.hasNext(); ) {
                ObjectID p = (ObjectID) policyIter.next();
                if (!node.hasChildWithPolicy(p)) {
                  // The anyPolicy entry's qualifiers are copied to every new node; criticality
                  // starts false and is set for the level afterwards.
                  validPolicyTree.addChild(node, p,
                    policies[i].getPolicyQualifiers(), false, p);
                }
              }
            }
          }
        }
        else
        {
            Iterator iter = validPolicyTree.levelIterator(chainPosition - 1);
            PolicyNode anyPolicyNode = null;
            while (iter.hasNext())
            {
              PolicyNode node = (PolicyNode) iter.next();

              // At most one child per policy under a node, so a duplicate OID in the extension
              // adds nothing.
              if (node.expectsPolicy(policyId) &&
                  !node.hasChildWithPolicy(policyId))
              {
                validPolicyTree.addChild(node, policyId,
                    policies[i].getPolicyQualifiers(), false, policyId);
                matched = true;
              }
              else if (node.getValidPolicy().equals(ObjectID.anyPolicy))
              {
                // Only the last anyPolicy node seen is kept, so the fallback child goes under that
                // node alone.
                anyPolicyNode = node;
              }
            }
            // The fallback applies only when no node at the parent level expected this policy.
            if (!matched && anyPolicyNode != null)
            {
              validPolicyTree.addChild(anyPolicyNode, policyId,
                  policies[i].getPolicyQualifiers(), false, policyId);
            }
          } // end else{not any policy}
      } // end for(each policy information inside certificatePolicies)


      // Pruning runs once, after every policy in the extension has had its chance to add children.
      validPolicyTree.pruneLeafNodes(chainPosition);

      // Criticality is set for the whole level after the loop, which covers the nodes added above
      // with false.
      if (certPolicies.isCritical())
        validPolicyTree.setCriticalityAtLevel(chainPosition, true);
    } // end of valid policy tree not null
    // RFC 3280 
    // If valid_policy_tree = NULL and the explicit_policy indicator is set 
    // fail, the chain is invalid
    if (explicitPolicyCount == 0 && validPolicyTree.isEmpty()) {
      // the chain is invalid
      throw new ExtensionException("No valid certificate policy available");	
    }
    // The final checks run only at the last position; every other certificate updates the counters
    // for the next one.
    if (data.getChainPosition() + 1 == chain.length) {
      checkFinalPolicies(cert, certPolicyData);
    }
    else {
      processIntermediate(cert, certPolicies, certPolicyData, chainPosition);
    }

  }
  
  public void reset(TestletDataSet data) {}

  /**
   * @param cert    the current certificate
   * @param cPolicies  the certificatePolicies from this cert. This can be extracted again from the data, but it is given here also
   * @param data    the policy testlet data
   * @param chainPosition the current chain position
   * @throws ExtensionException on error
   */
  private void processIntermediate(X509Certificate cert, 
                                   CertificatePolicies cPolicies,
                                   PolicyTestletData data,
                                   int chainPosition) throws ExtensionException
  {
    // (b) If the policy mapping extension is present, then for
    //   each issuerDomainPolicy ID_P in the policy mapping extension:
    applyPolicyMappings(cert, cPolicies, data, chainPosition);
    {

       // (1) If the certificate was not self-issued, decrement
       //   explicit_policy, policy_mapping and inhibit_anyPolicy by 1.
       if (!cert.isSelfIssued()) {
          // Only non-self-issued certificates count down. For example, an explicit policy count of
          // 2 reaches 0 after two such certificates.
          int v = data.getExplicitPolicyCount();
          if (v > 0) v--;
          data.setExplicitPolicyCount(v);
          v =  data.getPolicyMappingCount();
          v--;
          data.setPolicyMappingCount(v);
          v =  data.getInhibitAnyPolicyCount();
          v--;
          data.setInhibitAnyPolicyCount(v);
       }

       // (2) If a policy constraints extension is included in the
       //   certificate, modify the explicit_policy and policy_mapping
       //   state variables as follows:
       PolicyConstraints pconstraints = null;
       try {
          // An extension that cannot be parsed is treated as absent.
          pconstraints = (PolicyConstraints) 
        		  			 cert.getExtension(PolicyConstraints.oid);
       }
       catch(X509ExtensionInitException ei) {/* ignore, -> null*/}

			 // Each value only lowers its counter; an absent field reads as -1 and is skipped.
			 if (pconstraints != null) {
       	 // Set explicit_policy to the value of the
       	 // requireExplicitPolicyIndicator if it is smaller.
       	 if (pconstraints.getRequireExplicitPolicy() >= 0 && pconstraints.getRequireExplicitPolicy() < data.getExplicitPolicyCount())
       	   data.setExplicitPolicyCount(pconstraints.getRequireExplicitPolicy());
       	 // Set policy_mapping to the value of the
       	 // inhibitPolicyMappingIndicator if it is smaller.
       	 if (pconstraints.getInhibitExplicitPolicy() >= 0 && pconstraints.getInhibitExplicitPolicy() < data.getPolicyMappingCount())
       	   data.setPolicyMappingCount(pconstraints.getInhibitExplicitPolicy());
       }
       // (3) If the inhibit anyPolicy extension is included in the
       //   certificate, set inhibit_anyPolicy to the value in the
       //   inhibit anyPolicy extension.
       InhibitAnyPolicy ianyp = null;
       try {
				ianyp = (InhibitAnyPolicy) cert.getExtension(InhibitAnyPolicy.oid);
       }
       catch	(X509ExtensionInitException xe) {/*ignore -> null*/}
       if (ianyp != null) {
          // Like the explicit policy value above, this only lowers the counter.
          if (ianyp.getInhibitAnyPolicy() < data.getInhibitAnyPolicyCount())
            data.setInhibitAnyPolicyCount(ianyp.getInhibitAnyPolicy());
       }
    }
  }

  private void applyPolicyMappings(X509Certificate cert, 
                                   CertificatePolicies cPolicies,
                                   PolicyTestletData data,
																	 int chainPosition) 
                                   throws ExtensionException                                   
  {
    PolicyMappings policyMappings = null;
		try {
			// Any exception here, not just the init failure, makes the mappings count as absent.
			policyMappings = (PolicyMappings) cert.getExtension(PolicyMappings.oid);
		}
    catch (Exception e)
    {
      // extension could not be parsed without error.
      // just ignore the extension.
    }
    if (policyMappings == null)
    {
      return;
    }
    else {
      // The mappings are checked before the empty-tree return, so an anyPolicy mapping fails the
      // chain even when the tree is empty.
      checkPolicyMappings(policyMappings);
    }
    PolicyTree validPolicyTree = data.getValidPolicyTree();
    // If the valid_policy_tree is NULL,
    // the policy_mapping_inhibit indicator is not set,
    // and there is a policy mapping extension,
    // then no processing is performed relative to that policy, 
    // although processing of the policy mappings MUST continue.

    if (validPolicyTree.isEmpty()) return;

    // Each key is compared with node valid policies, and its list is added as expected policies.
    PolicyMappingGrouper grouper = new PolicyMappingGrouper(policyMappings.getMappings()); 
    Map mapping = grouper.groupMappings();

    for (Iterator i = mapping.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();
      ObjectID vp = (ObjectID) entry.getKey();
      List smp = (List) entry.getValue();
      PolicyNode node = null;
      // A count above zero allows mapping; zero or below removes the mapped nodes instead.
      if (data.getPolicyMappingCount() > 0) {
        // If the policy_mapping_inhibit indicator is not set, replace
        // each occurrence of subjectDomainPolicy in the valid_policy_tree
        // with one of the corresponding issuerDomainPolicies.  The
        // subjectDomainPolicy in the node shall be replaced with each of
        // the issuerDomainPolicy values in turn, and each replacement
        // NODE shall be added as a child to the node being removed, in the
        // order in which the issuerDomainPolicy values appear in their
        // respective policy mapping extension.
        //
        // If there is no node of depth i with subjectDomainPolicy as the
        // valid_policy:
        //
        //    (A) If there are no nodes of depth i in valid_policy_tree with
        //        valid_policy equal to anyPolicy, no changes are made to
        //        the valid_policy_tree.
        //
        //    (B) If there are nodes of depth i in valid_policy_tree with
        //        valid_policy equal to any policy, the following should be done:
        //
        //        (i) Create a new child node.
        //        (ii)  Set the expected_policy_set of the new child node to the
        //              issuerDomainPolicy from the mapping extension, or set of
        //              policies from issuerDomainPolicies.
        //        (iii) Set the valid_policy to the issuerDomainPolicy from
        //              the mapping extension or the first value from
        //              issuerDomainPolicies.
        //        (iv)  If the issuerDomainPolicies had more than one value,
        //              create matching ComplexNodes with the currently
        //              calculated expected_policy_set/valid_policy.  The
        //              nodes will be added as sibling nodes to the created
        //              node 
        //        (v) Set the qualifier_set of the created node to the qualifier
        //              set of the anyPolicy node.
        //        (vi)  Set the criticality_indicator of the created node from the
        //              previously set criticality_indicator of the anyPolicy node.
        //        (vii) Append the new child(ren) to the anyPolicy node.

        //
        // (1) (2) if policyMapping is not inhibited,
          boolean matched = false;
          // Level chainPosition is this certificate's level, already filled by validate before
          // this method runs.
          node = null;
          // try to add the children
          for (Iterator levelIter = validPolicyTree.levelIterator(chainPosition); 
            levelIter.hasNext(); ) {
            PolicyNode nodep = (PolicyNode) levelIter.next();
            if (nodep.getValidPolicy().equals(vp)) {
              // Every matching node is extended, not just the first.
              nodep.addExpectedPolicies(smp);
              matched = true;
            }
            else if (nodep.getValidPolicy().equals(ObjectID.anyPolicy)) {
              node = nodep;
            }
          }
          if (!matched && node != null)
          {
            PolicyInformation[] pol = cPolicies.getPolicyInformation();
            for (int j = 0; j < pol.length; j++) {
              if (pol[j].getPolicyIdentifier().equals(ObjectID.anyPolicy)) {
                // cPolicies is non-null here, because without the extension validate empties the
                // tree and this method returns early. The node is added only if this certificate
                // asserts anyPolicy.
                validPolicyTree.addChildWithExpectedSet(node.getParent(), vp,
                   pol[j].getPolicyQualifiers(), cPolicies.isCritical(), smp);
                  break;
              }
            }
          }
      } else {
          // If the policy_mapping_inhibit indicator is set, and there are
          // nodes of depth i in the valid_policy_tree with valid_policy equal to
          // subjectDomainPolicy, then delete those nodes, along with their
          // child nodes.  When a node is deleted, its child nodes are made
          // children of its parent node: 
          validPolicyTree.removePolicyNodes(vp, chainPosition);
          // Removing nodes can leave parents without children, so the level is pruned again.
          validPolicyTree.pruneLeafNodes(chainPosition);
      }
    } // end of For policy mappings
  }


  private void checkPolicyMappings(PolicyMappings pmappings) throws ExtensionException
  {
    PolicyMapping[] mappings = pmappings.getMappings();
    for (int i = 0; i < mappings.length; i++) {
      // anyPolicy is rejected on both sides of a mapping.
      if (mappings[i].getIssuerDomainPolicy().equals(ObjectID.anyPolicy)) {
          throw new ExtensionException("Invalid policy mapping extension, " + 
                      "found, it maps from anyPolicy");
      }
      if (mappings[i].getSubjectDomainPolicy().equals(ObjectID.anyPolicy)) {
          throw new ExtensionException("Invalid policy mapping extension, " +
                      "found, it maps to anyPolicy");
      }

    }
  }

  private void checkFinalPolicies(X509Certificate cert, PolicyTestletData data)
  	throws ExtensionException
  {
    if (!cert.isSelfIssued())
    {
       // As for intermediates, a self-issued target does not count down.
       int v =  data.getExplicitPolicyCount();
       if (v > 0) v--;
			 data.setExplicitPolicyCount(v);
    }
    PolicyConstraints pcon = null;
    try {
    	pcon = (PolicyConstraints) cert.getExtension(PolicyConstraints.oid);
    }
    catch (X509ExtensionInitException xe) {/*ignore*/}
    // Only a requirement of 0 forces the count to 0; other values leave the decremented count.
    if (pcon != null && pcon.getRequireExplicitPolicy() == 0) {
      // RFC3280 6.1.5.a
      // If the requireExplicitPolicyIndicator is 0, the explicit_policy
      // variable is set to 0.      
      data.setExplicitPolicyCount(0);
   }

   // RFC 3280, 6.1.5, Step a.
   // We don't need to call the following code for each intermediate certificate.
   //
   // set the last level's valid policy tree to its user constrained set
   applyRequiredPolicies(data); 
   
   // RFC 3280 6.1.5 b
   // 
   if (data.getValidPolicyTree().isEmpty()
       && data.getExplicitPolicyCount() == 0)
   {
      // must fail. we do that with an exception
      throw new ExtensionException("The path is invalid, it contains no acceptable policies");
   }
  }

  private void applyRequiredPolicies(PolicyTestletData data)
  {
     PolicyTree validPolicyTree = data.getValidPolicyTree();
     if (validPolicyTree.isEmpty()) return;
     
     List requiredPolicies = policyOids;
     // An acceptable-policy list containing anyPolicy accepts the tree as it stands.
     if (requiredPolicies.contains(ObjectID.anyPolicy)) return;
     // which are the nodes at last level which are not required policies?
     // we are only interested with those removing anyPolicy nodes where 
     // required policies are not its children
     List nodes = validPolicyTree.collectUnexpectedNodes(requiredPolicies);

     // Then, add for each remaining nodes, the corresponding required polices
     for (Iterator iterator = validPolicyTree.getLevel(chain.length - 1).iterator(); iterator.hasNext();) {
       PolicyNode node = (PolicyNode) iterator.next();
       // Only anyPolicy nodes on the last level are replaced by the required policies.
       if (!node.getValidPolicy().equals(ObjectID.anyPolicy)) continue;
       // add the nodes
       PolicyNode parent = node.getParent();
       // set the valid policy qualifier as the anyPolicy
       PolicyQualifierInfo[] qualifier = node.getQualifierSet();
       for (Iterator iter = requiredPolicies.iterator(); iter.hasNext();) {
         ObjectID id = (ObjectID) iter.next();
         boolean found = false;
         for (Iterator nodeIter = nodes.iterator(); nodeIter.hasNext();) {
           PolicyNode loopnode = (PolicyNode) nodeIter.next();
           if (loopnode.getValidPolicy().equals(id)) {
             found = true;
             break;
           }
         }
         // A required policy is added under the parent only when no collected node already carries
         // it.
         if (!found) {
           // we need to add the missing node
          validPolicyTree.addChild(parent, id, qualifier, node.getCriticalityIndicator(), id);
         }
       }

       // finally remove the node
       validPolicyTree.removeNode(node);
       // Only the first anyPolicy node on the last level is replaced; any others are left in
       // place.
       break; // only for one parent
     }

     // prune the last level, at depth length - 1
     validPolicyTree.pruneLeafNodes(chain.length - 1);
  }
}

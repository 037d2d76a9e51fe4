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
 * A testlet implementing the Certificate Policies Extension validation logic.
 */
public class CertificatePoliciesCertTestlet
	implements CertTestlet
	{
	/**
	 * Set in init. validate uses its length to tell the final certificate from intermediate ones.
	 */
	private X509Certificate[] certificates            = null;
	private List              acceptablePolicyOids    = null;
	private boolean           explicitPolicyRequired  = false;
	private boolean           inhibitAnyPolicy        = false;
	private boolean           inhibitPolicyMapping    = false;
	private ClientSettings    clientSettings          = null;
	/**
	 * Once notify clears this for a critical extension, every later validate call for the chain
	 * throws; init restores it.
	 */
	private boolean           criticalQualifiersParsed = true;

/**
 * Constructs the testlet, specifies the policies and options.
 *
 * @param p_acceptablePolicyOids An array of certificate policies that are 
 *                             considered acceptable.
 * @param p_explicitPolicyRequired A flag indicating whether or not an
 *                               explicit policy is required.
 */
	public CertificatePoliciesCertTestlet(ObjectID[] p_acceptablePolicyOids,
	                                      boolean    p_explicitPolicyRequired)
	{
		// The OIDs are copied, so later changes to the caller's array do not affect the testlet.
		acceptablePolicyOids = new ArrayList(p_acceptablePolicyOids.length);
		
		for (int i=0;i<p_acceptablePolicyOids.length;i++)
		{
			acceptablePolicyOids.add(p_acceptablePolicyOids[i]);
		}
		
		explicitPolicyRequired = p_explicitPolicyRequired;
	}


/**
 * Constructs the testlet, specifies the policies and flags for the path
 * validation.
 * 
 * @param p_acceptablePolicyOids An array of certificate policies that are
 *                             considered acceptable.
 * @param p_flags A BIT_STRING containing path-validation options in its
 *              first byte:<br>
 *              0x80 - Explicit policy is required.<br>
 *              0x40 - Policy mapping is inhibited.<br>
 *              0x08 - anyPolicy is inhibited.
 */
	public CertificatePoliciesCertTestlet(ObjectID[] p_acceptablePolicyOids,
	                                      BIT_STRING p_flags)
	{
		applyPolicyFlags(p_acceptablePolicyOids, p_flags);
	}
	
/**
 * Constructs the testlet with given client settings. Client settings are used
 * when validating a certificate chain with certificate policy processing.
 * 
 * @param p_clientSettings The client settings.
 */	
	public CertificatePoliciesCertTestlet(ClientSettings p_clientSettings)
	{
		// The settings are only stored here. They are applied on every init, replacing the policy
		// OIDs and flags with the values the settings hold at that time.
		clientSettings = p_clientSettings;
	}
	
	private void applyClientSettings(ClientSettings p_clientSettings)
	{
		if (p_clientSettings == null)
		{
			throw new IllegalArgumentException("Client settings are required, but null was found");
		}
		
		List      l_clientPolicyOids = p_clientSettings.getAcceptablePolicyOids();		
		BIT_STRING l_businessControlFlags = p_clientSettings.getBusinessControlFlags();
		
		applyPolicyFlags((ObjectID[])l_clientPolicyOids.toArray(new ObjectID[l_clientPolicyOids.size()]), 
		                 l_businessControlFlags);

	}
	
	private void applyPolicyFlags(ObjectID[] p_acceptablePolicyOids, BIT_STRING p_flags)
	{
		acceptablePolicyOids = new ArrayList(p_acceptablePolicyOids.length);
		
		for (int i=0;i<p_acceptablePolicyOids.length;i++)
		{
			acceptablePolicyOids.add(p_acceptablePolicyOids[i]);
		}
		
		// Only the first byte is read. For example, 0xC8 sets all three flags and 0x80 sets only
		// explicit policy. An empty value leaves the flags as they were.
		byte[] l_numBuffer = (byte[])p_flags.getValue();
		
		if (l_numBuffer.length > 0)  // require the first byte
		{
			explicitPolicyRequired = ((l_numBuffer[0] & 0x80) == 0x80 ? true : false);
			inhibitAnyPolicy       = ((l_numBuffer[0] & 0x08) == 0x08 ? true : false);
			inhibitPolicyMapping   = ((l_numBuffer[0] & 0x40) == 0x40 ? true : false);
		}
	}
	
/**
 * Initializes the testlet, it build up the data set used to maintain all the
 * processing state information in each step.
 * 
 * @param p_certChain The certificate chain to be used.
 * @param p_testletDataSet The TestletDataSet to use.
 */
	public void init(X509Certificate[] p_certChain, TestletDataSet p_testletDataSet)
	{
		// Applied before the data object is built, so the settings override any flags given to a
		// constructor.
		if (clientSettings != null)
		{
			applyClientSettings(clientSettings);
		}
		
		certificates = p_certChain;
		criticalQualifiersParsed = true;
		
		p_testletDataSet.addElement(
			new CertificatePoliciesTestletData(p_certChain, explicitPolicyRequired, inhibitAnyPolicy, inhibitPolicyMapping));
	}
	

/**
 * Pushes the extension to the set and records whether the qualifiers of a
 * critical extension could be parsed.
 * 
 * @param p_extension The extension to push.
 * @param p_testletDataSet The TestletDataSet to use.
 */
	public void notify(V3Extension p_extension, TestletDataSet p_testletDataSet)
	{
		// Stored even when null. validate treats a missing extension as an empty policy set and
		// clears the tree.
		p_testletDataSet.getTestletData(CertificatePolicies.oid).setExtension(p_extension);
		
		if (p_extension != null)
		{	
			// Assumes the testlet is only notified with the certificate policies extension; any
			// other type throws ClassCastException.
			CertificatePolicies l_extension = (CertificatePolicies)p_extension;
			PolicyInformation[] l_infos = l_extension.getPolicyInformation();
			
			if (l_extension.isCritical())
			{
				for (int i=0;i<l_infos.length;i++)
				{
					if (!l_infos[i].qualifiersParsed())
					{
						criticalQualifiersParsed = false;
						break;
					}
				}
			}
		}
	}

/**
 * Performes the basic policy tree processing.
 * 
 * @param p_cert The certificate to validate.
 * @param p_testletDataSet The TestletDataSet to use.
 */
	public void validate(X509Certificate p_cert, TestletDataSet p_testletDataSet)
		throws ExtensionException
	{
		if (!criticalQualifiersParsed)
		{
			throw new ExtensionException("Unable to parse qualifiers in critical extension");
		}
		
		// The chain position must index the chain captured in init and hold this exact
		// certificate; anything else stops validation.
		int l_testletIndex = p_testletDataSet.getChainPosition();

		if (l_testletIndex >= certificates.length
		 || l_testletIndex < 0
		 || certificates[l_testletIndex].equals(p_cert) == false)
		{
			throw new ExtensionException("Could not find current certificate in chain.");
		}		

		CertificatePoliciesTestletData l_testletData = 
			(CertificatePoliciesTestletData)p_testletDataSet.getTestletData(CertificatePolicies.oid);
		PolicyTree l_validPolicyTree = l_testletData.getValidPolicyTree();
		
		int l_inhibitAnyPolicy   = l_testletData.getInhibitAnyPolicy();
		int l_explicitPolicy     = l_testletData.getExplicitPolicy();
		
		CertificatePolicies  l_certPolicies = null;
		
		// An extension of another type is treated the same as a missing one.
		try
		{
			l_certPolicies = (CertificatePolicies)l_testletData.getExtension();
		}
		catch(ClassCastException e)
		{
			l_certPolicies = null;
		}
		
		if (l_certPolicies == null)  // case of no extension
		{ // prune tree
			l_validPolicyTree.clear();
		}
		else // case of extension present
		if (l_validPolicyTree.isEmpty() == false)
		{
			PolicyInformation[] l_policyInfos = l_certPolicies.getPolicyInformation();
			
			for (int i=0;i<l_policyInfos.length;i++)
			{
				boolean l_found = false;
				ObjectID l_policyOid = l_policyInfos[i].getPolicyIdentifier();
				
				if (l_policyOid.equals(ObjectID.anyPolicy) == false)
				{
					PolicyNode l_anyPolicyNode = null;

					// Candidate parents are the nodes one level above this certificate's position.
					Iterator   l_levelIterator = l_validPolicyTree.levelIterator(l_testletIndex - 1);					
					
					while (l_levelIterator.hasNext())
					{
						PolicyNode l_currentNode = (PolicyNode)l_levelIterator.next();

						// A policy gets a child under every node that expects it. The anyPolicy
						// node is used only when no node does.
						if (l_currentNode.expectsPolicy(l_policyOid)
						 && l_currentNode.hasChildWithPolicy(l_policyOid) == false)
						{
							l_validPolicyTree.addChild(
							 	l_currentNode, 
							 	l_policyOid, 
							 	l_policyInfos[i].getPolicyQualifiers(), 
							 	false, 
							 	l_policyOid);
							
							l_found = true;
						}
						else
						if (l_currentNode.getValidPolicy().equals(ObjectID.anyPolicy))
						{
							l_anyPolicyNode = l_currentNode;
						}
					}	

					if (l_found == false && l_anyPolicyNode != null) 
					{
						// no node expects the policy, attach it below the anyPolicy node
						l_validPolicyTree.addChild(l_anyPolicyNode,
							l_policyOid,
							l_policyInfos[i].getPolicyQualifiers(),
							false,
							l_policyOid);
					}
				}
				else // any policy
				{
					int l_lastIndex = certificates.length - 1;
					
					// For the last certificate that is not the target, the last index is raised so
					// a self-issued certificate here can still expand anyPolicy.
					if (l_testletIndex == l_lastIndex) // for last certificate we don't need the self-issued feature
					{
						if (p_cert.equals(p_testletDataSet.getTargetCertificate()) == false)	
						{
							l_lastIndex ++; // force l_testletIndex < l_lastIndex case
						}
					}
					
					// anyPolicy is expanded while the inhibit counter is positive, or for a
					// self-issued certificate before the end of the path.
					if (l_inhibitAnyPolicy > 0
					 || (l_testletIndex < l_lastIndex && p_cert.isSelfIssued()))
					{
						// add a child for each expected policy not yet present
						List l_expectedPolicySet;
						
						Iterator l_levelIterator = l_validPolicyTree.levelIterator(l_testletIndex - 1);
						
						while (l_levelIterator.hasNext())
						{
							PolicyNode l_currentNode = (PolicyNode)l_levelIterator.next();

							l_expectedPolicySet = l_currentNode.getExpectedPolicySet();
							
							for (Iterator iterator = l_expectedPolicySet.iterator(); iterator.hasNext();)
							{
								ObjectID l_expectedPolicy = (ObjectID)iterator.next();

								if (l_currentNode.hasChildWithPolicy(l_expectedPolicy) == false)
								{
									// Each expanded child takes the qualifiers of the anyPolicy
									// entry.
									l_validPolicyTree.addChild(l_currentNode,
										l_expectedPolicy,
										l_policyInfos[i].getPolicyQualifiers(),
										false,
										l_expectedPolicy);
								}
							}
						}
					}
				}	
			} // for l_policyInfos
			
			// Pruning runs once, after all policy entries of this certificate have been attached.
			l_validPolicyTree.prune(l_testletIndex);
			
			if (l_certPolicies.isCritical())
			{
				l_validPolicyTree.setCriticality(l_testletIndex, true);
			}
		} // if not empty	
		
		// A counter of 0 means a policy is required from here on, so an empty tree ends the path.
		if (l_explicitPolicy == 0
		&&  l_validPolicyTree.isEmpty())
		{
			throw new ExtensionException("No valid certificate policy available");
		}
		
		/**
		 * final processing
		 */
		int l_nextIndex = p_testletDataSet.getChainPosition() + 1;
		
		// The final certificate skips policy mappings and the intermediate counter updates.
		if (l_nextIndex == certificates.length)
		{
			processFinalCertificate(p_cert, l_testletData);
		}
		else
		{
			processIntermediateCertificate(p_cert, l_certPolicies, l_testletData, l_testletIndex);
		}
	}
	

	public void reset(TestletDataSet p_testletDataSet)
	{
		// do nothing
	}


	private void processIntermediateCertificate(X509Certificate           p_cert,
	                                            CertificatePolicies       p_certPolicies,
												CertificatePoliciesTestletData p_testletData,
												int                       p_index)
		throws ExtensionException												
	{
		/**
		 * policy mappings
		 */
		processPolicyMappings(p_cert, p_certPolicies, p_testletData, p_index);
		
		/**
		 * update restrictions counters
		 */
		if (p_cert.isSelfIssued() == false)
		{
			// Counters drop only for certificates that are not self-issued. For example, explicit
			// policy 3 becomes 2.
			if (p_testletData.getExplicitPolicy() > 0)
			{
				p_testletData.setExplicitPolicy(p_testletData.getExplicitPolicy() - 1);
			}
			p_testletData.setPolicyMapping(p_testletData.getPolicyMapping() - 1);
			p_testletData.setInhibitAnyPolicy(p_testletData.getInhibitAnyPolicy() - 1);
		}
		
		/**
		 * policyConstraints
		 */
		PolicyConstraints l_constraints = null;
		
		try
		{
			// An extension that fails to initialise is treated as absent.
			l_constraints = (PolicyConstraints)
			 p_cert.getExtension(PolicyConstraints.oid);
		}
		catch(X509ExtensionInitException ignore)
		{
			l_constraints = null;
		}
		
		// Values from this certificate's constraints lower the counters that were just
		// decremented.
		if (l_constraints != null)
		{
			int l_requireExplicit = l_constraints.getRequireExplicitPolicy();
			int l_inhibitMapping  = l_constraints.getInhibitExplicitPolicy(); // the inhibitPolicyMapping field
			if (l_requireExplicit >= 0 && l_requireExplicit < p_testletData.getExplicitPolicy())
			{
				p_testletData.setExplicitPolicy(l_requireExplicit);
			}
			if (l_inhibitMapping >= 0 && l_inhibitMapping < p_testletData.getPolicyMapping())
			{
				p_testletData.setPolicyMapping(l_inhibitMapping);
			}
		}

		InhibitAnyPolicy l_inhibitAnyPolicies = null;
		
		try
		{
			l_inhibitAnyPolicies = (InhibitAnyPolicy)
			 p_cert.getExtension(InhibitAnyPolicy.oid);
		}
		catch(X509ExtensionInitException ignore)
		{
			l_inhibitAnyPolicies = null;
		}

		if (l_inhibitAnyPolicies != null
		 && l_inhibitAnyPolicies.getInhibitAnyPolicy() < p_testletData.getInhibitAnyPolicy())
		{
			p_testletData.setInhibitAnyPolicy(l_inhibitAnyPolicies.getInhibitAnyPolicy());
		}
							
	}
	
	private void processPolicyMappings(X509Certificate      p_cert,
	                                   CertificatePolicies  p_certPolicies,
									   CertificatePoliciesTestletData   p_testletData,
									   int                  p_index)
		throws ExtensionException							   
	{
		PolicyMappings l_mappings       = null;
		
		try
		{
			l_mappings = (PolicyMappings)
			 p_cert.getExtension(PolicyMappings.oid);
		}
		catch(Exception ignore)
		{
			l_mappings = null;
		}
		
		if (l_mappings == null)
		{
			return; // nothing to do
		}
		
		// A mapping from or to anyPolicy rejects the path, even when the tree is already empty.
		checkPolicyMappings(l_mappings);
		
		PolicyTree l_validPolicyTree = p_testletData.getValidPolicyTree();
		
		if (l_validPolicyTree.isEmpty())
		{
			return;
		}
		
		PolicyMappingsMap  l_mappingsMap = new PolicyMappingsMap(l_mappings.getMappings());
		ObjectID l_issuerPolicy = null;
		List     l_subjectPolicies = null;
		
		for (Iterator i = l_mappingsMap.getMap().entrySet().iterator(); i.hasNext();)
			{
				Map.Entry e = (Map.Entry) i.next();
				
				l_issuerPolicy    = (ObjectID)e.getKey();
				l_subjectPolicies = (List)e.getValue();
				
				// While mapping is allowed, nodes holding the issuer policy take the subject
				// policies as their expected set. Once mapping is inhibited, those nodes are
				// removed and the tree is pruned.
				if (p_testletData.getPolicyMapping() > 0)
				{
					PolicyNode l_anyPolicyNode = null;
					Iterator   l_levelIterator = l_validPolicyTree.levelIterator(p_index);					
					boolean    l_found     = false;
							
					while (l_levelIterator.hasNext())
					{
						PolicyNode l_currentNode = (PolicyNode)l_levelIterator.next();

						if (l_currentNode.getValidPolicy().equals(l_issuerPolicy))
						{
							l_found = true;
							l_currentNode.addExpectedPolicies(l_subjectPolicies);
						}
						else
						if (l_currentNode.getValidPolicy().equals(ObjectID.anyPolicy))
						{
							l_anyPolicyNode = l_currentNode;
						}
					} // while

					// Without a matching node, a sibling of the anyPolicy node is created for the
					// issuer policy, but only if this certificate also asserts anyPolicy. It takes
					// that entry's qualifiers.
					if (!l_found && l_anyPolicyNode != null) 
					{
						PolicyInformation[] l_policyInfos = p_certPolicies.getPolicyInformation();
						
						for (int i2=0;i2<l_policyInfos.length;i2++)
						{
							if (l_policyInfos[i2].getPolicyIdentifier().equals(ObjectID.anyPolicy))
							{
								l_validPolicyTree.addChildWithExpectedSet(
									l_anyPolicyNode.getParent(),
									l_issuerPolicy,
									l_policyInfos[i2].getPolicyQualifiers(),
									p_certPolicies.isCritical(),
									l_subjectPolicies);
								break;
							}
						}
					}
				}
				else
				{
					l_validPolicyTree.removeNodesWithPolicy(l_issuerPolicy, p_index);
					l_validPolicyTree.prune(p_index);
				}
			}   // for l_mappingsMap
	}

	private void checkPolicyMappings(PolicyMappings p_mappings)
		throws ExtensionException
	{
		PolicyMapping[] l_mappings = p_mappings.getMappings();
		
		for (int i=0;i<l_mappings.length;i++)
		{
			if (l_mappings[i].getIssuerDomainPolicy().equals(ObjectID.anyPolicy))
			{
				throw new ExtensionException("Invalid policy mapping extension, found, it maps from anyPolicy");
			}
			else
			if (l_mappings[i].getSubjectDomainPolicy().equals(ObjectID.anyPolicy))
			{
				throw new ExtensionException("Invalid policy mapping extension, found, it maps to anyPolicy");
			}
		}
	}

	private void processFinalCertificate(X509Certificate p_cert, 
	                                     CertificatePoliciesTestletData p_testletData)
		throws ExtensionException
	{
		// A self-issued final certificate leaves the counter unchanged.
		if (!p_cert.isSelfIssued() && p_testletData.getExplicitPolicy() > 0)
		{
			p_testletData.setExplicitPolicy(p_testletData.getExplicitPolicy() - 1);
		}

		/**
		 * policyConstraints
		 */
		PolicyConstraints l_constraints = null;
		
		try
		{
			l_constraints = (PolicyConstraints)
			 p_cert.getExtension(PolicyConstraints.oid);
		}
		catch(X509ExtensionInitException ignore)
		{
			l_constraints = null;
		}
		
		// A requireExplicitPolicy of 0 in the final certificate makes an explicit policy required
		// at once.
		if (l_constraints != null
		&&  l_constraints.getRequireExplicitPolicy() == 0)
		{
			p_testletData.setExplicitPolicy(0);
		}

		/**
		 * resolve anyPolicy against the acceptable policies
		 */
		processAnyPolicy(p_testletData);
		
		/**
		 * check the resulting tree
		 */
		if (p_testletData.getValidPolicyTree().isEmpty()
		 && p_testletData.getExplicitPolicy() == 0)
		{
			throw new ExtensionException("The path is invalid, it contains no acceptable policies");
		}
	}

	private void processAnyPolicy(CertificatePoliciesTestletData p_testletData)
	{
		PolicyTree l_tree = p_testletData.getValidPolicyTree();

		if (l_tree.isEmpty())	
		{
			return;
		}
		
		// When anyPolicy itself is acceptable, the tree is left as it is.
		if (acceptablePolicyOids.contains(ObjectID.anyPolicy))
		{
			return;
		}

		List             l_level = l_tree.getAcceptedPolicyNodes(acceptablePolicyOids);
       	// Only the level of the final certificate is searched for an anyPolicy node.
       	Iterator         l_iterator= l_tree.getLevel(certificates.length - 1).iterator();

		while (l_iterator.hasNext())
		{
			PolicyNode l_currentNode = (PolicyNode)l_iterator.next();

			if (!l_currentNode.getValidPolicy().equals(ObjectID.anyPolicy))
			{
				continue;
			}

			PolicyQualifierInfo[] l_qualifiers = l_currentNode.getQualifierSet();

			/**
			 * get those policies that are in the acceptable_policy_set, but are not yet
			 * in the tree
			 */		

			Iterator oidIterator = acceptablePolicyOids.iterator(); 

			while (oidIterator.hasNext())
			{
				boolean l_found = false;
				ObjectID l_nextPolicy = (ObjectID)oidIterator.next();

				Iterator l_acceptedIterator = l_level.iterator();

				while (l_acceptedIterator.hasNext())
				{
					if (((PolicyNode)l_acceptedIterator.next()).getValidPolicy().equals(l_nextPolicy))
					{
						l_found = true;
						break;
					}
				}

				// Each acceptable policy becomes a sibling of the anyPolicy node and inherits its
				// qualifiers and criticality.
				if (!l_found)   // add it as a sibling of the anyPolicy node
				{
					l_tree.addChild(l_currentNode.getParent(), 
					               l_nextPolicy,
					               l_qualifiers,
					               l_currentNode.getCriticalityIndicator(), 
					               l_nextPolicy);
				}
			}

			/**
			 * finally remove the anyPolicy node
			 */
			l_tree.removeNode(l_currentNode);
			// Only the first anyPolicy node found on the level is resolved.
			break;
		}

		// Pruning runs after the anyPolicy node is removed, so its parent goes too if it is left
		// with no children.
		l_tree.prune(certificates.length - 1);
	}
}

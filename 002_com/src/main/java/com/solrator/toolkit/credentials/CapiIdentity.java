package com.solrator.toolkit.credentials;

import iaik.asn1.structures.Name;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a user credential in the CAPI stores, grouping the certificates and keys
 * whose container names match.
 */ 
public class CapiIdentity {

    private List infos = new LinkedList();

    private Name distinguishedName;

    /**
     * The first certificate supplies the initial DN and must not be null.
     */
    CapiIdentity(CapiCertificateAndKeyInfo info) {
    	infos.add(info);
    	distinguishedName = (Name) info.getCertificate().getSubjectDN();
    }

	/**
	 * Gets the name of the identity, which is the subject Distinguished Name in string form.
	 * @return the name of the identity.
	 */
    public String getName() {
    	return getDistinguishedName().toString();
    }
	
	/**
	 * Gets the Distinguished Name of the subject of the current certificate for this identity, which is
	 * the newest of the available certificates. 
	 */
    public Name getDistinguishedName() {
    	return distinguishedName;
    }
	
	/**
	 * Get the container name of this identity's certificate and keys.
	 */
    public CapiContainerName getContainerName() {
		// The first entry's name stands for the whole identity; infos is never empty, because the
		// constructor adds one.
		return ((CapiCertificateAndKeyInfo)infos.get(0)).getContainerName();
	}

    void addInfo(CapiCertificateAndKeyInfo info) {
		// isLatest stays true only if no held certificate has a later notBefore, so a tie goes to
		// the added one. Example: held certificates valid from day 10 and day 20, added one from
		// day 20: none is later, so the added DN is taken.
		boolean isLatest = true;
		Iterator it = infos.iterator();
		Date addedCertDate = info.getCertificate().getNotBefore();
		while (it.hasNext()) {
			CapiCertificateAndKeyInfo certAndKeyInfo = (CapiCertificateAndKeyInfo) it.next();
			/* Ignore an info whose key container is already held */
			if (certAndKeyInfo.getKeyProvInfo().getContainerName().equals(info.getKeyProvInfo().getContainerName())) {
				return;
			}
			if (isLatest && 
				certAndKeyInfo.getCertificate().getNotBefore().after(addedCertDate)) {
				isLatest = false;
			}
		}
		
		infos.add(info);
		if (isLatest) {
			distinguishedName = (Name) info.getCertificate().getSubjectDN();
		}
    }

    Collection getInfos() {
		// A read-only view over the live list, so later additions show through.
		return Collections.unmodifiableList((List)infos);
    }
}

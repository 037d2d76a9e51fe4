/*
 * Orders cert entries by their certificate's notBefore date, earliest first.
 */
package com.solrator.toolkit.credentials;

import java.util.Comparator;

/* package */ class CertNotBeforeComparator implements Comparator<IdentityCertEntry> {

	public int compare(IdentityCertEntry o1, IdentityCertEntry o2) {
		return o1.getCertificate().getNotBefore().compareTo(
			o2.getCertificate().getNotBefore());
	}
}

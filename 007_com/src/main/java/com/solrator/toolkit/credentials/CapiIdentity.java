package com.solrator.toolkit.credentials;

import iaik.asn1.structures.Name;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A <code>CapiIdentity</code> object represents an identity in a Microsoft
 * CAPI credential store.
 *
 **/
public class CapiIdentity {

  /**
   * Taken from the first info, which the constructor always supplies and which is never removed.
   */
  public CapiContainerName getContainerName() {
    return ((CapiCertificateAndKeyInfo) certificateInfos.get(0))
      .getContainerName();
  }

  public Name getDistinguishedName() {
    return distinguishedName;
  }

  public String getName() {
    return getDistinguishedName().toString();
  }

  CapiIdentity(CapiCertificateAndKeyInfo certificateInfo) {

    certificateInfos.add(certificateInfo);
    distinguishedName = (Name) certificateInfo.getCertificate().getSubjectDN();

  }

  Collection getCertificateInfos() {
    // A read-only view of the live list; later additions show through it.
    return Collections.unmodifiableList(certificateInfos);
  }

  void addCertificateInfo(CapiCertificateAndKeyInfo certificateInfo) {

    // Check whether the new certificate is the most recent one

    boolean newestCertificate = true;
    // The loop continues after newestCertificate turns false so that every entry is still checked
    // for a duplicate container.
    Date date = certificateInfo.getCertificate().getNotBefore();

    Iterator iterator = certificateInfos.iterator();
    while(iterator.hasNext()) {

      CapiCertificateAndKeyInfo existingCertificateInfo =
        (CapiCertificateAndKeyInfo) iterator.next();

      // If we already have it, then drop it
      if (existingCertificateInfo.getKeyProvInfo().getContainerName().equals(
        certificateInfo.getKeyProvInfo().getContainerName()))
        return;

      if (newestCertificate == true) {
        // Strictly after: with equal notBefore dates the new certificate still counts as newest
        // and its DN is taken.
        if (existingCertificateInfo.getCertificate().getNotBefore().after(date)) {
          newestCertificate = false;
        }
      }

    }

    certificateInfos.add(certificateInfo);

    // Update the distinguished name for the most recent certificate
    if (newestCertificate == true)
      distinguishedName = (Name) certificateInfo.getCertificate().getSubjectDN();

  }

  private List certificateInfos = new LinkedList();
  private Name distinguishedName;

}

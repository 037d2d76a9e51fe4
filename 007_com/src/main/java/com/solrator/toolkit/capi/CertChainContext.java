package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertChainContext extends CapiHandle {
  private List chain = new ArrayList();
  private static Set openHandles = new HashSet();

  /**
   * This method takes the certificate chain context and
   * returns a list of CertContexts.
   *
   * @return List
   */
  public List getCertChain() {
    // Callers get a read-only view, so the chain can only be filled through addCertToChain.
    return Collections.unmodifiableList(this.chain);
  }

  /**
   * Adds a certificate to the certificate chain.
   * @param certContext Pointer to a CAPI2 Certificate Context
   */
  protected void addCertToChain(long certContext) {
    CertContext cc = new CertContext(certContext);
    try {
      // The bytes are fetched while the native context is still held. The handle is then dropped,
      // so each entry keeps only its encoding. On CapiException the certificate is left out of the
      // chain.
      cc.fetchCertBytes();
      cc.clearHandle();
      chain.add(cc);
    } catch (CapiException e) {/* if we mess up, let's not add this certif */ cc.clearHandle(); }
  }

  public void close() {
    // A zero handle is skipped, so nothing is freed twice through this path.
    if (0L != super.getHandle()) {
      JniCapi.certFreeCertificateChain(this);
      CapiHandle.removeOpenHandle(openHandles, this, true);
    }
  }

  CertChainContext(long ccc) {
    super(ccc);
    // Registers in the set shared by all CertChainContexts and used by setTracking.
    CapiHandle.addOpenHandle(openHandles,this);
  }

  /**
   * Enable or disable tracking of open CertChainContexts. Each new
   * CertChainContext is registered in a set and is removed from it when its
   * close() method is called.
   *
   * @param enable turns tracking on or off
   */
  static void setTracking(boolean enable) {
    CapiHandle.setTracking(enable, openHandles, "CertChainContext");
  }

}

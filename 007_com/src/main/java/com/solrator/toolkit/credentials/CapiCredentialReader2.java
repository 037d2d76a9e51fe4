/*
 * Loads a user's private keys and certificates through CAPI into a fresh DigitalIdentity when open
 * is called. It reads either a CapiIdentity's certificate-and-key records or a set of certificate
 * contexts, depending on which constructor was used. Each usable certificate becomes a KeyInfo in
 * the session store, and its chain supplies the encryption and verification certificates.
 * isQcCompliant picks the key type: qualified certificates get a CapiDummyPrivateKey built from
 * provider info alone, and others open the provider and key.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.capi.CertChainContext;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;

import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.List;

final class CapiCredentialReader2 extends CredentialSession {

  private static final ObjectID QCS_SYNTAX_OID = new ObjectID("1.3.6.1.5.5.7.11.1",
      "id_qcs_pkixQCSSyntax_v1");

  private static final ObjectID QC_COMPLIANCE_OID = new ObjectID("0.4.0.1862.1.1",
      "id_etsi_qcs_QcCompliance");

  private CapiIdentity identity;

  /**
   * A copy of the caller's array, but the CertContext objects inside it are shared with the
   * caller; open closes every one of them.
   */
  private CertContext[] contexts;

  int getState() {
    return 11;
  }

  /**
   * Returns true as soon as any entry in the QCStatements extension carries one of the two ids
   * above. A missing extension, a null statement list or an extension that fails to parse all give
   * false.
   */
  private static boolean isQcCompliant(X509Certificate cert) {
    try {
      QCStatements qcs = (QCStatements) cert.getExtension(QCStatements.oid);
      if (qcs != null) {
        QCStatement[] every = qcs.getQCStatements();
        if (every != null) {
          for (int i = 0; i < every.length; i++) {
            QCStatement each = every[i];
            if (each.getStatementID().equals(QC_COMPLIANCE_OID) || each.getStatementID().equals(QCS_SYNTAX_OID)) {
              return true;
            }
          }
        }
      }
    }
    catch (X509ExtensionInitException e) {
      // don't know, assume not
    }
    return false;
  }

  private void loadIdentityCertificates() throws UserFatalException, CapiException {

    X509Certificate enc = null;
    X509Certificate ver = null;

    // enc and ver are overwritten for each record, so enc ends up from the last record and ver
    // from the last record whose chain had more than two certificates.
    for (CapiCertificateAndKeyInfo ref : (Collection<CapiCertificateAndKeyInfo>) identity.getCertificateInfos()) {
      X509Certificate cert = ref.getCertificate();
      PrivateKey key;
      // Qualified certificates get a key object built from the provider info alone, while other
      // certificates open the named container and key here, which may throw CapiException.
      if (isQcCompliant(cert)) {
        CryptKeyProvInfo info = ref.getKeyProvInfo();
        key = new CapiDummyPrivateKey(info);
      }
      else {
        CryptKeyProvInfo info = ref.getKeyProvInfo();
        CryptProvider cProv = CryptProvider.getInstance(info.getContainerName(),
            info.getProviderName(), info.getProviderType(), info.getFlags());
        CryptKey cKey = CryptKey.getInstance(cProv, info.getKeySpec());
        key = CapiPrivateKey.getInstance(cKey);
      }

      KeyInfo info = new KeyInfo(key, cert);

      info.getAttributes().setArchived(new Boolean(ref.isArchived()));

      super.store.addEntry(info);

      // Element 1 is read unconditionally, so every chain needs at least two certificates. A chain
      // [leaf, A, B] gives enc = A and ver = B, while [leaf, A] gives enc = A and leaves ver as it
      // was.
      List certPath = ref.getChainToRoot();
      enc = (X509Certificate) certPath.get(1);
      if (certPath.size() > 2) {
        ver = (X509Certificate) certPath.get(certPath.size() - 1);
      }
    }

    // With no records, enc is still null and is passed on as null; ver is only set when present
    // and different from enc.
    super.store.setEncryptionCertificate(enc);
    if (ver != null && !enc.equals(ver)) {
      super.store.setVerificationCertificate(ver);
    }
  }

  private void loadContextCertificates() throws UserFatalException, CapiException {
    X509Certificate enc = null;

    X509Certificate ver = null;

    // Here the store's certificates are set inside the loop, once per accepted context, so the
    // last accepted context wins and nothing is set when no context qualifies.
    for (int i = 0; i < contexts.length; i++) {
      CryptKeyProvInfo key = (CryptKeyProvInfo) contexts[i].getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
      // Contexts that lack key provider info, or that use any provider type other than these four
      // RSA types, are skipped, as are chains with fewer than two certificates below.
      if (key == null || !(key.getProviderType() == ProviderType.PROV_RSA_FULL
          || key.getProviderType() == ProviderType.PROV_RSA_AES
          || key.getProviderType() == ProviderType.PROV_RSA_SCHANNEL || key.getProviderType() == ProviderType.PROV_RSA_SIG)) {
        continue;
      }

      CertChainContext chain = contexts[i].getCertificateChain(null, null, 0);
      if (chain == null || chain.getCertChain().size() < 2) {
        continue;
      }

      X509Certificate cert;
      // Chain element 1 becomes the encryption certificate and the last element the verification
      // certificate. In a two-element chain they are the same certificate, so only the encryption
      // one is set. The chain is closed whether or not parsing succeeds.
      try {
        cert = new X509Certificate(contexts[i].getCertBytes());
        CertContext rootContext = (CertContext) chain.getCertChain().get(
            chain.getCertChain().size() - 1);
        X509Certificate rootCert = new X509Certificate(rootContext.getCertBytes());
        CertContext encryptContext = (CertContext) chain.getCertChain().get(1);
        enc = new X509Certificate(encryptContext.getCertBytes());
        ver = rootCert;
      }
      catch (CertificateException e1) {
        throw new UserFatalException("Bad certificate: ", e1);
      }
      finally {
        chain.close();
      }

      PrivateKey cKey;
      if (isQcCompliant(cert)) {
        cKey = new CapiDummyPrivateKey(key);
      }
      else {
        CryptProvider prov = CryptProvider.getInstance(key.getContainerName(), key.getProviderName(),
            key.getProviderType(), key.getFlags());
        cKey = CapiPrivateKey.getInstance(CryptKey.getInstance(prov, key.getKeySpec()));
      }

      KeyInfo ski = new KeyInfo(cKey, cert);
      super.store.addEntry(ski);

      super.store.setEncryptionCertificate(enc);
      if (!enc.equals(ver)) {
        super.store.setVerificationCertificate(ver);
      }
    }
  }

  @Override
  void verify(final User user, final SecureStringBuffer password) {}

  @Override
  void open(final User user, final SecureStringBuffer password) throws UserFatalException {
    super.store = new DigitalIdentity(password);

    try {
      if (identity != null) {
        loadIdentityCertificates();
      }
      else {
        // Only reachable when the CapiIdentity constructor was given null, since the array
        // constructor dereferences its argument.
        if (contexts == null) {
          throw new NullPointerException("Badly constructed CapiCredentialReader");
        }
        try {
          loadContextCertificates();
        }
        finally {
          // Every context is closed after loading, whether loading succeeded, threw or skipped it.
          for (int i = 0; i < contexts.length; i++) {
            contexts[i].close();
          }
        }
      }
    }
    catch (CapiException e) {
      // A UserFatalException from the loaders is not caught and leaves without release. CAPI and
      // runtime failures call release first, and CAPI ones are rewrapped.
      release();
      throw new UserFatalException("Failed to read CAPI identity", e);
    }
    catch (RuntimeException e) {
      release();
      throw e;
    }
  }

  CapiCredentialReader2(final CapiIdentity ref) {
    this.identity = ref;
  }

  CapiCredentialReader2(final CertContext[] context) {
    this.contexts = context.clone();
  }
}

/*
 * Loads a user's digital identity from a PKCS#12 store that is parsed as soon as the object is
 * built. loadIdentity checks the password and decrypts the store, then collectBags gathers private
 * keys and certificates. matchKeysToCertificates pairs each key with a certificate through a sign
 * and verify test. The issuing CA of the first pair's certificate is then found and its issuers
 * are walked up to a root, with some certificates registered in the graph from
 * CertificateGraph.Graph(). The pairs, CA and root go to an IdentityBuilder before storeIdentity
 * runs; login does nothing and manageIdentity always refuses.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.AuthenticatedSafe;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs12.SafeBag;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * Read-only credential: the parsed store in pkcs12 is what every later step in loadIdentity works
 * from.
 */
final class PKCS12Credential extends AbstractCredential {
	
	// member variables
	// ----------------
	
	private PKCS12 pkcs12 = null;
	
	// extra certificates, used only to build the user's certificate chain
	private X509Certificate[] extraCertificates = null;

	// member methods
	// --------------
	
	PKCS12Credential(InputStream in) throws PKCSParsingException, IOException {
		pkcs12 = new PKCS12(in);
	}
	
	PKCS12Credential(InputStream in, X509Certificate[] extraCertificates) throws PKCSParsingException, IOException {
		pkcs12 = new PKCS12(in);
		// The array reference is kept as given; its entries only widen the pool searched for the
		// CA and root, and null entries are skipped later.
		this.extraCertificates = extraCertificates;
	}
	
	@Override
	CredentialFormat getFormat() {
		return CredentialFormat.PKCS12_READER;
	}
	
	/**
	 * Intentionally empty; the password is checked by pkcs12.verify inside loadIdentity instead.
	 */
	void login(User user, SecureStringBuffer password) throws UserBadPasswordException, CertificateException {
		// do nothing
	}
	
	void loadIdentity(User user, SecureStringBuffer password) throws CertificateException, UserFatalException, UserBadPasswordException {
		this.user = user;
		List keys = new ArrayList();
		List certificates = new ArrayList();
		
		// verify the password
		{
			char[] confinedPassword = null;
			try {
				// The password is copied to a char array so the copy can be wiped in the finally
				// block whether verification succeeds, fails or throws.
				confinedPassword = password.toCharArray();
				try {
					// A false result becomes UserBadPasswordException, and the catch at 86
					// rethrows it as is so the generic catch does not turn it into
					// UserFatalException.
					if (!pkcs12.verify(confinedPassword)) {
						throw new UserBadPasswordException("Incorrect password.");
					}
				}
				catch (UserBadPasswordException e) {
					throw e;
				}
				// Decryption must come before collectBags, which reads the key and certificate
				// bags out of the authenticated safes.
				pkcs12.decrypt(confinedPassword);
			}
			catch (UserBadPasswordException e) {
				throw e;
			}
			catch (Exception e) {
				throw new UserFatalException(e.getMessage(), e);
			}
			finally {
				SecureUtils.wipe(confinedPassword);
				confinedPassword = null;
			}
		}
		
		try {
			// get keys and certs
			try {
				collectBags(keys, certificates);
				// An empty store ends up here, and the catch at 252 wraps the error as "Invalid
				// PKCS12 file: Did not find any keys.".
				if (keys.size() == 0) {
					throw new PKCSException("Did not find any keys.");
				}
			}
			catch (UserBadPasswordException e) {
				throw e;
			}
			
			// match keys to certs
			KeyCertificatePair[] keyCertificatePairs = matchKeysToCertificates(keys, certificates);
			
			// build the user's cert chain for pkcs#12 files
			X509Certificate userCertificate = keyCertificatePairs[0].certificate;
			
			X509Certificate userCaCertificate = null;
			X509Certificate rootCertificate = null;
			
			
			// add any extra certificates so that the user's complete
			// certificate chain can be found; null entries are skipped
			if (extraCertificates != null) {
				// matchKeysToCertificates removed each matched certificate from the list, so the
				// CA search below sees only the unmatched bag certificates plus these extras.
				for (int i = 0; i < extraCertificates.length; i++) {
					if (extraCertificates[i] == null) {
						continue;
					}
					certificates.add(extraCertificates[i]);
				}
			}

			
			// -------------------------------------------------------------------
			// find the user's CA certificate and build the chain up to the root
			// -------------------------------------------------------------------
			try {
				for (int i = 0; i < certificates.size(); i++) {
					if (userCaCertificate != null) {
						break;
					}
					// The first certificate whose subject equals the user certificate's issuer and
					// that passes isCaCertificate is kept; once it is set, the check at 136 ends
					// the loop.
					userCaCertificate = (X509Certificate)certificates.get(i);
					if (!userCertificate.getIssuerDN().equals(userCaCertificate.getSubjectDN())) {
						userCaCertificate = null;
						continue;
					}
					// For a self-issued CA no chain walk is done, and the CA itself is the
					// root certificate.
					if (userCaCertificate.isSelfIssued()) {
						// is it a ca cert
						if (!isCaCertificate(userCaCertificate)) {
							userCaCertificate = null;
							continue;
						}
						rootCertificate = userCaCertificate;
					}
					else  {
						// the issuer certificate must be a CA certificate
						if (!isCaCertificate(userCaCertificate)) {
							userCaCertificate = null;
							continue;
						}

                        // we found a valid CA, build the certificate chain

                        // user cert --> ...(relationship)... --> root cert
                        boolean foundRootCertificate = false;
                        Name subjectDN;
                        X509Certificate parentCert;
                        X509Certificate possibleParentCert = null;
                        // Example chain: user issued by Int2, Int2 by Int1, Int1 by Root. Int2
                        // becomes the CA, so the walk starts from Int1's name. Int1 is not
                        // self-issued, so it is added to the graph and the name moves on to Root.
                        // Root is self-issued and self-signed, which ends the loop.
                        subjectDN = userCaCertificate.getIssuerDN();

                        while (foundRootCertificate == false) {

                            parentCert = null;
                            // search all certificates; the last match is used as the parent
                            for (int j = 0; j < certificates.size(); j++) {
                                possibleParentCert = (X509Certificate) certificates.get(j);
                                if (possibleParentCert.getSubjectDN().equals(subjectDN)) {
                                    parentCert = possibleParentCert;
                                    try {
                                        // a self-issued, self-signed certificate is the root;
                                        // other self-issued certificates are added to the graph
                                        if (parentCert.isSelfIssued()) {
                                            if (parentCert.isSelfSigned()) {
                                                foundRootCertificate = true;
                                                rootCertificate = parentCert;
                                            }
                                            else {
                                                CertificateGraph.Graph().addCertificate(parentCert);
                                            }
                                        }
                                    }
                                    catch (UserBadPasswordException e) {
                                        throw e;
                                    }
                                }
                            }

                            if (parentCert == null) {
                                // This and the next error are UserFatalException, so the catch at
                                // 249 passes them on without the "Invalid PKCS12 file:" prefix.
                                throw new UserFatalException("Unusable PKCS12 file: Could not find top-level root CA certificate.");
                            }

                            if (!isCaCertificate(parentCert)) {
                                throw new UserFatalException("Unusable PKCS12 file: Could not find valid top-level root CA certificate.");
                            }

                            // a self-issued parent ends the chain, otherwise continue with its issuer
                            if (parentCert.isSelfIssued()) {
                                if (!foundRootCertificate) {
                                    foundRootCertificate = true;
                                    rootCertificate = parentCert;
                                }
                            }
                            else {
                                CertificateGraph.Graph().addCertificate(parentCert);
                                subjectDN = parentCert.getIssuerDN();
                            }
                        }
					}
				}
				if (userCaCertificate == null) {
					// A PKCSException here is wrapped by the catch at 252 as an invalid-file
					// error.
					throw new PKCSException("No valid CA certificate for this user");
				}
			}
			catch (UserBadPasswordException e) {
				throw e;
			}
			// -------------------------------------------------------------------
			
			
			for (int i = 1; i < keyCertificatePairs.length; i++) {
				// all user certificates must be issued by the same CA
				if (!keyCertificatePairs[i].certificate.getIssuerDN().equals(userCaCertificate.getSubjectDN())) {
					// Pair 0 needs no check because its issuer is what picked userCaCertificate;
					// any other pair with a different issuer rejects the whole store.
					throw new PKCSException("User certificates are from different CAs.");
				}
			}
			
			// this object will build up our identity
			identityBuilder = new IdentityBuilder(password);
			
			// add all of the certificate/key pairs
			for (int i = 0; i < keyCertificatePairs.length; i++) {
				// add certificate and key
				CertificateEntry certificateEntry = new CertificateEntry(keyCertificatePairs[i].key, keyCertificatePairs[i].certificate);
				// Entries are added in the order the keys came out of collectBags.
				identityBuilder.addCertificateEntry(certificateEntry);
			}
			// The CA certificate found by the search is what is passed here, not a certificate
			// from the key pairs.
			identityBuilder.setUserCertificate(userCaCertificate);
			identityBuilder.setRootCertificate(rootCertificate);
		}
		catch (UserFatalException e) {
			throw e;
		}
		catch (Exception e) {
			// Any other failure, such as a PKCSException from key matching, is wrapped with an
			// "Invalid PKCS12 file: " prefix.
			throw new UserFatalException(("Invalid PKCS12 file: " + e.getMessage()), e);
		}
		
		// Reached only when every step above succeeded; only the char copy was wiped, so the
		// password buffer is still usable here.
		storeIdentity(password);
	}
	
	void manageIdentity() throws UserKeyManagementException {
		// Always throws, so callers cannot manage an identity loaded from PKCS#12.
		throw new UserKeyManagementException("The user's digital identity was read from a PKCS12-based digital identity store; digital identity management is not supported " + 
				                             "for PKCS12-based digital identities");
	}
	
	private void collectBags(List keys, List certificates) {
		// With no authenticated safes both lists stay empty, and loadIdentity then fails with "Did
		// not find any keys.".
		AuthenticatedSafe[] authenticatedSafes = pkcs12.getAuthenticatedSafes();
		if (authenticatedSafes == null) {
			// we've got nothing!
			return;
		}
		for (int i = 0; i < authenticatedSafes.length; i++) {
			SafeBag[] safeBags = authenticatedSafes[i].getSafeBags();
			for (int j = 0; j < safeBags.length; j++) {
				ObjectID bagOID = safeBags[j].getBagType();
				// Shrouded and plain key bags are both read through KeyBag; bag types other than
				// key and certificate bags are ignored.
				if (bagOID.equals(ObjectID.pkcs12_pkcs8ShroudedKeyBag) || bagOID.equals(ObjectID.pkcs12_keyBag)) {
					keys.add(((KeyBag)safeBags[j]).getPrivateKey());
				}
				else if (bagOID.equals(ObjectID.pkcs12_certBag)) {
					certificates.add(((CertificateBag)safeBags[j]).getCertificate());
				}
			}
		}
	}
	
	private KeyCertificatePair[] matchKeysToCertificates(List keys, List certificates) throws PKCSException {
		// The array has one slot per key; either every slot is filled or the method throws.
		KeyCertificatePair[] keyCertificatePairs = new KeyCertificatePair[keys.size()];
		
		// temporary variables
		Signature signature = null;
		// The content is arbitrary because only a sign and verify round trip with one key pair is
		// tested; getBytes() uses the platform default charset.
		byte[] bytesToSign = "fixed string for signing".getBytes();
		byte[] signatureBytes = null;

		for (int i = 0; i < keys.size(); i++) {
			boolean matchedKeyToCertificate = false;
			for (int j = 0; j < certificates.size(); j++) {
				X509Certificate certificate = (X509Certificate)certificates.get(j);
				PrivateKey privateKey = (PrivateKey)keys.get(i);
				try {
					// get the correct Signature
					String keyAlgorithm = privateKey.getAlgorithm();
					// The signature algorithm follows the key's algorithm name. For any other
					// algorithm the continue skips every certificate, so that key ends up
					// unmatched.
					if ("RSA".equalsIgnoreCase(keyAlgorithm)) {
						signature = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getSignatureInstance();
					}
					else if ("DSA".equalsIgnoreCase(keyAlgorithm)) {
						signature = AlgorithmID.SignatureAlgs.dsaWithSHA1.getSignatureInstance();
					}
					else if ("EC".equalsIgnoreCase(keyAlgorithm) || "ECDSA".equalsIgnoreCase(keyAlgorithm)) {
						signature = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance();
					}
					else {
						continue;
					}
					
					// initalize the signature
					signature.initSign(privateKey);
					
					// generate the signature
					signature.update(bytesToSign);
					// The signature is made with the private key and then checked with the
					// certificate's public key, so it verifies only when the two belong to the
					// same key pair.
					signatureBytes = signature.sign();
					
					// initialize the signature for verification
					signature.initVerify(certificate.getPublicKey());
					
					// verify the signature
					signature.update(bytesToSign);
					boolean isSignatureValid = signature.verify(signatureBytes);
					
					if (isSignatureValid) {
						keyCertificatePairs[i] = new KeyCertificatePair();
						// The matched key is rewrapped from its encoded bytes as an exportable
						// ConfinedPrivateKey carrying the certificate's key-usage extension.
						ConfinedPrivateKey.Exportable key = ConfinedPrivateKey.getExportableInstance(privateKey.getEncoded(), certificate.getKeyUsageExtension());
						keyCertificatePairs[i].key = key;
						keyCertificatePairs[i].certificate = certificate;
						matchedKeyToCertificate = true;
						// Removing the certificate stops later keys from pairing with it; the
						// break right after keeps the index j from going stale.
						certificates.remove(j);
						break;
					}
				}
				catch (Exception e) {
				}
			}
			try {
				if (!matchedKeyToCertificate) {
					// Any unmatched key aborts the load. For example, two keys and one certificate
					// leave the second key unmatched, and the whole store is rejected.
					throw new PKCSException("Could not match keys to certificates.");
				}
			}
			catch (Exception e) {
				throw e;
			}
		}
		return keyCertificatePairs;
	}
	
	private boolean isCaCertificate(X509Certificate certificate) {
		// The CA decision is delegated to IAIK's isCertIssuingCaCert, with a flag read from
		// CertVerifier.readForceV1CertsAsCAUsage().
		return X509Certificate.isCertIssuingCaCert(certificate, CertVerifier.readForceV1CertsAsCAUsage());
	}
}

/*
 * Reads a PKCS12 file into credential state. The constructor parses the stream. read checks the
 * password, decrypts the contents and gathers every key bag and certificate bag. It pairs each
 * private key with the certificate whose public key verifies a test signature, then searches the
 * certificates, plus any extra certificates given at construction, for the CA that issued the
 * first key's certificate and for a root. Issuer certificates met on the way go into the shared
 * CertificateGraph, and the keys, CA and root are stored in a new CredentialState before
 * completeRead runs.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.CertificateKeyPair;
import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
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
 * The PKCS12Reader class provides logic for reading keys and
 * certificates from a PKCS12 file.
 *
 */
final class PKCS12Reader2 extends AbstractCredentialReader
{
    private PKCS12 pkcs12 = null;
    /**
     * Optional certificates appended only after key matching, so they can help complete the chain
     * but are never paired with a key; null entries are skipped.
     */
    private X509Certificate[] extraCertificates = null;

    /**
     * Constructs a PKCS12Reader.
     * 
     * @param in
     *            The InputStream to read the credentials from.
     */
    PKCS12Reader2(InputStream in) throws PKCSParsingException, IOException
    {
        this.pkcs12 = new PKCS12(in);
    }
    
    /**
     * Constructs a PKCS12Reader.
     * 
     * @param in
     *            The InputStream to read the credentials from.
     * @param extraCertificates
     *            Array of X509 certificates.
     */
    PKCS12Reader2(InputStream in, X509Certificate[] extraCertificates) throws PKCSParsingException, IOException
    {
        this.pkcs12 = new PKCS12(in);
        this.extraCertificates = extraCertificates;
    }

    /**
     * @return reader type name
     */
    @Override
    CredentialReaderType getType()
    {
        return CredentialReaderType.PKCS12_READER;
    }

    /**
     * @return true: an imported credential is written through the user's credential writer
     */
    @Override
    boolean isNewCredential()
    {
        return true;
    }

    /**
     * Nothing to do for PKCS12 files.
     * 
     * @param password
     */
    @Override
    void changePassword(User user, SecureStringBuffer password) throws UserBadPasswordException, CertificateException
    {        
    }

    /**
     * Loads the PKCS12 file with the given user and password.
     * 
     * @param password
     *            user's password
     */
    @Override
    void read(User user, SecureStringBuffer password) throws CertificateException, UserFatalException, UserBadPasswordException
    {
        this.user = user;

        List privateKeys = new ArrayList();
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        
        // The password is copied into a char array only for verification and decryption, and the
        // finally block wipes it whether or not these succeed.
        char[] charPassword = null;
        try 
        {
        	charPassword = password.toCharArray();
        	
            // verify the password
        	if (false == this.pkcs12.verify(charPassword)) {
        		// verify returning false is reported as a bad password, while any exception from
        		// verify or decrypt is wrapped as UserFatalException.
        		throw new UserBadPasswordException("Incorrect password.");
        	}
        	
            // decrypt the key(s)
            this.pkcs12.decrypt(charPassword);
        }
    	catch (UserBadPasswordException e)
	    {
    		// Rethrown before the generic catch so a wrong password is not reported as a fatal
    		// error.
    		throw e;
	    }
        catch(Exception e)
        {
            throw new UserFatalException(e.getMessage(), e);
        }
        finally 
        {
        	SecureUtils.wipe(charPassword);
        	charPassword = null;
        }

        try 
        {
            // gather the entries for the repository
            collectSafeContents(privateKeys, certificates);
            // A file with certificates but no key bag is rejected; the catch below wraps this
            // PKCSException as an invalid-file error.
            if (privateKeys.size() == 0)
            {
                throw new PKCSException("Did not find any keys.");
            }

            // cross-check keys against certificates
            CertificateKeyPair[] keys = this.matchKeysToCertificates(privateKeys, certificates);
            // add any external certificates we may have gotten
            if (this.extraCertificates != null)
            {
                for (int i = 0; i < this.extraCertificates.length; i++)
                {
                    if (this.extraCertificates[i] != null)
                    {
                        certificates.add(this.extraCertificates[i]);
                    }
                }
            }

            // get the lowest level certificate
            X509Certificate endEntityCertificate = keys[0].getCertificate();

            // find the lowest level CA cert
            X509Certificate caCert = null;
            X509Certificate rootCert = null;
            // Takes the remaining certificates in order and stops at the first one that issued the
            // end-entity certificate (its subject equals the end-entity issuer) and passes
            // isCaCertificate. For a CA that is not self-issued, the inner loop walks issuer names
            // upward until a self-issued certificate ends the walk. Example: the user is issued by
            // Sub, Sub is issued by Root, and Root is self-signed. Here caCert is Sub, the walk
            // finds Root, sets rootCert and stops.
            for (int i = 0; i < certificates.size() && caCert == null; i++)
            {
                // the CA must have issued the end-entity certificate
                caCert = certificates.get(i);
                if (false == endEntityCertificate.getIssuerDN()
                        .equals(caCert.getSubjectDN()))
                {
                    caCert = null;
                    continue;
                }
                // A self-issued CA ends the search without walking up the chain; it is its own
                // root.
                if (caCert.isSelfIssued())
                {
                    // A self-issued issuer serves as both CA and root; if it fails the CA check,
                    // caCert is cleared so the outer search tries the next candidate.
                    if (!isCaCertificate(caCert))
                    {
                        caCert = null;
                    }
                    rootCert = caCert;
                    continue;
                }
                if (!isCaCertificate(caCert))
                {
                    caCert = null;
                    continue;
                }

                // add CA certificates to graph
                int count = 0;                
                Name nextIssuer = (Name) caCert.getIssuerDN();
                // count becomes nonzero once a root is recorded, which ends the walk; each pass
                // searches for certificates whose subject equals nextIssuer.
                while (count == 0)
                {
                    X509Certificate certificate = null;
                    // Scans every certificate with the wanted subject, and the last match is the
                    // one checked after the scan. Self-signed matches set rootCert and count.
                    // Matches that are self-issued but not self-signed are added to the graph
                    // here, and the rest are left for the checks after the scan.
                    for (int j = 0; j < certificates.size(); j++)
                    {
                        X509Certificate candidate = certificates.get(j);
                        if (candidate.getSubjectDN().equals(nextIssuer) == false)
                        {
                            continue;
                        }
                        certificate = candidate;
                        if (!certificate.isSelfIssued())
                        {
                            continue;
                        }
                        if (certificate.isSelfSigned())
                        {
                            rootCert = certificate;
                            count++;
                            continue;
                        }
                        CertificateGraph.Graph().addCertificate(certificate);
                    }
                    // No certificate carries the wanted issuer name, so the chain cannot reach a
                    // root.
                    if (certificate == null)
                    {
                        // not a valid certificate chain
                        throw new UserFatalException(
                                "Unusable PKCS12 file: Could not find top-level root CA certificate.");
                    }
                    if (!isCaCertificate(certificate))
                    {
                        // not a valid certificate chain
                        throw new UserFatalException (
                                "Unusable PKCS12 file: Could not find valid top-level root CA certificate.");
                    }
                    
                    // a self-issued issuer ends the walk; otherwise continue with its issuer
                    if (certificate.isSelfIssued())
                    {
                        // A self-issued match not already recorded as root (count still zero)
                        // becomes the root and ends the walk. A match that is not self-issued goes
                        // into the graph, and its issuer becomes the next name to search for.
                        if (count == 0)
                        {
                            count++;                    
                            rootCert = certificate;
                        }
                    }
                    else
                    {
                        CertificateGraph.Graph().addCertificate(certificate);
                        nextIssuer = (Name) certificate.getIssuerDN();
                    }
                }
            }
            // sanity check for the new CA cert
            if (caCert == null)
            {
                // Reached when no collected certificate both issued the end-entity certificate and
                // passes the CA check.
                throw new PKCSException("No valid CA certificate for this user");
            }

            // make sure our lowest CA cert really is the lowest one
            for (int i = 1; i < keys.length; i++) 
            {
                // Each further key's certificate must name the same issuer as the CA found for
                // keys[0].
                if (false == keys[i].getCertificate().getIssuerDN().equals(
                        caCert.getSubjectDN()))
                {
                    throw new PKCSException("User certificates are from different CAs.");
                }
            }

            // The state is built only after all keys, the CA and the issuer checks have been
            // validated.
            this.state = new CredentialState(password);
            //
            // add all keys and their certificates
            //
            for (int i = 0; i < keys.length; i++) 
            {
                // A key that is not an EntrustPrivateKey fails this cast, and the catch below
                // reports it as an invalid PKCS12 file.
                KeyEntry key = new KeyEntry((EntrustPrivateKey) keys[i].getPrivateKey(), keys[i].getCertificate()); 
                this.state.addKeyEntry(key);
            }
            
            // add the CA and Root certificates
            this.state.setCaCertificate(caCert);
            this.state.setRootCertificate(rootCert);
        }
        catch (UserFatalException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            // any other failure means the PKCS12 contents could not be used
            String exceptionText = "Invalid PKCS12 file: "+e.getMessage();
            throw new UserFatalException(exceptionText, e);
        }
        
        this.completeRead(password);
    }

    /**
     * Walks every bag of every authenticated safe. Shrouded and plain key bags add their private
     * key, certificate bags add their certificate, and other bag types are ignored. A file with no
     * authenticated safes leaves both lists empty, which read then rejects for lacking keys.
     */
    private void collectSafeContents(List privateKeys, List certificates)
    {
        AuthenticatedSafe safes[] = this.pkcs12.getAuthenticatedSafes();
        if (safes == null)
        {
        	return; 
        }
        
        for (int i = 0; i < safes.length; i++)
        {
            SafeBag bags[] = safes[i].getSafeBags();
            for (int j = 0; j < bags.length; j++)
            {
                ObjectID bagType = bags[j].getBagType();
                
                if (bagType.equals(ObjectID.pkcs12_pkcs8ShroudedKeyBag) || 
                         bagType.equals(ObjectID.pkcs12_keyBag)) {
                    KeyBag keyBag = (KeyBag) bags[j];
                    privateKeys.add(keyBag.getPrivateKey());
                }
                else if (bagType.equals(ObjectID.pkcs12_certBag))
                {
                     certificates.add(((CertificateBag) bags[j]).getCertificate());
                }
            }
        }
    }

    /**
     * Pairs each key with a certificate by signing a fixed byte string with the key and verifying
     * the signature with the certificate public key. It uses SHA-1 with RSA, DSA or ECDSA
     * according to the key algorithm name. Any exception or unknown algorithm counts as no match
     * for that certificate. A matched certificate is removed from the caller's list, so none is
     * paired twice and only unmatched ones remain afterwards. The result keeps the order of
     * privateKeys, and one unmatched key fails the whole call.
     */
    private CertificateKeyPair[] matchKeysToCertificates(List privateKeys, List certificates) throws PKCSException
    {
        int privateKeysSize = privateKeys.size();
        int certificateSize = certificates.size(); 
    	
        CertificateKeyPair[] keys = new CertificateKeyPair[privateKeysSize];
        
        Signature sig = null;
        byte[] dataToSign = "fixed string for signing".getBytes();
        
        for (int i = 0; i < privateKeysSize; i++)
        {
            boolean keyMatchFound = false;
            for (int j = 0; j < certificateSize; j++)
            {
                X509Certificate x509cert = (X509Certificate)certificates.get(j);
                PrivateKey privkey = (PrivateKey)privateKeys.get(i);
                
                try { 
                	String algorithm = privkey.getAlgorithm();
                	// an unanticipated algorithm is treated as no match
                	sig = null;
	                if ("RSA".equalsIgnoreCase(algorithm)) {
	                	 sig = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getSignatureInstance();
	                }
	                else if ("DSA".equalsIgnoreCase(algorithm)) {
	                	 sig = AlgorithmID.SignatureAlgs.dsaWithSHA1.getSignatureInstance();
	                }
	                else if ("EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)) {
	                	 sig = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance();
	                }
	                else {
	                	continue;
	                }
                    
                    sig.initSign(privkey);
                    sig.update(dataToSign);
                    byte[] signature = sig.sign();
                    sig.initVerify(x509cert.getPublicKey());
                    sig.update(dataToSign);

                    if (sig.verify(signature)) {
                        // The matched key is rebuilt from its encoding together with the
                        // certificate key usage extension.
                        ConfinedPrivateKey.Exportable key = ConfinedPrivateKey.getExportableInstance(privkey.getEncoded(), 
                                x509cert.getKeyUsageExtension());
                        keys[i] = new CertificateKeyPair(x509cert, (PrivateKey) key);
                        keyMatchFound = true;
                        
                        certificates.remove(j);
                        // Keeps the loop bound in step with the shortened list; the break then
                        // moves on to the next key.
                        certificateSize -= 1;
                        break;
                    }
                } 
                catch (Exception e) {}
            }
            if (keyMatchFound == false) 
            {
            	throw new PKCSException("Could not match keys to certificates.");
            }
        }
        
        return keys;
    }

    /**
     * Returns true if the given certificate can sign certificates, false otherwise. 
     */
    private boolean isCaCertificate(X509Certificate cert)
    {
        // The flag is read on each call rather than cached, so a changed setting applies to the
        // next check.
        boolean forceV1AsCa = CertVerifier.readForceV1CertsAsCAUsage();
    	return X509Certificate.isCertIssuingCaCert(cert, forceV1AsCa);
    }

    /**
     * PKCS12 files do not support identity management; throw an exception.
     */
    @Override
    void verifyManageable() throws UserKeyManagementException
    {
        throw new UserKeyManagementException(
            "The user's digital identity was read from a PKCS12-based digital identity store; "+
            "digital identity management is not supported for PKCS12-based digital identities");
    }
}

/*
 * Generates a key pair for one identity, either in software or in a Microsoft CryptoAPI key
 * container. The constructor fixes the identity name, usage prefix, CSP configuration, key store
 * and passphrase. generateKeyPair then names a container from the request, opens a CSP on it and
 * has CryptKey create the pair with flags from computeKeyFlags.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.utils.Util;

import java.security.KeyPair;

/**
 * A key pair generator for Capi keys. 
 * 
 * 
 */
class CapiKeyPairGenerator implements KeyGenerationUtil
{

	private SecureStringBuffer passphrase;
	/**
	 * Key store passed to selectCSPConfig when the CSP is chosen; the reader in this package
	 * passes null here.
	 */
	private ProtectedKeyStore identity;
	private String identityName;
	private String prefix;
    private CapiCSPConfig cspConfig;

	
	/**
	 * Generate a random name from 12 random bytes.
	 * @return
	 */
    static String generateRandomName()
    {
    	byte[] nameBytes = new byte[12];
    	Entrust.getDefaultSecureRandomInstance().nextBytes(nameBytes);
    	return Util.toString(nameBytes, "");
    }
    
	/**
	 * Creates a CapiKeyPairGenerator using an identity string and an identity
	 * @param identityName
	 * @param identity
	 */
    CapiKeyPairGenerator(String identityName,  String keyUsagePrefix, CapiCSPConfig customCspInfo, ProtectedKeyStore identity, SecureStringBuffer pass) {
		this.identityName = identityName;
		this.prefix = keyUsagePrefix;
        // A null CSP configuration falls back to a default one, so cspConfig is never null
        // afterwards.
        this.cspConfig = customCspInfo == null ? new CapiCSPConfigDefault(null) : customCspInfo;
		this.identity = identity;
		this.passphrase = pass;
	}

    /**
     * Generates a key pair, in MSCAPI unless software generation is requested.
     */
    public KeyPair generateKeyPair(KeyGenerationParams keyGenParams) throws KeyGenerationException
    {
        // Software generation bypasses CAPI entirely, and no container is named or opened.
        if(keyGenParams.isSoftwareGenerated()){
            return SoftwareKeyGenerator.generateKeyPair(keyGenParams.getKeyType());
        }
        
        try
        {
            // defer to container factory method to create the name for us. 
            String containerName;
            EntrustCertDefnSettings certDefnSettings_ = keyGenParams.getCertDefnSettings();
            EntrustCertTypeSettings certTypeSettings_ = keyGenParams.getCertTypeSettings();
            // Version-2 naming needs both the certificate type id and the definition id. If either
            // settings object is missing, the version-1 name built from the prefix and key usage
            // is used.
            if (certTypeSettings_ != null && certDefnSettings_ != null){
                containerName = CapiContainerNameV2.encode(certTypeSettings_.getCerttype().getId(), certDefnSettings_.getCertdefn().getId(), keyGenParams.getKeyIndex(), identityName);
            }
            else{
                containerName = CapiContainerNameV1.encode(prefix, keyGenParams.getKeyUsage(), keyGenParams.getKeyIndex(), identityName);
            }

            // The CSP is chosen from the definition settings, key store, configured CSP and key
            // algorithm, then opened on the container just named.
            CryptProvider cryptProvider = CapiWriterImpl.openCryptProvider(containerName, CapiWriterImpl.selectCSPConfig(keyGenParams.getCertDefnSettings(), identity, cspConfig, keyGenParams.getKeyAlgorithm()), passphrase);
            // Only verification keys get the signature spec, and not when the definition asks for
            // the key CSP for SCLO. Every other usage, such as encryption, gets the key-exchange
            // spec.
            if (keyGenParams.getKeyUsage().equalsIgnoreCase("verification") && 
            		(keyGenParams.getCertDefnSettings() == null || !keyGenParams.getCertDefnSettings().isKeyCSPForSCLO()))
            {
                return (CryptKey.generateKeyPair(cryptProvider, keyGenParams.getKeyType(), KeySpec.AT_SIGNATURE, computeKeyFlags(keyGenParams.getCertDefnSettings(),
                        keyGenParams.getClientSettings())));
            }
            else
            {
                return (CryptKey.generateKeyPair(cryptProvider, keyGenParams.getKeyType(), KeySpec.AT_KEYEXCHANGE, computeKeyFlags(keyGenParams.getCertDefnSettings(),
                        keyGenParams.getClientSettings())));
            }
        }
        catch (CapiException e) {
            // CAPI failures surface as KeyGenerationException naming the key type.
            throw new KeyGenerationException("Unable to generate '" + keyGenParams.getKeyType().getName() + "' key in MSCAPI", e);
        }
    }
    
    /**
     * Bit 1 marks an exportable key and bit 2 a user-protected one. With both settings null the
     * result is 2: protected but not exportable.
     */
    static int computeKeyFlags(EntrustCertDefnSettings certDefnSettinigs, ClientSettings clientSettings)
    {
        boolean exportable = false;
        boolean protectable = true;
        boolean useClientKeyPreference = true;
        
        if (certDefnSettinigs != null)
        {
             exportable = certDefnSettinigs.isKeyCSPExport();
             protectable = certDefnSettinigs.isKeyCSPProtect();
             // Client settings may override the definition only when it carries no encoded policy
             // certificate.
             useClientKeyPreference = certDefnSettinigs.getEncodedCertDefnPolicyCert() == null;
        }
        
        if (clientSettings != null && useClientKeyPreference)
        {
            exportable = clientSettings.getPrivateKeyExportFromCapi();
            // Example: client settings that allow export and forbid missing protection give 1|2 =
            // 3.
            protectable = (clientSettings.getAllowNoCapiProtection() == false); // basically invert the allowNoCapiProtection
        }
        
        // flag 1: exportable key, flag 2: user protected key
        return (exportable? 1 : 0) |
               (protectable? 2 : 0);
    }
}

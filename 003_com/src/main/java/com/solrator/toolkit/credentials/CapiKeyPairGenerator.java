/*
 * Creates key pairs for credentials, normally inside a named MSCAPI key container, or through a
 * non-CAPI generator when the parameters ask for it. generateKeyPair builds the container name
 * from this instance's prefix and unique id, opens a provider for that name with the chosen CSP
 * and password, picks the key spec, and gets export and protection flags from computeKeyFlags.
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

/** Generates key pairs inside MSCAPI key containers. */
class CapiKeyPairGenerator implements KeyGenerationUtil {

    /**
     * Used only when building V1 container names.
     */
    private String containerPrefix;

    /**
     * Passed as the unique-id part of both V1 and V2 container names.
     */
    private String uniqueId;

    private CapiCSPConfig cspConfig;

    private CredentialState settings;

    private SecureStringBuffer password;

	/** Generates 96 bits of high entropy random data for a unique container name or useful name.
	 * @return String containing a randomly generated ID.
	 */
	static String generateRandomId() {
		byte[] buf = new byte[12];
		Entrust.getDefaultSecureRandomInstance().nextBytes(buf); // Generate 96 bits of randomness
		String id = Util.toString(buf,""); // Transform it into a string
		return id;
	}

    CapiKeyPairGenerator(String uniqueId, String containerPrefix,
            CapiCSPConfig config, CredentialState settings,
            SecureStringBuffer password) {
        this.uniqueId = uniqueId;
        this.containerPrefix = containerPrefix;
        // A null config is replaced by a default one, so selectCsp never receives null from this
        // class.
        this.cspConfig = config == null ? new CapiCSPConfigDefault(null)
                : config;
        this.settings = settings;
        this.password = password;
    }

    public KeyPair generateKeyPair(KeyGenerationParams params) throws KeyGenerationException {

    	// Non-CAPI generation needs only the key type, so no container is named and no provider or
    	// flags are used.
    	if (params.useNonCapiKeyGeneration()) {
    		return CmpMessageSender.generateKeyPair(params.getKeyType());
    	}
    	
        try {

            /* Determine the key container name */
            EntrustCertDefnSettings certDefnSettings = params.getCertDefnSettings();
            EntrustCertTypeSettings certTypeSettings = params.getCertTypeSettings();
            String containerName;
            // A V2 name needs both cert type and cert definition settings, and if either is
            // missing the V1 format is used. For example, type id 3, definition id 7, stream 0 and
            // id AB12 give 4|3|7|0|AB12.
            if ((certTypeSettings == null) || (certDefnSettings == null)) {
                // Container name generation in the V1 format.
                containerName = LegacyContainerNameBuilder.formatV1Name(containerPrefix,
                        params.getKeyUsage(), params.getStream(), uniqueId);
            } else {
                // Container name generation in the V2 format.
                containerName = EntrustV2ContainerName.formatV2Name(
                        certTypeSettings.getCerttype().getId().intValue(),
                        certDefnSettings.getCertdefn().getId().intValue(),
                        params.getStream(), uniqueId);
            }

            // The CSP is chosen from the cert definition, credential state, CSP config and key
            // algorithm.
            CryptProvider provider = CryptProviderFactory.getProvider(containerName,
                    CryptProviderFactory.selectCsp(params.getCertDefnSettings(), this.settings,
                            this.cspConfig, params.getKeyAlgorithm()), password);

            /* Do the key generation. */
            KeyPair pair = null;
            KeySpec keySpec;
            int keyFlags;
            // Usage is matched without regard to case. A verification key whose cert definition
            // asks for the SCLO CSP gets the key-exchange spec, other verification keys get the
            // signature spec, and every other usage gets key exchange.
            if (params.getKeyUsage().equalsIgnoreCase("verification")
                    && params.getCertDefnSettings() != null
                    && params.getCertDefnSettings().isKeyCSPForSCLO()) {
                keySpec = KeySpec.AT_KEYEXCHANGE;
                keyFlags = computeKeyFlags(params.getCertDefnSettings(), params.getClientSettings());
            } else if (params.getKeyUsage().equalsIgnoreCase("verification")) {
                keySpec = KeySpec.AT_SIGNATURE;
                keyFlags = computeKeyFlags(params.getCertDefnSettings(), params.getClientSettings());
            } else {
                keySpec = KeySpec.AT_KEYEXCHANGE;
                keyFlags = computeKeyFlags(params.getCertDefnSettings(), params.getClientSettings());
            }
            pair = CryptKey.generateKeyPair(provider, params
                    .getKeyType(), keySpec, keyFlags);

            return pair;

        } catch (CapiException e) {
            // Only CapiException is wrapped, with the key type named in the message.
            throw new KeyGenerationException(
                    "Unable to generate '" + params.getKeyType().getName()
                            + "' key in MSCAPI", e);
        }
    }

	/** Computes the flags for MSCAPI key generation. */
	static int computeKeyFlags(EntrustCertDefnSettings settings, ClientSettings clientSettings)
	{
        boolean requestExport = (settings != null) ? settings.isKeyCSPExport() : false;
		boolean requestUserProtection = (settings != null) ? settings.isKeyCSPProtect() : true;

        // Client settings apply when no cert definition policy certificate is present.
        boolean cspSettingsUnspecified = ( settings == null || settings.getEncodedCertDefnPolicyCert() == null );
		// Client settings replace the definition's choices only when there is no cert definition
		// policy certificate, and protection is the inverse of allowing no protection.
		if ( (clientSettings != null) && cspSettingsUnspecified) {
			requestExport = clientSettings.getPrivateKeyExportFromCapi();
			requestUserProtection = !clientSettings.getAllowNoCapiProtection();
		}

		final int EXPORT_KEY_MSCAPI_FLAG = 1;
		final int USER_PROTECT_KEY_MSCAPI_FLAG = 2;

		// For example, export requested with no-protection not allowed gives 1 | 2 = 3, and with
		// no settings at all the result is 2.
		return (requestExport ? EXPORT_KEY_MSCAPI_FLAG : 0) | (requestUserProtection ? USER_PROTECT_KEY_MSCAPI_FLAG : 0);
	}
}

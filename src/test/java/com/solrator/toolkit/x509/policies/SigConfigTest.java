/*
 * Tests how signature configurations are parsed from a comma-separated policy list and how one is
 * chosen for a given key. The list parser takes names as written, and the chooser returns a
 * configuration matching the key's type and size. Constants can be looked up both by name and by
 * algorithm identifier.
 */
package com.solrator.toolkit.x509.policies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.List;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

/** The protocol signature algorithm chosen for a key from a policy's list of configurations. */
class SigConfigTest {

    @Test
    void choosesTheFirstConfigurationOfThePolicyListThatFitsTheKey() throws Exception {
        // The four entries include a leading space, an unknown name and a second RSA-RECOMMENDED.
        // The test expects only two configurations from them.
        List configs = EntrustSigConfig.getListInstance("RSA-RECOMMENDED, unknown,ECDSA-RECOMMENDED,RSA-RECOMMENDED", null, "test");
        assertEquals(2, configs.size());

        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp384r1"));
        PrivateKey p384 = ec.generateKeyPair().getPrivate();
        // RSA-RECOMMENDED comes first in the list but does not fit an EC key. ECDSA-RECOMMENDED
        // for a P-384 key resolves to ECDSA with SHA-384.
        assertEquals(EntrustSigConfig.ECDSA_SHA384, EntrustSigConfig.getSigAlgConfig(p384, configs));
        // When no configuration in the list fits the key, the result is null rather than an
        // exception.
        assertNull(EntrustSigConfig.getSigAlgConfig(p384, List.of(EntrustSigConfig.getInstance("rsa-sha256"))));
        // The algorithm identifier maps back to the configuration's upper-case name.
        assertEquals("ECDSA-SHA384", EntrustSigConfig.getSigConfigString(EntrustSigConfig.ECDSA_SHA384.getSigAlgorithmId()));

        // A secret AES key is not a key that signs at all, so it is rejected with
        // IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException.class,
            () -> EntrustSigConfig.getSigAlgConfig(KeyGenerator.getInstance("AES").generateKey(), configs));
    }

    @Test
    void findsDsaWithSha256ByNameAndByIdentifier() {
        // The name lookup and the identifier lookup must both return the same DSA-SHA256 constant.
        assertEquals(EntrustSigConfig.DSA_SHA256, EntrustSigConfig.getInstance("DSA-SHA256"));
        assertEquals(EntrustSigConfig.DSA_SHA256, EntrustSigConfig.getInstance(EntrustSigConfig.DSA_SHA256.getSigAlgorithmId()));
    }
}

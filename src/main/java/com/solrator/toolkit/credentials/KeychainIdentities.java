package com.solrator.toolkit.credentials;

import com.solrator.toolkit.keychain.JniKeychain;
import com.solrator.toolkit.security.provider.Initializer;

import iaik.x509.X509Certificate;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A container collection for the user identities held in the keychain. The keychain's own
 * certificates (those with a private key) are enumerated by calling the static
 * <code>KeychainIdentities.findIdentities(filter)</code> method.
 * <p>
 * This collection always returns elements of type <CODE> KeychainIdentity </CODE>.
 * </p>
 */
public class KeychainIdentities extends AbstractCollection<KeychainIdentity> {

    /**
     * Identities stay in the order they were first found, and each holds at least one certificate.
     */
    private List<KeychainIdentity> identityList = new LinkedList<KeychainIdentity>();

    private KeychainIdentities() {
    }

    void addIdentity(KeychainIdentity identity) {
        identityList.add(identity);
    }

    /**
     * Returns an Iterator over the elements in this collection; it does not support removal.
     */
    public Iterator<KeychainIdentity> iterator() {
        return new KeychainIdentityIterator(identityList);
    }

    public int size() {
        return identityList.size();
    }

    /**
     * The first identity whose container name belongs to the same identity, or null.
     */
    KeychainIdentity findMatchingIdentity(ContainerName containerName) {
        for (KeychainIdentity identity : identityList) {
            if (identity.getContainerName().belongsToSameIdentity(containerName)) {
                return identity;
            }
        }
        return null;
    }

    /**
     * Enumerates the keychain's certificates that have a private key and that the filter accepts
     * (a {@link KeychainSearchFilter} of no filters accepts all), each with the chain the keychain
     * builds for it, grouping them by container name.
     */
    public static KeychainIdentities findIdentities(KeychainCertFilter filter) {
        // Providers are set up before certificates are parsed and their properties read.
        Initializer.getInstance().setProviders();
        KeychainIdentities groupedIdentities = new KeychainIdentities();

        for (X509Certificate cert : JniKeychain.getMyCertificates()) {
            if (!filter.acceptCertificate(cert)) {
                continue;
            }
            KeychainCertificateAndKeyInfo info = new KeychainCertificateAndKeyInfo(cert, JniKeychain.buildCertificateChain(cert));
            KeychainIdentity identity = groupedIdentities.findMatchingIdentity(info.getContainerName());

            /* no existing container matching this name */
            if (identity == null) {
                groupedIdentities.addIdentity(new KeychainIdentity(info));
            } /* existing container matches, add cert and key */
            else {
                identity.addCertificateAndKeyInfo(info);
            }
        }
        return groupedIdentities;
    }
}

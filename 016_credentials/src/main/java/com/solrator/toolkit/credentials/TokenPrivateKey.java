package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;

import iaik.utils.Util;

import java.security.KeyException;

/**
 * This class is a base class for private keys that are on PKCS#11 devices. It implements the EntrustPrivateKey interface
 * and provides a delete method that can be used to delete the private key from the PKCS#11 device.
 */

public abstract class TokenPrivateKey extends TokenKey implements EntrustPrivateKey {

    /**
     * Fixed at 0 for serialization compatibility checks.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Constructor.
     *
     * @param pkcs11LibraryConnection The PKCS11LibraryConnection with which this key is associated.
     * @param slotID                  The ID of the token on which the key is found.
     * @param objectHandle            The PKCS#11 handle of the PKCS#11 object that is the actual representation of the key.
     * @param keyType                 The PKCS#11 type of the key.
     */

    public TokenPrivateKey(PKCS11LibraryConnection pkcs11LibraryConnection, long slotID, long objectHandle, long keyType)

    { super(pkcs11LibraryConnection, slotID, objectHandle, keyType); }

    public final String getType() {
        return "TokenPrivateKey";
    }

    /**
     * Deletes the private key and certificate, if any, from the PKCS#11 device on which they were stored.
     *
     * @throws KeyException This exception will be thrown if deleting the key from the PKCS#11 device fails.
     */

    public final void delete() throws KeyException {
        try {
            JNIPKCS11 jnipkcs11 = getPKCS11LibraryConnection().getJNIPKCS11();
            // The session is closed in the finally block below on every path once it has opened.
            long session = jnipkcs11.openSession(getSlotID(), true);
            try {
                long keyHandle = getObjectHandle();

                // The key ID is read first because it names the auxiliary profile entries and the
                // certificate that are removed below.
                String keyID = jnipkcs11.getKeyID(session, keyHandle);

                // open the auxiliary profile on the token
                AuxProfile auxProfile = new AuxProfile();
                // The profile must be opened and then unlocked with the secret it stores before
                // any of its entries can be removed.
                auxProfile.open(getPKCS11LibraryConnection(), jnipkcs11, getSlotID(), session, 0L);

                byte[] userPassword = auxProfile.readSecret(true, "AuxProtSecret", false);
                try {
                    auxProfile.unlock(userPassword);

                    // The KCN entry is removed only while KCN is enabled globally through
                    // TokenWriter.setEnableKCN.
                    if (TokenWriterImpl.getEnableKCN()) {
                        auxProfile.removeEntry("Entrust KCN-" + keyID, false);
                    }
                } catch (Exception e) {
                    throw e;
                }

                // remove key from the auxiliary profile
                auxProfile.removeKey(keyID);

                // remove the certificate stored under the same ID
                long certHandle = jnipkcs11.getCertificateHandle(session, true, null, Util.toASCIIBytes(keyID));
                // The certificate lookup is tried with the flag true, then false. At most one
                // certificate is destroyed, and none if both lookups return 0.
                try {
                    if (certHandle != 0L)
                        jnipkcs11.destroyObject(session, certHandle);
                    else {
                        certHandle = jnipkcs11.getCertificateHandle(session, false, null, Util.toASCIIBytes(keyID));
                        if (certHandle != 0L)
                            jnipkcs11.destroyObject(session, certHandle);
                    }
                } catch (Exception e) {
                    throw e;
                }

                // The key itself is destroyed last. If an earlier step fails, the key stays on the
                // device.
                jnipkcs11.destroyObject(session, keyHandle);
            }

            finally {
                jnipkcs11.closeSession(session);
            }
        } catch (Exception e) {
            // Every failure, including opening the session, is wrapped in KeyException.
            throw new KeyException("Failed while attempting to delete a key from a PKCS11 device", e);
        }
    }
}

/*
 * Drives the PKCS#11 layer against the SoftHSM module in order: connect, read library and token
 * information, initialise a fresh token, then open a session and log in. With the session open it
 * stores public and private string objects and makes an RSA key pair on the token. Its signature
 * is checked by the JDK and by the token. The steps depend on that order: objects and keys need
 * the logged-in session. Once the connection is closed, it refuses further use.
 */
package com.solrator.toolkit.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.exceptions.UserFatalException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import org.junit.jupiter.api.Test;

/** The PKCS#11 layer against SoftHSM: library information, token set-up, objects, signing. */
class PKCS11LibraryTest {

    @Test
    void initialisesATokenStoresObjectsAndSignsOnIt() throws Exception {
        // On first use, SoftHsm.module() points SoftHSM's configuration at an empty token folder,
        // so the token below is a new one.
        PKCS11LibraryConnection connection = new PKCS11LibraryConnection(SoftHsm.module());
        PKCS11Information information = new PKCS11Information(connection);
        JNIPKCS11 p11 = connection.getJNIPKCS11();
        assertEquals("SoftHSM", information.getInfo().getManufacturerID());

        // newToken initialises a free token with the SO PIN, sets the user PIN, and returns the
        // slot found again by label, since SoftHSM renumbers it.
        long slot = SoftHsm.newToken(p11, "layer", "user-pin");
        assertTrue(information.getTokenInfo(slot).isUserPINInitialized());
        assertTrue(information.getMechanismList(slot).hasMechanism(1L));
        assertEquals("CKM_RSA_PKCS", MechanismList.getMechanismName(1L));

        long session = p11.openSession(slot, true);
        // A wrong PIN surfaces as UserFatalException, with the PKCS#11 return code name in the
        // message.
        UserFatalException wrong = assertThrows(UserFatalException.class, () -> p11.login(session, JNIPKCS11.CKU_USER, "wrong"));
        assertTrue(wrong.getMessage().contains("CKR_PIN_INCORRECT"), wrong.getMessage());
        p11.login(session, JNIPKCS11.CKU_USER, "user-pin");

        // public and private data objects are told apart by the area flag
        p11.setStringObject(session, false, "Entrust Path", "/profiles");
        p11.setStringObject(session, true, "Password Token", "Profile Version=4\n");
        assertEquals("/profiles", p11.getStringObject(session, p11.getStringHandle(session, false, "Entrust Path")));
        // A handle of 0 means not found: the private object is not seen when the public area is
        // searched.
        assertEquals(0, p11.getStringHandle(session, false, "Password Token"));
        assertEquals("Profile Version=4\n", p11.getStringObject(session, p11.getStringHandle(session, true, "Password Token")));

        // a signing key made on the token signs for the JDK's verifier
        long[] keys = p11.createRSASigningKeys(session, 2048);
        // keys[0] is the public key and keys[1] the private one, as the modulus reads and signInit
        // below use them.
        assertEquals(keys[1], p11.getSigningKeyHandle(session));
        // The modulus and exponent come back as unsigned big-endian bytes, hence BigInteger(1,
        // ...) to keep them positive.
        byte[] n = p11.getRSAPublicKeyModulus(session, keys[0]);
        byte[] e = p11.getRSAPublicKeyPublicExp(session, keys[0]);
        byte[] data = "to be signed".getBytes();
        p11.signInit(session, 0x40L /* CKM_SHA256_RSA_PKCS */, keys[1]);
        byte[] signature = p11.sign(session, data);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, e))));
        verifier.update(data);
        assertTrue(verifier.verify(signature));
        p11.verifyInit(session, 0x40L, keys[0]);
        // The token's own verifier, given other data, returns false instead of throwing.
        assertFalse(p11.verify(session, "other".getBytes(), signature));

        p11.logout(session);
        p11.closeSession(session);
        connection.closeConnection();
        // After closeConnection, the connection refuses to hand out its JNI handle.
        assertThrows(UserFatalException.class, connection::getJNIPKCS11);
    }
}

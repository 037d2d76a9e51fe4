/*
 * Puts three certificates from one CA onto a fresh SoftHSM token: two share Alice's subject and
 * one is Bob's. It then asks GenericIdentities to group the token's objects into identities, with
 * a filter that accepts every identity. Two identities must result: Alice's with two
 * certificate-and-key entries and Bob's with one, both showing the test CA as issuer. Session
 * login must come before the objects are written, and the session and connection are closed at the
 * end in that order.
 */
package com.solrator.toolkit.credentials;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.pkcs11.SoftHsm;

import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

/** Job: list the identities on a PKCS#11 token, certificates grouped by subject and issuer. */
class GenericIdentitiesTest {

    @Test
    void listsTheIdentitiesOnAToken() throws Exception {
        NativeTestPki pki = new NativeTestPki();
        PKCS11LibraryConnection connection = new PKCS11LibraryConnection(SoftHsm.module());
        JNIPKCS11 p11 = connection.getJNIPKCS11();
        // Creates and initialises a token labelled "identities" with user PIN 1234, and returns
        // its slot.
        long slot = SoftHsm.newToken(p11, "identities", "1234");
        long session = p11.openSession(slot, true);
        p11.login(session, JNIPKCS11.CKU_USER, "1234");
        // The two Alice certificates have different keys and key usages but the same subject and
        // issuer. That is what should group them into one identity.
        p11.setCertificate(session, false, "Signing Certificate",
                pki.user("CN=Alice,O=Test", NativeTestPki.rsa().getPublic(), KeyUsage.digitalSignature));
        p11.setCertificate(session, false, "User Certificate",
                pki.user("CN=Alice,O=Test", NativeTestPki.rsa().getPublic(), KeyUsage.keyEncipherment));
        p11.setCertificate(session, true, "Signing Certificate",
                pki.user("CN=Bob,O=Test", NativeTestPki.rsa().getPublic(), KeyUsage.digitalSignature));
        // Adds a string object beside the certificates. It must not show up as an identity of its
        // own, since the count below stays at two.
        p11.setStringObject(session, false, "Entrust User", "alice");

        // The filter accepts every candidate, so the result is the full grouping of certificates
        // by subject and issuer. Its object is null, and the last argument is null too.
        List<Identity> identities = GenericIdentities.findAcceptableIdentities(p11, session, new GenericIdentityFilter() {
            public boolean acceptIdentity(GenericIdentity identity) {
                return true;
            }

            public Object getObject() {
                return null;
            }
        }, null);

        assertEquals(2, identities.size());
        for (Identity identity : identities) {
            String cn = identity.getDistinguishedName().getRFC2253String();
            // The distinguished name is the grouping key: entries under CN=Alice must be 2 and the
            // one under Bob must be 1. The name is the assertion message, so a failure shows which
            // identity was wrong.
            assertEquals(cn.contains("CN=Alice") ? 2 : 1, identity.getCertificateAndKeyInfo().size(), cn);
            // Each NativeTestPki names its CA "Native Test CA" followed by a number, so a contains
            // check is used instead of an exact match.
            assertTrue(identity.getDistinguishedIssuerName().getRFC2253String().contains("CN=Native Test CA"));
        }
        p11.closeSession(session);
        connection.closeConnection();
    }
}

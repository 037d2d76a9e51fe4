/*
 * Runs two SpekeExchange instances against each other. Each derives a token from a name and
 * password and makes a public value from it. Each then agrees on the other's value with the
 * leading marker byte removed. Equal passwords must give equal agreed keys and shared secrets;
 * different passwords must not.
 */
package com.solrator.toolkit.roaming;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SpekeExchangeTest {

    /** Both sides run the code's own exchange: public values from the password token, then agree. */
    private static byte[][] run(String pwdA, String pwdB) throws Exception {
        SpekeExchange a = new SpekeExchange();
        SpekeExchange b = new SpekeExchange();
        ByteArray pa = a.generatePublicValue(SpekeExchange.deriveToken("Alice", new SecureStringBuffer(pwdA)));
        // The names differ only in case, and equal passwords are still expected to agree.
        ByteArray pb = b.generatePublicValue(SpekeExchange.deriveToken("alice", new SecureStringBuffer(pwdB)));
        // 129 bytes: the marker byte 3, then the 128-byte value.
        assertEquals(129, pa.getLength());
        assertEquals(3, pa.getArray()[0]);
        // the marker byte goes; the peer's value is read as the unsigned number that follows
        byte[] ka = a.agree(Arrays.copyOfRange(pb.getArray(), 1, 129), 128).getArray();
        byte[] kb = b.agree(Arrays.copyOfRange(pa.getArray(), 1, 129), 128).getArray();
        return new byte[][] {ka, kb, a.getSharedSecret().getArray(), b.getSharedSecret().getArray()};
    }

    @Test
    void samePasswordGivesEqualSecretsWrongPasswordDoesNot() throws Exception {
        // Both the derived keys and the raw shared secrets are compared.
        byte[][] ok = run("Secret-1", "Secret-1");
        assertEquals(16, ok[0].length);
        assertArrayEquals(ok[0], ok[1]);
        assertArrayEquals(ok[2], ok[3]);
        byte[][] bad = run("Secret-1", "Secret-2");
        assertFalse(Arrays.equals(bad[0], bad[1]));
        assertFalse(Arrays.equals(bad[2], bad[3]));
    }
}

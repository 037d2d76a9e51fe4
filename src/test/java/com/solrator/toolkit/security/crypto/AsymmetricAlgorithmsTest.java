/*
 * Checks RSA and DSA through the "Entrust" provider's JCA names, using the JDK providers
 * SunRsaSign, SunJCE and SUN to check the results. One RSA 2048 key pair and one DSA 2048/256 key
 * pair are made once and shared by all tests. The sign and verify helpers always process the same
 * DATA. The tests cover PKCS#1, PSS, raw and SSL signatures, encryption, short output buffers, key
 * factories, re-initialisation, tampering and confined keys.
 */
package com.solrator.toolkit.security.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.ExtendedHasher;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.DSAGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The RSA and DSA jobs through their JCA names in the toolkit's provider, with the JDK as the
 * oracle.
 */
class AsymmetricAlgorithmsTest {

    private static final String PROVIDER = "Entrust";
    private static final byte[] DATA = "the data to be signed".getBytes();
    /**
     * One random source serves key generation, signing and encryption throughout.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static KeyPair rsa;
    private static KeyPair dsa;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", PROVIDER);
        g.initialize(2048, RANDOM);
        rsa = g.generateKeyPair();
        g = KeyPairGenerator.getInstance("DSA", PROVIDER);
        // 2048-bit p with 256-bit q, so SHA-256 digests fit q here without truncation.
        g.initialize(new DSAGenParameterSpec(2048, 256), RANDOM);
        dsa = g.generateKeyPair();
    }

    private static byte[] sign(String alg, KeyPair keys) throws Exception {
        Signature s = Signature.getInstance(alg, PROVIDER);
        s.initSign(keys.getPrivate(), RANDOM);
        s.update(DATA);
        return s.sign();
    }

    /**
     * The helper re-initialises v each call, so a Signature used for signing can be reused to
     * verify.
     */
    private static boolean verify(Signature v, KeyPair keys, byte[] sig) throws Exception {
        v.initVerify(keys.getPublic());
        v.update(DATA);
        return v.verify(sig);
    }

    @Test
    void rsaPkcs1SignaturesVerifyWithTheJdk() throws Exception {
        // Each name forms the algorithm, for example "SHA256withRSA"; one signature must pass both
        // the JDK verifier and the provider's own.
        for (String d : new String[] {"MD2", "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"}) {
            byte[] sig = sign(d + "withRSA", rsa);
            assertTrue(verify(Signature.getInstance(d + "withRSA", "SunRsaSign"), rsa, sig), d);
            assertTrue(verify(Signature.getInstance(d + "withRSA", PROVIDER), rsa, sig), d);
        }
    }

    @Test
    void algorithmIdentifierSignsRsaPssWithItsParameters() throws Exception {
        // The lookup path AlgorithmID -> SecureUtils.getSignature, the parameters set on sign and
        // read back from the encoded identifier on verify.
        AlgorithmID id = new AlgorithmID(ObjectID.Algorithms.id_rsassa_pss, new RsaPssParameterSpec(AlgorithmID.MessageDigestAlgs.id_sha256));
        Signature s = id.getSignatureInstance();
        assertEquals(PROVIDER, s.getProvider().getName());
        id.initSignatureSign(s, rsa.getPrivate());
        s.update(DATA);
        byte[] sig = s.sign();
        // The identifier goes through DER and back, so verification takes its PSS parameters from
        // the encoding only.
        AlgorithmID decoded = new AlgorithmID(DerCoder.decode(DerCoder.encode(id.toASN1Object())));
        Signature v = decoded.getSignatureInstance();
        decoded.initSignatureVerify(v, rsa.getPublic());
        v.update(DATA);
        assertTrue(v.verify(sig));
        Signature jdk = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
        // The JDK needs the parameters spelled out: SHA-256, MGF1 with SHA-256, a 32-byte salt and
        // trailer 1; these must match what the identifier signed with.
        jdk.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        assertTrue(verify(jdk, rsa, sig));
    }

    @Test
    void rawAndSslRsaSignPaddedBlocks() throws Exception {
        // NONEwithRSA signs the data as given, SSL/RSA the 36-byte MD5 || SHA-1 of the data.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        // Decrypting a signature with the public key under PKCS#1 padding reveals the block that
        // was signed.
        c.init(Cipher.DECRYPT_MODE, rsa.getPublic());
        assertArrayEquals(DATA, c.doFinal(sign("NONEwithRSA", rsa)));
        assertArrayEquals(MessageDigest.getInstance("SSL3-SHAMD5").digest(DATA), c.doFinal(sign("SSL/RSA", rsa)));
    }

    @Test
    void rsaEncryptionDecryptsWithTheJdk() throws Exception {
        // Each pair is the provider's name and the JDK name it must interoperate with; RSA-OAEP is
        // read back as OAEP with SHA-1 and MGF1.
        for (String[] t : new String[][] {{"RSA/ECB/PKCS1Padding", "RSA/ECB/PKCS1Padding"}, {"RSA-OAEP", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"}}) {
            Cipher e = Cipher.getInstance(t[0], PROVIDER);
            e.init(Cipher.ENCRYPT_MODE, rsa.getPublic(), RANDOM);
            byte[] ct = e.doFinal(DATA);
            Cipher d = Cipher.getInstance(t[1], "SunJCE");
            d.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            assertArrayEquals(DATA, d.doFinal(ct), t[0]);
            // The same cipher object is switched to decryption, so the provider must also decrypt
            // its own ciphertext.
            e.init(Cipher.DECRYPT_MODE, rsa.getPrivate(), RANDOM);
            assertArrayEquals(DATA, e.doFinal(ct), t[0]);
        }
    }

    @Test
    void rsaDecryptionRetriedAfterAShortOutputBufferDecryptsTheWholeInput() throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", PROVIDER);
        c.init(Cipher.ENCRYPT_MODE, rsa.getPublic(), RANDOM);
        byte[] ct = c.doFinal(DATA);
        c.init(Cipher.DECRYPT_MODE, rsa.getPrivate(), RANDOM);
        // The first 100 ciphertext bytes are buffered. The 4-byte output cannot hold the 21 bytes
        // of DATA, and the retry must still use the buffered bytes, so the full 256-byte
        // ciphertext decrypts.
        c.update(ct, 0, 100);
        assertThrows(ShortBufferException.class, () -> c.doFinal(ct, 100, ct.length - 100, new byte[4], 0));
        byte[] out = new byte[DATA.length];
        assertEquals(DATA.length, c.doFinal(ct, 100, ct.length - 100, out, 0));
        assertArrayEquals(DATA, out);
    }

    @Test
    void rsaDecryptsWithAModulusOfOddBitLength() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        // A 1023-bit modulus still gives 128-byte ciphertexts, so the block length must come from
        // the modulus rounded up to whole bytes.
        g.initialize(1023, RANDOM);
        KeyPair keys = g.generateKeyPair();
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", PROVIDER);
        c.init(Cipher.ENCRYPT_MODE, keys.getPublic(), RANDOM);
        byte[] ct = c.doFinal(DATA);
        c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // Input fed through update and completed by a doFinal with no arguments must give the same
        // result as a single call.
        c.update(ct);
        assertArrayEquals(DATA, c.doFinal());
    }

    @Test
    void signingRefusesAnOutputLengthBelowTheSignature() throws Exception {
        for (String alg : new String[] {"SHA256withRSA", "RSAPSS"}) {
            Signature s = Signature.getInstance(alg, PROVIDER);
            if (alg.equals("RSAPSS")) {
                // RSAPSS gets its parameters before initSign.
                s.setParameter(new RsaPssParameterSpec());
            }
            s.initSign(rsa.getPrivate(), RANDOM);
            s.update(DATA);
            byte[] out = new byte[512];
            // The array has room, but the length of 10 is below the 256-byte signature, so sign
            // must throw rather than write past it.
            assertThrows(SignatureException.class, () -> s.sign(out, 0, 10), alg);
        }
    }

    @Test
    void keyFactoriesRoundTripEncodedKeys() throws Exception {
        for (KeyPair keys : new KeyPair[] {rsa, dsa}) {
            // The factory is looked up by the key's own algorithm name, "RSA" or "DSA".
            KeyFactory f = KeyFactory.getInstance(keys.getPublic().getAlgorithm(), PROVIDER);
            // Public keys are compared by equals, private keys by their PKCS#8 bytes.
            assertEquals(keys.getPublic(), f.generatePublic(new X509EncodedKeySpec(keys.getPublic().getEncoded())));
            assertArrayEquals(keys.getPrivate().getEncoded(),
                f.generatePrivate(new PKCS8EncodedKeySpec(keys.getPrivate().getEncoded())).getEncoded());
        }
    }

    @Test
    void dsaSignaturesVerifyBothWays() throws Exception {
        // Provider signatures verify at SUN, and SUN signatures verify in the provider.
        byte[] sig = sign("SHA256withDSA", dsa);
        assertTrue(verify(Signature.getInstance("SHA256withDSA", "SUN"), dsa, sig));
        Signature jdk = Signature.getInstance("SHA256withDSA", "SUN");
        jdk.initSign(dsa.getPrivate());
        jdk.update(DATA);
        assertTrue(verify(Signature.getInstance("SHA256withDSA", PROVIDER), dsa, jdk.sign()));
    }

    @Test
    void dsaTruncatesDigestsLongerThanQ() throws Exception {
        // The JDK's 2048-bit DSA keys have a 224-bit q, shorter than a SHA-256 digest.
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", "SUN");
        g.initialize(2048);
        KeyPair keys = g.generateKeyPair();
        // The provider signs and SUN verifies, so the provider must cut the 256-bit digest to q's
        // length as SUN does.
        assertTrue(verify(Signature.getInstance("SHA256withDSA", "SUN"), keys, sign("SHA256withDSA", keys)));
    }

    @Test
    void reInitDropsDataFedBefore() throws Exception {
        // t[1] picks both the JDK verifier and, through it, the key pair: "SUN" means DSA.
        for (String[] t : new String[][] {{"SHA256withRSA", "SunRsaSign"}, {"SHA256withDSA", "SUN"}}) {
            KeyPair keys = t[1].equals("SUN") ? dsa : rsa;
            Signature s = Signature.getInstance(t[0], PROVIDER);
            s.initSign(keys.getPrivate(), RANDOM);
            s.update(DATA);
            // The second initSign must drop the first update; otherwise the signature would cover
            // DATA twice and the JDK check would fail.
            s.initSign(keys.getPrivate(), RANDOM);
            s.update(DATA);
            assertTrue(verify(Signature.getInstance(t[0], t[1]), keys, s.sign()), t[0]);
        }
    }

    @Test
    void tamperedSignaturesFailAndWrongKeysAreRefused() throws Exception {
        for (String[] t : new String[][] {{"SHA256withRSA", "r"}, {"RSAPSS", "r"}, {"SHA256withDSA", "d"}}) {
            KeyPair keys = t[1].equals("r") ? rsa : dsa;
            Signature s = Signature.getInstance(t[0], PROVIDER);
            if (t[0].equals("RSAPSS")) {
                s.setParameter(new RsaPssParameterSpec());
            }
            s.initSign(keys.getPrivate(), RANDOM);
            s.update(DATA);
            byte[] sig = s.sign();
            // Flipping one bit in the middle byte is enough to make the signature invalid.
            sig[sig.length / 2] ^= 1;
            assertFalse(verify(s, keys, sig), t[0]);
            // A key of the other algorithm must be refused at initVerify, before any data is
            // processed.
            assertThrows(InvalidKeyException.class, () -> s.initVerify((keys == rsa ? dsa : rsa).getPublic()), t[0]);
        }
    }

    @Test
    void confinedKeysSignUnmaskAndHonourTheirKeyUsage() throws Exception {
        // A null key usage places no limit, unlike the keyEncipherment instance below.
        ConfinedPrivateKey.Exportable exportable = ConfinedPrivateKey.getExportableInstance(rsa.getPrivate().getEncoded(), null);
        Signature s = Signature.getInstance("SHA256withRSA", PROVIDER);
        s.initSign((PrivateKey) exportable, RANDOM);
        s.update(DATA);
        assertTrue(verify(Signature.getInstance("SHA256withRSA", "SunRsaSign"), rsa, s.sign()));
        // The confined key gives no encoding, even though it signs.
        assertNull(((PrivateKey) exportable).getEncoded());
        // The first share seeds the mask of the second: together they give the PKCS#8 encoding.
        byte[][] shares = exportable.getObfuscated();
        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(shares[0]);
        // The hasher stretches the first share to the second share's length, and the XOR below
        // removes the mask.
        byte[] key = hasher.getOutput(shares[1].length, 1);
        for (int i = 0; i < key.length; i++) {
            key[i] ^= shares[1][i];
        }
        assertArrayEquals(rsa.getPrivate().getEncoded(), key);
        // Converting drops exportability, so the result no longer offers its shares.
        assertFalse(exportable.toUnexportableInstance() instanceof ConfinedPrivateKey.Exportable);
        ConfinedPrivateKey.Exportable encipherOnly =
            ConfinedPrivateKey.getExportableInstance(dsa.getPrivate().getEncoded(), new KeyUsage(KeyUsage.keyEncipherment));
        // A key whose usage is only keyEncipherment is refused for signing at initSign.
        assertThrows(InvalidKeyException.class,
            () -> Signature.getInstance("SHA256withDSA", PROVIDER).initSign((PrivateKey) encipherOnly, RANDOM));
    }
}

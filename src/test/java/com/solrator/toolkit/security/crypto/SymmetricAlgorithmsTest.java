/*
 * Drives the toolkit provider's symmetric ciphers, MACs, digests, random generators,
 * password-based parameters and Diffie-Hellman style agreements. Each result is compared with a
 * fixed expected value or with the same computation in SunJCE, SUN, BouncyCastle or the IAIK
 * provider. install runs once before any test to register the providers, and every later
 * getInstance by P depends on it. The run helper wraps init and doFinal, so one call encrypts or
 * decrypts with or without an IV. Several tests reach non-public parts of the random-number
 * classes through reflection and restore any static or system state they change in finally blocks.
 */
package com.solrator.toolkit.security.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.crypto.key.X9_63KeyDeriver;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.IntegrityCheckedForTests;
import com.solrator.toolkit.security.spec.Cast3ParameterSpec;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.security.dh.ESDHParameterSpec;
import iaik.security.spec.PBKDF2KeyAndParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.agreement.kdf.DHKDFParameters;
import org.bouncycastle.crypto.agreement.kdf.DHKEKGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.prng.EntropySource;
import org.bouncycastle.crypto.prng.drbg.HashSP800DRBG;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The symmetric jobs through the toolkit's provider as Initializer installs it, against known
 * answers (RFCs, NIST) or the JDK/BouncyCastle as oracle.
 */
class SymmetricAlgorithmsTest {

    /**
     * Provider name for every toolkit lookup; it resolves only after install has registered the
     * providers.
     */
    private static final String P = "Entrust";
    private static final byte[] DATA = "The quick brown fox jumps over the lazy dog".getBytes();
    /**
     * IV sized for the 8-byte block ciphers and for the DESede CBC-MAC reference.
     */
    private static final byte[] IV8 = new byte[8];
    /**
     * 16-byte IV for AES; it also serves as an RC4 key and as the PBES2 scheme's IV.
     */
    private static final byte[] IV16 = hex("009e604a6e419cd6a010ed980eea3d8a");

    @BeforeAll
    static void install() {
        // Runs once before any test, so every getInstance(..., P) below can find the providers.
        IntegrityCheckedForTests.installProviders();
    }

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    /**
     * A null iv selects the key-only init, which ECB, RC4 and OpenPGP CFB use; any other value is
     * wrapped in an IvParameterSpec. Each call re-initialises c, so one Cipher object can be
     * reused for encrypting and then decrypting.
     */
    private static byte[] run(Cipher c, int mode, Key key, byte[] iv, byte[] in) throws Exception {
        if (iv == null) {
            c.init(mode, key);
        } else {
            c.init(mode, key, new IvParameterSpec(iv));
        }
        return c.doFinal(in);
    }

    @Test
    void aesModesMatchTheJdk() throws Exception {
        SecretKeySpec key = new SecretKeySpec(hex("2b3f4c92420bce57e3989dce43c2c7c5"), "AES");
        for (String t : new String[] {"AES/ECB/PKCS5Padding", "AES/CBC/PKCS5Padding", "AES/CBC/NoPadding",
                "AES/CFB/NoPadding", "AES/CFB8/NoPadding", "AES/OFB/NoPadding", "AES/OFB8/NoPadding"}) {
            // CBC without padding needs whole 16-byte blocks, so that case uses 48 zero bytes
            // instead of the 43-byte DATA; the other modes take any length.
            byte[] in = t.contains("CBC/NoPadding") ? new byte[48] : DATA;
            // ECB takes no IV, so null steers run to the key-only init.
            byte[] iv = t.contains("ECB") ? null : IV16;
            byte[] ours = run(Cipher.getInstance(t, P), Cipher.ENCRYPT_MODE, key, iv, in);
            // SunJCE's ciphertext is the expected value; the next line checks that the toolkit
            // also decrypts its own output back to the input.
            assertArrayEquals(run(Cipher.getInstance(t, "SunJCE"), Cipher.ENCRYPT_MODE, key, iv, in), ours, t);
            assertArrayEquals(in, run(Cipher.getInstance(t, P), Cipher.DECRYPT_MODE, key, iv, ours), t);
        }
    }

    @Test
    void paddingNamesAreAcceptedUnderATurkishDefaultLocale() throws Exception {
        Locale saved = Locale.getDefault();
        // In the Turkish locale a locale-sensitive upper-casing turns i into a dotted capital I,
        // so a name such as PKCS5Padding would no longer match. The default locale is restored in
        // finally, so later tests keep their own.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            SecretKeySpec key = new SecretKeySpec(hex("2b3f4c92420bce57e3989dce43c2c7c5"), "AES");
            byte[] ours = run(Cipher.getInstance("AES/CBC/PKCS5Padding", P), Cipher.ENCRYPT_MODE, key, IV16, DATA);
            assertArrayEquals(run(Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE"), Cipher.ENCRYPT_MODE, key, IV16, DATA), ours);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    void otherBlockCiphersMatchBouncyCastle() throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        // Each pair is a cipher name and its key length in bytes. One random key per cipher is
        // shared by all three modes.
        String[][] cases = {{"DES", "8"}, {"DESede", "24"}, {"IDEA", "16"}, {"CAST128", "16"}};
        for (String[] c : cases) {
            byte[] k = new byte[Integer.parseInt(c[1])];
            new SecureRandom().nextBytes(k);
            // Every mode uses the 8-byte IV, since each of these ciphers has an 8-byte block.
            for (String mode : new String[] {"/CBC/PKCS5Padding", "/CFB/NoPadding", "/OFB/NoPadding"}) {
                String t = c[0] + mode;
                SecretKeySpec key = new SecretKeySpec(k, c[0]);
                byte[] ours = run(Cipher.getInstance(t, P), Cipher.ENCRYPT_MODE, key, IV8, DATA);
                // BouncyCastle knows this cipher as CAST5, so the name is rewritten for the oracle
                // only, both in the transformation and in the key algorithm.
                Cipher oracle = Cipher.getInstance(t.replace("CAST128", "CAST5"), bc);
                assertArrayEquals(run(oracle, Cipher.ENCRYPT_MODE, new SecretKeySpec(k, c[0].replace("CAST128", "CAST5")), IV8, DATA), ours, t);
                assertArrayEquals(DATA, run(Cipher.getInstance(t, P), Cipher.DECRYPT_MODE, key, IV8, ours), t);
            }
        }
    }

    @Test
    void openPgpCfbAndSp80038aPaddingRoundTrip() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        // Initialised without an IV, since this mode produces its own random prefix block.
        byte[] ct = run(Cipher.getInstance("AES/OpenPGPCFB/NoPadding", P), Cipher.ENCRYPT_MODE, key, null, DATA);
        assertEquals(DATA.length + 18, ct.length); // random prefix block and its two check bytes
        assertArrayEquals(DATA, run(Cipher.getInstance("AES/OpenPGPCFB/NoPadding", P), Cipher.DECRYPT_MODE, key, null, ct));
        // BouncyCastle returns the prefix and check bytes as part of its plaintext, so its output
        // is compared only after skipping the first 18 bytes.
        byte[] bc = run(Cipher.getInstance("AES/OpenPGPCFB/NoPadding", new BouncyCastleProvider()), Cipher.DECRYPT_MODE, key, null, ct);
        assertArrayEquals(DATA, java.util.Arrays.copyOfRange(bc, 18, bc.length));
        // ISO 10126 padding bytes are random, so ciphertexts cannot be compared directly; SunJCE
        // decrypting the toolkit's output checks the format instead.
        ct = run(Cipher.getInstance("AES/CBC/ISO10126Padding", P), Cipher.ENCRYPT_MODE, key, IV16, DATA);
        assertArrayEquals(DATA, run(Cipher.getInstance("AES/CBC/ISO10126Padding", "SunJCE"), Cipher.DECRYPT_MODE, key, IV16, ct));
        // This padding name is checked only by a toolkit round trip, with no oracle.
        ct = run(Cipher.getInstance("AES/CBC/Sp80083aPadding", P), Cipher.ENCRYPT_MODE, key, IV16, DATA);
        assertArrayEquals(DATA, run(Cipher.getInstance("AES/CBC/Sp80083aPadding", P), Cipher.DECRYPT_MODE, key, IV16, ct));
    }

    @Test
    void cast3ParametersAndKeysAsFarAsItsOwnCodeGoes() throws Exception {
        // CAST3-CBC-Parameter ::= SEQUENCE { iv OCTET STRING, keyLength INTEGER }; no CAST3 block primitive is at hand
        byte[] der = hex("300d04080102030405060708020140");
        // The parameters object decodes the DER directly, and the spec read back must carry the
        // fields asserted below.
        AlgorithmParameters params = AlgorithmParameters.getInstance("CAST3", P);
        params.init(der);
        Cast3ParameterSpec spec = params.getParameterSpec(Cast3ParameterSpec.class);
        assertEquals(64, spec.getKeyLength());
        assertArrayEquals(hex("0102030405060708"), spec.getIV());
        // Re-encoding must reproduce the input bytes exactly, so decoding and encoding agree on
        // this layout.
        assertArrayEquals(der, params.getEncoded());
        // The default generated key is 8 bytes, which is 64 bits.
        assertEquals(8, KeyGenerator.getInstance("CAST3", P).generateKey().getEncoded().length);
    }

    @Test
    void rc2ParametersRoundTripThroughAnAlgorithmIdentifier() throws Exception {
        byte[] iv = hex("0102030405060708");
        // Builds the identifier from the RC2-CBC OID and a spec with 128 effective key bits, then
        // sends it through a full DER encode and decode.
        AlgorithmID id = new AlgorithmID(AlgorithmID.CipherAlgs.rc2CBC.getAlgorithm(), new RC2ParameterSpec(128, iv));
        AlgorithmID back = new AlgorithmID(DerCoder.decode(DerCoder.encode(id.toASN1Object())));
        // The decoded parameters are read two ways, as a spec and through AlgorithmParameters, and
        // both must keep the effective bits and the IV.
        for (RC2ParameterSpec spec : new RC2ParameterSpec[] {(RC2ParameterSpec) back.getAlgorithmParameterSpec(),
                back.getParametersAsAlgorithmParameters().getParameterSpec(RC2ParameterSpec.class)}) {
            assertEquals(128, spec.getEffectiveKeyBits());
            assertArrayEquals(iv, spec.getIV());
        }
    }

    @Test
    void pbes2ParametersWithAKeyLengthAndNoPrfTakeHmacSha1() throws Exception {
        // PBKDF2-params { salt, iterationCount, keyLength } with the PRF left out: HMAC-SHA1 (RFC 8018)
        byte[] der = new PBES2Parameters(
                new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2,
                        new PBKDF2Params(new byte[8], 2048, 32)),
                new EncryptionScheme(NISTObjectIdentifiers.id_aes256_CBC,
                        new DEROctetString(IV16))).getEncoded();
        // With keyLength present and prf absent, the decoder must still reach the default PRF;
        // toString then reports it together with the AES-256 scheme.
        AlgorithmParameters params = AlgorithmParameters.getInstance("PBES2", P);
        params.init(der);
        assertEquals("PBEWithHmacSHA1AndAES_256", params.toString());
    }

    @Test
    void pbkdf2ParamsWithAKeyLengthAndNoPrfDecodeToHmacSha1() throws Exception {
        // Same shape as above: 8-byte salt, 2048 iterations, keyLength 32, no PRF. Decoding
        // through the IAIK spec must keep 32 and fall back to HMAC-SHA1.
        byte[] der = new PBKDF2Params(new byte[8], 2048, 32).getEncoded();
        PBKDF2KeyAndParameterSpec spec = new PBKDF2KeyAndParameterSpec(DerCoder.decode(der),
                new SecureStringBuffer("pw"), 0);
        assertEquals(32, spec.getDerivedKeyLength());
        assertEquals(ObjectID.Algorithms.id_hmacWithSHA1, spec.getKDF().getAlgorithm());
    }

    @Test
    void pbkdf2SpecFromAKeySpecTakesTheKeyLengthInBits() {
        // PBEKeySpec gives its key length in bits and the spec stores bytes: 256 / 8 = 32.
        PBKDF2KeyAndParameterSpec spec = new PBKDF2KeyAndParameterSpec(
                new PBEKeySpec("pw".toCharArray(), new byte[8], 2048, 256), "HmacSHA256");
        assertEquals(32, spec.getDerivedKeyLength());
    }

    @Test
    void aesGcmWithAadInteroperatesWithTheJdkAndRejectsAWrongTag() throws Exception {
        SecretKeySpec key = new SecretKeySpec(hex("fe0dadcfc4cf3d2770a194efec452de2"), "AES");
        byte[] aad = "header".getBytes();
        Cipher enc = Cipher.getInstance("AES/GCM/NoPadding", P);
        // A key-only init lets the toolkit choose the IV. getIV then hands it to the JDK, which
        // decrypts using a 128-bit tag.
        enc.init(Cipher.ENCRYPT_MODE, key);
        enc.updateAAD(aad);
        byte[] ct = enc.doFinal(DATA);
        GCMParameterSpec spec = new GCMParameterSpec(128, enc.getIV());
        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, key, spec);
        jdk.updateAAD(aad);
        assertArrayEquals(DATA, jdk.doFinal(ct));

        // The reverse direction uses a fixed 12-byte IV, so both sides can be given it explicitly.
        jdk.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, hex("cafebabefacedbaddecaf888")));
        jdk.updateAAD(aad);
        byte[] jct = jdk.doFinal(DATA);
        Cipher dec = Cipher.getInstance("AES/GCM/NoPadding", P);
        dec.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, hex("cafebabefacedbaddecaf888")));
        dec.updateAAD(aad);
        assertArrayEquals(DATA, dec.doFinal(jct));

        // GCM output ends with the tag, so flipping a bit in the last byte corrupts the tag and
        // leaves the ciphertext body intact.
        jct[jct.length - 1] ^= 1;
        // init resets the cipher, so the AAD has to be supplied again before this decrypt.
        dec.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, hex("cafebabefacedbaddecaf888")));
        dec.updateAAD(aad);
        assertThrows(AEADBadTagException.class, () -> dec.doFinal(jct));
    }

    @Test
    void aesKeyWrapRfc3394AndRfc5649Vectors() throws Exception {
        // Known answer for a 16-byte key wrapped under a 16-byte KEK; the wrapped form is 8 bytes
        // longer, 24 bytes.
        Cipher wrap = Cipher.getInstance("AESWrap", P);
        wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(hex("009e604a6e419cd6a010ed980eea3d8a"), "AES"));
        assertArrayEquals(hex("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5"),
                wrap.wrap(new SecretKeySpec(hex("00112233445566778899aabbccddeeff"), "AES")));
        Cipher pad = Cipher.getInstance("AESWrapPad", P);
        // 24-byte KEK wrapping a 20-byte key, which is not a multiple of 8. The padded wrap rounds
        // 20 up to 24 and adds 8, giving the 32 bytes expected.
        SecretKeySpec kek = new SecretKeySpec(hex("58d52473618bcb9ed5fabc031353a6bbfe7288a13ffb2a48"), "AES");
        pad.init(Cipher.WRAP_MODE, kek);
        byte[] wrapped = pad.wrap(new SecretKeySpec(hex("c3fe6451fac55a80bbf9bb0d038a2a27d84ff3a9"), "AES"));
        assertArrayEquals(hex("138bdeaa9b8fa7fc61f97742e72248ee5ae6ae5360d1ae6a5f54f373fa543b6a"), wrapped);
        // Unwrap must strip the padding and return exactly the 20 original bytes.
        pad.init(Cipher.UNWRAP_MODE, kek);
        assertArrayEquals(hex("c3fe6451fac55a80bbf9bb0d038a2a27d84ff3a9"), pad.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
    }

    @Test
    void aesKeyWrapPadRetriedAfterAShortOutputBufferWrapsTheWholeInput() throws Exception {
        Cipher pad = Cipher.getInstance("AESWrapPad", P);
        pad.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("58d52473618bcb9ed5fabc031353a6bbfe7288a13ffb2a48"), "AES"));
        byte[] key = hex("c3fe6451fac55a80bbf9bb0d038a2a27d84ff3a9");
        // Ten of the 20 key bytes go in through update and must be held until doFinal, since the
        // padded wrap needs the whole input.
        pad.update(key, 0, 10);
        // An 8-byte output buffer is too small for the 32-byte result; the buffered first half
        // must survive this failure.
        assertThrows(ShortBufferException.class, () -> pad.doFinal(key, 10, 10, new byte[8], 0));
        byte[] out = new byte[32];
        // The retry with the same last 10 bytes must wrap all 20, giving the same output as the
        // one-shot wrap in the previous test.
        assertEquals(32, pad.doFinal(key, 10, 10, out, 0));
        assertArrayEquals(hex("138bdeaa9b8fa7fc61f97742e72248ee5ae6ae5360d1ae6a5f54f373fa543b6a"), out);
    }

    @Test
    void macsMatchRfcVectorsAndTheJdk() throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA256", P); // RFC 4231 test case 1
        hmac.init(new SecretKeySpec(hex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"), "HmacSHA256"));
        assertArrayEquals(hex("b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7"), hmac.doFinal("Hi There".getBytes()));
        // One short key serves every HMAC; its algorithm name is generic, so each Mac must accept
        // it whatever its own name is.
        SecretKeySpec k = new SecretKeySpec(hex("4a656665"), "HMAC");
        for (String alg : new String[] {"HmacMD5", "HmacSHA1", "HmacSHA224", "HmacSHA384", "HmacSHA512"}) {
            Mac ours = Mac.getInstance(alg, P);
            Mac jdk = Mac.getInstance(alg, "SunJCE");
            ours.init(k);
            jdk.init(k);
            assertArrayEquals(jdk.doFinal(DATA), ours.doFinal(DATA), alg);
        }
        Mac cmac = Mac.getInstance("AESCMac", P); // RFC 4493 examples 1 and 2
        cmac.init(new SecretKeySpec(hex("2b3f4c92420bce57e3989dce43c2c7c5"), "AES"));
        // A doFinal with no input gives the MAC of the empty message; Mac.doFinal resets the
        // object, so the next call starts a fresh message.
        assertArrayEquals(hex("bb1d6929e95937287fa37d129b756746"), cmac.doFinal());
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), cmac.doFinal(hex("6bc1bee22e409f96e93d7e117393172a")));
        // CBC-MAC: the last block of DESede/CBC with a zero IV over the zero-padded data
        SecretKeySpec des3 = new SecretKeySpec(hex("0123456789abcdef23456789abcdef01456789abcdef0123"), "DESede");
        Mac cbcMac = Mac.getInstance("DESedeMac", P);
        cbcMac.init(des3);
        // DATA is zero-padded from 43 to 48 bytes, six DES blocks; the MAC must equal the last
        // block, bytes 40 to 48.
        byte[] all = run(Cipher.getInstance("DESede/CBC/NoPadding", "SunJCE"), Cipher.ENCRYPT_MODE, des3, IV8, java.util.Arrays.copyOf(DATA, 48));
        assertArrayEquals(java.util.Arrays.copyOfRange(all, 40, 48), cbcMac.doFinal(DATA));
        // The HMAC-SHA256 key generator's default key is 32 bytes.
        assertEquals(32, KeyGenerator.getInstance("HmacSHA256", P).generateKey().getEncoded().length);
    }

    @Test
    void cipherInputStreamDecryptsWithAStreamCipher() throws Exception {
        // IV16 is reused here as a 16-byte RC4 key.
        SecretKeySpec k = new SecretKeySpec(IV16, "RC4");
        byte[] ct = run(Cipher.getInstance("RC4", P), Cipher.ENCRYPT_MODE, k, null, DATA);
        Cipher rc4 = Cipher.getInstance("RC4", P); // a block size of 0
        rc4.init(Cipher.DECRYPT_MODE, k);
        // CipherInputStream is this package's class, not javax.crypto's, since it is neither
        // imported nor qualified. The whole stream is read through it.
        assertArrayEquals(DATA, new CipherInputStream(new java.io.ByteArrayInputStream(ct), rc4).readAllBytes());
    }

    @Test
    void cmacInitialisedAgainAfterAnUpdateStartsAFreshMessage() throws Exception {
        Mac cmac = Mac.getInstance("AESCMac", P); // RFC 4493 example 1
        SecretKeySpec k = new SecretKeySpec(hex("2b3f4c92420bce57e3989dce43c2c7c5"), "AES");
        cmac.init(k);
        cmac.update(DATA, 0, 5);
        // Initialising again with the same key must drop the five bytes already fed, so the result
        // equals the empty-message MAC.
        cmac.init(k);
        assertArrayEquals(hex("bb1d6929e95937287fa37d129b756746"), cmac.doFinal());
    }

    @Test
    void cbcMacTakesAnEmptyLastUpdate() throws Exception {
        Mac mac = Mac.getInstance("DESedeMac", P);
        mac.init(new SecretKeySpec(hex("0123456789abcdef23456789abcdef01456789abcdef0123"), "DESede"));
        // DATA truncated to 16 bytes, two whole DES blocks, so no padding affects the result.
        byte[] blocks = java.util.Arrays.copyOf(DATA, 16);
        byte[] expected = mac.doFinal(blocks);
        mac.update(blocks);
        // A zero-length update after whole blocks must leave the pending state unchanged.
        mac.update(new byte[0]);
        assertArrayEquals(expected, mac.doFinal());
    }

    @Test
    void digestsGiveTheKnownAnswers() throws Exception {
        // Fixed expected digests of the three-byte message abc, one per algorithm name.
        String[][] abc = {
            {"MD5", "900150983cd24fb0d6963f7d28e17f72"},
            {"SHA-1", "a9993e364706816aba3e25717850c26c9cd0d89d"},
            {"SHA-224", "23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7"},
            {"SHA-256", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"},
            {"SHA-384", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7"},
            {"SHA-512", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"},
            {"SHA3-256", "3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532"},
            {"SHA3-512", "b751850b1a57168a5693cd924b6b096e08f621827444f70d884f5d0240d2712e10e116e9192af3c91a7ec57647e3934057340b4cf408d5a56592f8274eec53f0"},
            {"RIPEMD-160", "8eb208f7e05d987a9b044a8e98c6b087f15a0bfc"}};
        for (String[] d : abc) {
            assertArrayEquals(hex(d[1]), MessageDigest.getInstance(d[0], P).digest("abc".getBytes()), d[0]);
        }
        byte[] big = new byte[1000]; // crosses the SHA-3 rate and block boundaries
        for (String d : new String[] {"SHA3-224", "SHA3-384", "SHA-512"}) {
            // SUN's digest of the same 1000 zero bytes is the expected value.
            assertArrayEquals(MessageDigest.getInstance(d, "SUN").digest(big), MessageDigest.getInstance(d, P).digest(big), d);
        }
    }

    @Test
    void randomGeneratorsProduceOutputAndPassTheirSelfTests() throws Exception {
        // Each generator's public static known-answer method is invoked by reflection; a failure
        // throws out of invoke before the engine state is read.
        Class.forName("com.solrator.toolkit.security.crypto.random.X9_31using3DES").getMethod("runFipsKat").invoke(null);
        Class.forName("com.solrator.toolkit.security.crypto.random.X9_31usingAES256").getMethod("runFipsKat").invoke(null);
        assertEquals(0, SecurityEngine.getState());
        // Each of the four generators is checked only for changing and non-zero output, not
        // against known values.
        for (String alg : new String[] {"DRBGusingSHA512", "X9_31usingAES256", "X9_31usingDESede", "FIPS186_2usingSHA1"}) {
            SecureRandom r = SecureRandom.getInstance(alg, P);
            byte[] a = new byte[100];
            byte[] b = new byte[100];
            r.nextBytes(a);
            // The reseed sits between the two reads, and the following asserts only require the
            // two outputs to differ.
            r.setSeed("reseed".getBytes());
            r.nextBytes(b);
            assertEquals(false, java.util.Arrays.equals(a, b), alg);
            assertEquals(false, java.util.Arrays.equals(a, new byte[100]), alg);
        }
    }

    @Test
    void drbgUsingSha512GivesTheOutputOfBouncyCastlesSha512HashDrbg() throws Exception {
        byte[] entropy = hex("009e604a6e419cd6a010ed980eea3d8a101112131415161718191a1b1c1d1e1f");
        byte[] reseedEntropy = hex("808182838485868788898a8b8c8d8e8f909192939495969798999a9b9c9d9e9f");
        byte[] nonce = hex("2021222324252627"), personalization = "personalization".getBytes();
        byte[] add1 = "first".getBytes(), reseedAdd = "reseed".getBytes(), add2 = "second".getBytes();
        // its own known-answer run: instantiate, generate, reseed, generate (the last output returned)
        Method kat = Class.forName("com.solrator.toolkit.security.crypto.random.DRBGusingSHA512").getDeclaredMethod("computeKat",
            byte[].class, byte[].class, byte[].class, boolean.class, byte[].class, byte[].class, byte[].class, byte[].class,
            byte[].class, byte[].class);
        kat.setAccessible(true);
        // A clone is passed, so entropy keeps its bytes for the BouncyCastle run below whatever
        // the method does with its argument. The two null slots in the call are left empty in this
        // run.
        byte[] ours = (byte[]) kat.invoke(null, personalization, entropy.clone(), nonce, false, add1, null, reseedAdd,
            reseedEntropy, add2, null);

        byte[][] entropies = {entropy, reseedEntropy};
        // BouncyCastle's Hash DRBG over SHA-512 at 256-bit strength is the oracle. Its source
        // hands out the two entropy inputs in order: the first at construction, the second at
        // reseed.
        HashSP800DRBG bc = new HashSP800DRBG(new SHA512Digest(), 256, new EntropySource() {
            int next;

            public boolean isPredictionResistant() {
                return false;
            }

            public byte[] getEntropy() {
                // Each call advances next, and the clone gives BouncyCastle its own copy.
                return entropies[next++].clone();
            }

            public int entropySize() {
                return 256;
            }
        }, personalization, nonce);
        // 64 bytes, one SHA-512 output. The second generate overwrites the first, so only the
        // output after the reseed is compared, which is the output computeKat returns.
        byte[] expected = new byte[64];
        bc.generate(expected, add1, false);
        bc.reseed(reseedAdd);
        bc.generate(expected, add2, false);
        assertArrayEquals(expected, ours);
    }

    @Test
    void drbgUsingSha512FailsRatherThanGivingZerosOnceItsStateIsCleared() throws Exception {
        // a failed self-test clears the state; the next block, with or without additional input, must fail, not come
        // out all zero
        Class<?> drbgClass = Class.forName("com.solrator.toolkit.security.crypto.random.DRBGusingSHA512");
        Object drbg = drbgClass.getConstructor().newInstance();
        // The private state field and its reset method are reached by reflection, and reset is
        // called on that object directly.
        Field state = drbgClass.getDeclaredField("state");
        state.setAccessible(true);
        Method reset = state.getType().getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(state.get(drbg));
        Method generateBlock = drbgClass.getDeclaredMethod("generateBlock");
        generateBlock.setAccessible(true);
        // Reflection wraps the thrown exception in InvocationTargetException, so the cause is
        // checked; getClass equality demands SecurityException exactly, not a subclass.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> generateBlock.invoke(drbg));
        assertEquals(SecurityException.class, e.getCause().getClass());
        Method generateWithInput = drbgClass.getDeclaredMethod("generateWithInput", byte[].class, byte[].class, boolean.class);
        generateWithInput.setAccessible(true);
        // The path with additional input must fail the same way.
        e = assertThrows(InvocationTargetException.class, () -> generateWithInput.invoke(drbg, "input".getBytes(), null, false));
        assertEquals(SecurityException.class, e.getCause().getClass());
    }

    @Test
    void sharedDrbgEntropyFailsRatherThanGivingZerosOnceTheSharedStateIsCleared() throws Exception {
        Class<?> drbgClass = Class.forName("com.solrator.toolkit.security.crypto.random.DRBGusingSHA512");
        Class<?> sourceClass = Class.forName("com.solrator.toolkit.security.crypto.random.SharedDrbgEntropySource");
        Field shared = sourceClass.getDeclaredField("sharedGenerator");
        shared.setAccessible(true);
        // The static shared generator is saved here and put back in finally, so later tests get
        // the original back.
        Object saved = shared.get(null);
        Object drbg = drbgClass.getConstructor().newInstance();
        Field state = drbgClass.getDeclaredField("state");
        state.setAccessible(true);
        Method reset = state.getType().getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(state.get(drbg));
        Constructor<?> newSource = sourceClass.getDeclaredConstructor();
        newSource.setAccessible(true);
        Method getEntropy = sourceClass.getMethod("getEntropy", int.class);
        getEntropy.setAccessible(true);
        // A DRBG with cleared state is installed before the source is constructed, so the source
        // draws from it.
        shared.set(null, drbg);
        try {
            Object source = newSource.newInstance();
            // A request for 32 bytes must surface the cleared generator's SecurityException.
            InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> getEntropy.invoke(source, 32));
            assertEquals(SecurityException.class, e.getCause().getClass());
        } finally {
            shared.set(null, saved);
        }
    }

    @Test
    void seedGeneratorListsASmallDirectoryInFull() throws Exception {
        Method list = Class.forName("com.solrator.toolkit.security.crypto.random.SeedGenerator")
            .getDeclaredMethod("listDirectoryEntropy", String.class);
        list.setAccessible(true);
        // A temp directory holding one empty file gives a listing of exactly one entry.
        Path dir = Files.createTempDirectory("seed");
        Path file = Files.createFile(dir.resolve("a"));
        try {
            byte[] listing = (byte[]) list.invoke(null, dir.toString());
            // readable, writable, path, directory, hidden, then two longs
            byte[] entry = new ObjectInputStream(new ByteArrayInputStream(listing)).readAllBytes();
            // Four one-byte booleans, the path bytes and two 8-byte longs; for example, a 20-byte
            // path gives 4 + 20 + 16 = 40.
            assertEquals(4 + file.toFile().getAbsolutePath().getBytes().length + 16, entry.length);
        } finally {
            Files.delete(file);
            Files.delete(dir);
        }
    }

    @Test
    void seedGeneratorKeepsTheLastBytesItCollects() throws Exception {
        Path home = Files.createTempDirectory("home");
        Path file = home.resolve("a");
        String savedHome = System.getProperty("user.home");
        // user.home points at an empty temp directory, so the home part of the collected data is
        // under the test's control; the old value is restored in finally.
        System.setProperty("user.home", home.toString());
        try {
            for (String source : new String[] {"collectUnixEntropy", "collectWindowsEntropy"}) {
                Method collect = Class.forName("com.solrator.toolkit.security.crypto.random.SeedGenerator")
                    .getDeclaredMethod(source);
                collect.setAccessible(true);
                // The first collection runs with the home directory empty, the second after one
                // file is added.
                Files.deleteIfExists(file);
                byte[] first = new ObjectInputStream(new ByteArrayInputStream((byte[]) collect.invoke(null))).readAllBytes();
                Files.createFile(file);
                byte[] second = new ObjectInputStream(new ByteArrayInputStream((byte[]) collect.invoke(null))).readAllBytes();
                // an unflushed tail leaves only whole 1024-byte blocks; one more home entry shifts the total
                assertEquals(true, first.length % 1024 != 0 || second.length % 1024 != 0, source + ": " + first.length + ", " + second.length);
            }
        } finally {
            System.setProperty("user.home", savedHome);
            Files.deleteIfExists(file);
            Files.delete(home);
        }
    }

    @Test
    void elGamalWithDhKeys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", P);
        // A 1024-bit DH key pair, which the toolkit's ElGamal cipher accepts for both encryption
        // and decryption.
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        Cipher eg = Cipher.getInstance("ElGamal", P);
        eg.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        byte[] ct = eg.doFinal(DATA);
        eg.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        assertArrayEquals(DATA, eg.doFinal(ct));
    }

    @Test
    void elGamalEncryptsIntoAReusedBuffer() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", P);
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        Cipher eg = Cipher.getInstance("ElGamal", P);
        eg.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        Cipher dec = Cipher.getInstance("ElGamal", P);
        dec.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        // getOutputSize gives the buffer length once, and the same buffer is reused on every run.
        byte[] out = new byte[eg.getOutputSize(DATA.length)];
        for (int i = 0; i < 1000; i++) { // about one run in a hundred has a half shorter than the prime
            // Filling with 0xFF before each run makes any byte the cipher leaves unwritten show up
            // as a wrong decryption.
            java.util.Arrays.fill(out, (byte) 0xFF);
            eg.doFinal(DATA, 0, DATA.length, out, 0);
            assertArrayEquals(DATA, dec.doFinal(out), "run " + i);
        }
    }

    @Test
    void esdhAgreementAsCmsUsesIt() throws Exception {
        DHParameters group = DHStandardGroups.rfc7919_ffdhe2048;
        // p, g and q of a standard 2048-bit group from BouncyCastle make up the ESDH parameters.
        ESDHParameterSpec params = new ESDHParameterSpec(group.getP(), group.getG(), group.getQ());
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ESDH", "IAIK");
        kpg.initialize(params);
        KeyPair a = kpg.generateKeyPair();
        KeyPair b = kpg.generateKeyPair();
        byte[] partyAInfo = new byte[64];
        ObjectID wrap3Des = new ObjectID("1.2.840.113549.1.9.16.3.6");
        byte[][] keys = new byte[2][];
        // Each side combines its own private key with the other's public key, and both derived
        // keys must match.
        KeyPair[][] sides = {{a, b}, {b, a}};
        for (int i = 0; i < 2; i++) {
            // The wrap OID and the 192-bit key size feed the key derivation, and the BouncyCastle
            // parameters below use the same values.
            ESDHKEKParameterSpec kek = new ESDHKEKParameterSpec(wrap3Des, 192);
            kek.setPartyAInfo(partyAInfo);
            KeyAgreement ka = KeyAgreement.getInstance("ESDH", "IAIK");
            ka.init(sides[i][0].getPrivate(), kek);
            ka.doPhase(sides[i][1].getPublic(), true);
            keys[i] = ka.generateSecret("DESede").getEncoded();
        }
        assertArrayEquals(keys[0], keys[1]);
        // Recomputes the shared secret directly as y_b to the power x_a mod p, left-padded to the
        // byte length of p: (2048 + 7) / 8 = 256 bytes.
        byte[] z = BigIntegers.asUnsignedByteArray((group.getP().bitLength() + 7) / 8, ((javax.crypto.interfaces.DHPublicKey) b.getPublic()).getY()
                .modPow(((javax.crypto.interfaces.DHPrivateKey) a.getPrivate()).getX(), group.getP()));
        // BouncyCastle's SHA-1 KEK generator, given the same OID, key size, secret and party info,
        // yields the expected 24 bytes.
        DHKEKGenerator oracle = new DHKEKGenerator(new SHA1Digest());
        oracle.init(new DHKDFParameters(new ASN1ObjectIdentifier(wrap3Des.getID()), 192, z, partyAInfo));
        byte[] expected = new byte[24];
        oracle.generateBytes(expected, 0, 24);
        for (int i = 0; i < 24; i++) { // the agreement sets DES parity on the derived key
            // Masking with 0xFE drops the low bit of each byte, where the DES parity bit sits.
            assertEquals(expected[i] & 0xFE, keys[0][i] & 0xFE);
        }
    }

    @Test
    void x963KeyDerivationVector() {
        // ANSI X9.63 KDF with SHA-256, 128-bit key, no shared info
        assertArrayEquals(hex("443024c3dae66b95e6f5670601558f71"),
                X9_63KeyDeriver.derive(hex("96c05619d56c328ab95fe84b18264b08725b85e33fd34f08"), null, 16, "SHA-256"));
    }

    @Test
    void errorPathsRefuseWrongKeysAndBadPadding() throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
        // A 15-byte AES key and a 16-byte DES key are both wrong lengths and must fail at init.
        assertThrows(InvalidKeyException.class, () -> aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[15], "AES"), new IvParameterSpec(IV16)));
        assertThrows(InvalidKeyException.class, () -> Cipher.getInstance("DES/ECB/NoPadding", P).init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "DES")));
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        // aes has so far been given only a bad key; run re-initialises it with a valid one.
        byte[] ct = run(aes, Cipher.ENCRYPT_MODE, key, IV16, DATA);
        ct[ct.length - 17] ^= 0x55; // the last plaintext byte, the pad length 5, becomes 0x50
        assertThrows(BadPaddingException.class, () -> run(aes, Cipher.DECRYPT_MODE, key, IV16, ct));
        // ECB without padding must refuse the 43 bytes of DATA, which are not a multiple of 16.
        assertThrows(javax.crypto.IllegalBlockSizeException.class, () -> run(Cipher.getInstance("AES/ECB/NoPadding", P), Cipher.ENCRYPT_MODE, key, null, DATA));
    }
}

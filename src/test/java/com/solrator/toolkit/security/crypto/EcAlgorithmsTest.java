/*
 * Exercises the toolkit provider's EC key generation, ECDSA signing, ECDH agreement, key factory
 * and parameter encodings, checking results against BouncyCastle. Keys come from generate, which
 * always uses the toolkit provider. bcPublic carries a public key into BouncyCastle through its
 * X.509 encoding, so the oracle works on its own key object built from the toolkit's bytes. sign
 * and verify share the fixed DATA message and the RANDOM source, so a signature made by one
 * provider can be checked by the other. Each test builds its own keys; RANDOM is the only state
 * the tests share.
 */
package com.solrator.toolkit.security.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.crypto.ec.EcdsaWithSpecifiedParameterSpec;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/**
 * ECDSA, ECDH and the EC key classes through their JCA names in the toolkit's provider, with
 * BouncyCastle as the oracle.
 */
class EcAlgorithmsTest {

    /**
     * JCA name for every toolkit lookup; getInstance by name fails unless a provider is registered
     * under it, and this class registers none itself.
     */
    private static final String PROVIDER = "Entrust";
    /**
     * Passed as an object rather than by name, so BouncyCastle serves as the oracle without being
     * registered in the JVM.
     */
    private static final Provider BC = new BouncyCastleProvider();
    private static final byte[] DATA = "the data to be signed".getBytes();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * An unsupported curve name surfaces from initialize as InvalidAlgorithmParameterException,
     * which the binary-curve test relies on.
     */
    private static KeyPair generate(String curve) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", PROVIDER);
        g.initialize(new ECGenParameterSpec(curve), RANDOM);
        return g.generateKeyPair();
    }

    /**
     * Round-trips through the SubjectPublicKeyInfo encoding, so every cross-check also tests that
     * the toolkit's public key encoding is readable by another provider.
     */
    private static PublicKey bcPublic(KeyPair keys) throws Exception {
        return KeyFactory.getInstance("EC", BC).generatePublic(new X509EncodedKeySpec(keys.getPublic().getEncoded()));
    }

    /**
     * Follows the order the Signature API requires: initSign, then update over DATA, then sign;
     * ECDSA nonces are drawn from RANDOM.
     */
    private static byte[] sign(Signature s, PrivateKey key) throws Exception {
        s.initSign(key, RANDOM);
        s.update(DATA);
        return s.sign();
    }

    /**
     * Returns false for a well-formed but wrong signature; a malformed DER signature can make
     * verify throw SignatureException instead.
     */
    private static boolean verify(Signature v, PublicKey key, byte[] sig) throws Exception {
        v.initVerify(key);
        v.update(DATA);
        return v.verify(sig);
    }

    @Test
    void ecdsaOnNamedPrimeCurvesAgreesWithBouncyCastle() throws Exception {
        // NIST curves of four sizes plus a brainpool curve; the curve name is the assertion
        // message, so a failure names the curve.
        for (String curve : new String[] {"P-256", "P-224", "P-384", "P-521", "brainpoolP256r1"}) {
            KeyPair keys = generate(curve);
            byte[] sig = sign(Signature.getInstance("SHA256withECDSA", PROVIDER), keys.getPrivate());
            assertTrue(verify(Signature.getInstance("SHA256withECDSA", BC), bcPublic(keys), sig), curve);
            // The private key crosses to BouncyCastle through its PKCS #8 encoding, so the reverse
            // direction also tests that encoding.
            PrivateKey bcPrivate = KeyFactory.getInstance("EC", BC).generatePrivate(new PKCS8EncodedKeySpec(keys.getPrivate().getEncoded()));
            byte[] bcSig = sign(Signature.getInstance("SHA256withECDSA", BC), bcPrivate);
            assertTrue(verify(Signature.getInstance("SHA256withECDSA", PROVIDER), keys.getPublic(), bcSig), curve);
            // Flipping the low bit of the last byte changes the value of s but leaves the DER
            // lengths intact, so verify returns false rather than throwing.
            bcSig[bcSig.length - 1] ^= 1;
            assertFalse(verify(Signature.getInstance("SHA256withECDSA", PROVIDER), keys.getPublic(), bcSig), curve);
        }
    }

    @Test
    void recommendedAndSpecifiedChooseTheirDigests() throws Exception {
        KeyPair keys = generate("P-384");
        // RECOMMENDED picks the digest from the key. The BouncyCastle verifier is fixed to
        // SHA-384, so this passes only if a P-384 key led to SHA-384.
        byte[] sig = sign(Signature.getInstance("RECOMMENDEDwithECDSA", PROVIDER), keys.getPrivate());
        assertTrue(verify(Signature.getInstance("SHA384withECDSA", BC), bcPublic(keys), sig));
        Signature specified = Signature.getInstance("SPECIFIEDwithECDSA", PROVIDER);
        // The digest for SPECIFIED comes only from this spec, so it is set before initSign.
        specified.setParameter(new EcdsaWithSpecifiedParameterSpec(AlgorithmID.MessageDigestAlgs.id_sha512));
        sig = sign(specified, keys.getPrivate());
        assertTrue(verify(Signature.getInstance("SHA512withECDSA", BC), bcPublic(keys), sig));
        // The same instance, now initialised for verify, must still use the SHA-512 set earlier.
        assertTrue(verify(specified, keys.getPublic(), sig));
    }

    @Test
    void ecdhAndCofactorEcdhAgreeWithBouncyCastle() throws Exception {
        KeyPair ours = generate("P-256");
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec("P-256"));
        KeyPair theirs = g.generateKeyPair();
        // The expected secret is BouncyCastle's private key combined with the toolkit's public
        // key.
        KeyAgreement bc = KeyAgreement.getInstance("ECDH", BC);
        bc.init(theirs.getPrivate());
        bc.doPhase(bcPublic(ours), true);
        byte[] expected = bc.generateSecret();
        // The peer key is imported into the toolkit's key factory, so the toolkit agreement
        // receives its own key class.
        PublicKey theirPublic = KeyFactory.getInstance("EC", PROVIDER).generatePublic(new X509EncodedKeySpec(theirs.getPublic().getEncoded()));
        // Plain and cofactor ECDH must give the same secret here because P-256 has cofactor 1.
        for (String alg : new String[] {"ECDH", "cofactorECDH"}) {
            KeyAgreement ka = KeyAgreement.getInstance(alg, PROVIDER);
            ka.init(ours.getPrivate());
            ka.doPhase(theirPublic, true);
            assertArrayEquals(expected, ka.generateSecret(), alg);
        }
    }

    @Test
    void keysAndParametersRoundTripTheirEncodings() throws Exception {
        KeyPair keys = generate("P-224");
        KeyFactory f = KeyFactory.getInstance("EC", PROVIDER);
        // Public keys are compared with equals, private keys by their encodings.
        assertEquals(keys.getPublic(), f.generatePublic(new X509EncodedKeySpec(keys.getPublic().getEncoded())));
        assertArrayEquals(keys.getPrivate().getEncoded(), f.generatePrivate(new PKCS8EncodedKeySpec(keys.getPrivate().getEncoded())).getEncoded());
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC", PROVIDER);
        // The alias secp224r1 goes in; after encoding and decoding, the name comes back as the
        // dotted object identifier rather than the alias.
        params.init(new ECGenParameterSpec("secp224r1"));
        AlgorithmParameters decoded = AlgorithmParameters.getInstance("EC", PROVIDER);
        decoded.init(params.getEncoded());
        assertEquals("1.3.132.0.33", decoded.getParameterSpec(ECGenParameterSpec.class).getName());
    }

    @Test
    void privateKeyWithPublicKeyButNoParametersDecodes() throws Exception {
        // ECPrivateKey as OpenSSL writes it in PKCS #8: version, privateKey, [1] publicKey.
        KeyPair keys = generate("P-256");
        // The private scalar is carried into the rebuilt key and compared after decoding.
        BigInteger s = ((ECPrivateKey) keys.getPrivate()).getS();
        // getBytes of the BIT STRING is the encoded point without the unused-bits byte.
        byte[] point = SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()).getPublicKeyData().getBytes();
        // The algorithm identifier is taken from the original PKCS #8, so the curve is still named
        // there while the inner ECPrivateKey has a public key but no parameters field; 256 is the
        // bit length BouncyCastle pads s to.
        byte[] encoded = new PrivateKeyInfo(PrivateKeyInfo.getInstance(keys.getPrivate().getEncoded()).getPrivateKeyAlgorithm(),
                new org.bouncycastle.asn1.sec.ECPrivateKey(256, s, new DERBitString(point), null)).getEncoded();
        PrivateKey decoded = KeyFactory.getInstance("EC", PROVIDER).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        assertEquals(s, ((ECPrivateKey) decoded).getS());
    }

    @Test
    void binaryCurvesAreReportedUnsupported() throws Exception {
        // The toolkit's EC domains are prime curves only: binary curves are refused by name and
        // by key, as EcParameterFactory documents.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", PROVIDER);
        // Refused at key generation, by curve name.
        assertThrows(InvalidAlgorithmParameterException.class, () -> g.initialize(new ECGenParameterSpec("sect233r1"), RANDOM));
        // BouncyCastle can still produce a binary-curve key, which the toolkit must then refuse
        // when it is used for verification.
        KeyPairGenerator bc = KeyPairGenerator.getInstance("EC", BC);
        bc.initialize(new ECGenParameterSpec("sect233r1"));
        PublicKey binary = bc.generateKeyPair().getPublic();
        assertThrows(InvalidKeyException.class, () -> Signature.getInstance("SHA256withECDSA", PROVIDER).initVerify(binary));
    }
}

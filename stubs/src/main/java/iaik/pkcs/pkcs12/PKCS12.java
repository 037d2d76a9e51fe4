// Stand-in for the third-party library's PKCS#12 file, with the members the code calls. Parsing,
// password-based encryption (PKCS#12 PBE and PBES2 when reading) and the MAC hand on to BouncyCastle's PKCS#12 classes; keys are
// shrouded with pbeWithSHAAnd3-KeyTripleDES-CBC and the MAC is HMAC-SHA1, which the JDK's PKCS12
// key store reads.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.InputDecryptorProvider;

public class PKCS12 {

    private PKCS12PfxPdu pfx;
    private AuthenticatedSafe[] safes;

    private KeyBag[] keyBags;
    private CertificateBag[] certificateBags;
    private int iterationCount;

    /**
     * Parses a PKCS#12 file; the contents stay encrypted until {@link #decrypt}.
     */
    public PKCS12(InputStream in) throws PKCSParsingException, IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        try {
            pfx = new PKCS12PfxPdu(b.toByteArray());
        } catch (Exception e) {
            throw new PKCSParsingException("Invalid PKCS#12 data: " + e.getMessage());
        }
    }

    /**
     * A PKCS#12 file to be written: the keys (shrouded) and certificates, with the iteration count
     * of the key encryption and the MAC.
     */
    public PKCS12(KeyBag[] keyBags, CertificateBag[] certificateBags, int iterationCount) {
        this.keyBags = keyBags;
        this.certificateBags = certificateBags;
        this.iterationCount = iterationCount;
    }

    public PKCS12(KeyBag[] keyBags, CertificateBag[] certificateBags) {
        this(keyBags, certificateBags, 2000);
    }

    /**
     * Checks the MAC with the password.
     */
    public boolean verify(char[] password) throws PKCSException {
        if (!pfx.hasMac()) {
            return true;
        }
        try {
            return pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(org.bouncycastle.operator.bc.BcDefaultDigestProvider.INSTANCE), password);
        } catch (Exception e) {
            throw new PKCSException("Cannot check the MAC: " + e.getMessage());
        }
    }

    /**
     * Decrypts the contents and the shrouded keys with the password.
     */
    public void decrypt(char[] password) throws PKCSException {
        try {
            InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder()
                    .setProvider(new BouncyCastleProvider()).build(password);
            ContentInfo[] infos = pfx.getContentInfos();
            List<AuthenticatedSafe> result = new ArrayList<AuthenticatedSafe>();
            for (ContentInfo info : infos) {
                PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                        ? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
                List<SafeBag> bags = new ArrayList<SafeBag>();
                for (PKCS12SafeBag bag : factory.getSafeBags()) {
                    SafeBag safeBag = null;
                    if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
                        PrivateKeyInfo pki = ((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).decryptPrivateKeyInfo(decryptor);
                        safeBag = new KeyBag(toPrivateKey(pki), true);
                    } else if (bag.getType().equals(PKCSObjectIdentifiers.keyBag)) {
                        safeBag = new KeyBag(toPrivateKey((PrivateKeyInfo) bag.getBagValue()), false);
                    } else if (bag.getType().equals(PKCSObjectIdentifiers.certBag)) {
                        byte[] encoded = ((X509CertificateHolder) bag.getBagValue()).getEncoded();
                        safeBag = new CertificateBag(new X509Certificate(encoded));
                    }
                    if (safeBag != null) {
                        for (Attribute a : bag.getAttributes()) {
                            ASN1Encodable v = a.getAttrValues().getObjectAt(0);
                            if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) {
                                safeBag.setLocalKeyID(((DEROctetString) v).getOctets());
                            } else if (a.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName)) {
                                safeBag.setFriendlyName(((DERBMPString) v).getString());
                            }
                        }
                        bags.add(safeBag);
                    }
                }
                result.add(new AuthenticatedSafe(bags.toArray(new SafeBag[bags.size()])));
            }
            safes = result.toArray(new AuthenticatedSafe[result.size()]);
        } catch (Exception e) {
            throw new PKCSException("Cannot decrypt the PKCS#12 contents: " + e.getMessage());
        }
    }

    private static PrivateKey toPrivateKey(PrivateKeyInfo pki) throws Exception {
        String oid = pki.getPrivateKeyAlgorithm().getAlgorithm().getId();
        String algorithm = oid.equals("1.2.840.113549.1.1.1") ? "RSA" : oid.equals("1.2.840.10040.4.1") ? "DSA" : "EC";
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pki.getEncoded()));
    }

    /**
     * The decrypted contents, or null before {@link #decrypt}.
     */
    public AuthenticatedSafe[] getAuthenticatedSafes() {
        return safes;
    }

    /**
     * The certificate bags of the decrypted contents.
     */
    public CertificateBag[] getCertificateBags() {
        List<CertificateBag> bags = new ArrayList<CertificateBag>();
        for (AuthenticatedSafe safe : safes) {
            for (SafeBag bag : safe.getSafeBags()) {
                if (bag instanceof CertificateBag) {
                    bags.add((CertificateBag) bag);
                }
            }
        }
        return bags.toArray(new CertificateBag[bags.size()]);
    }

    /**
     * Encrypts the keys and computes the MAC with the password.
     */
    public void encrypt(char[] password) throws PKCSException {
        try {
            OutputEncryptor encryptor = new BcPKCS12PBEOutputEncryptorBuilder(
                    PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, new CBCBlockCipher(new DESedeEngine()))
                    .setIterationCount(iterationCount).build(password);
            PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
            List<PKCS12SafeBag> certs = new ArrayList<PKCS12SafeBag>();
            for (CertificateBag c : certificateBags) {
                if (c != null) {
                    certs.add(attributes(new PKCS12SafeBagBuilder(new X509CertificateHolder(c.getCertificate().getEncoded())), c).build());
                }
            }
            for (PKCS12SafeBag b : certs) {
                builder.addData(b);
            }
            List<PKCS12SafeBag> keys = new ArrayList<PKCS12SafeBag>();
            for (KeyBag k : keyBags) {
                if (k != null) {
                    PrivateKeyInfo pki = PrivateKeyInfo.getInstance(k.getPrivateKey().getEncoded());
                    keys.add(attributes(new PKCS12SafeBagBuilder(pki, encryptor), k).build());
                }
            }
            for (PKCS12SafeBag b : keys) {
                builder.addData(b);
            }
            // BouncyCastle's MAC builder keeps its own iteration count (a count set on it does not
            // reach the encoded MacData), so the count applies to the key encryption.
            pfx = builder.build(new BcPKCS12MacCalculatorBuilder(), password);
        } catch (Exception e) {
            throw new PKCSException("Cannot encrypt the PKCS#12 contents: " + e.getMessage());
        }
    }

    private static PKCS12SafeBagBuilder attributes(PKCS12SafeBagBuilder b, SafeBag bag) {
        if (bag.getFriendlyName() != null) {
            b.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(bag.getFriendlyName()));
        }
        if (bag.getLocalKeyID() != null) {
            b.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(bag.getLocalKeyID()));
        }
        return b;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(pfx.getEncoded());
    }
}

/*
 * Holds PBES2 password-based encryption parameters for the JCA AlgorithmParameters framework: a
 * PBKDF2 key derivation part (salt, iteration count, PRF) and an encryption scheme with its IV.
 * The fields are filled either from a parameter spec or by DER-decoding, where parsePrf and
 * parseEncryptionScheme each fill their half of the shared fields. The encoding methods then
 * rebuild the ASN.1 structure from those same fields, so an engineInit variant must run first:
 * kdf, prf and encryptionScheme are assigned only by the init methods. engineToString reports the
 * name built during DER decoding.
 */
package iaik.security.pbe;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.PBES2;
import iaik.security.spec.PBES2ParameterSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public class PBES2Parameters extends AlgorithmParametersSpi {

    private AlgorithmID kdf;
    private AlgorithmID prf = null;
    private AlgorithmID encryptionScheme = null;
    private String algorithmName = null;
    private byte[] salt = null;
    private int iterationCount = 10000;
    private byte[] iv = null;
    /**
     * Key length in bytes; parseEncryptionScheme overwrites it with the cipher's key size, e.g.
     * 256 bits gives 32.
     */
    private int keySize = 32;

    public PBES2Parameters() {

    }

    @Override
    protected byte[] engineGetEncoded()
            throws IOException {
        // Builds SEQUENCE { SEQUENCE { kdf OID, SEQUENCE { salt, iterationCount, prf } }, SEQUENCE
        // { cipher OID, iv } }; keySize is not written.
        SEQUENCE pbes2Params = new SEQUENCE();
        SEQUENCE keyDerivationFunc = new SEQUENCE();
        keyDerivationFunc.addComponent(kdf.getAlgorithm());
        SEQUENCE pbkdf2Params = new SEQUENCE();
        pbkdf2Params.addComponent(new OCTET_STRING(salt));
        pbkdf2Params.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
        pbkdf2Params.addComponent(prf.toASN1Object());
        keyDerivationFunc.addComponent(pbkdf2Params);
        SEQUENCE encScheme = new SEQUENCE();
        encScheme.addComponent(encryptionScheme.getAlgorithm());
        encScheme.addComponent(new OCTET_STRING(iv));
        pbes2Params.addComponent(keyDerivationFunc);
        pbes2Params.addComponent(encScheme);
        return DerCoder.encode(pbes2Params);
    }

    /**
     * The format name is ignored; DER is the only encoding produced.
     */
    protected byte[] engineGetEncoded(final String format)
            throws IOException {
        return engineGetEncoded();
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(@SuppressWarnings("rawtypes") final Class paramSpec)
            throws InvalidParameterSpecException {
        // Any requested class that PBEParameterSpec can be assigned to is answered with a
        // PBEParameterSpec carrying salt, iteration count and the IV; every other class is
        // rejected.
        if (PBEParameterSpec.class.isAssignableFrom(paramSpec)) {
            return (AlgorithmParameterSpec) paramSpec.cast(new PBEParameterSpec(salt, iterationCount, new IvParameterSpec(iv)));
        }
        throw new InvalidParameterSpecException("Inappropriate parameter specification");
    }

    protected void engineInit(final AlgorithmParameterSpec algorithmParameterSpec)
            throws InvalidParameterSpecException {
        // A PBES2ParameterSpec supplies every algorithm choice itself; keySize is left unchanged.
        if (algorithmParameterSpec instanceof PBES2ParameterSpec) {
            this.salt = ((PBES2ParameterSpec) algorithmParameterSpec).getSalt();
            this.iterationCount = ((PBES2ParameterSpec) algorithmParameterSpec).getIterationCount();
            this.kdf = ((PBES2ParameterSpec) algorithmParameterSpec).getKDF();
            this.prf = ((PBES2ParameterSpec) algorithmParameterSpec).getPRF();
            this.encryptionScheme = ((PBES2ParameterSpec) algorithmParameterSpec).getEnc();
            this.iv = ((PBES2ParameterSpec) algorithmParameterSpec).getIV();
        }
        else if (algorithmParameterSpec instanceof PBEParameterSpec) {
            this.salt = ((PBEParameterSpec) algorithmParameterSpec).getSalt();
            this.iterationCount = ((PBEParameterSpec) algorithmParameterSpec).getIterationCount();
            // The nested spec must be an IvParameterSpec, or InvalidParameterSpecException is thrown.
            AlgorithmParameterSpec ivSpec = ((PBEParameterSpec) algorithmParameterSpec).getParameterSpec();
            if (!(ivSpec instanceof IvParameterSpec))
                throw new InvalidParameterSpecException("Invalid Parameters for PBES2.");
            this.iv = ((IvParameterSpec) ivSpec).getIV();
            // A plain PBEParameterSpec names no algorithms, so PBKDF2 with HMAC-SHA256 and
            // AES-256-CBC are filled in.
            this.kdf = AlgorithmID.pbkdf2;

            this.prf = new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA256);
            this.encryptionScheme = AlgorithmID.aes_256_CBC;
        }
        else
            throw new InvalidParameterSpecException("Invalid Parameters for PBES2.");
    }

    @Override
    protected void engineInit(final byte[] encoded)
            throws IOException {
        AlgorithmID encID = null;
        String prfName = null;
        try {
            // Expects the top-level SEQUENCE to hold the key derivation part at index 0 and the
            // encryption scheme at index 1; components beyond these are ignored.
            ASN1Object asn1Object = DerCoder.decode(encoded);
            try {
                if (asn1Object.countComponents() < 2)
                    throw new IOException("Invalid number of components for PBES2.");
            }
            catch (CodingException e) {
                throw e;
            }
            prfName = parsePrf(asn1Object.getComponentAt(0));
            // Runs after parsePrf, so a key size derived from the cipher replaces any key length
            // read from the PBKDF2 parameters.
            String encName = parseEncryptionScheme(asn1Object.getComponentAt(1));
            // E.g. PRF name X and cipher name Y give "PBEWithXAndY".
            algorithmName = "PBEWith" + prfName + "And" + encName;
        }
        catch (CodingException | NoSuchAlgorithmException e) {
            throw new IOException("DER decoding error. " + e.toString());
        }
    }


    /**
     * Parses the PBKDF2 key derivation parameters (salt, iteration count,
     * optional key length and PRF).
     *
     * @return the name of the PRF, or null if none is given
     */
    private String parsePrf(final ASN1Object prfComps)
            throws IOException {
        String prfName = null;
        try {
            // Index 0 must be the PBKDF2 OID and index 1 its parameter SEQUENCE.
            if (prfComps.countComponents() != 2)
                throw new IOException("PBE parameter parsing error: expecting the object identifier for PBKDF2");
            ObjectID kdfId = (ObjectID) prfComps.getComponentAt(0);
            try {
                kdf = new AlgorithmID(kdfId);
                if (!kdf.getAlgorithm().equals(AlgorithmID.pbkdf2.getAlgorithm()))
                    throw new IOException("PBES2 parameter parsing error: expecting the object identifier for PBKDF2");
            }
            catch (Exception e1) {
                throw e1;
            }
            ASN1Object pbkdf2Params = prfComps.getComponentAt(1);
            try {
                salt = (byte[]) pbkdf2Params.getComponentAt(0).getValue();
                // intValue keeps only the low 32 bits of the INTEGER, so a very large count can
                // wrap; any result below 1 is rejected next.
                iterationCount = ((BigInteger) pbkdf2Params.getComponentAt(1).getValue()).intValue();

                if (iterationCount < 1) {
                    throw new IOException("PBE parameter parsing error: iteration count not meeting the minimum recommended for PBKDF2");
                }
            }
            catch (Exception e1) {
                throw e1;
            }
            // Indexes the next optional field; it moves past the key length only when one was
            // read.
            int curComp = 2;
            if (pbkdf2Params.countComponents() > 2) {
                try {
                    // If component 2 cannot be read as a BigInteger, the exception is swallowed
                    // and curComp stays 2, so that component is then treated as the PRF.
                    keySize = ((BigInteger) pbkdf2Params.getComponentAt(curComp).getValue()).intValue();
                    curComp++;
                }
                catch (Exception e) {
                    // key length is optional
                }
            }
            if (pbkdf2Params.countComponents() > curComp) {
                ASN1Object prfSpec = pbkdf2Params.getComponentAt(curComp);
                try {
                    // First tries a PRF wrapped in an extra SEQUENCE, the layout toASN1Object
                    // writes; if that fails, the component is read as a plain AlgorithmIdentifier
                    // whose first element is the OID.
                    ASN1Object prf_algorithm = prfSpec.getComponentAt(0);
                    prf = new AlgorithmID((ObjectID) prf_algorithm.getComponentAt(0));
                }
                catch (Exception e) {
                    prf = new AlgorithmID((ObjectID) prfSpec.getComponentAt(0));
                }
                prfName = PBES2.getPRFName(prf);
            }
            else {
                // With no PRF present, the PRF is the default, HMAC-SHA1 (RFC 8018).
                prf = new AlgorithmID(ObjectID.Algorithms.id_hmacWithSHA1);
                prfName = PBES2.getPRFName(prf);
            }
        }
        catch (CodingException | IOException e) {
            // CodingException and IOException are both reported with this single message, so the
            // original cause text is not kept.
            throw new IOException("PBE parameter parsing error: expecting the object identifier for PBKDF2");
        }
        return prfName;
    }

    /**
     * Parses the AES encryption scheme and its IV.
     *
     * @return the name of the encryption scheme, or null if it is not given
     */
    private String parseEncryptionScheme(final ASN1Object encScheme)
            throws IOException, NoSuchAlgorithmException {
        String encName = null;
        try {
            // With any count other than two, no field is changed and null is returned.
            if (encScheme.countComponents() == 2) {
                AlgorithmID encID = new AlgorithmID((ObjectID) encScheme.getComponentAt(0)); // encryption scheme
                try {
                    // Only AES-128-CBC and AES-256-CBC identifiers are accepted.
                    if (!(encID.getAlgorithm().equals(ObjectID.Algorithms.id_aes128_CBC)) &&
                            !(encID.getAlgorithm().equals(ObjectID.Algorithms.id_aes256_CBC)))
                        throw new IOException("PBES2 parameter parsing error: expecting the object identifier for AES cipher");
                }
                catch (RuntimeException e1) {
                    throw e1;
                }
                // Rebuilt from the OID alone, so the stored AlgorithmID carries no parameters from
                // the encoding.
                encryptionScheme = new AlgorithmID(encID.getAlgorithm());
                encName = PBES2.getEncName(encryptionScheme);

                iv = (byte[]) encScheme.getComponentAt(1).getValue(); // encryption iv
                // The reported key size is divided by 8 to get bytes, e.g. 128 bits for
                // AES-128-CBC gives 16.
                keySize = encryptionScheme.toEntrustAlgorithmID().getSymmetricKeySize() / 8;
            }
        }
        catch (CodingException | IOException | GeneralSecurityException e) {
            throw new IOException("PBE parameter parsing error: expecting the object identifier for AES cipher");
        }
        return encName;
    }

    /**
     * Same structure as engineGetEncoded, except the PRF AlgorithmID sits inside its own SEQUENCE
     * within the PBKDF2 parameters; returns the unencoded ASN.1 tree.
     */
    public ASN1Object toASN1Object() {
        SEQUENCE pbes2Params = new SEQUENCE();
        SEQUENCE keyDerivationFunc = new SEQUENCE();
        keyDerivationFunc.addComponent(kdf.getAlgorithm());
        SEQUENCE pbkdf2Params = new SEQUENCE();
        pbkdf2Params.addComponent(new OCTET_STRING(salt));
        pbkdf2Params.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
        SEQUENCE prfSeq = new SEQUENCE();
        prfSeq.addComponent(prf.toASN1Object());
        pbkdf2Params.addComponent(prfSeq);
        keyDerivationFunc.addComponent(pbkdf2Params);
        SEQUENCE encScheme = new SEQUENCE();
        encScheme.addComponent(encryptionScheme.getAlgorithm());
        encScheme.addComponent(new OCTET_STRING(iv));

        pbes2Params.addComponent(keyDerivationFunc);
        pbes2Params.addComponent(encScheme);

        return pbes2Params;
    }

    protected byte[] getSalt() {
        // Returns the stored array itself, not a copy.
        return salt;
    }

    protected int getIterationCount() {
        return iterationCount;
    }

    protected AlgorithmID getKD() {
        return kdf;
    }

    protected AlgorithmID getPRF() {
        return prf;
    }

    protected AlgorithmID getEncryptionScheme() {
        return encryptionScheme;
    }

    /**
     * The format argument is ignored and the bytes are always decoded as DER.
     */
    protected void engineInit(final byte[] encoded, final String format)
            throws IOException {
        this.engineInit(encoded);
    }

    protected String engineToString() {
        // Only DER decoding sets this name; after spec-based init it is still null.
        return algorithmName;
    }

}

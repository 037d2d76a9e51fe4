package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * ShaRSASignature Class.<br>
 * This class represents an encrypted RSA signature using PKCS \#1 v.1.5 digest with a SHA.<br>
 *
 */
public class ShaRSASignature extends RSASignature
{

    /**
     * Constructs a SHA digestRSA signature
     */
    public ShaRSASignature() {
        // The base class gets no digest; the SHA-1 digest is looked up below, so hash is set once
        // construction succeeds.
        super(AlgorithmID.sha, null);
        com.solrator.toolkit.asn1.structures.AlgorithmID sha = null;

        try {
            sha  = com.solrator.toolkit.asn1.structures.AlgorithmID.MessageDigestAlgs.id_sha1;
            hash = sha.getMessageDigestInstance();
        }
        catch (NoSuchAlgorithmException e) {
            // A missing SHA-1 provider fails construction with an unchecked exception instead of
            // leaving hash null.
            throw new SecurityException("The '" + getAlgorithm() + "' digital signature algorithm requires " +
                                        "a JCA/JCE cryptographic service provider (CSP) be installed that " +
                                        "supports the '" + sha.getJCAAlgName() + "' message digest algorithm: " +
                                        e.toString());
        }
    }
}

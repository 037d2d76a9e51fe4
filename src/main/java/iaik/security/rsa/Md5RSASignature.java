/*
 * Provides the MD5 form of the PKCS #1 v1.5 RSA signature: the constructor gives RSASignature the
 * MD5 algorithm identifier, which it puts into the DigestInfo it signs and checks, then fills the
 * inherited hash field.
 */
package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * Md5RSASignature Class.<br>
 * This class represents an encrypted RSA using PKCS \#1 v.1.5 digest with a MD5.<br>
 *
 */
public class Md5RSASignature extends RSASignature {

    /**
     * Constructs a MD5 digestRSA signature
     */
    public Md5RSASignature() {
        // The digest passes as null because it is looked up below, where a missing provider can be
        // reported.
        super(AlgorithmID.md5, null);
        com.solrator.toolkit.asn1.structures.AlgorithmID md5 = null;

        try {
            md5  = com.solrator.toolkit.asn1.structures.AlgorithmID.MessageDigestAlgs.md5;
            hash = md5.getMessageDigestInstance();
        }
        catch (NoSuchAlgorithmException e) {
            // md5 is already set here, since only getMessageDigestInstance declares this
            // exception.
            throw new SecurityException("The '" + getAlgorithm() + "' digital signature algorithm requires " +
                                        "a JCA/JCE cryptographic service provider (CSP) be installed that " +
                                        "supports the '" + md5.getJCAAlgName() + "' message digest algorithm: " +
                                        e.toString());
        }
    }
}

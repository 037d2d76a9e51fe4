/*
 * Provides the MD2 form of the PKCS #1 v1.5 RSA signature: the constructor gives RSASignature the
 * MD2 algorithm identifier, which it puts into the DigestInfo it signs and checks, then fills the
 * inherited hash field.
 */
package iaik.security.rsa;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;

/**
 * Md2RSASignature Class.<br>
 * This class represents an encrypted RSA using PKCS \#1 v.1.5 digest with a MD2.<br>
 *
 */
public class Md2RSASignature extends RSASignature {

    /**
     * Constructs a MD2 digestRSA signature
     */
    public Md2RSASignature() {
        // The digest passes as null because it is looked up below, where a missing provider can be
        // reported.
        super(AlgorithmID.md2, null);
        com.solrator.toolkit.asn1.structures.AlgorithmID md2 = null;

        try {
            md2  = com.solrator.toolkit.asn1.structures.AlgorithmID.MessageDigestAlgs.md2;
            hash = md2.getMessageDigestInstance();
        }
        catch (NoSuchAlgorithmException e) {
            // md2 is already set here, since only getMessageDigestInstance declares this
            // exception.
            throw new SecurityException("The '" + getAlgorithm() + "' digital signature algorithm requires " +
                                        "a JCA/JCE cryptographic service provider (CSP) be installed that " +
                                        "supports the '" + md2.getJCAAlgName() + "' message digest algorithm: " +
                                        e.toString());
        }
    }
}

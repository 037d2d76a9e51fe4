package com.solrator.toolkit.eac.keystore;

import org.bouncycastle.asn1.eac.PublicKeyDataObject;
import org.bouncycastle.eac.EACException;
import org.bouncycastle.eac.jcajce.JcaPublicKeyConverter;
import org.bouncycastle.eac.operator.EACSignatureVerifier;
import org.bouncycastle.eac.operator.jcajce.JcaEACSignatureVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.InvalidKeySpecException;

/**
 * A card-verifiable (EAC, BSI TR-03110) data object handed out by the CV certificate factories
 * of this package: a CV certificate ("CV"), a CV certificate request ("CVCertRequest") or
 * other CV data ("CVDataWrapper"). The type names the factory that reads the encoding back.
 */
public class CvCertificate extends Certificate
{
    private final byte[] encoded;
    /** null where the data carries no key or no signature. */
    private final PublicKeyDataObject publicKey;
    private final byte[] signedData;
    private final byte[] signature;

    CvCertificate(String type, byte[] encoded, PublicKeyDataObject publicKey, byte[] signedData, byte[] signature)
    {
        super(type);
        this.encoded = encoded;
        this.publicKey = publicKey;
        this.signedData = signedData;
        this.signature = signature;
    }

    public byte[] getEncoded() throws CertificateEncodingException
    {
        return encoded.clone();
    }

    public void verify(PublicKey key) throws InvalidKeyException, SignatureException
    {
        verify(key, (String) null);
    }

    /**
     * Checks the signature over the body with the given key, using the algorithm the body's own
     * key is marked for (one terminal authentication algorithm serves a whole CV chain); a
     * request's inner signature is checked.
     */
    public void verify(PublicKey key, String sigProvider) throws InvalidKeyException, SignatureException
    {
        if (signature == null) throw new SignatureException("The CV data carries no signature");
        try
        {
            JcaEACSignatureVerifierBuilder builder = new JcaEACSignatureVerifierBuilder();
            if (sigProvider != null) builder.setProvider(sigProvider);
            EACSignatureVerifier verifier = builder.build(publicKey.getUsage(), key);
            verifier.getOutputStream().write(signedData);
            if (!verifier.verify(signature)) throw new SignatureException("The CV signature does not verify");
        }
        catch (OperatorCreationException e)
        {
            throw new InvalidKeyException("The key cannot check this CV signature", e);
        }
        catch (IOException | RuntimeException e)
        {
            throw new SignatureException("The CV signature cannot be checked", e);
        }
    }

    /**
     * The holder's key, or null where there is none or it has no JCA form on its own (an EC key
     * whose domain parameters stand only in the CVCA certificate).
     */
    public PublicKey getPublicKey()
    {
        if (publicKey == null) return null;
        try
        {
            return new JcaPublicKeyConverter().getKey(publicKey);
        }
        catch (EACException | InvalidKeySpecException | RuntimeException e)
        {
            return null;
        }
    }

    public String toString()
    {
        return getType() + " data object, " + encoded.length + " bytes";
    }
}

// Stand-in for the third-party library's PKCS#12 CertificateBag holding an X.509 certificate.
package iaik.pkcs.pkcs12;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

public class CertificateBag extends SafeBag {

    private final X509Certificate certificate;

    public CertificateBag(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public CertificateBag(X509Certificate certificate, String friendlyName, byte[] localKeyID) {
        this(certificate);
        setFriendlyName(friendlyName);
        setLocalKeyID(localKeyID);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public ObjectID getBagType() {
        return ObjectID.pkcs12_certBag;
    }
}

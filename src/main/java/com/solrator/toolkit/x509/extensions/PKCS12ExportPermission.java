package com.solrator.toolkit.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

/**
 * The private certificate extension that says whether the key of the certificate may be exported
 * to a PKCS#12 file. Its value is a BOOLEAN; an absent extension permits nothing.
 */
public class PKCS12ExportPermission extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.16.840.1.114027.30.1", "PKCS12ExportPermission");

    static {
        X509Extensions.register(oid, PKCS12ExportPermission.class);
    }

    private boolean exportPermitted;

    public PKCS12ExportPermission() {
    }

    public PKCS12ExportPermission(boolean exportPermitted) {
        this.exportPermitted = exportPermitted;
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public void init(ASN1Object extensionValue) throws X509ExtensionException {
        if (!(extensionValue instanceof BOOLEAN)) {
            throw new X509ExtensionException("PKCS12ExportPermission: the value is not a BOOLEAN");
        }
        exportPermitted = ((Boolean) extensionValue.getValue()).booleanValue();
    }

    public ASN1Object toASN1Object() {
        return new BOOLEAN(exportPermitted);
    }

    public boolean exportPermitted() {
        return exportPermitted;
    }

    public int hashCode() {
        return oid.hashCode();
    }
}

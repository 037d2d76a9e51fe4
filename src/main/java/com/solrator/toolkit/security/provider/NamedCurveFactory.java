package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.ec.EcParameterFactory;

import iaik.asn1.ObjectID;

import java.security.spec.ECParameterSpec;

/**
 * The EC domain parameters of the named curves, as {@link ECParameters}; the curves are those
 * of {@link EcParameterFactory}.
 */
public final class NamedCurveFactory {

    private NamedCurveFactory() {
    }

    /**
     * Returns the parameters of the curve with the given OID, or null if the curve is unknown.
     */
    public static ECParameters getInstance(ObjectID oid) {
        try {
            return toECParameters(EcParameterFactory.getInstance(oid.getID()), oid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the parameters of the default curve for the given key size, or null if there is
     * none.
     */
    public static ECParameters getInstance(int keySize) {
        try {
            ECParameterSpec params = EcParameterFactory.getInstance(keySize);
            return toECParameters(params, EcParameterFactory.getDomainName(params));
        } catch (Exception e) {
            return null;
        }
    }

    private static ECParameters toECParameters(ECParameterSpec params, ObjectID oid) throws Exception {
        // The explicit form is decoded here, since the named form is decoded through this class.
        ECParameters result = new ECParameters(EcParameterFactory.toASN1Object(params, true));
        result.setNamedCurve(oid);
        return result;
    }
}

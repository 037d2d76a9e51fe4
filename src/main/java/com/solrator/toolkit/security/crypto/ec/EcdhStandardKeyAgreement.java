package com.solrator.toolkit.security.crypto.ec;

import java.security.InvalidKeyException;
import java.security.spec.ECPoint;

/**
 * <p>
 * EC standard Diffie-Hellman key agreement: the shared point is d * Q, whatever the cofactor of
 * the EC domain.
 * <p>
 */
public final class EcdhStandardKeyAgreement extends EcdhKeyAgreement {

	@Override
	ECPoint multiplyWithCofactorCheck(ECPoint newPoint)
			throws InvalidKeyException {
		return arithmetic.multiply(privateValue, newPoint);
	}
}

package com.solrator.toolkit.security.crypto.ec;

import java.security.InvalidKeyException;
import java.security.spec.ECPoint;

/**
 * <p>
 * EC cofactor Diffie-Hellman key agreement. Only public keys from EC domains
 * with a cofactor of 1 are supported.
 * <p>
 */
public final class EcdhCofactorKeyAgreement extends EcdhKeyAgreement {

	/**
	 * Domains with a cofactor other than 1 throw InvalidKeyException before any multiplication, so
	 * no shared point is produced for them.
	 */
	@Override
	ECPoint multiplyWithCofactorCheck(ECPoint newPoint)
			throws InvalidKeyException {
		// With a cofactor of 1 the cofactor multiplication has no effect, so
		// the plain scalar multiplication gives the cofactor result.
		if (arithmetic.getSpec().getCofactor() != 1) {
			throw new InvalidKeyException(
					"The modified ECDH cryptographic primitive is only supported for public keys from an EC domain that has a cofactor of 1; "
							+ "the provided public key is from an EC domain with a cofactor of "
							+ arithmetic.getSpec().getCofactor());
		}
		return arithmetic.multiply(privateValue, newPoint);
	}
}

/*
 * Runs the shared Jacobian formulas on P384ModularElement and holds a ModReducer384. When the
 * prime equals EcParameterFactory.P192_PRIME the constructor chooses P384ModReducer, which reduces
 * by word-wise additions and adds or subtracts workElement, the element holding p, as the modulus.
 * For any other prime it chooses GenericModReducer384. The reducer stays null until super(...)
 * returns.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * Curve arithmetic that uses a fast modular reducer when the prime is
 * {@link EcParameterFactory#P192_PRIME}, and a generic one otherwise.
 */
final class P384JacobianCurve extends AbstractJacobianCurve {

	P384ModularElement workElement;
	ModReducer384        reducer;

	P384JacobianCurve(ECParameterSpec parameterSpec) {
		super(parameterSpec);
		if (EcParameterFactory.P192_PRIME.equals(prime))
			reducer = new P384ModReducer(this);
		else
			reducer = new GenericModReducer384(this);
	}

	@Override void setWorkElement(AbstractFieldElement field) {
		workElement = (P384ModularElement) field;
	}

	P384ModularElement createElement() {
		return new P384ModularElement(this);
	}

	P384ModularElement createFromValue(BigInteger value) {
		return new P384ModularElement(this, value);
	}

	P384ModularElement createFromCopy(FieldElement fp) {
		return new P384ModularElement(this, fp);
	}

	/* Abstract methods */

	@Override AbstractFieldElement copyElement(FieldElement fp) {
		return createFromCopy(fp);
	}

	@Override AbstractFieldElement elementFromValue(BigInteger value) {
		return createFromValue(value);
	}

	@Override AbstractFieldElement newElement() {
		return createElement();
	}

	@Override FieldElement copyOf(FieldElement fp) {
		return createFromCopy(fp);
	}

	@Override FieldElement fromBigInteger(BigInteger bigInt) {
		return createFromValue(bigInt);
	}

	@Override FieldElement one() {
		return createElement();
	}
}

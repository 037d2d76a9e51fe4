/*
 * Runs the shared Jacobian formulas on P224ModularElement and holds a ModReducer224. After
 * super(...) returns, the constructor chooses WideReducerA when the prime equals
 * EcParameterFactory.P224_PRIME and the BigInteger-based GenericModReducer224 otherwise. The
 * reducer is therefore null while the superclass constructor creates its first elements, and
 * setWorkElement stores the element holding p during that constructor.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * P-224 specific implementation of the curve arithmetic.
 */
final class P224JacobianCurve extends AbstractJacobianCurve {

	P224ModularElement workElement;
	ModReducer224        reducer;

	P224JacobianCurve(ECParameterSpec parameterSpec) {
		super(parameterSpec);
		if (EcParameterFactory.P224_PRIME.equals(prime))
			reducer = new WideReducerA(this);
		else
			reducer = new GenericModReducer224(this);
	}

	@Override void setWorkElement(AbstractFieldElement field) {
		workElement = (P224ModularElement) field;
	}

	P224ModularElement createElement() {
		return new P224ModularElement(this);
	}

	P224ModularElement createFromValue(BigInteger value) {
		return new P224ModularElement(this, value);
	}

	P224ModularElement createFromCopy(FieldElement fp) {
		return new P224ModularElement(this, fp);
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

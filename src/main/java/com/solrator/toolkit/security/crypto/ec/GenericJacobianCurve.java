/*
 * Supplies AbstractJacobianCurve with GenericModularElement instances, so the shared Jacobian
 * formulas run on that element type. Each factory method builds a new element bound to this curve,
 * and setWorkElement keeps the element holding p that the superclass constructor passes in.
 * Because that call happens during super(...), workElement must keep having no initialiser.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * Generic implementation of the curve arithmetic.
 */
final class GenericJacobianCurve extends AbstractJacobianCurve {

	GenericModularElement workElement;

	GenericJacobianCurve(ECParameterSpec parameterSpec) {
		super(parameterSpec);
	}

	@Override void setWorkElement(AbstractFieldElement field) {
		workElement = (GenericModularElement) field;
	}

	GenericModularElement createElement() {
		return new GenericModularElement(this);
	}

	GenericModularElement createFromValue(BigInteger value) {
		return new GenericModularElement(this, value);
	}

	GenericModularElement createFromCopy(FieldElement fp) {
		return new GenericModularElement(this, fp);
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

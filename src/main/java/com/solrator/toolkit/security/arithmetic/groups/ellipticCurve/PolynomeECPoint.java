package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.FieldElement;
import com.solrator.toolkit.security.arithmetic.fields.Polynomial;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

import java.math.BigInteger;

/**
 * PolynomeECPoint is solely for use with Polynome based elliptic curves.
 * 
 * Besides the usual operations returning new points, it offers in-place
 * operations (setDoublePoint, addInPlace) that reuse scratch field
 * elements held by the instance instead of allocating new ones.
 * 
 * If the field x is null, the instance is the point at infinity.
 * The fields projectiveX and projectiveY hold the storage that x and y
 * point to when the point is not at infinity.
 *
 */
public class PolynomeECPoint extends ECPoint {
    
    
    /**
     * x and y are either null (infinity) or aliases of projectiveX and projectiveY, so in-place
     * operations overwrite that storage.
     */
    Polynomial x,y;
    volatile Polynomial projectiveX,projectiveY;
    EllipticCurve curve;
    volatile Polynomial scratchA, scratchB,scratchC;
    Polynomial scratchD, tempX1, one, zero;
    /**
     * Used by multiply to hold P and -P. They are filled on each call.
     */
    PolynomeECPoint precomputedPointA,precomputedPointB;
    
    /**
     * Construct a mutable copy
     * @param ecPoint point to copy; the copy has its own coordinate storage and no scratch elements
     */
    private PolynomeECPoint(PolynomeECPoint ecPoint) {

        // Storage is copied even when the source is at infinity, so the copy has somewhere to
        // write later. The copy has no scratch elements, so it must only be used as an addInPlace
        // operand, never doubled or added to.
        projectiveX = new Polynomial(ecPoint.projectiveX); // this copy helps also
        projectiveY = new Polynomial(ecPoint.projectiveY); // when this is the global mutable
        if(ecPoint.x == null) { // have to cleanup for this situation
            x = null;
            y = null;
        } else { 
            x = projectiveX;
            y = projectiveY;
        }
        curve = ecPoint.curve;       
        scratchA = null;
        scratchB = null;
        scratchC = null;
        scratchD = null;
        tempX1 = null;
        one = null;
        zero = null;
        precomputedPointA = null;
        precomputedPointB = null;
    }
    
    public PolynomeECPoint(EllipticCurve curve) {
        x = null;
        y = null;
        this.curve = curve;
        // Scratch values are cloned from a only to get polynomials of the right field. Every use
        // overwrites them first.
        scratchA = new Polynomial((Polynomial)this.curve.coefficientA);
        this.scratchB = new Polynomial(scratchA);
        this.scratchC = new Polynomial(scratchA);
        this.scratchD = new Polynomial(scratchA);
        this.tempX1 = new Polynomial(scratchA);
        this.one = (Polynomial)curve.field.getOneElement();
        this.zero = (Polynomial)curve.field.getZeroElement();
        this.projectiveX = new Polynomial(scratchA);
        this.projectiveY = new Polynomial(scratchA);
        // These copies of an identity have x == null.
        this.precomputedPointA = new PolynomeECPoint(this);
        this.precomputedPointB = new PolynomeECPoint(this);
    }
    
    /*
     * Mutable instances require scratch field elements, to avoid being created on the heap.
     */
    public PolynomeECPoint(Polynomial elementX, Polynomial elementY, EllipticCurve curve) {
        x = new Polynomial(elementX);
        y = new Polynomial(elementY);
        this.curve = curve;
        scratchA = new Polynomial((Polynomial)this.curve.coefficientA);
        this.scratchB = new Polynomial(scratchA);
        this.scratchC = new Polynomial(scratchA);
        this.scratchD = new Polynomial(scratchA);
        this.tempX1 = new Polynomial(scratchA);
        this.one = (Polynomial)curve.field.getOneElement();
        this.zero = (Polynomial)curve.field.getZeroElement();
        // x and y become the mutable storage, so setDoublePoint and addInPlace overwrite them.
        projectiveX = x; // mutable construction optimization
        projectiveY = y; // mutable construction optimization
        
        // The copies take this point's coordinates into their own storage. multiply later
        // overwrites them.
        this.precomputedPointA = new PolynomeECPoint(this);
        this.precomputedPointB = new PolynomeECPoint(this);
    }
    
    // its safe to compare the field elements naively here.
    public boolean equals(Object other) {
      // Points of different classes are never equal, and the identity equals only another
      // identity.
      if(!(other instanceof PolynomeECPoint)) return false;
      PolynomeECPoint poly = (PolynomeECPoint) other;
      if(!curve.equals(poly.curve)) return false;
      if(x==null) return (poly.x == null) ;
      if(! x.equals(poly.x) ) return false;
      if(! y.equals(poly.y) ) return false;
      return true;
    }
    
    /* (non-Javadoc)
     * @see ECPoint#add(ECPoint)
     */
    public ECPoint add(ECPoint point) {
        // Only polynomial points on an equal curve can be added. Anything else throws
        // IllegalArgumentException.
        if(!(point instanceof PolynomeECPoint)) throw new IllegalArgumentException();
        
        PolynomeECPoint poly = (PolynomeECPoint) point;
        if(!curve.equals(poly.curve)) throw new IllegalArgumentException();
        
        // check edge cases
        if(x == null)
            return poly;
        if(poly.x == null)
            return this;
        // Equal x means either the same point, which is doubled, or negatives of each other, (x,
        // y) and (x, x+y), whose sum is infinity.
        if(x.equals(poly.x)) {
            if(y.equals(poly.y)) 
                return doublePoint();
            else 
                return new PolynomeECPoint(curve);
        }
        
        // In characteristic 2, subtraction is addition: lambda = (y1+y2)/(x1+x2), x3 = lambda^2 +
        // lambda + x1 + x2 + a, y3 = lambda*(x1+x3) + x3 + y1.
        Polynomial temp = new Polynomial(y); // buffer
        temp.setAdd(poly.y); // lambda numerator
        Polynomial buff = new Polynomial(x);
        buff.setAdd(poly.x);
        buff.setMultiplicativeInverse(); // lambda denominator
        temp.setMultiply(buff); // lambda
        Polynomial x3 = new Polynomial(temp);
        x3.setMultiply(temp); // lambda^2
        x3.setAdd(temp);
        x3.setAdd(x);
        x3.setAdd(poly.x);
        x3.setAdd((Polynomial) curve.getA());
        
        Polynomial y3 = new Polynomial(x);
        y3.setAdd(x3);
        y3.setMultiply(temp);
        y3.setAdd(x3);
        y3.setAdd(y);
        // The result gets its own storage and scratch, so it can itself be used in place.
        return new PolynomeECPoint(x3, y3, curve);
    }
    
    /**
     * Overwrites this point with this + poly, using its own scratch elements, so the receiver must
     * have been built by a public constructor.
     */
    void addInPlace(PolynomeECPoint poly) {
        
        if(poly.x == null)
            return;
        // Starting from infinity, poly's coordinates are copied into this point's storage rather
        // than aliasing poly.
        if(x == null) {
            x = projectiveX;
            y = projectiveY;
            x.copy(poly.x);
            y.copy(poly.y);
            return;
        }
        if(x.equals(poly.x)) {
            if(y.equals(poly.y)) {
                setDoublePoint();
                return;
            } else {
                // P + (-P) is infinity. projectiveX and projectiveY keep the storage for reuse.
                x = null;
                y = null;
                return;                
            }
        }
        
        // Same formulas as add. x3 goes into scratchA before y3 because y3 needs x3, and x and y
        // are overwritten only at the end because both formulas read the old values.
        tempX1.copy(x);
        tempX1.setAdd(poly.x);

        scratchC.copy(y);
        scratchC.setAdd(poly.y);
        scratchD.copy(tempX1);
        scratchD.setMultiplicativeInverse();
        scratchC.setMultiply(scratchD);
        scratchA.copy(scratchC);
        scratchA.setMultiply(scratchC);
        scratchA.setAdd(scratchC);
        scratchA.setAdd(tempX1);
        scratchA.setAdd((Polynomial) curve.getA());
        
        scratchB.copy(x);
        scratchB.setAdd(scratchA);
        scratchB.setMultiply(scratchC);
        scratchB.setAdd(scratchA);
        scratchB.setAdd(y);
        
        x.copy(scratchA);
        y.copy(scratchB);
    }    
    
    public ECPoint doublePoint() {
        if(x == null) 
            return this;
        // With x = 0 the point is its own negative, so 2P is infinity. This also avoids inverting
        // zero.
        if(x.equals(zero)) {
            return new PolynomeECPoint(curve);
        }

        // Doubling: lambda = x + y/x, x3 = lambda^2 + lambda + a, y3 = x^2 + (lambda+1)*x3.
        scratchC.copy(x);
        scratchC.setMultiplicativeInverse();
        
        scratchC.setMultiply(y);
        scratchC.setAdd(x);
        
        scratchA.copy(scratchC); // x3
        scratchA.setMultiply(scratchC); // lambda^2
        scratchA.setAdd(scratchC);
        scratchA.setAdd((Polynomial) curve.getA());
        
        scratchB.copy(one); // y3
        scratchB.setAdd(scratchC);// x3
        scratchB.setMultiply(scratchA);
        scratchD.copy(x);
        scratchD.setMultiply(x);
        scratchB.setAdd(scratchD);
        
        // The coordinates are unchanged, but this instance's scratch elements are overwritten.
        return new PolynomeECPoint(scratchA, scratchB,curve);
    }
    public void setDoublePoint() {
        if(x == null) 
            return ;
        if(x.equals(zero)) {
            x=null;
            y=null;
            return;
        }

        scratchC.copy(x);
        scratchC.setMultiplicativeInverse();
        
        scratchC.setMultiply(y);
        scratchC.setAdd(x);
        
        scratchA.copy(scratchC); // x3
        scratchA.setMultiply(scratchC); // lambda^2
        scratchA.setAdd(scratchC);
        scratchA.setAdd((Polynomial) curve.getA());
        
        scratchB.copy(one); // y3
        scratchB.setAdd(scratchC);// x3
        scratchB.setMultiply(scratchA);
        scratchD.copy(x);
        scratchD.setMultiply(x);
        scratchB.setAdd(scratchD);
        
        // Same computation as doublePoint, with the result written into this point's storage.
        x.copy(scratchA);
        y.copy(scratchB);
        return;
    }    
    /**
     *  Performs a multiplication method on this point, using this point as the base.
     */
    public ECPoint multiply(BigInteger multiplier) {
        if(x == null) return this; // since point at infinity
        if(multiplier.compareTo(BigInteger.ZERO) == 0) {
            return new PolynomeECPoint(curve);
        }

        PolynomeECPoint resultPoint;
        // Signed-digit method from h = 3k: a position where h and k bits differ contributes +P or
        // -P, which gives fewer additions than plain binary. Example: k = 5, h = 1111b, start at
        // P, double to 2P (no add), double to 4P, add P to get 5P.
        BigInteger h = multiplier.multiply(BigInteger.valueOf(3));
        // Work happens on a fresh copy, so this point is never mutated.
        resultPoint = new PolynomeECPoint(x,y,curve);
        precomputedPointA.x.copy(x);
        precomputedPointA.y.copy(y);
        // precomputedPointB is the negated point (x, x + y)
        precomputedPointB.x.copy(x);
        precomputedPointB.y.copy(y);
        // -P in characteristic 2 is (x, x + y).
        precomputedPointB.y.setAdd(x);
        // The loop covers positions bitLength(h)-2 down to 1, since the top bit of h corresponds
        // to starting at P. For k = 1 it does not run and P is returned.
        for(int bits = h.bitLength()-1 ; --bits > 0 ; ) {
        	resultPoint.setDoublePoint();
            // h bit set and k bit clear adds P. k bit set and h bit clear adds -P. Equal bits add
            // nothing.
            if(h.testBit(bits) && !multiplier.testBit(bits)) {
            	resultPoint.addInPlace(precomputedPointA);
            } else if(multiplier.testBit(bits) && !h.testBit(bits)) {
            	resultPoint.addInPlace(precomputedPointB);
            }
        }
        return resultPoint;
    }
    
    /**
     *  True if this point is the point at infinity serving
     *  as the additive identity for this curve.
     */
    public boolean isPointAtInfinity() {
        return x==null;
    }
    
    /**
     *  The elliptic curve on which this point lies
     */
    public EllipticCurve getCurve() {
        return curve;
    }
    
    /**
     *  The x-coordinate of this point.
     */
    public FieldElement getXCoordinate() {
        return x;
    }
    
    /**
     *  The y-coordinate of this point.
     */
    public FieldElement getYCoordinate() {
        return y;
    }
    
	/**
	 *  Converts this point to a string representation. The string
	 *  is formatted so that it looks like a point in R^2, for readability,
	 *  even for elliptic curve points.
	 */
	public String toString() {
		if(x== null) {
			return "( 0 )";
		} else {
			return "(" + x.getBigInteger().toString(16) + "," + y.getBigInteger().toString(16) + ")";
		}
	}
    
    /**
     * Returns the ASN1Object representation of this object.
     * Uncompressed form is used.
     */
    public ASN1Object toASN1Object() {
        byte[] encoding;
        if(x==null) {
            // The identity is a single zero byte, matching the factory decoder.
            encoding = new byte[1];
            encoding[0] = 0;
            return new OCTET_STRING(encoding); // point at infinity
        } else {
 
            // Each coordinate's bytes come from its own OCTET_STRING encoding, so the total length
            // depends on that encoding's width.
            byte[] xBytes = (byte[]) ((OCTET_STRING) x.toASN1Object()).getValue();
            byte[] yBytes = (byte[]) ((OCTET_STRING) y.toASN1Object()).getValue();
            encoding = new byte[xBytes.length + yBytes.length + 1];
            encoding[0] = 4;
            System.arraycopy(xBytes,0,encoding,1,xBytes.length);
            System.arraycopy(yBytes,0,encoding, xBytes.length + 1, yBytes.length);

            return new OCTET_STRING(encoding);
        }
    }

   
    
}

package com.solrator.toolkit.roaming.speke;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Holds prime p and seed s exactly as given; neither is checked.
 */
public class SPEKEParameterSpec implements AlgorithmParameterSpec, Serializable {


    /** The prime p */
    private BigInteger p;
    /** The seed s */
    private BigInteger s;


    /**
     * Default P, 1024-bits long
     */
    private static final byte[] defaultPrime = {
        (byte)0xa9,(byte)0x5a,(byte)0xd2,(byte)0x21,(byte)0x69,(byte)0xaf,(byte)0x86,(byte)0xc7,(byte)0xf0,(byte)0x13,(byte)0x6b,(byte)0x2d,(byte)0x63,(byte)0xf3,(byte)0xff,(byte)0xdc,(byte)0x38,(byte)0xc3,(byte)0x48,(byte)0x9b,(byte)0x44,(byte)0xff,(byte)0x01,(byte)0x93,(byte)0x3f,(byte)0x94,(byte)0x53,(byte)0x3a,(byte)0xa6,(byte)0xff,(byte)0x30,(byte)0x3f,(byte)0xc9,(byte)0xc1,(byte)0xd4,(byte)0xd2,(byte)0x44,(byte)0x8e,(byte)0xd2,(byte)0xbf,(byte)0xae,(byte)0xc7,(byte)0xc9,(byte)0x67,(byte)0xf3,(byte)0x74,(byte)0xd0,(byte)0x71,(byte)0xe5,(byte)0x10,(byte)0x8f,(byte)0xbe,(byte)0xa6,(byte)0x9d,(byte)0xe7,(byte)0xe2,(byte)0x9a,(byte)0xb9,(byte)0x65,(byte)0x3d,(byte)0xbb,(byte)0x1b,(byte)0x27,(byte)0x53,(byte)0x99,(byte)0xb3,(byte)0xd1,(byte)0x95,(byte)0x86,(byte)0x20,(byte)0x03,(byte)0x4e,(byte)0x3e,(byte)0x2f,(byte)0xf8,(byte)0xe1,(byte)0x09,(byte)0x0d,(byte)0xcc,(byte)0xd6,(byte)0x06,(byte)0xc4,(byte)0x47,(byte)0x14,(byte)0x24,(byte)0xc3,(byte)0x90,(byte)0x05,(byte)0x67,(byte)0x88,(byte)0x1d,(byte)0xf5,(byte)0x66,(byte)0x8b,(byte)0xdd,(byte)0x0c,(byte)0x33,(byte)0xd8,(byte)0xae,(byte)0xfd,(byte)0x5f,(byte)0x0f,(byte)0x78,(byte)0xee,(byte)0x8e,(byte)0x2f,(byte)0x04,(byte)0xc0,(byte)0x26,(byte)0xed,(byte)0x40,(byte)0x7a,(byte)0x82,(byte)0x11,(byte)0x83,(byte)0xdf,(byte)0x0c,(byte)0xa6,(byte)0x77,(byte)0x44,(byte)0x21,(byte)0xba,(byte)0xe9,(byte)0x8c,(byte)0xac,(byte)0xb1,(byte)0x1d,(byte)0xaf
    };

    /**
     * Byte length of the default prime. Key agreement pads or trims every secret to this length,
     * or to the prime's own length when that is longer.
     */
    static final int defaultPrimeLength = defaultPrime.length;


    /**
    * Parameter spec for SPEKE with p the prime and s the seed
    * @param p the prime prime
    * @param s the seed
    */
    public SPEKEParameterSpec(BigInteger p, BigInteger s) {
        this.p = p;
        this.s = s;
    }

    // uses the default prime
    public SPEKEParameterSpec(BigInteger s) {
       // Signum 1 reads the table as an unsigned big-endian magnitude, so p is never negative
       // whatever its first byte.
       this.p = new BigInteger(1,defaultPrime);
        this.s = s;
    }

    public BigInteger getP()
    {
       return (this.p);
    }

    public BigInteger getS()
    {
       return (this.s);
    }

    /**
     * Prints p and s in hex. It throws NullPointerException if either is null.
     */
    public String toString() {
        String result = "";

        result += "p: " + p.toString(16) + "\n";
        result += "s: " + s.toString(16) + "\n";

        return result;
    }
}

/*
 * Builds, once at class initialisation, a table from each NamedCurve constant's ordinal to a fixed
 * number from 1 to 29. Any constant not listed here keeps 0, so 0 means no number was assigned.
 */
package com.solrator.toolkit.security.crypto.ec;

class CurveIndexMap {
    /**
     * Sized from the enum's own constant count, so every ordinal is a valid index. Entries start
     * at 0 until the static block sets them.
     */
    static final int[] curveIndex = new int[NamedCurve.values().length];

    static{
        // Each assignment has its own try block. If a constant named here is absent from
        // NamedCurve at run time, the NoSuchFieldError is swallowed and only that entry is
        // skipped, staying 0, while the later assignments still run.
        try {
            // The index is the constant's ordinal and the stored value is the number written here.
            // Whatever ordinal ansix9t163k1 has, that slot holds 1, so reordering the enum does
            // not change the values.
            curveIndex[NamedCurve.ansix9t163k1.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t163r1.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t163r2.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t193r1.ordinal()] = 4;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t193r2.ordinal()] = 5;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t233k1.ordinal()] = 6;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t233r1.ordinal()] = 7;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t239k1.ordinal()] = 8;
        }
        catch (NoSuchFieldError e){}
        try {
            curveIndex[NamedCurve.ansix9t283k1.ordinal()] = 9;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t283r1.ordinal()] = 10;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t409k1.ordinal()] = 11;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t409r1.ordinal()] = 12;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t571k1.ordinal()] = 13;
        }
        catch(NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9t571r1.ordinal()] = 14;
        }
        catch (NoSuchFieldError e) {}
        // The numbers follow the order of these blocks, not the enum's order. Moving or inserting
        // a block changes which value a curve maps to.
        try {
            curveIndex[NamedCurve.ansix9p160k1.ordinal()] = 15;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9p160r1.ordinal()] = 16;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9p160r2.ordinal()] = 17;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.brainpoolP160r1.ordinal()] = 18;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9p192k1.ordinal()] = 19;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9p192r1.ordinal()] = 20;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.brainpoolP192r1.ordinal()] = 21;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9p224k1.ordinal()] = 22;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9p224r1.ordinal()] = 23;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.brainpoolP224r1.ordinal()] = 24;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9p256k1.ordinal()] = 25;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9p256r1.ordinal()] = 26;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.brainpoolP256r1.ordinal()] = 27;
        }
        catch (NoSuchFieldError e) {}
        try {
            curveIndex[NamedCurve.ansix9p384r1.ordinal()] = 28;
        }
        catch (NoSuchFieldError e) {}
        // 29 is the highest value assigned, so stored values range from 0 to 29.
        try {
            curveIndex[NamedCurve.ansix9p521r1.ordinal()] = 29;
        }
        catch (NoSuchFieldError e) {}

    }
}

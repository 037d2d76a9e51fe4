/*
 * Offers two key spec constants, each wrapping a fixed numeric value.
 */
package com.solrator.toolkit.capi;

/** Capi key spec 
 */
public final class KeySpec extends CapiConstants {
	KeySpec(int value) { super(value); }

	public static final KeySpec
		AT_KEYEXCHANGE = new KeySpec(1),
		AT_SIGNATURE = new KeySpec(2);
}

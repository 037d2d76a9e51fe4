/*
 * Holds canonical provider-type constants in a static table that maps each code to its instance.
 * Each instance registers itself there when it is constructed. fromValue returns the registered
 * instance for a code, or creates and registers one for an unknown code, so instances reached
 * through the constants or fromValue are shared and can be compared with ==.
 */
package com.solrator.toolkit.capi;

import java.util.Hashtable;

public final class ProviderType extends CapiConstants {
	
	ProviderType(int value) {
		super(value); 
		registry.put(new Integer(value), this);
	}
	
	/**
	 * Example: fromValue(0x18) returns PROV_RSA_AES. fromValue(0x99) finds nothing, so it builds a
	 * new instance that the constructor registers, and a second fromValue(0x99) returns that same
	 * object.
	 */
	static ProviderType fromValue(int value){
		ProviderType ret  = (ProviderType) registry.get(new Integer(value));
		if (ret == null) { 
			return new ProviderType(value);
		}
		return ret;
	}

	// Known provider types by their numeric value
	private static Hashtable registry = new Hashtable();

	public static final ProviderType PROV_RSA_FULL = new ProviderType(0x1);
	public static final ProviderType PROV_RSA_SIG = new ProviderType(0x2);
	public static final ProviderType PROV_DSS = new ProviderType(0x3);
	public static final ProviderType PROV_FORTEZZA = new ProviderType(0x4);
	public static final ProviderType PROV_MS_EXCHANGE = new ProviderType(0x5);
	public static final ProviderType PROV_SSL = new ProviderType(0x6);
	public static final ProviderType PROV_RSA_SCHANNEL = new ProviderType(0xc);
	public static final ProviderType PROV_DSS_DH = new ProviderType(0xd);
	public static final ProviderType PROV_EC_ECDSA_SIG = new ProviderType(0xe);
	public static final ProviderType PROV_EC_ECNRA_SIG = new ProviderType(0xf);
	public static final ProviderType PROV_EC_ECDSA_FULL = new ProviderType(0x10);
	public static final ProviderType PROV_EC_ECNRA_FULL = new ProviderType(0x11);
	public static final ProviderType PROV_DH_SCHANNEL = new ProviderType(0x12);
	public static final ProviderType PROV_SPYRUS_LYNKS = new ProviderType(0x14);
	public static final ProviderType PROV_RNG = new ProviderType(0x15);
	public static final ProviderType PROV_INTEL_SEC = new ProviderType(0x16);
	public static final ProviderType PROV_REPLACE_OWF = new ProviderType(0x17);
	public static final ProviderType PROV_RSA_AES = new ProviderType(0x18);	
	public static final ProviderType PROV_ENTRUST_SYMMETRIC = new ProviderType(0x65);

}

package com.solrator.toolkit.credentials;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.permissions.UALPermission;
import com.solrator.toolkit.security.provider.Entrust;

/**
 * Wrappers around the native Server Login routines. Every call requires
 * UALPermission.
 */
final class NativeUtils {
	/**
	 * Initializes Server Login support if it has not been initialized yet.
	 */
	static {
		// Runs once when the class loads, so every wrapper below can rely on Server Login being
		// initialized. An exception here reaches the first caller as ExceptionInInitializerError,
		// and the class stays unusable after that.
		try {
			if (!JniInitializer.isServerLoginInitialized()) {
				JniInitializer.initializeServerLogin();
			} 
		} catch (java.lang.SecurityException e) {
			throw e;
		}
	}
	
	/**
	 * No instances; only the static wrappers are used.
	 */
	private NativeUtils() {
	}
	
	static byte [] getRandomBytes() {
		// The permission check comes first, so a caller without UALPermission never reaches the
		// random source or native code.
		checkUALPermission();
		// The returned instance is discarded. getSeedLength and getEntropyCount skip this call.
		Entrust.getDefaultSecureRandomInstance();
		return a();
	}
	
	static byte [] getRandomBytes(int length) {
		checkUALPermission();
		Entrust.getDefaultSecureRandomInstance();
		return a(length);
	}
	
	static byte [] getSeedBytes(int length) {
		checkUALPermission();
		Entrust.getDefaultSecureRandomInstance();
		return x(length);
	}
	
	static int getSeedLength() {
		checkUALPermission();
		return b();
	}
	
	static int getEntropyCount() {
		checkUALPermission();
		return u();
	}
	
	private static native byte [] a();
	private static native byte [] a(int length);
	private static native byte [] x(int length);
	private static native int b();
	private static native int u();
	
	/**
	 * Checks that UALPermission is granted when a security manager is
	 * installed. If not granted, throws a Security exception.
	 */
	private static void checkUALPermission() throws java.lang.SecurityException {
		try {
			// With no security manager installed, the check is skipped and every call is allowed.
			SecurityManager sm  = System.getSecurityManager();
			try {
				if (sm != null) {
					sm.checkPermission(new UALPermission());				
				}					
			} catch (java.lang.SecurityException e) { 
				throw e;
			} 
		} catch (java.lang.SecurityException e) { // SecurityManager.checkPermission
			// A denial is rethrown as "UALPermission is required", with the original exception as
			// the cause.
			throw new java.lang.SecurityException("UALPermission is required", e);
		}
	}
}

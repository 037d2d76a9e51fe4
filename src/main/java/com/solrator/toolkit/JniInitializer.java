package com.solrator.toolkit;

/**
 * This class will load the various libraries (DLLs on Windows) required by the toolkit
 * that are native code via JNI.<br>
 * One of these initializers must be called <em>before</em> you create an instance of any
 * tool which is JNI-based.<br>
 * The problem you could run into by not calling the corresponding initializer is when the
 * <code>UnsatisfiedLinkError</code> occurs.  That indicates that one of the native libraries
 * could not be loaded.<br>
 * Each library is loaded only once.
 */
public class JniInitializer {

	/**
	 * System.loadLibrary maps these names to platform file names, for example JNICAPI.dll on
	 * Windows and libJNICAPI.so on UNIX. It searches java.library.path for them.
	 */
	private static final String CAPI_LIBRARY = "JNICAPI";
	private static final String PKCS11_LIBRARY = "JNIPKCS11";
	private static final String SERVER_LOGIN_LIBRARY = "ualjni";
	private static final String SINGLE_LOGIN_LIBRARY = "JNIELI";

	/**
	 * Each flag is set only after its load returns normally. A failed load leaves the flag false,
	 * so a later call tries again.
	 */
	private static boolean capiLoaded = false;
	private static boolean pkcs11Loaded = false;
	private static boolean serverLoginLoaded = false;
	private static boolean singleLoginLoaded = false;

	/**
	 * Holds only static methods, so no instances are made.
	 */
	private JniInitializer() { }

	/**
	 * Loads the DLL (on Windows) or shared library (on UNIX) that corresponds to the
	 * native code required by a number of components within the toolkit.
	 * If this library had previously been loaded, nothing else is attempted.
	 * @throws UnsatisfiedLinkError if the library cannot be loaded.
	 */
	public static void initializeCapi() throws UnsatisfiedLinkError {
		// The flag is shared with the path overload. Once either overload has loaded the library,
		// the other does nothing, even for a different path.
		if (false == capiLoaded) {
			System.loadLibrary(CAPI_LIBRARY);
			// This is set only after the load succeeds. If UnsatisfiedLinkError is thrown, it
			// stays false.
			capiLoaded = true;
		}
	}

	/**
	 * Loads (via <code>java.lang.System.load(String)</code>)
	 * the DLL (on Windows) or shared library (on UNIX) that corresponds to the
	 * native code required by a number of components within the toolkit.
	 * If this library had previously been loaded, nothing else is attempted.
	 * @param apicapi a String path to the library which must be loaded by the toolkit.
	 * @throws UnsatisfiedLinkError if the library cannot be loaded.
	 */
	public static void initializeCapi(String apicapi) throws UnsatisfiedLinkError {
		if (false == capiLoaded) {
			// System.load needs an absolute path. A bare library name is rejected with
			// UnsatisfiedLinkError.
			System.load(apicapi);
			capiLoaded = true;
		}
	}

	/**
	 * Has the CAPI library been loaded by this initializer?
	 * @return true if the CAPI library had been loaded; false if it hasn't.
	 */
	public static boolean isCapiInitialized() {
		// This reflects only loads done through this class, not libraries loaded by other means.
		return capiLoaded;
	}

	/**
	 * Loads the DLL (on Windows) or shared library (on UNIX) that corresponds to the
	 * PKCS#11 native code required by a number of components within the toolkit.
	 * If this library had previously been loaded, nothing else is attempted.
	 * @throws UnsatisfiedLinkError if the library cannot be loaded.
	 */
	public static void initializePkcs11() throws UnsatisfiedLinkError {
		if (false == pkcs11Loaded) {
			// The same rule applies as for CAPI: the flag is shared with the path overload and is
			// set only after success.
			System.loadLibrary(PKCS11_LIBRARY);
			pkcs11Loaded = true;
		}
	}

	/**
	 * Loads (via <code>java.lang.System.load(String)</code>) the DLL (on Windows) or shared
	 * library (on UNIX) that corresponds to the PKCS#11 native code required by a number of
	 * components within the toolkit.
	 * If this library had previously been loaded, nothing else is attempted.
	 * @param pkcs11 a String path to the library which must be loaded by the toolkit.
	 * @throws UnsatisfiedLinkError if the library cannot be loaded.
	 */
	public static void initializePkcs11(String pkcs11) throws UnsatisfiedLinkError {
		if (false == pkcs11Loaded) {
			// An absolute path is required, as with System.load elsewhere in this class.
			System.load(pkcs11);
			pkcs11Loaded = true;
		}
	}

	/**
	 * Has the PKCS#11 library been loaded by this initializer?
	 * @return true if the PKCS#11 library had been loaded; false if it hasn't.
	 */
	public static boolean isPkcs11Initialized() {
		return pkcs11Loaded;
	}

	/**
	 * Loads the DLL (on Windows) or shared library (on UNIX) that corresponds to the
	 * Server-Login native code required by a number of components within the toolkit.
	 * If this library had previously been loaded, nothing else is attempted.
	 * @throws UnsatisfiedLinkError if the library cannot be loaded.
	 */
	public static void initializeServerLogin() throws UnsatisfiedLinkError {
		if (false == serverLoginLoaded) {
			// The flag is shared with the path overload and is set only after the load succeeds.
			System.loadLibrary(SERVER_LOGIN_LIBRARY);
			serverLoginLoaded = true;
		}
	}

	/**
	 * Loads (via <code>java.lang.System.load(String)</code>) the DLL (on Windows) or shared
	 * library (on UNIX) that corresponds to the Server-Login native code required by a number of
	 * components within the toolkit.
	 * If this library had previously been loaded, nothing else is attempted.
	 * @param serverLogin a String path to the library which must be loaded by the toolkit.
	 * @throws UnsatisfiedLinkError if the library cannot be loaded.
	 */
	public static void initializeServerLogin(String serverLogin) throws UnsatisfiedLinkError {
		if (false == serverLoginLoaded) {
			// An absolute path is required, and the flag is set only on success.
			System.load(serverLogin);
			serverLoginLoaded = true;
		}
	}

	/**
	 * Has the Server-Login library been loaded by this initializer?
	 * @return true if the Server-Login library had been loaded; false if it hasn't.
	 */
	public static boolean isServerLoginInitialized() {
		return serverLoginLoaded;
	}

	/**
	 * Loads the DLL (on Windows) or shared library (on UNIX) that corresponds to the
	 * Single-Logon native code required by a number of components within the toolkit.
	 * If this library had previously been loaded, nothing else is attempted.
	 * @throws UnsatisfiedLinkError if the library cannot be loaded.
	 */
	public static void initializeSingleLogin() throws UnsatisfiedLinkError {
		if (false == singleLoginLoaded) {
			// The flag is shared with the path overload and is set only after the load succeeds.
			System.loadLibrary(SINGLE_LOGIN_LIBRARY);
			singleLoginLoaded = true;
		}
	}

	/**
	 * Loads (via <code>java.lang.System.load(String)</code>) the DLL (on Windows) or shared
	 * library (on UNIX) that corresponds to the Single-Logon native code required by a number of
	 * components within the toolkit.
	 * If this library had previously been loaded, nothing else is attempted.
	 * @param singleLogin a String path to the library which must be loaded by the toolkit.
	 * @throws UnsatisfiedLinkError if the library cannot be loaded.
	 */
	public static void initializeSingleLogin(String singleLogin) throws UnsatisfiedLinkError {
		if (false == singleLoginLoaded) {
			// An absolute path is required, and the flag is set only on success.
			System.load(singleLogin);
			singleLoginLoaded = true;
		}
	}

	/**
	 * Has the Single-Login library been loaded by this initializer?
	 * @return true if the Single-Login library had been loaded; false if it hasn't.
	 */
	public static boolean isSingleLoginInitialized() {
		return singleLoginLoaded;
	}
}

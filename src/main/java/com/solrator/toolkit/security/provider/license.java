package com.solrator.toolkit.security.provider;

/**
 * The licence information the provider reads on OS/390 and z/OS.
 */
interface license {

    /**
     * The licence as a hex string: data, a 20-byte digest and a 128-byte signature.
     */
    String getLicenseString();
}

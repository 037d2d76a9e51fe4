package com.solrator.toolkit.credentials;

/**
 *  This class represents the <b>PKIX-CMP Client</b> access to the
 *  Credentials Management system.  This class defines
 *  functionality that is common to both the <b>PKIX-CMP</b> software digital
 *  ID file based and token based client implementations.  This is an
 *  abstract class that cannot be instantiated.
 *
 *  @see      
 *            CMPSoftwareCredentialReader
 *  @see      
 *            CMPTokenCredentialReader
 */

public abstract class CMPCredentialReader extends CredentialReader {
	 
    
    public static final int PKIX5Version = 5;
    public static final int PKIX4Version = 4;
    public static final int ECDSASignature = 2;
    public static final int DSASignature = 1;
    public static final int RSASignature = 0;

    /**
     * Subclass constructors assign this shared core. setForceV1KeyPair delegates to it, so it only
     * works once a subclass constructor has set it.
     */
    CMPCredentialCore core;
	 
	/**
	 *   This method sets whether version 1 key pairs are forced
	 *   during <b>PKIX-CMP</b> initialization/recovery.
	 */
    
    public final void setForceV1KeyPair(boolean forceV1KeyPair) {
        // The setting is held by the core and applies to the initialization or recovery that it
        // runs.
        core.setForceV1KeyPair(forceV1KeyPair);
    }

   

}

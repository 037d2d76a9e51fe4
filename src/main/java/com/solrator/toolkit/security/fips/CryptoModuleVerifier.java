/*
 * Checks the integrity of the toolkit's crypto JAR files. Each JAR is authenticated by an HMAC/SHA
 * JarAuthenticator, using the static key, against the MACValue stored in its manifest. Checking
 * stops at the first JAR that fails, and an empty list passes without any check.
 */
package com.solrator.toolkit.security.fips;

import com.solrator.toolkit.security.provider.Initializer;

import java.util.jar.JarFile;

final class CryptoModuleVerifier {
    
    // HMAC key placeholder
    private static final byte[] hmacKey = new byte[20];

	private CryptoModuleVerifier() {
	}
    
    static void verifyModuleIntegrity()
    	throws SecurityException {

        try {
            JarFile[] jarFiles = Initializer.getToolkitCryptoJarFiles();
            
            JarFile jarFile = null;
            
            
            JarAuthenticator authenticator = new JarAuthenticator("HMAC/SHA");
            
            
            
            for (int j = 0; j < jarFiles.length; j++) {
                jarFile = jarFiles[j];
                
                // The SecurityException thrown for a mismatch is caught below together with I/O
                // and key errors. Every failure is therefore reported through selfTestFailed and
                // never propagates from this method.
                if( !authenticator.authenticate(jarFile, hmacKey) ) {
                    
                    throw new SecurityException(
                    		jarFile.getName() + " has been modified");
                    	
                }
                
                SecurityEngine.traceLog.trace(
                		"  '" + jarFile.getName() + "' authentication PASSED");

            }
            
        }
        catch( Exception e ) {
            SecurityEngine.selfTestFailed("FIPS 140 cryptographic module authentication FAILED", 
            							e.getMessage());
        }
     }
    
}

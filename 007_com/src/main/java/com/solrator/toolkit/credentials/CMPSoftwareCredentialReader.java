package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.security.spec.AlgorithmParameterSpec;

/**
 *  This class represents a <b>PKIX-CMP software client</b> that loads <b>software Digital ID</b>
 *  files.  <i>This class is abstract; applications must instantiate a derived class
 *  in order to use it.</i>
 */

public abstract class CMPSoftwareCredentialReader extends CMPCredentialReader {
		/**
		 * Typed reference to the same object as the inherited core and store.
		 */
		private SoftwareReaderCore core;
		
	    public final void setClientKeyGenParams(AlgorithmParameterSpec spec)
	    {
	        this.core.setClientKeyGenParams(spec);
	    }
	    

	    CMPSoftwareCredentialReader(
	        SecureStringBuffer referenceNumber,
	        AuthorizationCode authorizationCode,
	        boolean flag)
	    {
	        if(referenceNumber == null)
	            throw new IllegalArgumentException("'referenceNumber' cannot be null");
	        if(authorizationCode == null)
	            throw new IllegalArgumentException("'authroizationCode' cannot be null");
	        else
	        {
	            // A single SoftwareReaderCore is assigned to this field, to the inherited CMP core
	            // and to store, so all three always refer to one object. The flag is passed
	            // through unchanged.
	            this.core = new SoftwareReaderCore(referenceNumber, authorizationCode, flag);
	            super.core = this.core;
	            this.store = this.core;
	            return;
	        }
	    }

}

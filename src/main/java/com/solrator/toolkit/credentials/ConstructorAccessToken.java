package com.solrator.toolkit.credentials;

// Passed to the KeyAndCertificate constructor to control its instantiation.
class ConstructorAccessToken{
	/**
	 * Package-private, so only this package can create tokens and KeyAndCertificate instances.
	 */
	ConstructorAccessToken(){} 
}

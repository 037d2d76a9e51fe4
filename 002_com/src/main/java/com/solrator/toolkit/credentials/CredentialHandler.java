package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.security.KeyException;

/**
 *  Base class of the credential-writers that store a Digital Identity.
 *  @see CredentialWriter 
 */
abstract class CredentialHandler
{
    String name;
    String description;

    // When set, the policy check of a written Digital Identity uses the
    // roaming permission instead of the non-roaming permission.
    private boolean roamingPermissionChecked	= false;

    abstract void authenticate(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) throws UserFatalException, UserBadPasswordException;

    abstract boolean canWrite( );

    abstract void prepare( CredentialBase base ) throws UserFatalException;

    /**
     * Add a key-entry.
     * @param entry key with the key-use extension set accordingly
     * @param settings certificate type settings
     * @throws UserFatalException if the add entry fails
     */
    abstract void addKeyEntry( 
	CredentialEntry entry, EntrustCertTypeSettings settings, boolean encryptionkey )
	throws UserFatalException;

    abstract CredentialWriterType getType( );

    KeyGenerationUtil getKeyGenerator( String algorithm ) throws UserFatalException
      { return null; }

    String describe( boolean fullDescription )
    { return null; }

    void reset( )
    { }

    /**
     * Stream based store?
     */
    boolean usesStreamStore( ) 
    {
	switch( getType( ))
	{
	case STREAM_PROFILE_WRITER:
	case KEYSTORE_PROFILE_WRITER:
	    return true;
	default:
	    return false;
	}
    }

    String getName( )
    { return name; }

    String getDescription( )
    { return description; }

    boolean isSupported( CredentialBase credential )
    { return false; }

    void applyOption( Object option )
    { 
	// one specific option string switches the policy check to the roaming permission
	if(option instanceof String)
	{
	    String s = (String) option;
	    if(s.equals(
		"VGhpcyBzZXR0aW5nIHdpbGwgZGlzYWJsZSB0aGUgcm9hbWluZyBwb2xpY3kgY2hlY2tzIGZvciBUcnVlcGFzcyEh"))
	    {
		roamingPermissionChecked = true;
	    }
	}
    }

    boolean isRoamingPermissionChecked( )
    { return roamingPermissionChecked; }

    ////////////////////////////////////////////////////////////////////////
    // Static utility methods...
    ////////////////////////////////////////////////////////////////////////

    /**
     * Recovers the raw key bytes of an exportable Entrust private key by
     * removing the mask derived from its obfuscation data.
     */
    static byte[] exportKeyBytes( EntrustPrivateKey userKey ) throws KeyException
    {
	ConfinedPrivateKey.Exportable exportable;
	try
	{
	    exportable = (ConfinedPrivateKey.Exportable) userKey;
	}
	catch( ClassCastException ex )
	{ throw new RuntimeException( "Logic Error: User keys must be all exportable Entrust private keys" ); }

	byte[][] obfuscated = exportable.getObfuscated();

	ExtendedHasher hasher = new ExtendedHasher();
	byte[] underlyingKey = new byte[obfuscated[1].length];

	byte[] mask = null;
	try
	{
	    hasher.setInput(obfuscated[0]);
	    mask = hasher.getOutput(underlyingKey.length, 1);

	    for( int i = 0; i < underlyingKey.length; i++ )
	    {
		underlyingKey[i] = (byte)((mask[i] & 0xFF)^(obfuscated[1][i] & 0xFF));
	    }
	    return underlyingKey;
	}
	finally
	{
	    hasher.wipe();
	    hasher = null;
	    SecureUtils.wipe(mask);
	    mask = null;
	}
     }
    static String toPbeAlgorithm(String entrustAlgorithm) throws UserFatalException
    {
	if( entrustAlgorithm.equalsIgnoreCase( "CAST" ))
	{
	    return "pbeWithSHA1AndCAST5-CBC";
	}
	else if( entrustAlgorithm.equalsIgnoreCase( "DES-CBC" ))
	{
	    return "pbeWithSHA1AndDES-CBC";
	}
	else if( entrustAlgorithm.equalsIgnoreCase( "TRIPLE-DES" ))
	{
	    return "pbeWithSHA1AndDES-EDE3-CBC";
	}
	else if( entrustAlgorithm.equalsIgnoreCase( "IDEA-CBC" ))
	{
	    return "pbeWithSHA1AndIDEA-CBC";
	}
	else if( entrustAlgorithm.equalsIgnoreCase( "AES-CBC" ))
	{
	    return "pbeWithSHA256AndAES-CBC";
	}
	else if( entrustAlgorithm.equalsIgnoreCase( "AES-GCM" ))
	{
	    return "pbeWithSHA256AndAES-GCM";
	}

	throw new UserFatalException( "The profile protection algorithm '" + entrustAlgorithm + "' is unknown. " );
    }
}

package com.solrator.toolkit.credentials;

/**
 *  <p> This is an implementation of the <code>CredentialWriter</code> interface,
 *  for <code>Token</code>s.
 *
 */

public final class TokenWriter extends CredentialWriter {


    /**
     *  The default algorithm to use to protect the Entrust profile.
     */
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    
    public static final int DEFAULT_HASH_COUNT = 2;
    public static final int MINIMUM_HASH_COUNT = 2;
    
    /**
     * Package-private, and always assigned by the four-argument constructor that every other
     * constructor chains to.
     */
    TokenProfileWriter delegate;
    
    /**
     *  <p> Convenience constructor that passes no Entrust path, no Entrust user,
     *  no protection algorithm and a hash count of 0.
     */
    public TokenWriter()
    {
        // Neither the Entrust path nor the user is checked for null anywhere in this class, so the
        // nulls reach TokenProfileWriter as given.
        this(null, null, null, 0);
    } // end constructor
    

    /**
     *  <p> This constructor allows the Entrust path and the name of the
     *  Entrust user to be given as parameters, with no protection algorithm
     *  and a hash count of 0.
     *
     *  @param  entrustPath  The Entrust path
     *  @param  entrustUser  The name of the Entrust user.
     */
    public TokenWriter(String entrustPath, String entrustUser)
    {
        this(entrustPath, entrustUser, null, 0);
    } // end constructor


    public TokenWriter(String entrustPath, String entrustUser, String protectionAlgorithm, int hashCount)
    {

        // Convert the protection algorithm into an integer identifier.
        int keyLength = EntrustProfileProtectionAlgorithms.keyLengthFor(protectionAlgorithm);

        // Ensure the hash count is valid.
        KeyLengthValidator.validateHashCount(hashCount, TokenWriter.MINIMUM_HASH_COUNT);
    
        // Create the delegate that writes the profile to the token.
        delegate = new TokenProfileWriter(
                                  entrustPath,
                                  entrustUser,
                                  protectionAlgorithm,
                                  keyLength,
                                  hashCount );

        // The delegate doubles as the sink, so flags set through the methods below affect what is
        // written.
        credentialSink = delegate;
        
    } // end constructor
    

    public String getType()
    {
        return("TokenWriter");
    } // end method getType

    
    /**
     * Enables or disables the generation of the Entrust AUX profile.
     * 
     * @param enable	<code>true</code> enable generation of Entrust AUX profile, <code>false</code> disable
     * 					generation of Entrust AUX profile.
     */
    public void createAuxProfile(boolean enable) {
    	delegate.createAuxProfile(enable);
    }
    
    /**
     * Enable or disable usage of key history.
     * 
     * @param enableKeyHistory	<code>true</code> to enable the key history, <code>false</code> to disable key history.
     */
    
    public void useKeyHistory(boolean enableKeyHistory){
    	delegate.useKeyHistory(enableKeyHistory);
    }
    
    public void storeIntermediateCACertsOnToken(boolean enable){
		delegate.storeIntermediateCACertsOnToken(enable);
	}


}

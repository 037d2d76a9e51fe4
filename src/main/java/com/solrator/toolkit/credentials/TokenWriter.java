package com.solrator.toolkit.credentials;

/**
 * <p>
 * The TokenWriter class is used to write credentials to PKCS#11 token.
 * </p>
 * 
 * @see CredentialWriter
 * 
 */
public final class TokenWriter extends CredentialWriter {
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";
    public static final int DEFAULT_HASH_COUNT = 2;
    public static final int MINIMUM_HASH_COUNT = 2;
    /**
     * The same object as writer, so the setters below configure what is written.
     */
    InternalTokenWriter writerImpl;

    public TokenWriter() {
        // Null path, section and algorithm, and count 0. checkHashCount gets 0 unchanged; no
        // default is substituted here.
        this(null, null, null, 0);
    }
    
    /**
     * Constructs a TokenWriter
     * 
     * @param entrustPath - the Entrust path
     * @param userSection - the user section name
     */
    public TokenWriter(String entrustPath, String userSection) {
        this(entrustPath, userSection, null, 0);
    }
    
    /**
     * Constructs a TokenWriter
     * 
     * @param entrustPath - the Entrust path
     * @param userSection - the user section name
     * @param protectionAlgorithm - the protection algorithm, may be null 
     * @param macIterationCount - the hash count
     */
    protected TokenWriter(String entrustPath, String userSection, String protectionAlgorithm, int macIterationCount) {
        // The count is checked before InternalTokenWriter is built, so a failure leaves writer
        // unset.
        ApfFile.checkHashCount(macIterationCount, MINIMUM_HASH_COUNT);
        this.writerImpl = new InternalTokenWriter(entrustPath, userSection, protectionAlgorithm, macIterationCount);
        this.writer = writerImpl;
    }
    
    /**
     * Constructs a TokenWriter
     * 
     * @param entrustPath - the Entrust path
     * @param userSection - the user section name
     * @param macIterationCount - the hash count
     */
    public TokenWriter(String entrustPath, String userSection, int macIterationCount) {
        
        ApfFile.checkHashCount(macIterationCount, MINIMUM_HASH_COUNT);
        // No protection algorithm is passed in this form.
        this.writerImpl = new InternalTokenWriter(entrustPath, userSection, macIterationCount);
        this.writer = writerImpl;
    }
    
    /**
     * Provides a means to determine the type of this credential writer at runtime
     */
    @Override
    public String getType() {
        return "TokenWriter";
    }
    
    /**
     * Sets whether an auxiliary profile should be created
     * @param isAuxProfileEnabled - if the writer should create an auxiliary profile
     */
    public void createAuxProfile(boolean isAuxProfileEnabled) {
        this.writerImpl.setAuxProfEnabled(isAuxProfileEnabled);
    }
    
    /**
     * Sets whether the key history should be used
     * @param keepSuperseded - if the writer should keep superseded keys
     */
    public void useKeyHistory(boolean keepSuperseded) {
        this.writerImpl.setKeepSuperseded(keepSuperseded);
    }
    
    /**
     * Sets whether intermediate CA certificates should be stored on the PKCS#11 token
     * @param includeIntermediateCACerts if the writer should store the intermediate CA certificates in the token
     */
    public void storeIntermediateCACertsOnToken(boolean includeIntermediateCACerts) {
        this.writerImpl.setIncludeIntermediate(includeIntermediateCACerts);
    }

    /**
     * Sets whether all the user's certificates should be stored on the token
     * @param userCertHistory if the writer should write all the user's certificates
     */
    public void storeAllUserCertsOnToken(boolean userCertHistory) {
        this.writerImpl.setUserCertHistory(userCertHistory);
    }
    /**
     * Overrides the public user certificate setting of the underlying writer
     * @param delegateFlag
     */
	void setDelegateFlag(Boolean delegateFlag) {
		// Takes a Boolean object, so null can be passed through as a third value.
		this.writerImpl.setPublicUserCertsOverride(delegateFlag);
	}
	
    //- Enables or disables the KCN labels
	public static void setEnableKCN(boolean pEnableKCN)
	{
		// Static and process-wide rather than per writer. TokenPrivateKey.delete reads
		// InternalTokenWriter.getEnableKCN to decide whether to use the KCN label.
		InternalTokenWriter.setEnableKCN(pEnableKCN);
	}
}

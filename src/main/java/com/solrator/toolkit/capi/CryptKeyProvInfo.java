package com.solrator.toolkit.capi;

/**
 * This class is a container for key and container information.
 * Key information can be modified using an instance of this object
 */
public final class CryptKeyProvInfo {
    /**
     * This is null when setParameters receives a spec value that is neither exchange nor
     * signature. getKeySpecInt then throws NullPointerException.
     */
    private KeySpec keySpec;
    private int flags;
    private int providerType;
    private String providerName = null;
    /**
     * Both names may be null, both when built by the package constructor and when passed null
     * explicitly.
     */
    private String containerName = null;

    /** This method obtains the containers providerType as int
     *
     * @return int representing the provider type
     *
     */
    public int getProviderTypeInt() {
        return providerType;
    }

    /** This method obtains the containers providerType as ProviderType object
     *
     * returns the provider type of these key credentials
     * @return provider type in the form of a {@link com.solrator.toolkit.capi.ProviderType }
     *
     */
    public ProviderType getProviderType() {
        // The type is stored as an int and converted back to a ProviderType on each call.
        return ProviderType.forValue(providerType);
    }

    /**
     * This method obtains the containers provider name
     *
     * @return provider name as defined in CAPI
     *
     */
    public String getProviderName() {
        return providerName;
    }

    /**
     * This method obtains the containers keyspec
     *
     *
     * @return int that defines this objects keyspec equivalent
     *
     */
    public int getKeySpecInt() {
        return keySpec.getValue();
    }

    /**
     * This method obtains the containers keyspec
     *
     * @return the com.solrator.toolkit.capi.KeySpec object
     */
    public KeySpec getKeySpec() {
        return keySpec;
    }


    /**
     * This method obtains the containers flags
     *
     * @return int representing the container flags
     *
     */
    public int getFlags() {
        return flags;
    }

    /**
     * This method obtains the containers name
     *
     * @return String containing the containers name
     *
     */
    public String getContainerName() {
        return containerName;
    }
    
    /** 
     * This method records updated settings of this objects parameters
     *
     */
    protected void setParameters(String container, String provider, int providerType, 
                               int flags, int keySpecValue) 
    {
        this.containerName = container;
        this.providerName = provider;
        this.providerType = providerType;
        this.flags = flags;
                               
        //Record the keyspec used to generate the credentials
        if(keySpecValue == KeySpec.AT_KEYEXCHANGE.getValue()) {
            this.keySpec = KeySpec.AT_KEYEXCHANGE;
        } else if (keySpecValue == KeySpec.AT_SIGNATURE.getValue()){
            this.keySpec = KeySpec.AT_SIGNATURE;
        } else {
            // Any other spec value is dropped. The raw int is not kept anywhere.
            this.keySpec = null;
        }
    }
    
    /**
     * This is a publicly available constructor provided to allow for import
     * of a know key into an existing provider.
     *
     *
     */
    public CryptKeyProvInfo(String containerName, String providerName, ProviderType providerType, int flags, KeySpec spec) {
        this.containerName = containerName;
        this.providerName = providerName;
        // providerType must be non-null. Only its int value is stored.
        this.providerType = providerType.getValue();
        this.flags = flags;
        this.keySpec = spec;
    }

    /**
     * This constructor should not be called by user code.
     *
     */
    CryptKeyProvInfo() {

    }
}

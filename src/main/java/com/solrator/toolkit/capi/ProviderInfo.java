package com.solrator.toolkit.capi;

/**
 * This class provides information about a provider's type and name
 * 
 */

public class ProviderInfo {

	/**
	 * Both fields stay null until the package sets them through the setters.
	 */
	ProviderInfo() {
		providerType = null;
	}
    /**
     * A string indicating the name of the Provider
     */
    private String providerName = null;
    /**
     * A ProviderType object indicating the type of the Provider
     */
    private ProviderType providerType;
    /**
     * Set the type of this Provider 
     * @param providerType The new type of the Provider
     */
    void setProviderType(ProviderType providerType) {
        this.providerType = providerType;
    }
    /**
     * Sets the name of the Provider 
     * @param providerName The new name of the Provider
     */
    void setProviderName(String providerName) {
        this.providerName = providerName;
    }
    /**
     * Returns the type of the Provider
     * @return A ProviderType object indicating the provider type
     */
    public ProviderType getProviderType() {
        return providerType;
    }
    /**
     * Returns the name of the Provider
     * @return The name of the provider
     */
    public String getProviderName() {
        return providerName;
    }
    /**
     * Constructs a new ProviderInfo object from an existing ProviderInfo
     * @param rhs Another ProviderInfo object from which this object is to be constructed
     */
    public ProviderInfo(ProviderInfo rhs) {
        providerType = null;
        providerName = rhs.providerName;
        providerType = rhs.providerType;
    }
}

/*
 * Groups CAPI private keys by container name and CSP provider name, for use as a hash-map or set
 * key. One constructor reads both names from a CapiPrivateKey's open provider and the other from a
 * stored CryptKeyProvInfo. A live key and a key info naming the same container and provider
 * therefore compare equal.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;

/**
 * Unique key suitable for grouping private keys with common settings.
 * 
 */
class ContainerProviderKey
{
    private String containerName;
    private String providerName;
    
    ContainerProviderKey(CapiPrivateKey key)
    {
        CryptProvider cryptProvider = key.getCryptProvider();
        containerName = cryptProvider.getContainerName();
        providerName = cryptProvider.getProviderInfo().getProviderName();
    }
    
    ContainerProviderKey(CryptKeyProvInfo keyInfo)
    {
        containerName = keyInfo.getContainerName();
        providerName = keyInfo.getProviderName();
    }
    
    @Override
    public boolean equals(Object o)
    {
        if(o == null) return false;

        if(this == o) return true;

        if(!(o instanceof ContainerProviderKey)) return false;
       
        ContainerProviderKey that = (ContainerProviderKey)o;
        
        // Null names are allowed, and a null name matches only another null.
        if (containerName == null ? that.containerName != null : !containerName.equals(that.containerName)) return false;
        if (providerName == null ? that.providerName != null : !providerName.equals(that.providerName)) return false;
       
        return true;
    }
     
    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal keys hash alike. With both names null the
        // result is 31*(31*7) = 6727.
        int result = 7;
        result = 31 * result + (containerName == null ? 0 : containerName.hashCode());
        result = 31 * result + (providerName == null ? 0 : providerName.hashCode());
        return result;
    }

    /**
     * Provide a log suitable description of the key.
     */
    String describe()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Container Name: ");
        // Null names print as a bare null and others in single quotes, e.g. Container Name: 'abc',
        // Provider Name: null.
        sb.append(containerName == null ? "null" : ("'" + containerName + "'"));
        
        sb.append(", Provider Name: ");
        sb.append(providerName == null ? "null" : ("'" + providerName + "'"));
        
        return sb.toString();
    }
}

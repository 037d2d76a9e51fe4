package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;

import iaik.x509.X509Certificate;

import java.util.List;

/**
 * Holds a certificate, its chain to the root and a reference to the 
 * associated private key. Instances of this class are typically obtained from a CapiIdentities object.
 */
public class CapiCertificateAndKeyInfo extends CertificateAndKeyInfo {
    private X509Certificate certificate;
    private List chainToRoot;
    private CryptKeyProvInfo keyProvInfo;
    private CapiContainerName containerName;
    private boolean archived;
	
    /**
     * Package-private: CapiIdentities fills the fields through the setters, and every getter
     * returns null until its setter has run.
     */
    CapiCertificateAndKeyInfo() {
    }
	
	/**
	 * Get the X509 cert 
	 * @return the certificate 
	 */
    public X509Certificate getCertificate() {
		return certificate;
	}
	
	 /**
	  * Get the chain to Root
	  * @return the chain to Root
	 */
    public List getChainToRoot() {
	    // The stored list itself is returned, so changes made by the caller show through.
	    return chainToRoot;
    }
	
	/**
	 * @return a reference to the key provider data for this cert + key.
	 */
    public CryptKeyProvInfo getKeyProvInfo() {
		return keyProvInfo;
    }
	
	/**
	 * @return a reference to this identity's container name. 
	 */
    public CapiContainerName getContainerName() {
		return containerName;
	}
	
	/**
	 * @return whether this cert/key is marked as archived.
	 */
	public boolean isArchived() {
		return archived;
	}
	
    void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
    }
	
    protected void setChainToRoot(List<X509Certificate> chainToRoot) {
		this.chainToRoot = chainToRoot;
	}
	
    /**
     * The container name is derived here, so getContainerName stays null until this runs;
     * keyProvInfo must not be null.
     */
    void setKeyProvInfo(CryptKeyProvInfo keyProvInfo) {
		this.keyProvInfo = keyProvInfo;
		this.containerName = CapiContainerName.getContainerName(keyProvInfo.getContainerName());
    }
	
    void setArchived(boolean archived) {
		this.archived = archived;
	}
}

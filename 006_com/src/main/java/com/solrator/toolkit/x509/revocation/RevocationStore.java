/*
 * Abstract base for revocation stores: it holds the ValidationInfo that subclasses read, which
 * must not be null, and sends trace output to one shared package log with each message prefixed by
 * getLogPrefix(). Subclasses supply CRL lookup by type and a name.
 */
package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.util.Collection;

public abstract class RevocationStore {

    /**
     * Collects CRLs of the given type into the supplied collection.
     */
    protected abstract GeneralName getCrlsByType(Collection certificateBundles, CRLType type, GeneralNames issuerNames) throws CertificationException;
    protected abstract String getName();
    
    /**
     * The CRL cache iterator and InternalX509CRL in this package also write to this log.
     */
    final static TraceLog LOG = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.revocation", "Revocation");
	
	protected ValidationInfo m_validationInfo; 
	
	
	final void traceMessage(final String message) {
		LOG.trace(this.getLogPrefix()+": "+ message);
	}
	
	final void traceException(final String message, final Throwable exception) {
		LOG.trace(this.getLogPrefix()+": "+ message, exception);
	}
	
	/**
	 * Empty by default, so a message reads ": text" unless a subclass overrides this.
	 */
	String getLogPrefix() {
		return "";		
	}

    
    protected RevocationStore(final ValidationInfo validationInfo) {
    	if(validationInfo == null) throw new IllegalArgumentException("'validationInfo' cannot be null");
    	m_validationInfo = validationInfo;
    }


}

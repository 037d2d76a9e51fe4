/*
 * Base for the CRL sources. It holds the ValidationInfo, a trace log shared by all stores, and
 * trace helpers that prefix each message with the subclass's getLogPrefix. A subclass's
 * getCrlsByType adds the CRLs it finds to the given collection and returns the distribution point
 * name they came from, or null.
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

	protected ValidationInfo m_validationInfo;
	static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.revocation", "Revocation");

	protected abstract String getName();

	protected abstract GeneralName getCrlsByType(Collection crls, RevocationListKind kind, GeneralNames distPoints) throws CertificationException;

	/**
	 * Rejects null, so subclasses can use m_validationInfo without checking it.
	 */
	protected RevocationStore(ValidationInfo validationInfo) {
		if (validationInfo == null) {
			throw new IllegalArgumentException("'validationInfo' cannot be null");
		} else {
			m_validationInfo = validationInfo;
			return;
		}
	}

	String getLogPrefix() {
		return "";
	}

	/**
	 * Messages take the form "prefix: message"; the base prefix is empty.
	 */
	final void traceException(String message, Throwable t) {
		log.trace((new StringBuffer()).append(getLogPrefix()).append(": ").append(message).toString(), t);
	}

	final void trace(String message) {
		log.trace((new StringBuffer()).append(getLogPrefix()).append(": ").append(message).toString());
	}
}

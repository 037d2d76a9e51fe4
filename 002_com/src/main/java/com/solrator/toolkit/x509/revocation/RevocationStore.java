package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import java.util.Collection;

/**
 * Abstract base class for objects that implement revocation information
 * retrieval.
 * <P>
 * A RevocationStore represents a specific repository of CRLs (ex: a directory
 * server, http server, in-memory list of CRLs).
 */
public abstract class RevocationStore 
  {
    /**
     * Shared by every store and by package classes such as CrlIterator and InternalX509CRL, so all
     * revocation tracing goes to the same "Revocation" category.
     */
    static final TraceLog LOG = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.revocation", "Revocation");

    /* Trace helpers that prefix every message with getLogPrefix()
     */
    /*package*/final void trace(String message) { LOG.trace(getLogPrefix() + ": " + message); }

    /*package*/final void trace(String message, Throwable ex) { LOG.trace(getLogPrefix() + ": " + message, ex); }

    /* By default, don't append anything
     */
    /*package*/ String getLogPrefix() { return ""; }

    /**
     * Never null once constructed. Package code such as CrlIterator reads it directly to get the
     * CRL grace period.
     */
    protected ValidationInfo m_validationInfo;

    /**
     * Constructor for protected use.
     * 
     * @param validationInfo
     *            ValidationInfo object used to help determining values of CRL
     *            Grace Period and Fuzzy Matching for name comparisons for a
     *            subclass.
     * @exception IllegalArgumentException
     *                Thrown if 'validationInfo' is null.
     */
    protected RevocationStore(ValidationInfo validationInfo)
      {
        // Rejecting null here lets subclasses and package helpers use m_validationInfo without
        // checking it first.
        if (validationInfo == null)
          {
            throw new IllegalArgumentException("'validationInfo' cannot be null");
          }

        this.m_validationInfo = validationInfo;
      }

    /**
     * Retrieves an identifier for the context of the RevocationStore.
     * <P>
     * For example, the ID might be the URL of the RevocationStore or it might
     * be the object's class name.
     *
     * @return The human-friendly name for this RevocationStore.
     */
    protected abstract String getName();

    /**
     * Gets the CRLs within this RevocationStore that match the specified type.
     *
     * @param crls The Collection to add the retrieved CRLs to.
     * @param type The type of CRL to retrieve.
     * @param names The distribution point name(s) used to filter what CRLs are retrieved.
     *
     * @return A GeneralName associated with the retrieval.
     *
     * @exception CertificationException Certificate revocation information could not be retrieved e.g. a
     *            directory error occurred.
     */
    protected abstract GeneralName getCrlsByType(Collection crls, CRLType type, GeneralNames names)
        throws CertificationException;
  }

/*
 * Runs one JNDI getAttributes or search on a daemon worker thread and waits at most timeout
 * milliseconds for it. The caller records the request in fields, starts a thread on this object,
 * joins it, then rethrows any NamingException stored by run(), returns the result, or throws
 * TimeLimitExceededException. When a worker is abandoned while still running,
 * JNDIDirectory.concurrentSearches is raised, and run() lowers it once the worker finishes; both
 * sides use the finished and timedOut flags under the JNDIDirectory.class lock.
 */
package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLevel;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

class JNDIDirectoryTimeoutController implements Runnable {

	/**
	 * Every field is reset first, then context, timeout and requester are assigned. A null context
	 * is accepted here; run() turns it into a NamingException, which the calling method rethrows.
	 */
	JNDIDirectoryTimeoutController(final JNDIDirectory owner, DirContext context, long timeout, String details) throws NamingException {
		this.owner = owner;
		requester = null;
		operationCount = 0;
		this.context = null;
		this.timeout = 0;
		operation = -1;
		error = null;
		attributeName = null;
		attributeIds = null;
		attributes = null;
		searchName = null;
		searchFilter = null;
		searchControls = null;
		results = null;
		this.context = context;
		this.timeout = timeout;
		requester = details;
	}

	Attributes getAttributes(String name, String[] ids) throws NamingException {
		operation = GET_ATTRIBUTES_OPERATION;
		attributeName = name;
		attributeIds = ids;
		Thread t = new Thread(this);
		// A daemon worker that stays blocked after a timeout does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		try {
			// join returns when the worker ends or after timeout milliseconds, whichever is first;
			// a timeout of 0 waits until the worker ends.
			t.join(timeout);
		}
		catch (InterruptedException interruptedexception) {
			t.interrupt();
		}
		// The error is checked before the result, so a failed operation reports its own
		// NamingException rather than a timeout.
		if (error != null) {
			throw error;
		}
		if (attributes != null) {
			return (attributes);
		}
		else {
			synchronized (JNDIDirectory.class) {
				// Counted only while the operation still runs; run() lowers the count again.
				if (!finished) {
					// timedOut tells run() to undo this increment. Both flags change only under
					// the same lock, so each increment is matched by exactly one decrement.
					timedOut = true;
					++JNDIDirectory.concurrentSearches;
				}
			}
			throw new TimeLimitExceededException("Time out on response requested by " + requester + " Timeout = " + timeout
					+ " milliseconds");
		}
	}

	NamingEnumeration search(String name, String filter, SearchControls searchControls) throws NamingException {
		operation = SEARCH_OPERATION;
		searchName = name;
		searchFilter = filter;
		this.searchControls = searchControls;
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
		try {
			t.join(timeout);
		}
		catch (InterruptedException interruptedexception) {
			t.interrupt();
		}
		if (error != null) {
			throw error;
		}
		if (results != null) {
			return results;
		}
		else {
			synchronized (JNDIDirectory.class) {
				// Counted only while the operation still runs; run() lowers the count again.
				if (!finished) {
					timedOut = true;
					++JNDIDirectory.concurrentSearches;
				}
			}
			throw new TimeLimitExceededException("Time out on response requested by " + requester + " Timeout = " + timeout
					+ " milliseconds");
		}
	}

	public void run() {
		// Counts runs of this instance and tags the start and done trace lines.
		long _operationCount = ++operationCount;
		JNDIDirectory.log.trace("JNDIDirectoryTimeoutController run() starting:" + _operationCount + " Operation: " + operation + " on " + requester,
				TraceLevel.FINER);
		try {
			if (context == null) {
				throw new NamingException("Cannot perform a search operation on a closed Directory context !");
			}
			if (operation == GET_ATTRIBUTES_OPERATION) {
				attributes = context.getAttributes(attributeName, attributeIds);
			}
			else if (operation == SEARCH_OPERATION) {
				results = context.search(searchName, searchFilter, searchControls);
			}
			else {
				// No operation was requested
				return;
			}
		}
		catch (NamingException namingexception) {
			error = namingexception;
		}
		catch (RuntimeException runtimeexception) {
			// Runtime failures are wrapped so that the caller only ever rethrows a
			// NamingException.
			error = new NamingException(runtimeexception.toString());
		}
		synchronized (JNDIDirectory.class) {
			finished = true;
			if (timedOut) {
				--JNDIDirectory.concurrentSearches;
			}
		}
		JNDIDirectory.log.trace("JNDIDirectoryTimeoutController run() done:" + operationCount + " Operation: " + operation + " on " + requester, TraceLevel.FINER);
	}

	private final JNDIDirectory owner;
	private String requester;
	long operationCount;
	private DirContext context;
	private long timeout;
	private int operation;
	private NamingException error;
	private String attributeName;
	private String attributeIds[];
	private Attributes attributes;
	private String searchName;
	private String searchFilter;
	private SearchControls searchControls;
	private NamingEnumeration results;
	private boolean finished;
	private boolean timedOut;
	private final int SEARCH_OPERATION = 0;
	private final int GET_ATTRIBUTES_OPERATION = 1;
}

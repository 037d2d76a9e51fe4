/*
 * Runs one getAttributes or search call against a DirContext on a daemon worker thread, and waits
 * at most the timeout for it. The caller stores the operation code and its parameters in fields,
 * starts a thread on this object and joins it. The worker writes either a result or a failure into
 * fields that the caller reads after the join. JNDIDirectory.activeSearches is raised before each
 * worker starts and lowered by the worker when its call ends.
 */
package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLevel;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

/**
 * a class which runs a directory operation with a specified timeout.
 */
class TimedDirectoryOperation implements Runnable {
    private String description = null;
    long runCount = 0;
    private DirContext context = null;
    private long timeout = 0;
    private int operation = -1;
    /**
     * Set by the worker and rethrown by the caller, so directory errors reach the caller's thread.
     */
    private NamingException failure = null;
    
    //  ATTRIBUTES_OPERATION parameters
    private String dn = null;
    private String[] attributeIds = null;
    private Attributes attributes = null;
    
    //  SEARCH_OPERATION parameters
    private String searchName = null;
    private String filter = null;
    private SearchControls controls = null;
    private NamingEnumeration results = null;
    
	/**
	 * The operation field starts at -1, which matches neither code, so run returns without calling
	 * the context.
	 */
	private final int SEARCH_OPERATION = 0;
	private final int ATTRIBUTES_OPERATION = 1;

	/**
	 * retrieve directory attributes
	 * 
	 * @param dn
	 *            distinguished name of desired entry
	 * @param attrIds
	 *            array of attributes names to retrieve
	 */
	Attributes getAttributes(String dn, String[] attrIds)
			throws NamingException {
		// The worker reads these fields, so one instance must run one operation at a time.
		operation = ATTRIBUTES_OPERATION;
		this.dn = dn;
		this.attributeIds = attrIds;
		Thread worker = new Thread(this);
		worker.setDaemon(true);
		// The count is raised before the start, so it already includes a worker that has not yet
		// run.
		synchronized (JNDIDirectory.class) {
			JNDIDirectory.activeSearches++;
		}
		worker.start();
		try {
			// Timeout is in milliseconds; a timeout of 0 makes join wait with no limit.
			worker.join(timeout);
		} catch (InterruptedException e) {
			// After an interruption the checks below still run and usually end in the timeout
			// exception.
			worker.interrupt();
		}
		// Failure is checked first, because a failed call leaves attributes null.
		if (failure != null) {
			throw failure;
		}
		if (attributes != null) {
			return attributes;
		}
		// Reached when neither a result nor a failure arrived in time; the worker thread keeps
		// running and may still finish later.
		throw new TimeLimitExceededException(
				"Time out on response requested by " + description
						+ " Timeout = " + timeout + " milliseconds");
	}

	/**
	 * initiate a directory search
	 * 
	 * @param name
	 *            the name of the object context which forms the search base
	 * @param filterExpr
	 *            the filter expression to use
	 * @param cons
	 *            the search controls that control the search
	 * @return NamingEnumeration the result of the search
	 */
	NamingEnumeration search(String name, String filterExpr, SearchControls cons)
			throws NamingException {
		operation = SEARCH_OPERATION;
		searchName = name;
		filter = filterExpr;
		controls = cons;
		Thread worker = new Thread(this);
		worker.setDaemon(true);
		synchronized (JNDIDirectory.class) {
			JNDIDirectory.activeSearches++;
		}
		worker.start();
		try {
			worker.join(timeout);
		} catch (InterruptedException e) {
			worker.interrupt();
		}
		if (failure != null) {
			throw failure;
		}
		if (results != null) {
			return results;
		}
		throw new TimeLimitExceededException(
				"Time out on response requested by " + description
						+ " Timeout = " + timeout + " milliseconds");
	}

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // runCount counts the runs of this instance, so the start and done trace lines can be
        // paired.
        JNDIDirectory.LOG.trace(
                "JNDIDirectoryTimeoutController run() starting:" +
                ++runCount + 
                " Operation: " + operation +
                " on " + description, TraceLevel.FINER); 
        try {
            // Reported as a failure instead of calling a null context.
            if (context == null) {
                throw new NamingException("Cannot perform a search operation on a closed Directory context !");
            }
            if (operation == ATTRIBUTES_OPERATION) {
            	attributes = context.getAttributes(dn, attributeIds);
            } else if (operation == SEARCH_OPERATION) {
            	results = context.search(searchName, filter, controls);
            } else {
            	return;
            }
        } catch (NamingException e) {
            failure = e;
        } catch (RuntimeException re) {
            // report runtime failures as a NamingException
            NamingException ne =
                new NamingException(re.toString());
            failure = ne;                
        }
        // Lowered after both success and caught failure, which balances the increment made before
        // start.
        synchronized (JNDIDirectory.class) {
            JNDIDirectory.activeSearches--;
        }
        JNDIDirectory.LOG.trace(
                "JNDIDirectoryTimeoutController run() done:" +
                runCount + 
                " Operation: " + operation +
                " on " + description, TraceLevel.FINER); 
    }

    TimedDirectoryOperation(
		JNDIDirectory owner,
		DirContext context, 
		long timeout, String description)
    	throws NamingException 
    {
		super();
		this.context = context;
		this.timeout = timeout;
		this.description = description;
	}
}

package com.solrator.toolkit.util.net;

import java.io.IOException;

/**
 * Class to run an HTTP operation in a thread and wait for it for
 * a specified amount of time.
 */
public class ConnectionTimer {

	/**
	 * Starts the thread passed in as an argument and waits for it
	 * until the specified timeout. A timeout of 0 waits until the
	 * thread finishes.
	 *
	 * @param timeout the time (in ms) to wait for the thread.
	 * @param thread the thread to be executed.
	 */
	public void startTimer(int timeout, Runnable thread) throws IOException {
		
		// Start thread
		Thread openThread = new Thread(thread);
		// Daemon, so a hung request does not keep the JVM alive. On timeout the thread is left
		// running.
		openThread.setDaemon(true);
		openThread.start();
		
		// Wait until the thread finishes or the timeout is reached.
		try
		{
				// A timeout of 0 makes join wait indefinitely.
				openThread.join(timeout);
		} catch(InterruptedException ie) {
			
			// Close thread
			openThread.interrupt();
			// throw exception
			throw new IOException("The thread has been interrupted: " + ie.getMessage());
		}
		// Completion is judged by the thread itself: one still running when join returns at the
		// bound counts as a timeout.
		if(openThread.isAlive()) {
			throw new IOException("Timeout reached before thread finished execution");
		}
		return;
	}
}

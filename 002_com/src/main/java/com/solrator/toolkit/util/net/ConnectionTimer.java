/*
 * Runs a task on a daemon thread and waits up to timeout milliseconds, reporting an interrupted
 * wait or an unfinished task as an IOException.
 */
package com.solrator.toolkit.util.net;

import java.io.IOException;

public class ConnectionTimer {

    public void startTimer(int timeout, Runnable task) throws IOException {
        Thread connectionThread = new Thread(task);
        connectionThread.setDaemon(true);
        connectionThread.start();
        try {
            connectionThread.join(timeout);
        } catch (InterruptedException interruptedException) {
            connectionThread.interrupt();
            throw new IOException("The thread has been interrupted: " + interruptedException.getMessage());
        }
        // join(0) waits with no limit, so only a positive timeout can leave the thread still
        // running here.
        if (connectionThread.isAlive() && (timeout > 0)) {
            throw new IOException("Timeout reached before thread finished execution");
        }
    }
}

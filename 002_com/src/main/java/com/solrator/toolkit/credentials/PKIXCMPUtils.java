/*
 * Forwards PKIX-CMP message sends and receives to a single engine built from the given transport.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.util.ManagerTransport;

/**
 * Message handling by the PKIX-CMP protocol
 */
public class PKIXCMPUtils {

    private PKIXCMPEngine engine = null;

    public PKIXCMPUtils(ManagerTransport peer) {
        engine = new PKIXCMPEngine(peer);
    }

    /**
     * Both methods lock this object, so a send and a receive on one instance never run at once.
     */
    public synchronized void send(PKIMessage message)
        throws EntrustPKIXCMPException {

        engine.sendMessage(message);
    }

    public synchronized PKIMessage receive() throws EntrustPKIXCMPException {
        return engine.receiveMessage();
    }

}

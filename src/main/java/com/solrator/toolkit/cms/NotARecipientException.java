package com.solrator.toolkit.cms;

/**
 * Thrown by the CMS helpers when none of the recipients of a message is one whose key the user
 * or key source holds. It is the toolkit's not-a-recipient exception, raised from the CMS side.
 */
public class NotARecipientException extends com.solrator.toolkit.exceptions.NotARecipientException {

    public NotARecipientException() {
        super();
    }

    public NotARecipientException(String message) {
        super(message);
    }
}

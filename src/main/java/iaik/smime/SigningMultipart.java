/*
 * Builds a multipart of the given subtype and holds the signing preparer it was given.
 */
package iaik.smime;

import javax.mail.MessagingException;

class SigningMultipart extends SMimeMultipart
{
    private final SigningPreparer signingPreparer;

    public SigningMultipart(SigningPreparer preparer, String subType)
    {
        super(subType);
        this.signingPreparer = preparer;
    }

    /**
     * Updates the MIME headers of this multipart.
     *
     * @exception MessagingException
     */
    protected void updateHeaders() throws MessagingException
    {
        // Header updating is left entirely to SMimeMultipart; the preparer is not consulted here.
        super.updateHeaders();
    }
}

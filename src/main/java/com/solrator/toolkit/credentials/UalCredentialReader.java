/*
 * Wraps another credential reader and feeds it a password taken from a UAL stream instead of the
 * one the caller passes. The constructor extracts the password and closes the stream; login and
 * prepare then hand that password to the wrapped reader and ignore their own argument. Most other
 * methods forward to the wrapped reader. When extraction reports that an update is needed,
 * saveUpdatedPassword writes the password back to the default path.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;

/**
 * Reads the UAL file.
 */
final class UalCredentialReader extends AbstractCredentialReader {

    /**
     * The reader for this UAL-based credential store.
     */
    private AbstractCredentialReader delegate;

    /**
     * The user's password.
     */
    private SecureStringBuffer password;

    /**
     * The UAL file name; if not null, the password is written back to it.
     */
    private String updatePath;

    /**
     * Constructor.
     */
    UalCredentialReader( CredentialReader parent, InputStream is, String defaultPath ) throws UserFatalException, IOException {
        // The parent is checked before the stream is read.
        if( parent == null ) {
            throw new IllegalArgumentException( "The user's credential reader is required (cannot be null)" );
        }

        // The wrapped reader is whatever the parent's getVerifier returns; every forwarding method
        // below uses it.
        this.delegate = parent.getVerifier();

        // Read the UAL file
        ExtractedUALData extData;
        try {
            extData = UALUtil.extractPassword( is );
            password = extData.getPassword();
        } finally {
            // Closed in finally, so the stream is closed even when extraction throws.
            is.close();
        }

        // updatePath stays null when no update is needed, which makes saveUpdatedPassword do
        // nothing.
        if( extData.isUpdateRequired() ) {
            updatePath = defaultPath;
        }

    }

    @Override
    void saveUpdatedPassword() throws UserFatalException, FileNotFoundException {

        if( updatePath != null ) {
            // Opening the file this way replaces any existing content with the newly bound
            // password.
            FileOutputStream os = new FileOutputStream( updatePath );

            UALUtil.bind( password, os );

        }
    }

    /**
     * The pw argument is ignored in favour of the password from the UAL stream.
     */
    @Override
    void login( User user, SecureStringBuffer pw ) throws UserFatalException, CertificateException, com.solrator.toolkit.exceptions.UserBadPasswordException {
        // log in with the password from the UAL file
        delegate.login( user, password );
    }

    @Override
    CredentialReaderType getType() {
        return delegate.getType();
    }

    @Override
    User getUser() {
        return delegate.getUser();
    }

    @Override
    void prepare( User user, SecureStringBuffer pw ) throws UserBadPasswordException, CertificateException {
        // As with login, the caller's password is replaced by the one from the UAL stream.
        delegate.prepare( user, password );
    }

    @Override
    CredentialState getStatus() {
        return delegate.getStatus();
    }

    @Override
    SecureStringBuffer getPassword() {
        return delegate.getPassword();
    }

    @Override
    void storePassword( SecureStringBuffer passw ) {
        delegate.storePassword( passw );
    }

    @Override
    void clear() {
        // The wrapped reader is cleared first, then this reader's own state, and finally the UAL
        // password is wiped.
        if( delegate != null ) {
            delegate.clear();
        }
        super.clear();
        password.wipe();
    }

    /**
     * Returns true to indicate a UAL reader.
     */
    @Override
    boolean isUalReader() {
        return true;
    }

    @Override
    AbstractCredentialReader getWrapped() {
        return delegate;
    }

    /**
     * Delegates to the wrapped reader.
     */
    @Override
    final void checkKeys() throws UserKeyManagementException {
        delegate.checkKeys();
    }

}

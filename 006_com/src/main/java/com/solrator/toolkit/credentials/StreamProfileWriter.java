package com.solrator.toolkit.credentials;

import java.io.OutputStream;

/**
 *  <p> A class to create and write an Entrust profile to an
 *  <code>OutputStream</code>.
 *
 */

public final class StreamProfileWriter extends CredentialWriter {

    /**
     *  The default algorithm to use to protect the Entrust profile.
     */
    public static final String DEFAULT_PROTECTION_ALGORITHM = "pbeWithSHA1AndCAST5-CBC";

    /**
     *  The default hash count to use to protect the Entrust profile.
     */
    public static final int DEFAULT_HASH_COUNT = 10000;

    /**
     *  The minimum hash count to use to protect the Entrust profile.
     */
    public static final int MINIMUM_HASH_COUNT = 5000;

    /**
     *  <p> Create a default profile to stream to <code>outputStream</code>.
     *  <p>No protection algorithm and a hash count of 0 are passed on, so
     *  that the default protection settings apply.
     *
     *  @param outputStream  The <code>OutputStream</code> to stream the profile to.
     */
    public StreamProfileWriter(OutputStream outputStream)
    {
        // A null algorithm and a hash count of 0 are passed through unchanged. Any defaults are
        // applied by keyLengthFor and validateHashCount, not here.
        this(outputStream, null, 0);

    } // end constructor


    /**
     *  <p> Create a profile to stream to <code>outputStream</code> and encrypt
     *  using PKCS#12 algorithm <code>protectionAlgorithm</code>. The profile
     *  password is hashed <code>hashCount</code> times to produce the encryption
     *  key used.
     *
     *  @param outputStream The <code>OutputStream</code> to stream the profile to.
     *  @param protectionAlgorithm The identifier of the PKCS#12 protection algorithm
     *  to be used for profile encryption.
     *  @param hashCount The number of times to hash the password.
     *  @exception IllegalArgumentException One of the parameters was invalid.
     */
    public StreamProfileWriter(OutputStream outputStream, String protectionAlgorithm, int hashCount)
    {
        // Validate the parameters.
        if(outputStream == null){
            throw new IllegalArgumentException("'outputStream' cannot be null");
        }

        // Convert the protection algorithm into an integer identifier.
        int keyLength = EntrustProfileProtectionAlgorithms.keyLengthFor(protectionAlgorithm);

        // Ensure the hash count is valid.
        KeyLengthValidator.validateHashCount(hashCount, StreamProfileWriter.MINIMUM_HASH_COUNT);

        // create the profile sink
        this.credentialSink = new StreamProfileSink(outputStream, protectionAlgorithm, keyLength, hashCount);

    } // end constructor


    /**
     *  <p> Returns the name of this class.
     *
     *  @return this class's simple name.
     */

    public String getType()
    {
        return "StreamProfileWriter";
    } // end method getType

}

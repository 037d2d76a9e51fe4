/*
 * Fetches a user's roaming files from a roaming server and returns them decrypted. retrieveFiles
 * calls performLogin. Depending on the configuration, performLogin first reads the encrypted
 * profile and key info from a directory entry, or it asks the server to send every file. It then
 * runs a PAKE exchange to key the channel, receives the login response, unwraps the session key
 * from it, decrypts the profile and sends a confirmation. retrieveFiles then decrypts each file
 * with that session key and re-encodes it. The steps share state through instance fields, so calls
 * on one instance must not overlap.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.asn1.ASN1;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.CAST128ParameterSpec;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Retrieves the Entrust roaming files from the Entrust roaming server.
 */

public class RoamingFileRetriever {

    /**
     * Only stores its arguments; nothing is contacted until retrieveFiles.
     */
    public RoamingFileRetriever(String roamingUserId,
            RoamingConfiguration config) {
        this.roamingId = roamingUserId;
        this.configuration = config;
    }

    /**
     * This method retrieves the entrust files from the Roaming server based on
     * the configuration the object was created with.
     * 
     * @param roamingSecret
     *            This is the password associated with the Roaming ID specified.
     * @return The bytes of all of the Entrust files which were retrieved from
     *         the roaming server.
     */
    public EntrustFiles retrieveFiles(SecureStringBuffer roamingSecret)
            throws RoamingException, UserBadPasswordException {
        // A BadPaddingException from anywhere in the login is reported as a wrong password, and an
        // IOException as a server communication error. RoamingException and
        // UserBadPasswordException pass through unchanged.
        try {

            // A fresh collection, so readDirectoryEntry adds directory files to it rather than to
            // files left over from an earlier call.
            files = new EntrustFiles();
            performLogin(roamingSecret);

        } catch (BadPaddingException bpe) {
            throw new UserBadPasswordException("Could not retrieve roaming"
                    + " profile, most likely due to an incorrect password");
        } catch (IOException ioe) {
            throw new RoamingException("Error communicating with"
                    + " Roaming Server", ioe);
        } finally {
            // Runs on success and on failure, so the socket is closed and the PAKE state reset
            // before any decryption below. Decryption needs only sessionKey and wrapAlgorithm.
            if (channel != null) {
                channel.close();
            }
            if (pakeSession != null) {
                pakeSession.reset();
                pakeSession = null;
            }
        }

        if (files == null) {

            // No files were retrieved, so start with an empty collection.

            files = new EntrustFiles();
        } else {

            // Decrypt the retrieved roaming files.

            EntrustFiles tmpFiles = files;

            // tmpFiles keeps the ciphertexts while files is rebuilt with only the decrypted
            // entries. The profile is not in this list and is added separately below.
            files = new EntrustFiles();
            ObjectID[] fileNames = {
                    EntrustFileContentType.entrustRoamingCAPAB,
                    EntrustFileContentType.entrustRoamingPAB,
                    EntrustFileContentType.entrustRoamingRecipList,
                    EntrustFileContentType.entrustRoamingSLA,
                    EntrustFileContentType.entrustRoamingEOP};

            for (int i = 0; i < fileNames.length; i++) {
                // Each file has its own try, so a missing file or one that fails to decrypt,
                // including with bad padding, is dropped without affecting the others.
                try {
                    OCTET_STRING content = tmpFiles.getFile(fileNames[i]);

                    if (content != null) {
                        byte[] encBytes = content.getWholeValue();
                        byte[] decBytes = decryptFile(encBytes);

                        // Decrypted bytes are re-encoded from ISO-8859-1 to the platform default
                        // before being stored with REPLACE.
                        files.addFile(new EntrustFileDesc(fileNames[i],
                                EntrustFileOperation.REPLACE, new OCTET_STRING(
                                        toDefaultEncoding(decBytes))));
                    }
                } catch (Exception ignored) {
                    // Simply ignore exception
                }
            }
        }

        // Destroy sessionKey
        sessionKey.destroyCriticalData();
        // With the key data destroyed and the reference dropped, decryptFile cannot run on this
        // instance until another login calls initSessionKey.
        sessionKey = null;

        // Add the decrypted profile to the files.

        try {
            // encryptedProfile holds the plaintext profile decrypted in performLogin by now. If
            // building its entry throws CodingException, the profile is left out of the result.
            encryptedProfile = toDefaultEncoding(encryptedProfile);

            files.addFile(new EntrustFileDesc(
                    EntrustFileContentType.entrustRoamingProfile,
                    EntrustFileOperation.REPLACE, new OCTET_STRING(
                            encryptedProfile)));
        } catch (CodingException ce) {
            // Ignored
        }

        return files;
    }

    private void performLogin(SecureStringBuffer roamingSecret)
            throws BadPaddingException, IOException, RoamingException,
            UserBadPasswordException {

        // In directory mode the entry must be read before the login request, because
        // sendLoginRequest sends encInfo from it and the profile ciphertext is cached from it.
        if (!configuration.getFilesFromServer()) {

            /*
             * READ DIRECTORY ENTRY
             */
            JNDIDirectory directory = configuration.getDirectory();
            try {
                readDirectoryEntry(directory);
            } finally {
                // The directory is closed even when reading fails, and close errors are ignored.
                if (null != directory) {
                    try {
                        directory.close();
                    } catch (NamingException e) {
                    }
                }
            }
        }

        Socket socket = null;
        try {
            socket = new Socket(configuration.getRoamingServerIP(),
                    configuration.getRoamingServerPort());
            // A 60000 ms read timeout. A receive that blocks longer fails with an IOException,
            // which retrieveFiles reports as a communication error.
            socket.setSoTimeout(60000);
            channel = new EncryptedRoamingConnection(socket);
        } catch (IOException ioe) {
            // The socket is closed here only when the channel could not be built; otherwise the
            // channel owns it.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            throw new RoamingException("Failed to connect to the "
                    + "Roaming Server.", ioe);
        }

        // Must exist before sendLoginRequest, because buildLoginSecret uses it to make the public
        // value.
        pakeSession = new SpekeExchange();

        /*
         * OPERATION 1 : AUTHENTICATE
         */
        sendLoginRequest(roamingSecret);
        RoamingMessage message = channel.receiveMessage();
        RoamResponse pakeMsg;
        // At this step type 4 carries a RoamResponse describing a refusal, and type 2 carries the
        // server's PAKE value; any other type is rejected.
        if (message.getHeader().getMessageType() == 4) {

            /*
             * Decode PakeMessage
             */
            try {
                pakeMsg = new RoamResponse(message.getBody());
            } catch (CodingException e) {
                throw new RoamingException("Failed decoding PAKE response.", e);
            }

            RoamResult roamResult = pakeMsg.getResult();
            // Result code 6 is checked first, then error codes -1652 and -10176 mean no roaming
            // data exists for the id. Every type-4 branch throws.
            if (roamResult.getResultCode() == 6) {

                throw new RoamingException("The Roaming Server"
                        + " refused to allow the login because "
                        + "there have been too many failed login attempts");

            } else if (roamResult.getErrorCode().equalsIgnoreCase("-1652")
                    || roamResult.getErrorCode().equalsIgnoreCase("-10176")) {

                throw new RoamingException("The Roaming Server"
                        + " could not find roaming information"
                        + " for the roaming user id " + roamingId);

            } else {
                throw new RoamingException("Roaming Server could not "
                        + "complete the login: "
                        + roamResult.getResultMessage() + ", status code = "
                        + roamResult.getResultCode() + " error code = "
                        + roamResult.getErrorCode());

            }
        } else if (message.getHeader().getMessageType() != 2) {

            throw new RoamingException("Invalid response"
                    + " received from Roaming Server. Expected "
                    + "message type 2"
                    + ", but received "
                    + message.getHeader().getMessageType());
        }

        /*
         * Update the PAKE session with the server info
         */
        try {
            // Any failure here keeps only the cause's message, not the cause itself.
            pakeSession.agree(message.getBody(), configuration.getKeySize());
        } catch (Exception e) {
            throw new RoamingException("Failed PAKE update. " + e.getMessage());
        }
        // The client key matches the server's only if the secret used in the login request was
        // right.
        SecretKey key = pakeSession.createSecretKey(configuration.getKeyType());

        // Configure channel for secure transmission
        try {

            Cipher cipher = configuration.getKeyAlgorithm().getCipherInstance();
            // From here on the channel passes its messages through this cipher and key.
            channel.initCipher(cipher, key, configuration.getKeyAlgorithm()
                    .getAlgorithmParameters());
        } catch (NoSuchAlgorithmException nsae) {

            throw new RoamingException("Could not communicate with"
                    + " Roaming Server", nsae);
        }

        /*
         * WAIT FOR LOGIN RESPONSE
         */

        try {

            // Receive LoginResponse
            message = channel.receiveExpected(1, 4);
        } catch (RoamingException re) {

            if ((re.getCause() instanceof BadPaddingException)
                    || re.getCause() instanceof IllegalBlockSizeException) {
                throw new UserBadPasswordException("Could not retrieve files"
                        + " from Roaming Server due to a bad password");
            } else {
                throw re;
            }
        }

        try {
            // Also sets the response field, and throws if the server's result code is not 0.
            byte[] keyInfoBytes = decodePakeResponse(message.getBody());
            // In fact decodePakeResponse already set response
            // So if reaches here, response is set.

            byte[] encProfileByteArray;

            // In server mode the files come from the response and replace the collection; the
            // profile ciphertext is taken from them. In directory mode the ciphertext cached by
            // readDirectoryEntry is used.
            if (configuration.getFilesFromServer()) {

                // Now retrieving profileByteArray from server response
                files = new EntrustFiles();
                files.decode(response.getSequence());
                encProfileByteArray = files.getFile(
                        EntrustFileContentType.entrustRoamingProfile)
                        .getWholeValue();
            } else {
                // we know entrustRoamingProfile must come from Directory

                // And we previously cached it
                encProfileByteArray = encryptedProfile;
            }

            // The session key and wrapAlgorithm must be set before decryptFile can run.
            initSessionKey(keyInfoBytes);

            // Overwrites the ciphertext in encryptedProfile with the plaintext profile, which
            // retrieveFiles later adds to the result.
            encryptedProfile = decryptFile(encProfileByteArray);

            // Ok, decrypt fails ==> Incorrect roaming secret
        } catch (CodingException ce) {

            // A CodingException while parsing the response, the key info or the files is reported
            // as a wrong password.
            throw new UserBadPasswordException("Failed to decrypt profile, "
                    + "incorrect roaming session key.");

        }

        /*
         * OPERATION 2: SEND CONFIRMATION
         */
        try {
            
            // Sent only after the profile has been decrypted, so a failed decryption never reaches
            // the confirmation.
            sendLoginConfirmation();
        } catch (IOException ioe) {

            throw new RoamingException("Failed sending login confirmation.", ioe);
        }
    }

    private void sendLoginConfirmation() throws IOException, RoamingException {
        byte[] clientConfirmation;
        // The confirmation's content depends on the channel mode.
        int format = channel.getMode();

        if (format == RoamingConnection.MODE_ENCRYPTED) {
            // Uses the platform default charset.
            clientConfirmation = roamingId.getBytes();
        } else if (format == RoamingConnection.MODE_LEGACY) {
            clientConfirmation = DerCoder.encode(new BMPString(roamingId));
        } else { // Format UNKNOWN
            // Use serverConfirmation
            OCTET_STRING serverConfirmation = response.getTrailer();
            // In any other mode the server's trailer is echoed back, or an empty body is sent if
            // there is none.
            if (serverConfirmation == null) {
                clientConfirmation = new byte[0];
            } else {
                clientConfirmation = serverConfirmation.getWholeValue();
            }
        }

        // Operation 1, type 3, the same codes as the login request.
        channel.sendMessage(1, 3, clientConfirmation);
    }

    /**
     * The local response instance is set once if it successfully decodes the
     * bytes
     */
    private byte[] decodePakeResponse(byte[] pakeResponseBytes)
            throws RoamingException, IOException, CodingException {

        // Assigned before the result check, so the field is set even when this method throws.
        response = new RoamResponse(pakeResponseBytes);
        RoamResult roamResult = response.getResult();

        if (roamResult.getResultCode() != 0) {
            throw new RoamingException(roamResult.getResultMessage()
                    + " error code " + roamResult.getErrorCode());
        }

        // The data octets are the DER keyInfo that initSessionKey parses.
        return response.getData().getWholeValue();
    }

    private void initSessionKey(byte[] keyInfoBytes) throws RoamingException,
            CodingException {

        // keyInfo holds, in order: the content algorithm, the wrapped session key, a salt for key
        // derivation, and the wrap algorithm.
        SEQUENCE keyInfo = (SEQUENCE) DerCoder.decode(keyInfoBytes);
        AlgorithmID encAlg = new AlgorithmID(keyInfo.getComponentAt(0));
        OCTET_STRING sessionKey = (OCTET_STRING) keyInfo.getComponentAt(1);
        OCTET_STRING kdfSalt = (OCTET_STRING) keyInfo.getComponentAt(2);
        AlgorithmID wrapKeyAlg = new AlgorithmID(keyInfo.getComponentAt(3));

        // Any wrap algorithm other than this OID is rejected before its parameters are read.
        if (!wrapKeyAlg.getAlgorithm().getID().equals(
                "1.2.840.113533.7.66.11")) {

            throw new RoamingException("Invalid wrapKeyAlg: "
                    + wrapKeyAlg.toString() + " "
                    + wrapKeyAlg.getAlgorithm().getID() + ". "
                    + "CAST5MAC expected");
        }
        SEQUENCE keyWithMac = (SEQUENCE) wrapKeyAlg.getParameter();
        // Component 1 of the wrap parameters is the key size in bits.
        INTEGER keySize = (INTEGER) keyWithMac.getComponentAt(1);

        byte[] pwByteArray;

        pwByteArray = kdfSalt.getWholeValue();

        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput(pwByteArray);
        // The salt is the only input to the hasher. A key size of 128 asks for 128 / 8 = 16 bytes
        // of CAST5 key, and 2000 is passed to both calls.
        byte[] raw = hasher.getOutput(((BigInteger) keySize.getValue())
                .intValue() / 8, 2000);
        SecretKey cast5Key = new SecretKey(raw, "CAST5");

        // A second call yields the 8-byte parameter for the CBC spec.
        byte[] parameter = hasher.getOutput(8, 2000);
        CAST128ParameterSpec params = new CAST128ParameterSpec(128, parameter);

        byte[] decKeyArray;

        try {
            Cipher cast5 = Cipher.getInstance("CAST5/CBC/PKCS5Padding",
                    "Entrust");
            cast5.init(Cipher.DECRYPT_MODE, cast5Key, params);
            // Every failure, bad padding included, is wrapped in RoamingException, so a wrong key
            // here is not reported as BadPaddingException.
            decKeyArray = cast5.doFinal(sessionKey.getWholeValue());
        } catch (Exception e) {

            throw new RoamingException("Could not decode profile "
                    + "decryption key", e);
        }

        // SecretKey
        this.sessionKey = new SecretKey(decKeyArray, encAlg.getName());
        // cache
        wrapAlgorithm = encAlg;
    }

    /**
     * This method is used to decrypt a profile file, or another roaming file,
     * using the session key received from roaming server.
     * 
     * @throws RoamingException
     *             Fail to decrypt
     */
    private byte[] decryptFile(byte[] encFileByteArray)
            throws BadPaddingException, RoamingException {
        try {

            // Requires initSessionKey to have run; if it has not, the null wrapAlgorithm fails
            // inside this try and is reported as a RoamingException.
            Cipher unwrapCipher = wrapAlgorithm.getCipherInstance();
            unwrapCipher.init(Cipher.DECRYPT_MODE, sessionKey, wrapAlgorithm
                    .getAlgorithmParameters());
            byte[] fileContent = unwrapCipher.doFinal(encFileByteArray);

            return fileContent;
        } catch (BadPaddingException bpe) {
            // Rethrown as is so retrieveFiles can report it as a wrong password.
            throw bpe; // This is handled specially

        } catch (Exception e) {

            throw new RoamingException("Could not decrypt roaming file", e);
        }
    }

    private void sendLoginRequest(SecureStringBuffer roamingSecret)
            throws RoamingException, IOException {

        // loginSecret is the PAKE public value, not the password.
        ByteArray loginSecret = buildLoginSecret(roamingSecret);
        // Components in order: key algorithm, user info, public value, and the set of requested
        // file types.
        SEQUENCE loginAuthInfo = new SEQUENCE();

        // Components
        loginAuthInfo.addComponent(configuration.getKeyAlgorithm().toASN1Object());

        // userInfo
        ChoiceOfUserInfo chosenUser = new ChoiceOfUserInfo();

        try {
            // Directory mode names the user by the encInfo blob from the directory; server mode
            // names the user by the roaming id as a BMPString.
            if (!configuration.getFilesFromServer()) {
                chosenUser.decode(new OCTET_STRING(encInfo));
            } else {
                // well, we know the ID
                chosenUser.decode(new BMPString(roamingId));
            }
        } catch (CodingException ce) {

            throw new RoamingException("Failed creating roaming login request.",
                    ce);
        }
        loginAuthInfo.addComponent(chosenUser.toASN1Object());

        loginAuthInfo.addComponent(new OCTET_STRING(loginSecret.getArray()));
        // Directory mode requests no files (an empty SET); server mode requests six file types,
        // the profile included.
        if (!configuration.getFilesFromServer()) {

            // We do not ask for files from the server.
            loginAuthInfo.addComponent(new SET());
        } else {

            // Request all roaming files from the server.

            SET fileSet = new SET();
            fileSet.addComponent(EntrustFileContentType.entrustRoamingCAPAB);
            fileSet.addComponent(EntrustFileContentType.entrustRoamingEOP);
            fileSet.addComponent(EntrustFileContentType.entrustRoamingPAB);
            fileSet
                    .addComponent(EntrustFileContentType.entrustRoamingProfile);
            fileSet
                    .addComponent(EntrustFileContentType.entrustRoamingRecipList);
            fileSet.addComponent(EntrustFileContentType.entrustRoamingSLA);
            loginAuthInfo.addComponent(fileSet);

        }

        ASN1 asnInfo;
        try {
            // The DER encoding of this structure is the request body.
            asnInfo = new ASN1(loginAuthInfo);
        } catch (CodingException ce) {

            throw new RoamingException("Failed encoding loginAuthInfo. "
                    + ce.getMessage());
        }
        byte[] loginAuthInfoBytes = asnInfo.toByteArray();

        // Operation 1, type 3.
        channel.sendMessage(1, 3, loginAuthInfoBytes);
    }

    /**
     * Calls {@link SpekeExchange#deriveToken(String, SecureStringBuffer)}
     */
    private ByteArray buildLoginSecret(SecureStringBuffer roamingSecret)
            throws RoamingException {

        ByteArray loginSecret = null;
        // The token comes from the id and the secret, and the finally wipes it whether or not
        // generatePublicValue succeeds.
        loginSecret = SpekeExchange.deriveToken(roamingId, roamingSecret);

        try {
            return pakeSession.generatePublicValue(loginSecret);
        } finally {
            loginSecret.wipe();
        }
    }

    private void readDirectoryEntry(JNDIDirectory directory)
            throws RoamingException {
        // Fails at once when no directory is configured or it cannot be reached.
        if (directory == null || !directory.isAvailable()) {
            // could not connect to the directory
            throw new RoamingException("Could not connect to the Directory");
        }

        String dn = null;

        try {
            // The id is escaped so characters such as * cannot widen the search to other entries.
            NamingEnumeration enumeration = directory.Search(configuration
                    .getRoamSearchBase(), configuration.getRoamingIDField()
                    + "=" + escapeFilterValue(roamingId));

            if ((enumeration != null) && enumeration.hasMore()) {

                SearchResult sr = (SearchResult) enumeration.next();
                dn = sr.getNameInNamespace();
            }

            // Exactly one entry must match: none fails here, and a second result fails just below.
            if ((dn == null) || (dn.length() == 0)) {
                // could not search for the users DN
                throw new RoamingException(
                        "No Directory entry found for user with Roaming ID "
                                + roamingId);
            }

            // We enforce perfect matches.
            if (enumeration.hasMore())
                throw new RoamingException(
                        "Multiple entries found for user Roaming ID "
                                + roamingId);

        } catch (NamingException e) {
            throw new RoamingException(
                    "Failed to find Directory entry for user Roaming ID "
                            + roamingId, e);
        }

        byte[][] result;

        try {
            // encInfo must have exactly one value.
            result = directory.getAttr(dn, "entrustRoamFileEncInfo");
        } catch (NamingException ne) {

            throw new RoamingException(
                    "Error in searching for attribute entrustRoamFileEncInfo.",
                    ne);
        }

        if (result == null || result.length != 1) {
            // could not find the attribute
            throw new RoamingException("Failed to find attribute: "
                    + "entrustRoamFileEncInfo");
        }
        encInfo = result[0];

        byte[][] profileValues;
        try {
            // Read before the other files; its value count is checked after them.
            profileValues = directory.getAttr(dn, "entrustRoamingProfile");

            if (!configuration.getFilesFromServer()) {
                String[] attrNames = {"entrustRoamingCAPAB",
                        "entrustRoamingPAB",
                        "entrustRoamingRecipList",
                        "entrustRoamingSLA", "entrustRoamingEOP"};
                ObjectID[] objAttr = {
                        EntrustFileContentType.entrustRoamingCAPAB,
                        EntrustFileContentType.entrustRoamingPAB,
                        EntrustFileContentType.entrustRoamingRecipList,
                        EntrustFileContentType.entrustRoamingSLA,
                        EntrustFileContentType.entrustRoamingEOP};
                try {
                    // The catch is outside the loop, so any exception, for example an attribute
                    // with no values at val[0], skips that attribute and all later ones.
                    for (int i = 0; i < attrNames.length; i++) {

                        byte[][] val = directory.getAttr(dn, attrNames[i]);
                        // An absent attribute is skipped; for present ones only the first value is
                        // kept, and an empty or null value is skipped.
                        if (val == null) {
                            // attribute doesn't exist in the Directory
                            continue;
                        }

                        byte[] firstValue = val[0];
                        if ((firstValue != null) && (firstValue.length > 0)) {

                            // Created lazily; retrieveFiles normally creates it before this runs.
                            if (files == null) {
                                files = new EntrustFiles();
                            }

                            files.addFile(new EntrustFileDesc(objAttr[i],
                                    EntrustFileOperation.REPLACE,
                                    new OCTET_STRING(firstValue)));
                        }
                    }
                    // to prevent crash if failed to search for attributes
                } catch (Exception ee) {
                    // And we shall ignore it, leaving these files out.
                }
            }
        } catch (NamingException ne) {
            throw new RoamingException(
                    "Error in searching for attribute entrustRoamingProfile", ne);
        }
        // The profile attribute must hold exactly one value.
        if (profileValues == null || profileValues.length != 1) {
            // could not find the attribute
            throw new RoamingException(
                    "Error in searching for attribute entrustRoamingProfile: "
                            + "Attribute contains no values or more than 1 value");
        }
        // The profile ciphertext is cached for performLogin to decrypt once the session key is
        // known.
        encryptedProfile = profileValues[0];
    }

    /**
     * Escapes the characters that are special in an LDAP search filter value.
     */
    private static String escapeFilterValue(String value) {
        // Null is returned unchanged.
        if (value == null) {
            return null;
        }
        // Each LDAP filter special character becomes a backslash and two hex digits; for example
        // a(b)* becomes a\28b\29\2a.
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Private method which converts a byte array containing data in an unknown
     * encoding into a byte array of data in the default encoding
     */
    private static byte[] toDefaultEncoding(byte[] byteArray)
            throws RoamingException {

        try {
            // Each byte maps to one char of the same value and is then encoded with the platform
            // charset. With a UTF-8 default, byte 0xE9 becomes the two bytes 0xC3 0xA9; with an
            // ISO-8859-1 default the bytes are unchanged.
            return new String(byteArray, Util.ISO8859_1).getBytes();
        } catch (UnsupportedEncodingException e) {
            throw new RoamingException("Failed to convert ISO8859-1 "
                    + "encoded bytes to bytes in default encoding.", e);
        }
    }

    /**
     * Selects directory or server mode and supplies the server address, the key parameters and the
     * directory.
     */
    private RoamingConfiguration configuration;

    // RoamingID
    private String roamingId;
    /**
     * Holds ciphertexts during login, then is replaced by the decrypted set that retrieveFiles
     * returns.
     */
    private EntrustFiles files;
    /**
     * Set in performLogin and closed, but not cleared, by retrieveFiles.
     */
    private EncryptedRoamingConnection channel;
    /**
     * Set by decodePakeResponse; read for the server's files and for the confirmation trailer.
     */
    private RoamResponse response;
    /**
     * Holds the profile ciphertext, then the plaintext after login, then the default-encoding
     * bytes.
     */
    private byte[] encryptedProfile;
    /**
     * The directory's encInfo value, sent as user info in directory mode.
     */
    private byte[] encInfo;

    // ////////////////////////////////////////////////////////////////
    // The following are initialized in performLogin()
    private SecretKey sessionKey;
    /**
     * The algorithm decryptFile uses, set by initSessionKey.
     */
    private AlgorithmID wrapAlgorithm;
    /**
     * Created per login and reset to null in retrieveFiles' finally.
     */
    private SpekeExchange pakeSession;
}

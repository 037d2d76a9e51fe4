package com.solrator.toolkit.credentials;

import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.utils.Util;

class ContainerNameUtil {

    private static TraceLog log = TraceLogFactory.getInstance()
            .getTraceLogInstance(
                    "com.solrator.toolkit.credentials.r",
                    "ContainerNameUtil");

    /**
     * 12 random bytes give 96 bits in generateUniqueId.
     */
    public static int UNIQUEID_LEN = 12;

    /**
     * Escaped for regular-expression use such as String.split, where a bare '|' means alternation.
     * The builders in this class join with a literal "|" instead.
     */
    public static String CONTAINER_NAME_FORMAT_SEPARATOR = "\\|";

    /** Generates 96 bits of high entropy random data for a unique container
     * name or useful name.
     *
     * @return
     *   String containing a randomly generated ID.
     */
    protected static String generateUniqueId() {
        byte[] buf = new byte[UNIQUEID_LEN];
        Entrust.getDefaultSecureRandomInstance().nextBytes(buf); // Generate 96 bits of randomness
        String id = Util.toString(buf,""); // Transform it into a string
        return id;
    }

    /** Method composes a container name string using version
     * 1 of the Entrust MSCAPI naming convention.
     *
     * @param formatId
     *   Optional format identifier.
     * @param keyUsage
     *   Type of key usage.
     * @param stream
     *   The stream of the key container.
     * @param uniqueId
     *   The unique identifier to apply.
     * @return
     *   String composed of given parameters for use in Entrust MSCAPI naming
     *   convention.
     */
    protected static String generateV1ContainerNameString(String formatId,
                                                          String keyUsage,
                                                          int stream,
                                                          String uniqueId) {

        // A null format identifier becomes "2"; any other value, including an empty string, is
        // used as given.
        if (formatId == null) {
            // If no ID is specified for the format identifier, then use the
            // default value.
            formatId = "2";
        }

        // The match is exact and case-sensitive: only "verification" gets "80", and every other
        // value, including "both" and "encryption", gets "20". A null keyUsage throws
        // NullPointerException.
        String keyTypeHexIdentifier = keyUsage.equals(
                "verification") ? "80" : "20";

        // Example: null formatId, "verification", stream 1, uniqueId "AB" gives "2|80|1|AB".
        String containerName = formatId
                             + "|"
                             + keyTypeHexIdentifier
                             + "|"
                             + stream
                             + "|"
                             + uniqueId;

        return containerName;
    }

    /** Method composes a container name string using version
     * 1 of the Entrust MSCAPI naming convention.
     *
     * @param formatId
     *   Optional format identifier.
     * @param keyUsage
     *   Type of key usage.
     * @param stream
     *   The stream of the key container.
     * @param uniqueId
     *   The unique identifier to apply.
     * @return
     *   String composed of given parameters for use in Entrust MSCAPI naming
     *   convention.
     */
    protected static String generateV1ContainerNameString(String formatId,
                                                          String keyUsage,
                                                          Integer stream,
                                                          String uniqueId) {

        // A null stream is written as 0.
        return generateV1ContainerNameString(
                formatId,
                keyUsage,
                (stream != null ? stream.intValue() : 0),
                uniqueId);
    }

    /** Method composes a container name string using version
     * 2 of the Entrust MSCAPI naming convention.
     *
     * @param certTypeId
     *   ID of the PKI Certificate Type.
     * @param certDefnId
     *   ID of the PKI Certificate Definition.
     * @param stream
     *   The stream of the key container.
     * @param uniqueId
     *   The unique identifier to apply.
     * @return
     *   String composed of given parameters for use in Entrust MSCAPI naming
     *   convention.
     */
    protected static String generateV2ContainerNameString(int certTypeId,
                                                          int certDefnId,
                                                          int stream,
                                                          String uniqueId) {
        String formatId = "4";

        // Example: 3, 7, 0, "AB" gives "4|3|7|0|AB". This is the same layout
        // EntrustV2ContainerName parses and prints.
        String containerName = formatId
                             + "|"
                             + certTypeId
                             + "|"
                             + certDefnId
                             + "|"
                             + stream
                             + "|"
                             + uniqueId;

        return containerName;
    }

    /** Method composes a container name string using version
     * 2 of the Entrust MSCAPI naming convention.
     *
     * @param certTypeId
     *   ID of the PKI Certificate Type.
     * @param certDefnId
     *   ID of the PKI Certificate Definition.
     * @param stream
     *   The stream of the key container.
     * @param uniqueId
     *   The unique identifier to apply.
     * @return
     *   String composed of given parameters for use in Entrust MSCAPI naming
     *   convention.
     */
    protected static String generateV2ContainerNameString(int certTypeId,
                                                          int certDefnId,
                                                          Integer stream,
                                                          String uniqueId) {

        // A null stream is written as 0.
        return generateV2ContainerNameString(
                certTypeId,
                certDefnId,
                (stream != null ? stream.intValue() : 0),
                uniqueId);
    }

    /** Method for generating a container name for a key pair.
     *
     * @param credentialState
     *   Credential state of profile being processed.
     * @param certDefnInfo
     *   Cert definition being processed.
     * @return
     *   String of generated container name.
     */
    protected static String generateKeyContainerName(
                                    CredentialState credentialState,
                                    CertDefinitionInfo certDefnInfo) {

        // The unique id is taken from the identity info of the credential state.
        return generateKeyContainerName(
                credentialState,
                certDefnInfo,
                credentialState.getOptions().getOption("UniqueId"));
    }

    /** Method for generating a container name for a key pair.
     *
     * @param credentialState
     *   Credential state of profile being processed.
     * @param certDefnInfo
     *   Cert definition being processed.
     * @param uniqueId
     *   The unique identifier to apply, as part of the container name.
     * @return
     *   String of generated container name.
     */
    protected static String generateKeyContainerName(
                                    CredentialState credentialState,
                                    CertDefinitionInfo certDefnInfo,
                                    String uniqueId) {

        String containerName;

        // V1 key type from the usage bits. Null gives "both". Any bit in 0x1c together with bit 1
        // gives "both", 0x1c bits alone give "encryption", and anything else gives "verification".
        // For example 0x05 gives "both" and 0x02 gives "verification".
        if (credentialState.usesV1ContainerNames()) {
            // Generates a V1 Container Name string.
            Integer keyUsage = certDefnInfo.getKeyUsageBits();
            String keyType;
            if (keyUsage == null) {
                keyType = "both";
            } else if (((keyUsage.intValue() & 0x1c) != 0) &&
                       ((keyUsage.intValue() & 1) != 0)) {
                keyType = "both";
            } else if ((keyUsage.intValue() & 0x1c) != 0) {
                keyType = "encryption";
            } else if ((keyUsage.intValue() & 1) != 0) {
                keyType = "verification";
            } else {
                keyType = "verification";
            }
            containerName = generateV1ContainerNameString(
                    null,
                    keyType,
                    certDefnInfo.getStream(),
                    uniqueId);

            // The trace string is built only when finest tracing is enabled.
            if (log.isFinestTraceEnabled()) {
                log.trace("Generated V1 key container name (Format|KeyUsage|Stream|UniqueId): "
                        + containerName + " (Where, KeyUsage=" + keyType
                        + ", CertDefnName=" + certDefnInfo.getCertDefnName()
                        + ")");
            }

        } else {
            // Generates a V2 Container Name string.
            containerName = generateV2ContainerNameString(
                    certDefnInfo.getCertTypeId().intValue(),
                    certDefnInfo.getCertDefnId().intValue(),
                    certDefnInfo.getStream(),
                    uniqueId);

            if (log.isFinestTraceEnabled()) {
                log.trace("Generated V2 key container name (Format|CertTypeId|CertDefnId|Stream|UniqueId): "
                        + containerName);
            }
        }

        return containerName;
    }
}

package com.solrator.toolkit.credentials;

import java.util.StringTokenizer;

final class EntrustV2ContainerName extends CapiContainerName {

    /**
     * Produces "4|certTypeId|certDefnId|stream|uniqueId"; for example 3, 7, 0, "AB12" gives "4|3|7|0|AB12". The arguments are
     * not checked, so a negative id makes a name that the parsing constructor rejects.
     */
    static String formatV2Name(int certTypeId, int certDefnId, int stream, String uniqueId) {
        return "4" + "|" + certTypeId
                + "|" + certDefnId
                + "|" + stream
                + "|" + uniqueId;
    }

    /**
     * Private members used for parsing and retaining the parsed values of all
     * fields contained within this Entrust V2 format container name.
     */
    private int certTypeId;

    private int certDefnId;

    private int stream;

    private String uniqueId;

    /**
     * Creates a CapiContainerName object that represents an Entrust V2 MSCAPI
     * format container name, according to the specified formatted string.
     * 
     * @param formattedLabel
     *            Name of MSCAPI container, in the Entrust V2 format.
     * @throws ContainerNameException
     *             If the specified label does not consist of five fields, or
     *             does not begin with the MagicNumber '4', or the CertTypeId,
     *             CertDefinition or Stream field is negative, or the UniqueId
     *             field is null or empty.
     */
    EntrustV2ContainerName(String formattedLabel)
            throws ContainerNameException2 {
        // Tokenize the fields, keeping the '|' separators as tokens
        StringTokenizer fieldTokenizer = new StringTokenizer(formattedLabel,
                "|", true);

        try {
            // Separators are returned as tokens, so five fields give 9 tokens (5 fields plus 4
            // separators). Adjacent separators yield no empty token, so a name with an empty field
            // has too few tokens and fails here.
            if (fieldTokenizer.countTokens() != 9) {
                throw ContainerNameException2.INSTANCE;
            }
            String token;

            /* Get the Magic Number field */
            token = fieldTokenizer.nextToken();
            if (!token.equals("4")) {
                throw ContainerNameException2.INSTANCE;
            }

            /* Get the CertTypeId field */
            fieldTokenizer.nextToken();
            token = fieldTokenizer.nextToken();

            // A non-numeric field makes Integer.parseInt throw NumberFormatException, which is
            // caught below and reported as a ContainerNameException. Leading zeros are accepted.
            certTypeId = Integer.parseInt(token);

            if (certTypeId < 0) {
                throw ContainerNameException2.INSTANCE;
            }

            /* Get the CertDefinitionId field */
            fieldTokenizer.nextToken();
            token = fieldTokenizer.nextToken();
            certDefnId = Integer.parseInt(token);

            if (certDefnId < 0) {
                throw ContainerNameException2.INSTANCE;
            }

            /* Get the Stream field */
            fieldTokenizer.nextToken();
            token = fieldTokenizer.nextToken();
            stream = Integer.parseInt(token);

            if (stream < 0) {
                throw ContainerNameException2.INSTANCE;
            }

            /* Get the unique identifier field */
            fieldTokenizer.nextToken();
            // The unique id is kept verbatim. Because of the token count it is the last token and
            // contains no '|'.
            uniqueId = fieldTokenizer.nextToken();
            if ((uniqueId == null) || (uniqueId.length() <= 0)) {
                throw ContainerNameException2.INSTANCE;
            }

        } catch (NumberFormatException nfe) {
            /*
             * The container name format is incorrect, and is most likely a
             * user-defined container.
             */
            throw ContainerNameException2.INSTANCE;
        }
    }

    /**
     * Returns a String representation of this Container Name.
     * 
     * @return this Container Name in its string format.
     */
    public String toString() {
        // Uses the same layout as formatV2Name, so a parsed name prints back the same, except
        // numeric fields are normalised (for example "007" becomes "7").
        return "4" + "|" + certTypeId
                + "|" + certDefnId
                + "|" + stream
                + "|" + uniqueId;
    }

    /**
     * Determines if this Container Name identifies the same user as the
     * specified container name, by comparing their unique identifiers.
     * 
     * @param c
     *            The container name to be compared.
     * @return true if both are Entrust V2 container names with the same
     *         unique identifier.
     */
    public boolean belongsToSameIdentity(ContainerName c) {
        if (c instanceof EntrustV2ContainerName) {
            System.out.println("Compare: " + c.toString() + " With: " + toString());
            EntrustV2ContainerName ev2 = (EntrustV2ContainerName) c;
            // Only the unique ids are compared; cert type, cert definition and stream are ignored.
            // A name in any other format never matches.
            return uniqueId.equals(ev2.uniqueId);
        }
        return false;
    }

    /**
     * Returns the format of this Container Name.
     */
    @Override
    Identity.Format getIdentityFormat() {
        return Identity.Format.ENTRUST_V2;
    }

    /**
     * Retrieves the CertTypeId field of this Container Name.
     * 
     * @return the CertTypeId field of this Container Name.
     */
    int getCertTypeId() {
        return certTypeId;
    }

    /**
     * Retrieves the CertDefnID field of this Container Name.
     * 
     * @return the CertDefnID field of this Container Name.
     */
    int getCertDefnId() {
        return certDefnId;
    }

    /**
     * Retrieves the Stream field of this Container Name.
     * 
     * @return the Stream field of this Container Name.
     */
    int getStream() {
        return stream;
    }

    /**
     * Retrieves the UniqueId field of this Container Name.
     * 
     * @return the UniqueId field of this Container Name.
     */
    String getUniqueId() {
        return uniqueId;
    }
}

/*
 * Parses keychain container name strings into typed objects and compares them to decide whether
 * two containers belong to one user. getContainerName picks a parser from the first character: '4'
 * goes to V2ContainerId, and '1' or '2' goes to V1ContainerId. Any string that either parser
 * rejects, or any exception while reading it, becomes a NonEntrustContainerName. Both parsers
 * split the name on '|' and check each field in turn, throwing the shared
 * ContainerNameFormatException at the first bad one. isSameIdentity parses a second name the same
 * way and hands both objects to belongsToSameIdentity, where each subclass compares only against
 * its own kind.
 */
package com.solrator.toolkit.credentials;

import java.util.StringTokenizer;

/*
 * The legacy representation of a Keychain container name.
 */
public abstract class KeychainContainerName extends ContainerName {

    KeychainContainerName() {}

    /**
     * Returns null when the first character is anything other than '1', '2' or '4', as for
     * "3|20|5|abc". An empty string fails at charAt(0) and lands in the catch, so it yields a
     * NonEntrustContainerName holding the same string.
     */
    public static KeychainContainerName getContainerName(String keyChainContainerName) {
        try {
            KeychainContainerName ccn = null;
            if (keyChainContainerName.charAt(0) == '4') {
                ccn = new V2ContainerId(keyChainContainerName);
            } else {
                if ((keyChainContainerName.charAt(0) == '1') || (keyChainContainerName.charAt(0) == '2')) {
                    ccn = new V1ContainerId(keyChainContainerName);
                }
            }
            return ccn;
        } catch (Exception ex) {
            // Catches ContainerNameFormatException and also NumberFormatException from a
            // non-numeric number field, so a malformed V1 or V2 name is kept as a non-Entrust name
            // rather than rejected.
            return new NonEntrustContainerName(keyChainContainerName);
        }
    }

    abstract Identity.Format getIdentityFormat();

    /**
     * If the other string parses to null, the instanceof checks in the V1 and V2
     * belongsToSameIdentity return false.
     */
    boolean isSameIdentity(String containerName) {
        return this.belongsToSameIdentity(KeychainContainerName.getContainerName(containerName));
    }

    public static final class V1ContainerId extends KeychainContainerName {

        /*
         * formatId indicates the format of the container: "1" or "2"
         */
        private String formatId;

        /*
         * typeId indicates the mechanism used to protect the stored key(s):
         * "20" or "80"
         */
        private String typeId;

        /*
         * keyId is an identifier for a package of keys
         */
        private int keyId;

        /*
         * entrustId is a unique identifier for the user to whom the keys belong
         */
        private String entrustId;

        static String generateContainerName(String formatId, String typeId, int keyId, String entrustId) {
            return r.generateV1ContainerNameString(formatId, typeId, keyId, entrustId);
        }

        V1ContainerId(String keyChainContainerName) throws ContainerNameFormatException {

            // The tokenizer returns each '|' as a token of its own, so a valid name has seven
            // tokens: four fields and three separators, as in "1|20|5|abc". The tokenizer never
            // returns empty tokens, so an empty field only changes how many '|' tokens appear.
            StringTokenizer st = new StringTokenizer(keyChainContainerName, "|", true);

            if (st.countTokens() != 7) {
                throw ContainerNameFormatException.INSTANCE;
            }

            formatId = st.nextToken();
            if (!formatId.equals("1") && !formatId.equals("2")) {
                throw ContainerNameFormatException.INSTANCE;
            }

            // Skips the separator token between fields; the same is done before each later field.
            st.nextToken();
            typeId = st.nextToken();
            if (!"20".equals(typeId) && !"80".equals(typeId)) {
                throw ContainerNameFormatException.INSTANCE;
            }

            st.nextToken();
            // Integer.parseInt accepts a leading '-', so "-1" parses and needs the range check
            // below.
            keyId = Integer.parseInt(st.nextToken());
            if (keyId < 0) {
                throw ContainerNameFormatException.INSTANCE;
            }

            st.nextToken();
            entrustId = st.nextToken();
            if ((entrustId == null) || (entrustId.length() <= 0)) {
                throw ContainerNameFormatException.INSTANCE;
            }

        }

        @Override
        public boolean belongsToSameIdentity(ContainerName other) {
            if (other instanceof V1ContainerId) {
                V1ContainerId otherContainerId = (V1ContainerId) other;
                // Only format and user identifier are compared, so "1|20|3|abc" and "1|80|9|abc"
                // match while "2|20|3|abc" does not.
                return formatId.equals(otherContainerId.formatId) && entrustId.equals(otherContainerId.entrustId);
            }
            return false;
        }

        @Override
        Identity.Format getIdentityFormat() {
            return Identity.Format.ENTRUST_V1;
        }

        public String getFormatId() {
            return formatId;
        }

        public String getTypeId() {
            return typeId;
        }

        boolean isMacType() {
            return "80".equals(typeId);
        }

        public int getKeyId() {
            return keyId;
        }

        public String getEntrustId() {
            return entrustId;
        }

    }

    public static final class V2ContainerId extends KeychainContainerName {

        /*
         * typeId indicates the mechanism used to protect the stored key(s)
         */
        private int typeId;

        /*
         * subtypeId further qualifies the protection mechanism given by typeId
         */
        private int subtypeId;

        /*
         * keyId is an identifier for a package of keys
         */
        private int keyId;

        /*
         * entrustId is a unique identifier for the user to whom the keys belong
         */
        private String entrustId;

        static String generateContainerName(int typeId, int subtypeId, int keyId, String entrustId) {
            return r.generateV2ContainerNameString(typeId, subtypeId, keyId, entrustId);
        }

        V2ContainerId(String keyChainContainerName) throws ContainerNameFormatException {

            StringTokenizer st = new StringTokenizer(keyChainContainerName, "|", true);

            // Nine tokens means five fields plus four separators, for example "4|1|0|7|abc"; the
            // format field must be exactly "4".
            if (st.countTokens() != 9) {
                throw ContainerNameFormatException.INSTANCE;
            }

            String formatId = st.nextToken();
            if (!formatId.equals("4")) {
                throw ContainerNameFormatException.INSTANCE;
            }

            st.nextToken();
            typeId = Integer.parseInt(st.nextToken());
            if (typeId < 0) {
                throw ContainerNameFormatException.INSTANCE;
            }

            st.nextToken();
            subtypeId = Integer.parseInt(st.nextToken());
            if (subtypeId < 0) {
                throw ContainerNameFormatException.INSTANCE;
            }

            st.nextToken();
            keyId = Integer.parseInt(st.nextToken());
            if (keyId < 0) {
                throw ContainerNameFormatException.INSTANCE;
            }

            st.nextToken();
            entrustId = st.nextToken();
            if ((entrustId == null) || (entrustId.length() <= 0)) {
                throw ContainerNameFormatException.INSTANCE;
            }

        }

        @Override
        public boolean belongsToSameIdentity(ContainerName other) {
            if (other instanceof V2ContainerId) {
                V2ContainerId otherContainerId = (V2ContainerId) other;
                // Only the user identifier is compared; type, subtype and key identifier are
                // ignored.
                return entrustId.equals(otherContainerId.entrustId);
            }
            return false;
        }

        @Override
        Identity.Format getIdentityFormat() {
            return Identity.Format.ENTRUST_V2;
        }

        public int getTypeId() {
            return typeId;
        }

        public int getSubtypeId() {
            return subtypeId;
        }

        public int getKeyId() {
            return keyId;
        }

        public String getEntrustId() {
            return entrustId;
        }

    }
}

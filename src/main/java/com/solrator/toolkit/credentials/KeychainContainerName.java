/*
 * Parses keychain container name strings into version 1 or version 2 ids made of '|'-separated
 * fields, and compares those ids by identity. getContainerName chooses the parser from the first
 * character. matches parses a raw name that way and then compares it with this id through
 * belongsToSameIdentity. Each parser walks a StringTokenizer that returns the delimiters as
 * tokens, so fields and separators alternate, and the token count is checked first.
 */
package com.solrator.toolkit.credentials;

import java.util.StringTokenizer;

public abstract class KeychainContainerName extends ContainerName
{
    KeychainContainerName() { }

    /**
     * A leading '4' selects V2, and a leading '1' or '2' selects V1; any other first character
     * returns null. Any exception, including parse failures and an empty string (where charAt(0)
     * throws), yields a FallbackContainerName wrapping the raw string.
     */
    public static KeychainContainerName getContainerName( final String containerName)
    {
        KeychainContainerName contName = null;
        try
        {
            // Check if version 2 Id
            if(containerName.charAt(0) == '4')
            {
                contName = new KeychainContainerName.V2ContainerId( containerName);
            }
            else if(containerName.charAt(0) == '1' || containerName.charAt(0) == '2')
            {
                // Check if version 1 Id
                contName = new KeychainContainerName.V1ContainerId( containerName);
            }

        }
        catch( final Exception e )
        {
            // Exception is irrelevant; it is not a properly formed keychain container name
            contName = new FallbackContainerName( containerName );
        }

        return contName;
    }

    /**
     * If the string parses to the other version, to a fallback or to null, the instanceof check in
     * belongsToSameIdentity fails and the result is false.
     */
    @Override
    boolean matches( final String containerName)
    {
        return belongsToSameIdentity( getContainerName( containerName) );
    }

    abstract Identity.Format getFormat();

    /**
     * Version 2 id of the form 4|type|subtype|key|identity; for example, 4|3|0|7|abc gives type 3,
     * subtype 0, key 7 and identity abc.
     */
    public static final class V2ContainerId extends KeychainContainerName
    {
        /**
         * Builds a V2 name string from its parts through ContainerNameUtil; the result is not
         * parsed or checked here.
         */
        static String generateV2Name( final int certificateType,final int subject,final int qualityOfCertificate,final String uniqueIdentifier)
        {
            return ContainerNameUtil.generateV2ContainerNameString( certificateType, subject, qualityOfCertificate, uniqueIdentifier);
        }

        /**
         * Five fields plus four delimiters make nine tokens. Any other count, a first field other
         * than 4, a negative number or an empty identity throws the shared ContainerNameException2
         * instance. A non-numeric number field throws NumberFormatException from parseInt instead.
         */
        V2ContainerId( final String containerName) throws ContainerNameException2
        {
            String token;

            StringTokenizer st = new StringTokenizer( containerName, "|", true);

            // Verify field count
            if( st.countTokens() != 9)
            {
                throw ContainerNameException2.INSTANCE;
            }

            // Verify format identifier
            token = st.nextToken();
            if( !token.equals( "4"))
            {
                throw ContainerNameException2.INSTANCE;
            }

            // Skip delimiter
            token = st.nextToken();

            // Get and verify type id
            token = st.nextToken();
            // parseInt accepts a leading minus sign, so this separate check is what rejects values
            // such as -1.
            typeId = Integer.parseInt( token);
            if( typeId < 0)
            {
                throw ContainerNameException2.INSTANCE;
            }

            // Skip delimiter
            token = st.nextToken();

            // Get and verify subtype id
            token = st.nextToken();
            subtypeId = Integer.parseInt( token);
            if( subtypeId < 0)
            {
                throw ContainerNameException2.INSTANCE;
            }

            // Skip delimiter
            token = st.nextToken();

            // Get and verify key id
            token = st.nextToken();
            keyId = Integer.parseInt( token);
            if( keyId < 0)
            {
                throw ContainerNameException2.INSTANCE;
            }

            // Skip delimiter
            token = st.nextToken();

            // Get and verify the identity id
            entrustId = st.nextToken();
            if( entrustId == null || entrustId.length() <= 0)
            {
                throw ContainerNameException2.INSTANCE;
            }
        }

        /**
         * Only the identity field is compared and the type, subtype and key ids are ignored, so
         * 4|3|0|7|abc and 4|1|2|9|abc match, while a name of any other kind never does.
         */
        @Override
        public boolean belongsToSameIdentity( final ContainerName containerObj)
        {
            boolean sameIdentity = false;
            if( containerObj instanceof KeychainContainerName.V2ContainerId)
            {
                KeychainContainerName.V2ContainerId containerId = (KeychainContainerName.V2ContainerId) containerObj;
                sameIdentity = entrustId.equals( containerId.entrustId);
            }

            return sameIdentity;
        }

        @Override
        Identity.Format getFormat()
        {
            return Identity.Format.ENTRUST_V2;
        }

        public int getTypeId()
        {
            return typeId;
        }

        public int getSubtypeId()
        {
            return subtypeId;
        }

        public int getKeyId()
        {
            return keyId;
        }

        public String getEntrustId()
        {
            return entrustId;
        }

        private int typeId;
        private int subtypeId;
        private int keyId;
        private String entrustId;
    }

    /**
     * Version 1 id of the form format|type|key|identity, with format 1 or 2 and type 20 or 80; for
     * example, 1|80|5|xyz.
     */
    public static final class V1ContainerId extends KeychainContainerName
    {
        /**
         * Builds a V1 name string through ContainerNameUtil without checking the result.
         */
        static String generateV1Name( final String formatId,
                                      final String certificateType,
                                      final int certificateDefinition,
                                      final String uniqueIdentifier)
        {
            return ContainerNameUtil.generateV1ContainerNameString( formatId, certificateType, certificateDefinition, uniqueIdentifier);
        }

        /**
         * Four fields plus three delimiters give seven tokens. The same rejection rules as V2
         * apply, except that format and type are checked against fixed strings rather than parsed.
         */
        V1ContainerId( final String containerName) throws ContainerNameException2
        {
            String token;
            java.util.StringTokenizer st = new java.util.StringTokenizer( containerName, "|", true);

            // Verify field count
            if( st.countTokens() != 7)
            {
                throw ContainerNameException2.INSTANCE;
            }

            // Verify format id
            token = st.nextToken();
            if( !token.equals( "1") && !token.equals( "2"))
            {
                throw ContainerNameException2.INSTANCE;
            }
            formatId= token;

            // Skip delimiter
            token = st.nextToken();

            // Get and verify certificate type
            token = st.nextToken();
            if( !"20".equals( token) && !"80".equals( token))
            {
                throw ContainerNameException2.INSTANCE;
            }
            typeId = token;

            // Skip delimiter
            token = st.nextToken();

            // Get and verify key id
            token = st.nextToken();
            keyId = Integer.parseInt( token);
            if( keyId < 0)
            {
                throw ContainerNameException2.INSTANCE;
            }

            // Skip delimiter
            token = st.nextToken();

            // Get and verify the identity id
            entrustId = st.nextToken();
            if( entrustId == null || entrustId.length() <= 0)
            {
                throw ContainerNameException2.INSTANCE;
            }
        }

        /**
         * So 1|80|5|xyz and 2|80|5|xyz differ, while 1|20|3|xyz matches 1|80|5|xyz.
         */
        @Override
        public boolean belongsToSameIdentity( final ContainerName containerObj)
        {
            // Both format id and entrust id are taken into account
            boolean sameIdentity = false;
            if( containerObj instanceof KeychainContainerName.V1ContainerId)
            {
                KeychainContainerName.V1ContainerId containerId = (KeychainContainerName.V1ContainerId) containerObj;
                sameIdentity = this.formatId.equals( containerId.formatId) && this.entrustId.equals( containerId.entrustId);
            }

            return sameIdentity;
        }

        @Override
        Identity.Format getFormat()
        {
            return Identity.Format.ENTRUST_V1;
        }

        public String getFormatId()
        {
            return formatId;
        }

        public String getTypeId()
        {
            return typeId;
        }

        /**
         * True only for type 80; 20 is the only other type the constructor accepts.
         */
        boolean isKeyTypeDefault()
        {
            return "80".equals( typeId);
        }

        public int getKeyId()
        {
            return keyId;
        }

        public String getEntrustId()
        {
            return entrustId;
        }

        private String formatId;
        private String typeId;
        private int keyId;
        private String entrustId;
    }
}

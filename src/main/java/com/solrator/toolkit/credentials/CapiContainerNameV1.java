package com.solrator.toolkit.credentials;

import java.util.StringTokenizer;

/**
 * Pipe-delimited container name specialised for version 1 of the new scheme.
 */
final class CapiContainerNameV1 extends CapiContainerName
{
    // version field ("1" or "2")
    private String version;

    // key usage ("80" for verification, "20" otherwise)
    // stored as hex string for ease
    private String usage;

    // key index
    private int index;

    // identifier string associated with this identity
    private String identifier;

    /**
     * Static utility method to encode a new CapiContainerNameV1 from the given parts.
     */
    static String encode( String givenVersion, String keyUsage, int index, String identifier )
    {
		// A null version defaults to "2". Any usage other than "verification" becomes "20".
		// keyUsage must not be null.
		String version = givenVersion == null ? "2" : givenVersion;
		String usageField = keyUsage.equals("verification") ? "80" : "20";

		// encode(null, "verification", 3, "abc") gives "2|80|3|abc", which the constructor parses
		// back.
		return version + "|" + usageField + "|" + index + "|" + identifier;
    }

    CapiContainerNameV1( String name ) throws CachedSilentException
    {
        // Seven tokens means four fields and three delimiters. An empty field ("2||3|abc") or a
        // '|' inside the identifier changes the count and is rejected.
        StringTokenizer tokens = new StringTokenizer( name, "|", true );
        if ( tokens.countTokens() != 7 )
        {
            throw CachedSilentException.instance;
        }

        version = tokens.nextToken();

        if ( !version.equals("1") && !version.equals("2") )
        {
            throw CachedSilentException.instance;
        }

        tokens.nextToken();

        usage = tokens.nextToken();

        if ( !"20".equals( usage ) && !"80".equals( usage ) )
        {
            throw CachedSilentException.instance;
        }

        tokens.nextToken();

        // A non-numeric index throws NumberFormatException rather than CachedSilentException.
        index = Integer.parseInt( tokens.nextToken() );

        if ( index < 0 )
        {
            throw CachedSilentException.instance;
        }

        tokens.nextToken();

        identifier = tokens.nextToken();

        // identifier cannot be null or zero-length
        if ( identifier == null || identifier.length() <= 0 )
        {
            throw CachedSilentException.instance;
        }
    }

    @Override
    public boolean belongsToSameIdentity( ContainerName that )
    {
        if ( that instanceof CapiContainerNameV1 )
        {
            CapiContainerNameV1 name = (CapiContainerNameV1) that;

            // Usage and index are ignored, so the verification key and the other keys of one
            // identity match.
            return ( this.version.equals( name.version ) ) &&
		           ( this.identifier.equals( name.identifier ));
        }

        return false;
    }

    @Override
    public String toString()
    {
        // Leaves out usage and index, so this output has three tokens and cannot be passed back to
        // the constructor.
        return version + "|" + identifier;
    }

    @Override
    Identity.Format getIdentityFormat()
    {
        return Identity.Format.ENTRUST_V1;
    }

    String getVersion()
    {
        return version;
    }

    String getUsage()
    {
        return usage;
    }

    boolean isVerification()
    {
        return "80".equals( usage );
    }

    int getIndex()
    {
        return index;
    }

    String getIdentifier()
    {
        return identifier;
    }
}

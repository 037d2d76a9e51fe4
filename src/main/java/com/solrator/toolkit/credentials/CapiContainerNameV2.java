/*
 * Parses and builds pipe-separated names laid out as version|major|minor|patch|identifier, where
 * version must be "4" and the three numbers must be non-negative. encode and toString produce the
 * same layout, so encode(1, 2, 3, "abc") gives "4|1|2|3|abc", which the constructor accepts.
 * Identity comparison looks only at the identifier.
 */
package com.solrator.toolkit.credentials;

import java.util.StringTokenizer;

/**
 * Pipe-delimited container name specialised for version 2 of the new scheme.
 */
final class CapiContainerNameV2 extends CapiContainerName
{
    private int major;
    private int minor;
    private int patch;

    // identifier string associated with this identity
    private String identifier;

    /**
     * Static utility method to encode the given parts.
     */
    static String encode( int major, int minor, int patch, String identifier )
    {
		// Fixed version tag; the constructor accepts no other value in the first field.
		String version = "4";
		return version + "|" + major + "|" + minor + "|" + patch + "|" + identifier;
    }

    CapiContainerNameV2( String name ) throws CachedSilentException
    {
        StringTokenizer tokens = new StringTokenizer( name, "|", true );
        // Nine tokens means five fields and four pipes; an identifier containing a pipe, as in
        // "4|1|2|3|a|b", gives eleven tokens and is rejected.
        if ( tokens.countTokens() != 9 )
        {
            throw CachedSilentException.instance;
        }

        String version = tokens.nextToken();

        if ( !version.equals("4" ) )
        {
            throw CachedSilentException.instance;
        }

        tokens.nextToken();

        // A non-numeric field makes Integer.parseInt throw NumberFormatException rather than the
        // silent exception; a leading minus parses and is then rejected below.
        major = Integer.parseInt( tokens.nextToken() );

        if ( major < 0 )
        {
            throw CachedSilentException.instance;
        }

        tokens.nextToken();

        minor = Integer.parseInt( tokens.nextToken() );

        if ( minor < 0 )
        {
            throw CachedSilentException.instance;
        }

        tokens.nextToken();

        patch = Integer.parseInt( tokens.nextToken() );

        if ( patch < 0 )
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
    public String toString()
    {
        return "4" + "|" + major + "|" + minor + "|" + patch + "|" + identifier;
    }

    @Override
    public boolean belongsToSameIdentity( ContainerName that )
    {
        if ( that instanceof CapiContainerNameV2 )
        {
            System.out.println("Compare: "+ that.toString() + " With: " + this.toString());
            CapiContainerNameV2 name = (CapiContainerNameV2) that;

            // Major, minor and patch are ignored, so "4|1|0|0|abc" and "4|2|5|1|abc" count as the
            // same identity.
            return this.identifier.equals( name.identifier );
        }

        return false;
    }

    @Override
    Identity.Format getIdentityFormat()
    {
        return Identity.Format.ENTRUST_V2;
    }

    int getMajor()
    {
        return major;
    }

    int getMinor()
    {
        return minor;
    }

    int getPatch()
    {
        return patch;
    }

    String getIdentifier()
    {
        return identifier;
    }
}

/*
 * Parses a colon-separated name of exactly three non-empty fields (host, path and alias). Two such
 * names count as one identity when the host matches ignoring case and the path matches exactly;
 * the alias plays no part.
 */
package com.solrator.toolkit.credentials;

import java.util.StringTokenizer;

/**
 * Colon-delimited container name specialised for the original triplet scheme.
 */
final class CapiContainerNameTriple extends CapiContainerName
{
    private String host;
    private String path;
    private String alias;

    CapiContainerNameTriple( String name ) throws CachedSilentException
    {
        StringTokenizer tokens = new StringTokenizer( name, ":", true );
        // Delimiters come back as tokens, so a valid name yields five: field, colon, field, colon,
        // field. "a::b:c" yields six and is rejected.
        if ( tokens.countTokens() != 5 )
        {
            throw CachedSilentException.instance;
        }

        host = tokens.nextToken();
        tokens.nextToken();

        path = tokens.nextToken();
        tokens.nextToken();

        alias = tokens.nextToken();

        // An empty leading or trailing field surfaces as a colon token, e.g. "::b:c" sets host to
        // ":".
        if ( host.equals(":") || path.equals(":") || alias.equals(":") )
        {
            throw CachedSilentException.instance;
        }
    }

    @Override
    public boolean belongsToSameIdentity( ContainerName that )
    {
        if ( that instanceof CapiContainerNameTriple )
        {
            CapiContainerNameTriple name = (CapiContainerNameTriple) that;

            return ( this.host.equalsIgnoreCase( name.host ) ) &&
		           ( this.path.equals( name.path ));
        }

        return false;
    }

    @Override
    Identity.Format getIdentityFormat()
    {
        return Identity.Format.ENTRUST_LEGACY;
    }
}

/*
 * Wraps an arbitrary string without parsing or validation; toString returns it unchanged, and two
 * such names share an identity only when their strings are equal, case-sensitively.
 */
package com.solrator.toolkit.credentials;

/**
 * Container name which is simply set to the given string
 */
final class CapiContainerNameValue extends CapiContainerName
{
    private String value;

    CapiContainerNameValue( String name )
    {
        this.value = name;
    }

    @Override
    public boolean belongsToSameIdentity( ContainerName that )
    {
        // Names of any other subclass never match, even with identical text.
        if ( that instanceof CapiContainerNameValue )
        {
            CapiContainerNameValue name = (CapiContainerNameValue) that;

            return this.value.equals( name.value );
        }

        return false;
    }

    @Override
    public String toString()
    {
        return this.value;
    }

    @Override
    Identity.Format getIdentityFormat()
    {
        return Identity.Format.NON_ENTRUST;
    }
}

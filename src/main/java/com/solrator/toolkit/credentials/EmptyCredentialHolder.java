/*
 * Declares a package-private class with no members at all.
 */
package com.solrator.toolkit.credentials;

class EmptyCredentialHolder
{
}

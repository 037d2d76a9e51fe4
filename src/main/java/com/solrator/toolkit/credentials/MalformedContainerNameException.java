package com.solrator.toolkit.credentials;

/**
 * Thrown internally when a container name is malformed.
 */
class MalformedContainerNameException extends Exception
{
   // A shared instance of this exception
   static final MalformedContainerNameException INSTANCE = new MalformedContainerNameException();
}

package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.PrivilegedExceptionAction;

/** 
 * <br>
 * <b>***** Implementation for internal toolkit use only. *****</b>
 */
class ImplInstantiator implements PrivilegedExceptionAction
{
    /**
     * Only the class name is stored. Loading and instantiation are deferred to run, so they happen
     * inside a privileged block.
     */
    final String implClassName;

    ImplInstantiator(String cls) 
        throws IllegalAccessException, InstantiationException, ClassNotFoundException 
    {
        implClassName = cls;
    }

    public DigitalSignatureImpl run() throws Exception 
    {
        // The class needs an accessible no-argument constructor, and it must be a
        // DigitalSignatureImpl or a ClassCastException follows.
        return (DigitalSignatureImpl)(Class.forName(implClassName).newInstance());
    }
}

package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.PrivilegedExceptionAction;

/** 
 * <br>
 * <b>***** Implementation for internal toolkit use only. *****</b>
 */
public class ImplInstantiator implements PrivilegedExceptionAction
{
    /**
     * Only the class name is stored. Loading and instantiation are deferred to run, so they happen
     * inside a privileged block.
     */
    final String implClassName;

    public ImplInstantiator(String cls) 
        throws IllegalAccessException, InstantiationException, ClassNotFoundException 
    {
        implClassName = cls;
    }

    public DigitalSignatureImpl run() throws Exception 
    {
        // The class needs a no-argument constructor, and it must be a DigitalSignatureImpl or a
        // ClassCastException follows. The implementations are package-private classes of the
        // rsa, dsa and ec packages, so the constructor is made accessible first.
        java.lang.reflect.Constructor ctor = Class.forName(implClassName).getDeclaredConstructor();
        ctor.setAccessible(true);
        return (DigitalSignatureImpl)ctor.newInstance();
    }
}

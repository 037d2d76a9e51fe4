package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.PrivilegedExceptionAction;

/**
 * PrivilegedExceptionAction that instantiates a DigitalSignatureImpl from its
 * class name.
 */
class DigitalSignatureImplAction implements PrivilegedExceptionAction {
    /**
     * The name of the DigitalSignatureImpl class.
     */
    final String implClassName;

    DigitalSignatureImplAction(String implClassName) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        this.implClassName = implClassName;
    }

    /**
     * @return The instantiated DigitalSignatureImpl subclass.
     */
    public DigitalSignatureImpl run() throws Exception {
        // Class.forName uses this class's loader, and newInstance needs an accessible no-argument
        // constructor.
        Class objectClass = Class.forName(implClassName);
        // A loaded class that is not a DigitalSignatureImpl fails here with ClassCastException.
        return (DigitalSignatureImpl)objectClass.newInstance();
    }
}

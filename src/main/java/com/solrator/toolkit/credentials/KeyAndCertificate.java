package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

// Holds a certificate together with its private key.
final class  KeyAndCertificate 
{
    X509Certificate certificate;
    PrivateKey privateKey ;
    /**
     * Only code holding a ConstructorAccessToken can create instances.
     */
    KeyAndCertificate(ConstructorAccessToken part){
        this();
    }
    private KeyAndCertificate(){
    }
}

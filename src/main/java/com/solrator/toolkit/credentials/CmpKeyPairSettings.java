package com.solrator.toolkit.credentials;

/**
 * The key pair choices of a PKIX-CMP credential request.
 */
interface CmpKeyPairSettings {

    /**
     * Whether only the version 1 key pairs (a signing and an encryption key pair) are requested,
     * whatever certificate types the CA knows.
     */
    void setForceV1KeyPair(boolean force);
}

package com.solrator.toolkit.credentials;

/**
 * What a PKIX-CMP signature is made for; named in the trace and error messages of the signing
 * and verifying code.
 */
enum ProofType {
    MESSAGE_PROTECTION("message protection"),
    PROOF_OF_POSSESSION("proof of possession"),
    PROOF_OF_RA("proof of RA");

    private final String text;

    ProofType(String text) {
        this.text = text;
    }

    public String toString() {
        return text;
    }
}

package com.solrator.toolkit.x509.policies;

/**
 * Base type of a policy certificate wrapper.
 */
public abstract class PolicyCert {}

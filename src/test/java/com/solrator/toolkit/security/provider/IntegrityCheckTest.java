package com.solrator.toolkit.security.provider;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntegrityCheckTest {

    /** The check runs for real on this unsigned build and refuses it. */
    @Test
    void unsignedBuildIsRefused() {
        SecurityException e = assertThrows(SecurityException.class, SelfIntegrityChecker::checkIntegrity);
        assertTrue(e.getMessage().startsWith("Self-Integrity Check FAILED"), e.getMessage());
    }
}

package com.solrator.toolkit.security.provider;

import java.lang.reflect.Field;

/**
 * Tests begin behind the provider's self-integrity check: the build under test is not signed, so
 * this marks the check as already done (test code only), then installs the providers as a caller
 * would.
 */
public final class IntegrityCheckedForTests {

    private IntegrityCheckedForTests() {
    }

    public static synchronized void installProviders() {
        try {
            Field checked = Initializer.class.getDeclaredField("integrityChecked");
            checked.setAccessible(true);
            checked.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Initializer.getInstance().setProviders();
    }
}

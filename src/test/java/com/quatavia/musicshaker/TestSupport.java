package com.quatavia.musicshaker;

import java.lang.reflect.Field;

/** Shared test code: the app keeps some singletons in static fields, which outlive a test. */
public class TestSupport {

    /** Clears a static field so that the next getInstance() builds on the current test's app. */
    public static void clearStatic(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // The field is static, so the target object is null, and the value is cleared to null.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of passing silently.
            throw new AssertionError(e);
        }
    }
}

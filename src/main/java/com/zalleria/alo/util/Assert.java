package com.zalleria.alo.util;

/**
 * Checks of conditions that must hold; a failed one throws AssertionError.
 */
public class Assert {

    public static void isFalse(boolean condition) {
        if (condition) {
            throw new AssertionError("Expected condition to be false");
        }
    }

    public static void notNull(Object object) {
        if (object == null) {
            throw new AssertionError("Expected value to be non-null");
        }
    }

    public static void fail(String message) {
        throw new AssertionError(message);
    }
}

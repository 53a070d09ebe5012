/*
 * Static null check that throws NullPointerException with the caller's message; the class cannot
 * be instantiated.
 */
package com.zalleria.alo.ui.view;

final class Preconditions {

    static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    private Preconditions() {
        throw new AssertionError("No instances.");
    }
}

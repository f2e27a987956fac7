package com.welvavex.empower;

/**
 * Common utility methods for use by classes in this package
 */
// package-private
class Util {

    /**
     * Throws IllegalArgumentException, not NullPointerException as java.util.Objects does.
     */
    static <T> void requireNonNull(T obj, String errMsg) {
        if (obj == null) {
            throw new IllegalArgumentException(errMsg);
        }
    }

    static <T> void requireNonNull(T obj) {
        Util.requireNonNull(obj, "Parameter is null!");
    }

}

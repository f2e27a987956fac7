package com.welvavex.empower.abstractmsp;

/**
 * This class provides utility functions that are used throughout the library.
 */
/* package */class Util {

    static <T> void requireNonNull(T obj, String msg) {
        if (obj == null) {
            // IllegalArgumentException is thrown rather than NullPointerException, so callers see
            // null as a bad argument.
            throw new IllegalArgumentException(msg);
        }
    }

    static <T> void requireNonNull(T obj) {
        if (null == obj) {
            throw new IllegalArgumentException();
        }
    }
}

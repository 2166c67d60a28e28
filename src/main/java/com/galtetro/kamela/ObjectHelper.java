/*
 * A static helper for comparing two values when either may be null.
 */
package com.galtetro.kamela;

class ObjectHelper {
    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}

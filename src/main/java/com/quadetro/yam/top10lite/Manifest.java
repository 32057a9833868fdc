/*
 * Exposes one permission name as a compile-time string constant, grouped under a nested class.
 */
package com.quadetro.yam.top10lite;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.quadetro.yam.testapp.permission.C2D_MESSAGE";
    }
}

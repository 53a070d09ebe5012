/*
 * Exposes one permission name string as a constant nested under a permission class.
 */
package com.zalleria.alo;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.zalleria.alo.permission.C2D_MESSAGE";
    }
}

package com.elvetec.magini.de;

/**
 * Permission name prefixed with the app package, so the name is unique to this app.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.elvetec.magini.de.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.dam.indonesia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dam.indonesia.permission.C2D_MESSAGE";
    }
}

/*
 * Declares the app-specific C2D_MESSAGE permission name as a string constant for code to
 * reference.
 */
package com.lanvavio.anderlechtkiosk.androidapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lanvavio.anderlechtkiosk.androidapp.permission.C2D_MESSAGE";
    }
}

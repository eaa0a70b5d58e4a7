/*
 * Holds the app's push-message permission name as a string constant.
 */
package it.mivivia.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.mivivia.app.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package be.solleren.utracer3;

public final class Manifest {
    public static final class permission {
        // GCM
        public static final String C2D_MESSAGE = "be.solleren.utracer3.permission.C2D_MESSAGE";
    }
}

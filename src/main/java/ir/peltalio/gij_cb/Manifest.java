/*
 * Holds the app's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package ir.peltalio.gij_cb;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "ir.peltalio.gij_cb.permission.C2D_MESSAGE";
    }

}

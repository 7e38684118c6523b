/*
 * Exposes a single permission name constant, C2D_MESSAGE, scoped to this app's package.
 */
package it.dorriza.home_rc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "it.dorriza.home_rc.permission.C2D_MESSAGE";
    }
}

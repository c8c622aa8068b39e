/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package grocery.shopping.list.capitan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "grocery.shopping.list.capitan.permission.C2D_MESSAGE";
    }
}

/*
 * Reports whether every given permission is granted, returning false at the first one that is not.
 * With no permissions passed, it returns true.
 */
package grocery.shopping.list.capitan.backend.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsUtils {

    private PermissionsUtils() {
    }

    public static boolean checkSelfPermissions(Context context, String ... permissions) {
        for(String permission : permissions){
            int res = context.checkCallingOrSelfPermission(permission);
            if(res != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }

        return true;
    }
}

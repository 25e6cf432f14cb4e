/*
 * Tells whether a package is installed by asking the PackageManager for its info, treating
 * NameNotFoundException as absent.
 */
package com.share.share;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
    /**
     * 判断App是否已安装
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

/*
 * Fixed app folder under the shared external storage root, computed once.
 */
package com.lanrinex.longshot;

import android.os.Environment;

public class AppPaths {
    final public static String appDir =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/longshot";
}

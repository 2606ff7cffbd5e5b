/*
 * Static helpers for saving and cleaning up bitmaps, measuring screen and system bar sizes,
 * requesting storage permission, checking the auto-scroll accessibility service, and looking up
 * MediaStore URIs. Saved images go either to the directory set in the settings or to a folder
 * under AppPaths.appDir, get a timestamp-based name that never replaces an existing file, and are
 * then announced to the media scanner. Temporary images live in the app's private files directory
 * and are removed by clearTempDir. Helpers that fail on I/O log the error and return null or false
 * instead of throwing.
 */
package com.lanrinex.longshot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanrinex.longshot.captureScreenshots.AutoScrollService;
import com.lanrinex.longshot.settings.SettingsPrefs;
import com.stk.longshot.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Random;

public class AppUtils {

    /**
     * With inJustDecodeBounds set, decodeFile reads only the header: the returned options carry
     * outWidth, outHeight and outMimeType, and no pixel memory is allocated.
     */
    public static BitmapFactory.Options decodeBounds(String bitmapFilePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapFilePath, options);
        return options;
    }

    /**
     * The rotation is about the origin, and createBitmap fits the output to the rotated bounds, so
     * 90 or 270 degrees swaps width and height.
     */
    public static Bitmap rotateBitmap(int rotate, Bitmap bitmap) {
        // With no rotation the caller gets back the same instance, so it must not recycle the
        // input when the angle may be 0.
        if (rotate != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotate);
            return Bitmap.createBitmap(bitmap,  0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, false);
        }
        return bitmap;
    }

    public static String saveImage(Context context, Bitmap bitmap,
                             String subDirName) {
        File dir;

        // A null subDirName means save to the user-chosen directory from the settings; otherwise
        // the file goes into a named subfolder of the app folder.
        if (subDirName == null) {
            dir = new File(SettingsPrefs.getDirectory(
                    PreferenceManager.getDefaultSharedPreferences(context)));
        } else {
            File appDir = new File(AppPaths.appDir);
            dir = new File(AppPaths.appDir + "/" + subDirName);
            // mkdir creates only one level, so the app folder has to exist before its subfolder
            // can be created below.
            if (!appDir.exists()) {
                appDir.mkdir();
            }
        }

        if (!dir.exists()) {
            dir.mkdir();
        }
        String format = SettingsPrefs.getFormat(
                PreferenceManager.getDefaultSharedPreferences(context));
        // Has one-second resolution, so two saves within the same second clash, and the loop below
        // resolves that.
        String filename = buildTimestampFileName();

        // prohibit overwriting an existing file
        while (new File(dir, filename + "." + format).exists()) {
            // Each retry appends one random digit before the extension, so "name.png" becomes
            // "name-4.png". The loop repeats until the name is free.
            filename += String.valueOf("-" + new Random().nextInt(10));
        }

        File file = new File(dir, filename + "." + format);
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            // Any format other than "JPEG" (in any letter case) is written as PNG. The quality
            // from the settings applies to JPEG, while PNG stays lossless.
            bitmap.compress(format.equalsIgnoreCase("JPEG") ?
                    Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                    SettingsPrefs.getQuality(PreferenceManager.getDefaultSharedPreferences(context)), fOut);
            fOut.flush();
        } catch (IOException e) {
            // A failed write returns null without scanning, so callers must treat null as "nothing
            // saved".
            Log.e("saveImage", e.toString());
            return null;
        }
        //add file to mediaStore
        Log.i("saveImage", "path:" + file.getPath());
        // The broadcast makes the new file appear in gallery apps without waiting for a full media
        // scan.
        scanMediaFile(context, file);
        return file.getAbsolutePath();
    }

    /**
     * Asks the media scanner to index this single file through the scan-file broadcast intent.
     */
    public static void scanMediaFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    /**
     * Parts are not zero-padded and the month is shifted by one because Calendar months start at
     * 0. For example, month index 2, minute 5 and second 7 give "...-3-..._...-5-7".
     */
    private static String buildTimestampFileName() {
        Calendar now = Calendar.getInstance();
        return String.valueOf(now.get(Calendar.YEAR)) + "-" +
                String.valueOf(now.get(Calendar.MONTH) + 1) + "-" +
                String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "_" +
                String.valueOf(now.get(Calendar.HOUR_OF_DAY)) + "-" +
                String.valueOf(now.get(Calendar.MINUTE)) + "-" +
                String.valueOf(now.get(Calendar.SECOND));
    }

    /**
     * Empties the screenshot and temp folders under the app folder, then asks the media scanner to
     * refresh those paths so deleted files drop out of the gallery.
     */
    public static boolean deleteTemporaryImages(Context context) {
        File screenshotFile = new File(AppPaths.appDir, "longshot_screenshot");
        File tempImageFile = new File(AppPaths.appDir, "longshot_temp");
        boolean success1 = true;
        boolean success2 = true;

        if (screenshotFile.exists() && screenshotFile.isDirectory()) {
            String[] deleteScreenshotList = screenshotFile.list();
            String[] pathList = new String[deleteScreenshotList.length];
            for (int i = 0; i < deleteScreenshotList.length; i++) {
                // Each delete overwrites the flag, and the loop stops at the first failure. So the
                // flag ends up false only if a delete failed, and the remaining files in that
                // folder are left in place.
                success1 = new File(screenshotFile, deleteScreenshotList[i]).delete();
                pathList[i] = AppPaths.appDir + "/longshot_screenshot/" +
                        deleteScreenshotList[i];
                Log.i("deleteScreenshotList " + i, pathList[i]);
                if (!success1) {
                    break;
                }
            }
            MediaScannerConnection.scanFile(context, pathList, null, null);

        }
        if (tempImageFile.exists() && tempImageFile.isDirectory()) {
            String[] deleteTempList = tempImageFile.list();
            String[] pathList = new String[deleteTempList.length];
            for (int j = 0; j < deleteTempList.length; j++) {
                success2 = new File(tempImageFile, deleteTempList[j]).delete();
                pathList[j] = AppPaths.appDir + "/longshot_temp/" +
                        deleteTempList[j];
                Log.i("deleteTempList "+ j, pathList[j]);
                if (!success2) {
                    break;
                }
            }
            MediaScannerConnection.scanFile(context, pathList, null, null);
        }
        // A missing folder leaves its flag true, so the result is true when both folders are
        // absent.
        if (success1 && success2) {
            Log.i("deleteImageTemporary", "delete success");
            return true;
        } else {
            Log.e("deleteImageTemporary", "delete failed");
            return false;
        }
    }

    /**
     * Writes to the app-private files directory instead of external storage, always as
     * full-quality PNG. It returns null if the folder can't be created or the write fails.
     */
    public static String saveTempImage(Context context, Bitmap bitmap) {
        File dir = new File(context.getFilesDir().getAbsolutePath() + "/longshot_temp");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The millisecond timestamp plus a random 0–998 suffix makes a clash unlikely, but no
        // existence check is made here.
        String filename = String.valueOf(System.currentTimeMillis() + "_"
                + String.valueOf(new Random().nextInt(999))) + ".png";

        File file = new File(dir, filename);
        try (FileOutputStream fOut = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
        } catch (IOException e) {
            Log.e("saveImage", e.toString());
            return null;
        }
        //add file to mediaStore
        Log.i("saveImage", "path:" + file.getPath());
        scanMediaFile(context, file);
        return file.getAbsolutePath();
    }

    /**
     * Deletes only the direct children of the private temp folder and ignores each delete's
     * result.
     */
    public static void clearTempDir(Context context) {
        File appDir = new File(context.getFilesDir().getAbsolutePath() + "/longshot_temp");
        if (appDir.exists() && appDir.isDirectory()) {
            File[] files = appDir.listFiles();
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * The top of the window's visible frame is the status bar height when the window sits below
     * the bar.
     */
    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        Rect rectangle = new Rect();

        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        statusBarHeight = rectangle.top;


        // A top of 0 happens when the window covers the bar (for example in full screen), so the
        // height is read from the system's own dimension resources instead.
        if (statusBarHeight == 0) {

            try {
                // The first try reads the resource id from the internal dimen class through
                // reflection. Any failure is only printed, and the result stays 0.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = activity.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The public identifier lookup runs whatever the reflection step did, and when it
            // finds the resource its value wins.
            int resourceId = activity.getResources().
                    getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }

            window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        }
        return statusBarHeight;
    }

    public static int dpToPx(int dp, Context context) {
        // The density factor keeps its fraction and the product is truncated. At 240 dpi the
        // factor is 240 / 160 = 1.5, so 10 dp gives 15 px.
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /** Height of the soft navigation bar, or 0 if there is none. */
    public static int getNavigationBarHeight(Context context) {
        // The usable size leaves out the system decorations, while the real size covers the whole
        // panel. For example, real height 1920 and usable height 1794 give 126.
        Point appUsableSize = getDisplaySize(context);
        Point realScreenSize = getRealDisplaySize(context);

        // Only the vertical difference is used, so a bar that only narrows the usable width gives
        // 0.
        return realScreenSize.y > appUsableSize.y ?
                new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y).y : 0;
    }

    public static Point getDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Returns the full panel size. On API levels below 14, or if reflection fails, it stays (0,
     * 0), which makes getNavigationBarHeight return 0.
     */
    public static Point getRealDisplaySize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point realSize = new Point();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(realSize);
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                realSize.x = (Integer) Display.class.getMethod("getRawWidth")
                        .invoke(display);
                realSize.y = (Integer) Display.class.getMethod("getRawHeight")
                        .invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
        return realSize;
    }

    /**
     * Shows a rationale dialog before asking again when the system says one is due, and otherwise
     * asks directly. Both paths use the same request code, which the activity's result callback
     * must match.
     */
    public static void requestStoragePermission(final Activity activity) {
        // Before Marshmallow the permission is granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        // Check if permission is already granted
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.dialog_title_storage_permission_request)
                    .setMessage(R.string.dialog_message_storage_permission_request)
                    .setPositiveButton(android.R.string.ok, new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Prompt the user once explanation has been shown
                            ActivityCompat
                                    .requestPermissions(activity,
                                            new String[]{Manifest.permission
                                                    .WRITE_EXTERNAL_STORAGE},
                                            1989);
                        }
                    })
                    .show();
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat
                    .requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1989);
        }
    }

    public static boolean isSdkAtLeast(int apiLevel) {
        return (Build.VERSION.SDK_INT >= apiLevel);
    }

    /**
     * Checks that accessibility is on globally and that this app's auto-scroll service appears in
     * the enabled-services list.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        // The enabled-services setting holds entries of the form "package/fully.qualified.Class",
        // so the same form is built here for comparison.
        String service = context.getPackageName() + "/" + AutoScrollService.class.getCanonicalName();
        int accessibilityEnabled = 0;

        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("accessibility svc", "Error: not found accessibility settings: " + e.getMessage());
            Toast.makeText(context, R.string.accessibility_not_available, Toast.LENGTH_LONG).show();
            // If the setting is missing, the user sees a toast and -2 is logged;
            // accessibilityEnabled stays 0, so the method goes on to return false.
            AnalyticsLogger.logAutoScrollFailed(context, -2);
        }

        // The setting is a colon-separated list, for example "a/x.S:b/y.T", and each entry is
        // compared case-insensitively with this service.
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Log.i("accessibility svc", "accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.e("accessibility check", "***ACCESSIBILITY IS DISABLED***");
        }


        return false;
    }

    /**
     * Finds the MediaStore row whose DATA column equals the path and returns its content URI. If
     * no row exists it inserts one, and if the query itself returns null it falls back to parsing
     * the raw path.
     */
    public static Uri getMediaUri(Context context, String path) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");

        String[] projection = new String[] {MediaStore.Images.ImageColumns._ID};
        Cursor cursor = contentResolver.query(uri, projection,
                MediaStore.MediaColumns.DATA + " = ?", new String[] {path}, null);
        if (null == cursor) {
            return Uri.parse(path);
        }
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            String extension = getFileExtension(path) == null ? "*" : getFileExtension(path);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/" +
                    extension);
            return context.getContentResolver().insert(uri, values);
        }
        // Appends the row's _ID to the Files URI, giving a content URI for that one item.
        Uri newUri = ContentUris.withAppendedId(uri,
                cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
        cursor.close();
        return newUri;
    }

    /**
     * Returns the text after the last dot, in lower case, for example "shot.JPG" gives "jpg". It
     * returns null for a null path or one with no dot.
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf( "." );
        if( dot != -1 ) {
            return path.substring( dot + 1 ).toLowerCase();
        }
        return null;
    }
}

// AppUtils.saveImage: which folder, which format, no overwriting, and a path that opens.
package com.lanrinex.longshot;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lanrinex.longshot.settings.SettingsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private static File save(Context context, Bitmap picture, String sub, File folder, String name) {
        String path = AppUtils.saveImage(context, picture, sub);
        File file = new File(path);
        assertEquals(folder, file.getParentFile());
        assertTrue(path, file.isAbsolute() && file.getName().matches("[\\d_-]+\\." + name));
        var o = new BitmapFactory.Options();
        assertEquals(picture.getHeight(), BitmapFactory.decodeFile(path, o).getHeight());
        assertEquals(name.startsWith("PNG") ? "image/png" : "image/jpeg", o.outMimeType);
        return file;
    }

    @Test
    public void savesIntoItsFolderInTheSettingsFormatWithoutOverwriting() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        var prefs = PreferenceManager.getDefaultSharedPreferences(context);
        var picture = TestImages.window(40, 50, 9);
        new File(AppPaths.appDir).getParentFile().mkdirs();
        save(context, picture, "longshot_temp", new File(AppPaths.appDir, "longshot_temp"), "PNG");

        // The settings folder, named with a space; files hold the names of this second and the next.
        var folder = new File(Environment.getExternalStorageDirectory(), "My shots");
        folder.mkdirs();
        SettingsPrefs.setDirectory(prefs, folder.getAbsolutePath());
        SettingsPrefs.setFormat(prefs, "JPEG");
        for (int s = 0; s < 5; s++) {
            new File(folder, new SimpleDateFormat("y-M-d_H-m-s").format(System.currentTimeMillis() + s * 1000)
                    + ".JPEG").createNewFile();
        }
        var saved = save(context, picture, null, folder, "JPEG");
        assertEquals(6, folder.list().length);
        for (File f : folder.listFiles()) {
            assertEquals(f.equals(saved), f.length() > 0);
        }
    }
}

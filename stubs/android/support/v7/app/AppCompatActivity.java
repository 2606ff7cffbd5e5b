// Stand-in for the support library's AppCompatActivity: a platform Activity whose support action
// bar is a wrapper over the platform action bar that the activity's theme provides.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    private ActionBar supportActionBar;

    /** The wrapper over getActionBar(), or null when the theme gives the window no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar platformBar = getActionBar();
        if (platformBar == null) {
            return null;
        }
        if (supportActionBar == null || !supportActionBar.wraps(platformBar)) {
            supportActionBar = new ActionBar(platformBar);
        }
        return supportActionBar;
    }
}

// Stand-in for the support library's ActionBar: a wrapper that passes calls on to the platform
// action bar of an AppCompatActivity.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar platformBar;

    ActionBar(android.app.ActionBar platformBar) {
        this.platformBar = platformBar;
    }

    boolean wraps(android.app.ActionBar bar) {
        return platformBar == bar;
    }

    /** Shows or hides the up arrow; pressing it reaches the activity as android.R.id.home. */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        platformBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}

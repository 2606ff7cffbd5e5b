// Stand-in for LocalBroadcastManager under its shrunk name f: the same single manager, with its
// calls under their shrunk names.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class f extends LocalBroadcastManager {

    f(Context appContext) {
        super(appContext);
    }

    /** getInstance */
    public static f a(Context context) {
        return (f) getInstance(context);
    }

    /** sendBroadcast */
    public boolean a(Intent intent) {
        return sendBroadcast(intent);
    }

    /** registerReceiver */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter);
    }

    /** unregisterReceiver */
    public void a(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }
}

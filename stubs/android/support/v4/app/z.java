// Stand-in for the support library's NotificationCompat under its shrunk name z: only its builder
// c is used, and it builds through the platform Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public final class z {

    private z() {
    }

    /**
     * NotificationCompat.Builder. The channel id names a channel the caller has created on the
     * NotificationManager; from API 26 the notification is posted on it.
     */
    public static class c {

        private final Notification.Builder builder;

        public c(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** setSmallIcon */
        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentTitle */
        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setOngoing: an ongoing notification cannot be swiped away. */
        public c a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** build */
        public Notification a() {
            return builder.build();
        }
    }
}

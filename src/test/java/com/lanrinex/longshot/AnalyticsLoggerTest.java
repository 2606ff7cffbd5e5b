// Crash reports and analytics: what the app's start and AnalyticsLogger hand to the stand-ins.
package com.lanrinex.longshot;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsLoggerTest {
    private static ShadowLog.LogItem last(String tag) {
        var logs = ShadowLog.getLogsForTag(tag);
        assertFalse(tag, logs.isEmpty());
        return logs.get(logs.size() - 1);
    }

    @Test
    public void eventsAndReportsReachTheStandIns() {
        assertEquals("with Crashlytics", last("Fabric").msg); // set up when the app starts
        var context = RuntimeEnvironment.getApplication();

        AnalyticsLogger.logStitchConfig(context, 3, 1, 0, 1);
        var event = last("FirebaseAnalytics").msg;
        assertTrue(event, event.startsWith("stitch_config "));
        for (String param : new String[]{"image_count=3", "stitch_method=manual",
                "stitch_direction=vertical", "stitch_option=directly"}) {
            assertTrue(event, event.contains(param));
        }

        AnalyticsLogger.logAutoScrollFailed(context, 2);
        assertEquals("{category=failed, action=auto_scroll_failed, label=0.99.74: scroll failed}",
                last("Tracker").msg);

        var e = new IllegalStateException("boom");
        AnalyticsLogger.reportException(e);
        assertSame(e, last("Crashlytics").throwable);
    }
}

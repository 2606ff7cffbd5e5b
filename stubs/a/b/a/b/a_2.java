// Stand-in for RxAndroid's AndroidSchedulers under its shrunk name a.b.a.b.a_2: a Scheduler that posts to the main looper.
package a.b.a.b;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class a_2 {
    private static final Scheduler MAIN_THREAD = Schedulers.from(
            command -> new Handler(Looper.getMainLooper()).post(command));

    private a_2() {
    }

    /** mainThread */
    public static Scheduler a() {
        return MAIN_THREAD;
    }
}

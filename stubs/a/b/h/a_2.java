// Stand-in for RxJava 2's Schedulers under its shrunk name a.b.h.a_2: hands out the real io.reactivex.schedulers.Schedulers.
package a.b.h;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class a_2 {

    private a_2() {
    }

    /** io: the callers save files on it */
    public static Scheduler b() {
        return Schedulers.io();
    }

    /** newThread: the callers write one screenshot at a time on it */
    public static Scheduler c() {
        return Schedulers.newThread();
    }

    /** computation: the callers compare screenshots on it, several at once */
    public static Scheduler d() {
        return Schedulers.computation();
    }
}

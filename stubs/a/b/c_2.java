// Stand-in for RxJava 2's Flowable under its shrunk name a.b.c_2: a thin wrapper over io.reactivex.Flowable.
package a.b;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;

public final class c_2<T> {
    private final Flowable<T> flowable;

    private c_2(Flowable<T> flowable) {
        this.flowable = flowable;
    }

    /** create; every emitted item is kept until the subscriber takes it */
    public static <T> c_2<T> a(final e_2<T> source) {
        return new c_2<>(Flowable.<T>create(emitter -> source.a(new d_2<>(emitter)),
                BackpressureStrategy.BUFFER));
    }

    /** subscribeOn */
    public c_2<T> b(Scheduler scheduler) {
        return new c_2<>(flowable.subscribeOn(scheduler));
    }

    /** observeOn */
    public c_2<T> a(Scheduler scheduler) {
        return new c_2<>(flowable.observeOn(scheduler));
    }

    /** subscribeWith */
    public a.b.f.a_2<? super T> c(a.b.f.a_2<? super T> subscriber) {
        return flowable.subscribeWith(subscriber);
    }
}

// Stand-in for RxJava 2's Observable under its shrunk name a.b.i: a thin wrapper over io.reactivex.Observable.
package a.b;

import java.util.concurrent.TimeUnit;

import a.b.d.d;
import a.b.d.e;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;

public final class i<T> implements m<T> {
    private final Observable<T> observable;

    private i(Observable<T> observable) {
        this.observable = observable;
    }

    /** timer */
    public static i<Long> a(long delay, TimeUnit unit) {
        return new i<>(Observable.timer(delay, unit));
    }

    /** create */
    public static <T> i<T> a(final l<T> source) {
        return new i<>(Observable.<T>create(emitter -> source.a(new j<>(emitter))));
    }

    /** observeOn */
    public i<T> a(Scheduler scheduler) {
        return new i<>(observable.observeOn(scheduler));
    }

    /** subscribeOn */
    public i<T> b(Scheduler scheduler) {
        return new i<>(observable.subscribeOn(scheduler));
    }

    /** map */
    public <R> i<R> b(final e<? super T, ? extends R> mapper) {
        return new i<>(observable.map(value -> mapper.a(value)));
    }

    /** flatMap */
    public <R> i<R> a(final e<? super T, ? extends m<? extends R>> mapper) {
        return new i<>(observable.flatMap(value -> mapper.a(value)));
    }

    /** subscribe */
    public Disposable a(final d<? super T> onNext, final d<? super Throwable> onError) {
        return observable.subscribe(value -> onNext.a(value), error -> onError.a(error));
    }

    @Override
    public void subscribe(Observer<? super T> observer) {
        observable.subscribe(observer);
    }
}

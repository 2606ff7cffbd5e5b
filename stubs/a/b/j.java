// Stand-in for RxJava 2's ObservableEmitter under its shrunk name a.b.j: a thin wrapper over io.reactivex.ObservableEmitter.
package a.b;

import io.reactivex.ObservableEmitter;

public final class j<T> {
    private final ObservableEmitter<T> emitter;

    j(ObservableEmitter<T> emitter) {
        this.emitter = emitter;
    }

    /** onNext */
    public void a(T value) {
        emitter.onNext(value);
    }

    /** onError */
    public void a(Throwable error) {
        emitter.onError(error);
    }
}

// Stand-in for RxJava 2's FlowableEmitter under its shrunk name a.b.d_2: a thin wrapper over io.reactivex.FlowableEmitter.
package a.b;

import io.reactivex.FlowableEmitter;

public final class d_2<T> {
    private final FlowableEmitter<T> emitter;

    d_2(FlowableEmitter<T> emitter) {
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

    /** onComplete */
    public void v_() {
        emitter.onComplete();
    }
}

// Stand-in for RxJava 2's DisposableSubscriber under its shrunk name a.b.f.a_2: a thin subclass of io.reactivex.subscribers.DisposableSubscriber.
package a.b.f;

import io.reactivex.subscribers.DisposableSubscriber;

public abstract class a_2<T> extends DisposableSubscriber<T> {

    /** onNext */
    public abstract void a_(T value);

    /** onComplete */
    public abstract void s_();

    /** onError */
    public abstract void a(Throwable error);

    @Override
    public final void onNext(T value) {
        a_(value);
    }

    @Override
    public final void onError(Throwable error) {
        a(error);
    }

    @Override
    public final void onComplete() {
        s_();
    }
}

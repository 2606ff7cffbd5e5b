// Stand-in for RxJava 2's CompositeDisposable under its shrunk name a.b.b.a_2: a thin wrapper over io.reactivex.disposables.CompositeDisposable.
package a.b.b;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public final class a_2 {
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** add */
    public boolean a(Disposable disposable) {
        return disposables.add(disposable);
    }

    /** dispose */
    public void a() {
        disposables.dispose();
    }

    /** isDisposed */
    public boolean b() {
        return disposables.isDisposed();
    }
}

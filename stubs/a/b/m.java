// Stand-in for RxJava 2's ObservableSource under its shrunk name a.b.m: it is io.reactivex.ObservableSource.
package a.b;

import io.reactivex.ObservableSource;

public interface m<T> extends ObservableSource<T> {
}

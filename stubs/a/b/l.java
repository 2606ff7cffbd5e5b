// Stand-in for RxJava 2's ObservableOnSubscribe under its shrunk name a.b.l.
package a.b;

public interface l<T> {
    void a(j<T> emitter) throws Exception;
}

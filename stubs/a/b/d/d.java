// Stand-in for RxJava 2's Consumer under its shrunk name a.b.d.d.
package a.b.d;

public interface d<T> {
    void a(T value) throws Exception;
}

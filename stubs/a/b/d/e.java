// Stand-in for RxJava 2's Function under its shrunk name a.b.d.e.
package a.b.d;

public interface e<T, R> {
    R a(T value) throws Exception;
}

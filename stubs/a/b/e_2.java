// Stand-in for RxJava 2's FlowableOnSubscribe under its shrunk name a.b.e_2.
package a.b;

public interface e_2<T> {
    void a(d_2<T> emitter) throws Exception;
}

// Stand-in for a typed flag of the Google Play services runtime (shrunk name kj): it holds the holder, the key and the default.
package com.google.android.gms.internal.c;

public final class kj<T> {
    final ku a;
    final String b;
    final T c;

    private kj(ku holder, String key, T defaultValue) {
        this.a = holder;
        this.b = key;
        this.c = defaultValue;
    }

    /**
     * The default's type is the flag's type: ku's overloads hand in a double, int, long, String or
     * boolean.
     */
    static <T> kj<T> a(ku holder, String key, T defaultValue) {
        return new kj<>(holder, key, defaultValue);
    }
}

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

    static kj<Double> a(ku holder, String key, double defaultValue) {
        return new kj<>(holder, key, defaultValue);
    }

    static kj<Integer> a(ku holder, String key, int defaultValue) {
        return new kj<>(holder, key, defaultValue);
    }

    static kj<Long> a(ku holder, String key, long defaultValue) {
        return new kj<>(holder, key, defaultValue);
    }

    static kj<String> a(ku holder, String key, String defaultValue) {
        return new kj<>(holder, key, defaultValue);
    }

    static kj<Boolean> a(ku holder, String key, boolean defaultValue) {
        return new kj<>(holder, key, defaultValue);
    }
}

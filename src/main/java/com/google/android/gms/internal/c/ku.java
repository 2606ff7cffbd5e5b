/*
 * Holds a Uri and two strings, and passes itself with a key and a default value to the kj.a
 * overloads for double, int, long, String and boolean, returning the typed kj result.
 */
package com.google.android.gms.internal.c;

import android.net.Uri;

public final class ku
{
    private final String a;
    final Uri b;
    final String c;
    final String d;
    private final boolean e;
    private final boolean f;
    
    public ku(final Uri uri) {
        this(null, uri, "", "", false, false);
    }
    
    /**
     * Only b, c and d take the arguments; a is always set to null and e and f to false, whatever
     * is passed.
     */
    private ku(final String a, final Uri b, final String c, final String d, final boolean e, final boolean f) {
        this.a = null;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = false;
        this.f = false;
    }
    
    public final kj<Double> a(final String s, final double n) {
        return kj.a(this, s, n);
    }
    
    public final kj<Integer> a(final String s, final int n) {
        return kj.a(this, s, n);
    }
    
    public final kj<Long> a(final String s, final long n) {
        return kj.a(this, s, n);
    }
    
    public final kj<String> a(final String s, final String s2) {
        return kj.a(this, s, s2);
    }
    
    public final kj<Boolean> a(final String s, final boolean b) {
        return kj.a(this, s, b);
    }
}

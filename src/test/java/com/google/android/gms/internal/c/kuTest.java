// Flags: ku hands out a typed flag (kj) holding itself, the key and the default.
package com.google.android.gms.internal.c;

import static org.junit.Assert.*;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class kuTest {
    private static <T> void check(kj<T> flag, ku holder, String key, T value) {
        assertSame(holder, flag.a);
        assertEquals(key, flag.b);
        assertEquals(value, flag.c);
        assertEquals(value.getClass(), flag.c.getClass());
    }

    @Test
    public void eachOverloadGivesAFlagOfItsType() {
        ku holder = new ku(Uri.parse("content://flags"));
        check(holder.a("d", 1.5), holder, "d", 1.5);
        check(holder.a("i", 7), holder, "i", 7);
        check(holder.a("l", 8L), holder, "l", 8L);
        check(holder.a("s", "on"), holder, "s", "on");
        check(holder.a("b", true), holder, "b", true);
    }
}

// Stand-in for the support library's ItemTouchHelper under its full name: the drag helper a_2,
// made with a callback a_3.
package android.support.v7.widget.helper;

import android.support.v7.widget.a.a_2;

public class ItemTouchHelper extends a_2 {

    public ItemTouchHelper(a_2.a_3 callback) {
        super(callback);
    }
}

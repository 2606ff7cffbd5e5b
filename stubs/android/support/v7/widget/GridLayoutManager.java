// Stand-in for the support library's GridLayoutManager: a LinearLayoutManager that fills rows of
// spanCount equal columns, left to right and then top to bottom.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(spanCount);
    }
}

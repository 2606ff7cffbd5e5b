// Stand-in for the support library's LinearLayoutManager: places a RecyclerView's item views in
// one column, top to bottom. GridLayoutManager reuses it with more columns.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;

public class LinearLayoutManager {

    private final int spanCount;

    public LinearLayoutManager(Context context) {
        this(1);
    }

    LinearLayoutManager(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("span count must be at least 1: " + spanCount);
        }
        this.spanCount = spanCount;
    }

    /**
     * Measures each item for the width of its column; an item whose height is match_parent gets
     * the list's height when that is known. Returns the height of all rows, padding included.
     */
    int measureItems(RecyclerView parent, int width, int viewportHeight) {
        int verticalPadding = parent.getPaddingTop() + parent.getPaddingBottom();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int column = i % spanCount;
            int cellWidth = cellLeft(parent, width, column + 1) - cellLeft(parent, width, column);
            int widthSpec = ViewGroup.getChildMeasureSpec(
                    View.MeasureSpec.makeMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY),
                    params.leftMargin + params.rightMargin, params.width);
            int verticalMargins = params.topMargin + params.bottomMargin;
            int heightSpec;
            if (params.height == ViewGroup.LayoutParams.MATCH_PARENT && viewportHeight > 0) {
                heightSpec = View.MeasureSpec.makeMeasureSpec(
                        Math.max(0, viewportHeight - verticalPadding - verticalMargins),
                        View.MeasureSpec.EXACTLY);
            } else {
                heightSpec = ViewGroup.getChildMeasureSpec(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        verticalMargins, params.height);
            }
            child.measure(widthSpec, heightSpec);
        }
        return placeItems(parent, width, false);
    }

    /** Lays the measured items out in rows; returns the content height, padding included. */
    int layoutItems(RecyclerView parent) {
        return placeItems(parent, parent.getWidth(), true);
    }

    private int placeItems(RecyclerView parent, int width, boolean layout) {
        int count = parent.getChildCount();
        int rowTop = parent.getPaddingTop();
        for (int rowStart = 0; rowStart < count; rowStart += spanCount) {
            int rowEnd = Math.min(count, rowStart + spanCount);
            int rowHeight = 0;
            for (int i = rowStart; i < rowEnd; i++) {
                View child = parent.getChildAt(i);
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                if (layout) {
                    int left = cellLeft(parent, width, i - rowStart) + params.leftMargin;
                    int top = rowTop + params.topMargin;
                    child.layout(left, top, left + child.getMeasuredWidth(),
                            top + child.getMeasuredHeight());
                }
                rowHeight = Math.max(rowHeight,
                        params.topMargin + child.getMeasuredHeight() + params.bottomMargin);
            }
            rowTop += rowHeight;
        }
        return rowTop + parent.getPaddingBottom();
    }

    /** The left edge of a column; the columns share the width inside the padding evenly. */
    private int cellLeft(RecyclerView parent, int width, int column) {
        int inner = Math.max(0, width - parent.getPaddingLeft() - parent.getPaddingRight());
        return parent.getPaddingLeft() + inner * column / spanCount;
    }
}

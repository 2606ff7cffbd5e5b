// Stand-in for the support library's RecyclerView: a vertically scrolling list or grid that keeps
// one item view per adapter position as its children, in adapter order, and places them with a
// LinearLayoutManager or GridLayoutManager. Nested here are the adapter, the view holder and the
// touch hook of the drag helper.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnItemTouchListener> itemTouchListeners = new ArrayList<>();
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private LinearLayoutManager layoutManager;
    private Adapter<?> adapter;
    private int contentHeight;
    private int pendingScrollPosition = NO_POSITION;
    private boolean itemTouchClaimed;
    private VelocityTracker velocityTracker;
    private boolean scrolling;
    private float downY;
    private float lastY;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    public void setLayoutManager(LinearLayoutManager layout) {
        layoutManager = layout;
        requestLayout();
    }

    /** Drops the item views of the old adapter and makes and binds one per item of the new one. */
    public void setAdapter(Adapter<?> newAdapter) {
        if (adapter != null) {
            adapter.lists.remove(this);
        }
        for (ViewHolder holder : holders) {
            holder.owner = null;
        }
        holders.clear();
        removeAllViews();
        scroller.forceFinished(true);
        scrollTo(0, 0);
        adapter = newAdapter;
        if (adapter != null) {
            adapter.lists.add(this);
            onItemsChanged();
        }
        requestLayout();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** On the next layout, scrolls just enough to show the item at position. */
    public void scrollToPosition(int position) {
        scroller.forceFinished(true);
        pendingScrollPosition = position;
        requestLayout();
    }

    /** The holder of one of this list's item views, or null for any other view. */
    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        return null;
    }

    /** Lets the listener see every touch event first, and take a gesture from the list. */
    public void addOnItemTouchListener(OnItemTouchListener listener) {
        itemTouchListeners.add(listener);
    }

    // Adapter changes. Holders and child views stay in adapter order, index for index.

    private void onItemsChanged() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            removeHolder(holders.size() - 1);
        }
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                ViewHolder holder = adapter.onCreateViewHolder(this, 0);
                holder.owner = this;
                holders.add(holder);
                addView(holder.itemView);
            }
            adapter.bind(holders.get(position), position);
        }
        requestLayout();
    }

    private void onItemRangeChanged(int positionStart, int itemCount) {
        int end = Math.min(positionStart + itemCount, holders.size());
        for (int position = Math.max(positionStart, 0); position < end; position++) {
            adapter.bind(holders.get(position), position);
        }
        requestLayout();
    }

    private void onItemMoved(int fromPosition, int toPosition) {
        ViewHolder holder = holders.remove(fromPosition);
        holders.add(toPosition, holder);
        View view = holder.itemView;
        detachViewFromParent(fromPosition);
        attachViewToParent(view, toPosition, view.getLayoutParams());
        requestLayout();
        invalidate();
    }

    private void onItemRemoved(int position) {
        removeHolder(position);
        requestLayout();
    }

    private void removeHolder(int position) {
        holders.remove(position).owner = null;
        removeViewAt(position);
    }

    // Measuring and placing the items.

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int viewportHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 0 : MeasureSpec.getSize(heightMeasureSpec);
        int content = getPaddingTop() + getPaddingBottom();
        if (layoutManager != null) {
            content = layoutManager.measureItems(this, width, viewportHeight);
        }
        setMeasuredDimension(width,
                resolveSize(Math.max(content, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        contentHeight = layoutManager == null ? 0 : layoutManager.layoutItems(this);
        int scrollY = getScrollY();
        if (pendingScrollPosition >= 0 && pendingScrollPosition < holders.size()
                && layoutManager != null) {
            scrollY = scrollShowing(holders.get(pendingScrollPosition).itemView, scrollY);
        }
        pendingScrollPosition = NO_POSITION;
        scrollTo(0, clampScroll(scrollY));
    }

    /** The scroll offset nearest to current that shows the item whole, or its top if too tall. */
    private int scrollShowing(View item, int current) {
        MarginLayoutParams params = (MarginLayoutParams) item.getLayoutParams();
        int alignTop = item.getTop() - params.topMargin - getPaddingTop();
        int alignBottom = item.getBottom() + params.bottomMargin + getPaddingBottom() - getHeight();
        if (current > alignTop) {
            return alignTop;
        }
        if (current < alignBottom) {
            return Math.min(alignTop, alignBottom);
        }
        return current;
    }

    private int clampScroll(int scrollY) {
        return Math.max(0, Math.min(scrollY, contentHeight - getHeight()));
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        if (params instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) params);
        }
        return new MarginLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }

    // Touches: item touch listeners first, then the items, and dragging past the slop scrolls.

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean claimed = false;
        for (OnItemTouchListener listener : itemTouchListeners) {
            claimed |= listener.onItemTouch(this, event);
        }
        if (!claimed) {
            itemTouchClaimed = false;
            return super.dispatchTouchEvent(event);
        }
        if (!itemTouchClaimed) {
            // The items and the scrolling lose the gesture to the listener.
            itemTouchClaimed = true;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                lastY = downY;
                // A touch during a fling stops the list and keeps the gesture for scrolling.
                scrolling = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startScrollingPastSlop(event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrolling = false;
                break;
            default:
                break;
        }
        return scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                lastY = downY;
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                startScrollingPastSlop(y);
                if (scrolling) {
                    int delta = (int) (lastY - y);
                    scrollTo(0, clampScroll(getScrollY() + delta));
                    lastY -= delta;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scrolling) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        scroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0,
                                clampScroll(Integer.MAX_VALUE));
                        postInvalidateOnAnimation();
                    }
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
            default:
                break;
        }
        return true;
    }

    private void startScrollingPastSlop(float y) {
        if (!scrolling && Math.abs(y - downY) > touchSlop && contentHeight > getHeight()) {
            scrolling = true;
            lastY = y;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void endTouch() {
        scrolling = false;
        velocityTracker.recycle();
        velocityTracker = null;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, clampScroll(scroller.getCurrY()));
            postInvalidateOnAnimation();
        }
    }

    /** The hook the drag helper uses: it sees each touch event before the list and its items. */
    public interface OnItemTouchListener {
        /**
         * Returns true while the listener owns the gesture; the items and the scrolling then get a
         * cancel and no more events of it.
         */
        boolean onItemTouch(RecyclerView recyclerView, MotionEvent event);
    }

    /** Makes and fills the item views, and tells the lists that show it what changed. */
    public abstract static class Adapter<VH extends ViewHolder> {

        private final List<RecyclerView> lists = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @SuppressWarnings("unchecked")
        private void bind(ViewHolder holder, int position) {
            onBindViewHolder((VH) holder, position);
        }

        /** Every item is bound again; views are added or dropped at the end. */
        public final void notifyDataSetChanged() {
            for (RecyclerView list : lists) {
                list.onItemsChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (RecyclerView list : lists) {
                list.onItemRangeChanged(positionStart, itemCount);
            }
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (RecyclerView list : lists) {
                list.onItemMoved(fromPosition, toPosition);
            }
        }

        public final void notifyItemRemoved(int position) {
            for (RecyclerView list : lists) {
                list.onItemRemoved(position);
            }
        }
    }

    /** One item view and the list it sits in. */
    public abstract static class ViewHolder {

        public final View itemView;
        private RecyclerView owner;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * Where the item is now, after any moves and removals the adapter has announced, or
         * NO_POSITION once it has left the list.
         */
        public final int getAdapterPosition() {
            return owner == null ? NO_POSITION : owner.holders.indexOf(this);
        }
    }
}

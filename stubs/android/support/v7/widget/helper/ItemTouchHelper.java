// Stand-in for the support library's ItemTouchHelper: a long press on an item of a RecyclerView
// picks it up, the item follows the finger, passing over another item asks the Callback to move
// it there, and lifting the finger puts it down.
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

public class ItemTouchHelper {

    // Directions in movement flags.
    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;
    public static final int START = LEFT << 2;
    public static final int END = RIGHT << 2;

    // Movement flags hold the swipe directions in bits 8 to 15 and the drag directions in 16 to 23.
    private static final int SWIPE_SHIFT = 8;
    private static final int DRAG_SHIFT = 16;
    private static final int DIRECTIONS_MASK = 0xff;

    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_DRAG = 2;

    private static final float LIFT_ELEVATION_DP = 8f;

    private final Callback callback;
    private final Runnable longPress = this::startDrag;
    private final View.OnLayoutChangeListener followSlot =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> followFinger();
    private RecyclerView recyclerView;
    private int touchSlop;
    private RecyclerView.ViewHolder pressed;
    private RecyclerView.ViewHolder selected;
    private int dragFlags;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private int startLeft;
    private int startTop;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    /** Starts watching the list's touches for long presses. A helper serves one list. */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) {
            return;
        }
        if (this.recyclerView != null) {
            throw new IllegalStateException("This helper is already attached to another list");
        }
        this.recyclerView = recyclerView;
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        recyclerView.addOnItemTouchListener(this::onItemTouch);
    }

    /** Returns true while an item is being dragged, so that the list gives the gesture up to it. */
    private boolean onItemTouch(RecyclerView list, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelLongPress();
                if (selected != null) {
                    drop();
                }
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;
                pressed = callback.isLongPressDragEnabled() ? itemUnder(downX, downY) : null;
                if (pressed != null) {
                    list.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                lastX = event.getX();
                lastY = event.getY();
                if (selected != null) {
                    followFinger();
                    moveOverTarget();
                    return true;
                }
                if (Math.abs(lastX - downX) > touchSlop || Math.abs(lastY - downY) > touchSlop) {
                    cancelLongPress();
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                if (selected != null) {
                    drop();
                    return true;
                }
                return false;
            default:
                return selected != null;
        }
    }

    /** The long press: picks the pressed item up if the callback gives it drag directions. */
    private void startDrag() {
        RecyclerView.ViewHolder holder = pressed;
        pressed = null;
        if (holder == null || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        int flags = (callback.getMovementFlags(recyclerView, holder) >> DRAG_SHIFT) & DIRECTIONS_MASK;
        if (flags == 0) {
            return;
        }
        selected = holder;
        dragFlags = flags;
        View view = holder.itemView;
        startLeft = view.getLeft();
        startTop = view.getTop();
        view.setTranslationZ(LIFT_ELEVATION_DP * view.getResources().getDisplayMetrics().density);
        view.addOnLayoutChangeListener(followSlot);
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        ViewParent parent = recyclerView.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        callback.onSelectedChanged(holder, ACTION_STATE_DRAG);
        followFinger();
    }

    /**
     * Keeps the dragged view under the finger, in the directions its flags allow, wherever the
     * list has placed its slot since the drag began.
     */
    private void followFinger() {
        if (selected == null) {
            return;
        }
        View view = selected.itemView;
        boolean rtl = recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        float moveX = lastX - downX;
        float moveY = lastY - downY;
        if ((dragFlags & (LEFT | (rtl ? END : START))) == 0) {
            moveX = Math.max(0f, moveX);
        }
        if ((dragFlags & (RIGHT | (rtl ? START : END))) == 0) {
            moveX = Math.min(0f, moveX);
        }
        if ((dragFlags & UP) == 0) {
            moveY = Math.max(0f, moveY);
        }
        if ((dragFlags & DOWN) == 0) {
            moveY = Math.min(0f, moveY);
        }
        view.setTranslationX(startLeft + moveX - view.getLeft());
        view.setTranslationY(startTop + moveY - view.getTop());
    }

    /** Asks the callback to move the dragged item to the item under its centre, if there is one. */
    private void moveOverTarget() {
        // After a move the other items keep their old bounds until the list lays them out again.
        if (recyclerView.isLayoutRequested()) {
            return;
        }
        View view = selected.itemView;
        float centerX = view.getLeft() + view.getTranslationX() + view.getWidth() / 2f;
        float centerY = view.getTop() + view.getTranslationY() + view.getHeight() / 2f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child != view && contains(child, centerX, centerY)) {
                RecyclerView.ViewHolder target = recyclerView.getChildViewHolder(child);
                if (target != null) {
                    callback.onMove(recyclerView, selected, target);
                }
                return;
            }
        }
    }

    /** Puts the dragged item down: the callback hears the idle state, then clears the view. */
    private void drop() {
        RecyclerView.ViewHolder holder = selected;
        selected = null;
        holder.itemView.removeOnLayoutChangeListener(followSlot);
        callback.onSelectedChanged(null, ACTION_STATE_IDLE);
        callback.clearView(recyclerView, holder);
    }

    private void cancelLongPress() {
        if (pressed != null) {
            recyclerView.removeCallbacks(longPress);
            pressed = null;
        }
    }

    /** The item at a point of the list's view, or null; the list's scroll is taken into account. */
    private RecyclerView.ViewHolder itemUnder(float x, float y) {
        float contentX = x + recyclerView.getScrollX();
        float contentY = y + recyclerView.getScrollY();
        for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
            View child = recyclerView.getChildAt(i);
            if (contains(child, contentX, contentY)) {
                return recyclerView.getChildViewHolder(child);
            }
        }
        return null;
    }

    private static boolean contains(View child, float x, float y) {
        float left = child.getLeft() + child.getTranslationX();
        float top = child.getTop() + child.getTranslationY();
        return x >= left && x < left + child.getWidth() && y >= top && y < top + child.getHeight();
    }

    /**
     * Says which items may be dragged and in which directions, and hears when one is picked up,
     * moved and put down.
     */
    public abstract static class Callback {

        /** The item's drag and swipe directions, made with makeMovementFlags. */
        public abstract int getMovementFlags(RecyclerView recyclerView,
                RecyclerView.ViewHolder viewHolder);

        /** The dragged item is over target; returns whether it was moved there. */
        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        /**
         * An item was picked up (drag state), or the dragged one was put down (null holder, idle
         * state). Nothing to do by default.
         */
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        /** The item was put down; its view goes back to its place in the list. */
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            View view = viewHolder.itemView;
            view.setTranslationX(0f);
            view.setTranslationY(0f);
            view.setTranslationZ(0f);
        }

        public boolean isLongPressDragEnabled() {
            return true;
        }

        /** This helper has no swipe gesture, so it is off by default. */
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return (dragFlags << DRAG_SHIFT) | (swipeFlags << SWIPE_SHIFT);
        }
    }
}

package com.lanrinex.longshot.stitchingConfig;

import android.support.v7.widget.RecyclerView;

/**
 * Forwards drag moves to an ItemMoveListener and drag start and end to view holders that implement
 * DragStateListener.
 */
public class ItemTouchCallback extends android.support.v7.widget.a.a_2.a_3 {

    private ItemMoveListener moveListener;

    public ItemTouchCallback(ItemMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.x viewHolder) {
        // The last item, the add entry, gets 0 flags instead of dragFlags, so it cannot be dragged.
        if (viewHolder.e() == recyclerView.getAdapter().a() - 1) {
            return b(0, 0);
        } else {
            // up | down | start | end
            final int dragFlags = 51;
            return b(dragFlags, 0);
        }
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.x viewHolder, RecyclerView.x target) {
        // A move onto the add entry is refused, so it stays last. Every other move is forwarded
        // and applied to the list.
        if (target.e() == recyclerView.getAdapter().a() - 1) {
            return false;
        }
        moveListener.onItemMove(viewHolder.e(), target.e());
        return true;
    }


    @Override
    public void b(RecyclerView.x viewHolder, int actionState) {
        super.b(viewHolder, actionState);

        // 0 is the idle action state
        if (actionState != 0) {
            // Any non-idle state counts as a drag start.
            if (viewHolder instanceof DragStateListener) {
                ((DragStateListener) viewHolder).onDragStarted();
            }
        }
    }

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.x viewHolder) {
        super.d(recyclerView, viewHolder);
        // This runs after the super call, then resets the holder's drag styling.
        if (viewHolder instanceof DragStateListener) {
            ((DragStateListener) viewHolder).onDragEnded();
        }
    }

    @Override
    public void a(RecyclerView.x viewHolder, int i) {
    }

    @Override
    public boolean a() {
        return true;
    }

    @Override
    public boolean b() {
        return false;
    }

}

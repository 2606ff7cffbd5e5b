package com.lanrinex.longshot.stitchingConfig;

/**
 * Called during a drag with positions in the list as they were before this move.
 */
public interface ItemMoveListener {
    // Notify the adapter after you move items
    void onItemMove(int fromPosition, int toPosition);
}

/*
 * Lets a view holder change its look while it is being dragged.
 */
package com.lanrinex.longshot.stitchingConfig;

public interface DragStateListener {
    void onDragStarted();

    void onDragEnded();
}

/*
 * Callback through which one seam view passes its horizontal pan offset to the other.
 */
package com.lanrinex.longshot.adjustSeam;

public interface OffsetChangedListener {

    void onOffsetChanged(int horizontalOffset);
}

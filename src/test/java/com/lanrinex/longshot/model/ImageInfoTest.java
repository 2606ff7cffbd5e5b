// ImageInfo: what a parcel carries across, and its sizes when rotated.
package com.lanrinex.longshot.model;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Writes an ImageInfo into a Parcel and reads it back through CREATOR.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageInfoTest {
    @Test
    public void parcelRoundTripAndRotatedSizes() {
        var info = new ImageInfo();
        info.setRawSize(1080, 1920);
        info.setTitle("first");
        info.setPath("/s/1.png");
        // A rotation of 90 swaps the sizes read back: raw 1080 x 1920 gives original width 1920
        // and height 1080.
        info.setRotation(90);
        var parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Rewinds the parcel; otherwise reading would start where writing ended.
        parcel.setDataPosition(0);
        var back = ImageInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("first", back.getTitle());
        assertEquals("/s/1.png", back.getPath());
        assertEquals(1920, back.getOriginalWidth());
        assertEquals(1080, back.getOriginalHeight());
    }
}

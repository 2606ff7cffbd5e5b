/*
 * Describes one source image by its path, an optional title, an index, a rotation and its stored
 * pixel size, and it can be passed between components as a Parcelable. getOriginalWidth and
 * getOriginalHeight swap the stored dimensions for quarter-turn rotations. writeToParcel and the
 * Parcel constructor write and read all eight fields in one fixed order.
 */
package com.lanrinex.longshot.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class ImageInfo implements Parcelable {

    private static final String TAG = "ImageInfo";

    /**
     * Both dimensions stay -1 until setRawSize is called, so the size getters return -1 before
     * then.
     */
    private int rawWidth = -1; // raw width
    private int rawHeight = -1; // raw height
    private String title = "";
    private String path = "";
    private int index;
    private float scale = 0;
    private Bitmap bitmap = null;
    private int rotation = 0;

    public ImageInfo() {

    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return return title if it isn't null or empty, otherwise return path
     */
    public String getTitle() {
        if (title != null && !title.isEmpty()) {
            return title;
        } else {
            return path;
        }
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRawSize(int width, int height) {
        rawWidth = width;
        rawHeight = height;
    }

    public int getOriginalWidth() {
        // At 90 or 270 degrees the stored width and height are swapped; for example, raw 1080x1920
        // rotated 90 reports a width of 1920. Any rotation other than 0, 90, 180 or 270 is logged
        // and returns -1.
        switch (rotation) {
            case 0:
            case 180:
                return rawWidth;
            case 90:
            case 270:
                return rawHeight;
            default:
                Log.e(TAG, "getBitmapOriginalWidth() do not support this rotation degree");
                return -1;
        }
    }

    public int getOriginalHeight() {
        // Mirrors getOriginalWidth, returning the other stored dimension for each rotation.
        switch (rotation) {
            case 0:
            case 180:
                return rawHeight;
            case 90:
            case 270:
                return rawWidth;
            default:
                Log.d(TAG, "getBitmapOriginalHeight() do not support this rotation degree");
                return -1;
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ImageInfo(Parcel) must read in exactly this order (bitmap, height, width, title, path,
        // rotation, scale, index), so any change here needs the same change there.
        dest.writeParcelable(this.bitmap, flags);
        dest.writeInt(this.rawHeight);
        dest.writeInt(this.rawWidth);
        dest.writeString(this.title);
        dest.writeString(this.path);
        dest.writeInt(this.rotation);
        dest.writeFloat(this.scale);
        dest.writeInt(this.index);
    }

    protected ImageInfo(Parcel in) {
        // Bitmap's class loader lets readParcelable find the bitmap's creator.
        this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
        this.rawHeight = in.readInt();
        this.rawWidth = in.readInt();
        this.title = in.readString();
        this.path = in.readString();
        this.rotation = in.readInt();
        this.scale = in.readFloat();
        this.index = in.readInt();
    }

    public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
        @Override
        public ImageInfo createFromParcel(final Parcel parcel) {
            return new ImageInfo(parcel);
        }

        @Override
        public ImageInfo[] newArray(final int size) {
            return new ImageInfo[size];
        }
    };
}

/*
 * Rotates every image by 90 degrees and saves each rotated copy as a temporary file, after first
 * checking that all images share one original height. On a mismatch it sends a heightError flag to
 * the handler and rotates nothing. Otherwise each ImageInfo gets rotation 90 and a new path, and
 * the handler receives an index after each image and then a finish flag.
 */
package com.lanrinex.longshot.stitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanrinex.longshot.AppUtils;
import com.lanrinex.longshot.model.ImageInfo;

import java.util.List;

public class RotateSaveThread extends Thread {
    private List<ImageInfo> images;
    private Bitmap rotatedBitmap;
    private Handler handler;
    private Context context;

    public RotateSaveThread(List<ImageInfo> images, Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
        this.images = images;
    }

    @Override
    public void run() {
        // check height of all images
        for (int i = 0; i < images.size() - 1; i++) {
            // Checking each neighbouring pair is enough to prove all heights equal; with zero or
            // one image the loop never runs and the check passes.
            if (images.get(i).getOriginalHeight() != images.get(i + 1).getOriginalHeight()) {
                sendBoolMessage("heightError", true);
                return;
            }
        }

        for (int i = 0; i < images.size(); i++) {
            // The rotation must be set before loadBitmap, which reads it to decide whether to turn
            // the decoded bitmap.
            images.get(i).setRotation(90);
            rotatedBitmap = loadBitmap(images.get(i));
            String tmpPicPath = AppUtils.saveImage(context, rotatedBitmap, "longshot_temp");
            // The stored path now points at the rotated temp copy instead of the source file.
            images.get(i).setPath(tmpPicPath);
            // Recycling each bitmap before the next decode keeps only one full-size bitmap in
            // memory at a time.
            recycleBitmap(rotatedBitmap);
            // The index is zero-based, so the last value sent is size minus one.
            sendIntMessage("index", i);
        }
        sendBoolMessage("finish", true);
    }

    void sendIntMessage(String name, int value) {
        Message msg = new Message();
        Bundle calc = new Bundle();
        calc.putInt(name, value);
        msg.setData(calc);
        handler.sendMessage(msg);
    }

    void sendBoolMessage(String name, boolean value) {
        Message msg = new Message();
        Bundle calc = new Bundle();
        calc.putBoolean(name, value);
        msg.setData(calc);
        handler.sendMessage(msg);
    }

    // duplicate of methods in other class
    Bitmap loadBitmap(ImageInfo imageInfo) {
        Bitmap bitmap = BitmapFactory.decodeFile(imageInfo.getTitle());
        int rotation = imageInfo.getRotation();
        if (rotation == 0) {
            return bitmap;
        }
        return AppUtils.rotateBitmap(rotation, bitmap);
    }

    void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

}

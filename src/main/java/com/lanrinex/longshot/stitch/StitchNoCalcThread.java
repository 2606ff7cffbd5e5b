/*
 * Joins the images end to end, without overlap detection, either top to bottom or left to right as
 * the direction setting says, with a gray divider between neighbours whose thickness is the
 * blank-line setting. run first checks that every image shares a width (vertical) or a height
 * (horizontal), sending widthError or heightError and stopping on a mismatch. One of the stack
 * methods then sizes and fills resultBitmap. run saves it, recycles it, deletes the temporary
 * images and posts the saved path. Progress reaches the handler as index and proc messages while
 * the pieces are drawn.
 */
package com.lanrinex.longshot.stitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.lanrinex.longshot.AppUtils;
import com.lanrinex.longshot.model.ImageInfo;
import com.lanrinex.longshot.settings.SettingsPrefs;

import java.util.List;

public class StitchNoCalcThread extends Thread {
    private final String TAG = "NoCalcThread";
    private List<ImageInfo> images;
    private Bitmap resultBitmap, pieceBitmap;
    private Handler handler;
    private Context context;
    private boolean vertical;
    /**
     * Divider thickness in pixels, read once at construction; zero leaves no visible line and no
     * space between pieces.
     */
    private int gap;
    private final int padding = 30;

    public StitchNoCalcThread(List<ImageInfo> images, Handler handler, Context context) {
        this.images = images;
        this.handler = handler;
        this.context = context;
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        this.vertical = SettingsPrefs.getDirection(preference) == 0;
        this.gap = SettingsPrefs.getBlankLineHeight(preference);
    }

    @Override
    public void run() {
        // Direction value 0 means vertical, as set in the constructor.
        if (vertical) {
            // check width of all images
            for (int i = 0; i < images.size() - 1; i++) {
                if (images.get(i).getOriginalWidth() != images.get(i + 1).getOriginalWidth()) {
                    sendBoolMessage("widthError", true);
                    return;
                }
            }

            stackVertical();

        } else {
            // check height of all images
            for (int i = 0; i < images.size() - 1; i++) {
                if (images.get(i).getOriginalHeight() != images.get(i + 1).getOriginalHeight()) {
                    sendBoolMessage("heightError", true);
                    return;
                }
            }

            stackHorizontal();
        }

        // Passing null instead of the temp name used elsewhere makes this the final output image.
        String path = AppUtils.saveImage(context, resultBitmap, null);
        recycleBitmap(resultBitmap);
        // Temporary images are deleted only after the result is saved, since the pieces were
        // decoded from them.
        AppUtils.deleteTemporaryImages(context);
        // The path and a finish flag travel together in one message.
        sendStringMessage("handler_result_path", path);
    }


    // TODO: do not have paddings when stacking horizontally
    // TODO: stackVertical() and stackHorizontal() are similar, need to unify
    // TODO: extract duplicate code of recycle bitmap, etc.

    private void stackVertical() {
        int imagesWidth = this.images.get(0).getOriginalWidth();
        int totalHeight = this.images.get(0).getOriginalHeight();
        // Total height adds one gap per boundary: heights 1000, 1200 and 800 with gap 10 give
        // 1000+10+1200+10+800 = 3020.
        for (int i = 1; i < images.size(); i++) {
            totalHeight += gap; //divide line
            totalHeight += images.get(i).getOriginalHeight();
        }
        recycleBitmap(resultBitmap);
        resultBitmap = Bitmap.createBitmap(imagesWidth, totalHeight, Bitmap.Config.RGB_565);

        // With two images this sends index 0.
        sendIntMessage("index", images.size() - 2);

        Canvas canvas = new Canvas(resultBitmap);
        int currentHeight = 0;
        for (int i = 0; i < images.size(); i++) {
            // Percent of height already drawn, before this piece: with the 3020 example, the third
            // piece reports (1010+1200+10)*100/3020 = 73 after integer division.
            sendIntMessage("proc", currentHeight * 100 / totalHeight);

            if (pieceBitmap != null) {
                pieceBitmap.recycle();
            }
            // The vertical path decodes from getPath with no rotation applied, so pieces appear as
            // stored on disk.
            pieceBitmap = BitmapFactory.decodeFile(images.get(i).getPath());

            canvas.drawBitmap(pieceBitmap, 0, currentHeight, null);
            // add height of this one
            currentHeight += images.get(i).getOriginalHeight();
            // No divider follows the last piece, matching the gaps counted in the total.
            if (i < images.size() - 1) {
                // divide line
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.GRAY);// divide line color
                canvas.drawRect(0, currentHeight, imagesWidth, currentHeight + gap, paint);
                currentHeight += gap;
            }
        }
        if (pieceBitmap != null) {
            pieceBitmap.recycle();
        }
    }

    private void stackHorizontal() {
        int imagesHeight = this.images.get(0).getOriginalHeight();
        int totalWidth = this.images.get(0).getOriginalWidth();
        // Same gap arithmetic as the vertical case, applied to widths.
        for (int i = 1; i < images.size(); i++) {
            totalWidth += gap; //divide line
            totalWidth += images.get(i).getOriginalWidth();
        }
        recycleBitmap(resultBitmap);
        resultBitmap = Bitmap.createBitmap(totalWidth, imagesHeight, Bitmap.Config.RGB_565);

        sendIntMessage("index", images.size() - 2);

        Canvas canvas = new Canvas(resultBitmap);
        int currentWidth = 0;
        for (int i = 0; i < images.size(); i++) {
            sendIntMessage("proc", currentWidth * 100 / totalWidth);

            if (pieceBitmap != null) {
                pieceBitmap.recycle();
            }
            // Unlike the vertical path, this goes through loadBitmap, so each piece's stored
            // rotation is applied.
            pieceBitmap = loadBitmap(images.get(i));

            canvas.drawBitmap(pieceBitmap, currentWidth, 0, null);
            // add width of this one
            currentWidth += images.get(i).getOriginalWidth();
            if (i < images.size() - 1) {
                // divide line
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.GRAY);// divide line color
                // The divider spans the full image height at the current x offset.
                canvas.drawRect(currentWidth, 0, currentWidth + gap, imagesHeight, paint);
                currentWidth += gap;
            }
        }
        if (pieceBitmap != null) {
            pieceBitmap.recycle();
        }
    }


    private void sendIntMessage(String name, int value) {
        Message msg = new Message();
        Bundle stitch = new Bundle();
        stitch.putInt(name, value);
        msg.setData(stitch);
        handler.sendMessage(msg);
    }

    private void sendBoolMessage(String name, boolean value) {
        Message msg = new Message();
        Bundle stitch = new Bundle();
        stitch.putBoolean(name, value);
        msg.setData(stitch);
        handler.sendMessage(msg);
    }

    private void sendStringMessage(String key, String value) {
        Message msg = new Message();
        Bundle stitch = new Bundle();
        // The finish flag is always set alongside the string, so the receiver sees completion and
        // the value in one bundle.
        stitch.putBoolean("finish", true);
        stitch.putString(key, value);
        msg.setData(stitch);
        handler.sendMessage(msg);
    }

    // duplicate of Method in StitchCalcThread class
    private Bitmap loadBitmap(ImageInfo imageInfo) {
        // The source is read from the title field, and any nonzero rotation is handed to
        // AppUtils.rotateBitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(imageInfo.getTitle());
        int rotation = imageInfo.getRotation();
        if (rotation == 0) {
            return bitmap;
        } else {
            return AppUtils.rotateBitmap(rotation, bitmap);
        }
    }

    /**
     * A null bitmap is skipped, so this is callable before resultBitmap has ever been created.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

}

package com.lanrinex.longshot.stitch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanrinex.longshot.AnalyticsLogger;
import com.lanrinex.longshot.AppUtils;
import com.lanrinex.longshot.model.ImageInfo;
import com.lanrinex.longshot.settings.SettingsPrefs;

import java.util.List;

/**
 * Finds the rows every frame shares at top (head) and bottom (foot), then how far each frame
 * overlaps the next, and writes each frame's new rows to a temp file whose path replaces that
 * image's title. Progress and errors reach the handler as one-key bundles.
 */
public class StitchCalcThread extends Thread {
    private final String TAG = "CalcThread";
    private List<ImageInfo> images;
    private Handler handler;
    private Context context;
    private final int maxDiff = 360;
    private final int outputWidth = 500;
    private final int maxStepHeight = 25;
    private final int blendRows = 30;
    private int statusBarHeight;
    private boolean vertical = false;
    private int navBarHeight;
    private int footHeight = 0, headHeight = 0, overlapHeight = 0;
    private Bitmap resultBitmap, bottomBitmap = null, topBitmap = null;
    // less means smaller step, and more accurate. but too less would break
    private float sampleRatio = 0.05f;
    private int skipRows = 24;
    private int edgeTrim = 32;
    private float diffLimit = 4000;

    public StitchCalcThread(List<ImageInfo> images, Handler handler, Context context) {
        this.images = images;
        this.handler = handler;
        this.context = context;
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        this.statusBarHeight = SettingsPrefs.isIncludingStatusBar(preference) ?
                AppUtils.getStatusBarHeight((Activity) context) : 0;
        this.vertical = SettingsPrefs.getDirection(preference) == 0;
        this.navBarHeight = AppUtils.getNavigationBarHeight(context);
        Log.i("navBarHeight", String.valueOf(navBarHeight));
    }


    @Override
    public void run() {
        // When the direction setting is not 0, every image is turned a further 90 degrees so the
        // row matching below runs across the other axis. Values outside 0/90/180/270 stay as they
        // are. This changes the shared ImageInfo objects.
        if (!vertical) {
            for (ImageInfo imageInfo : images) {
                switch (imageInfo.getRotation()) {
                    case 0:
                        imageInfo.setRotation(90);
                        break;
                    case 90:
                        imageInfo.setRotation(180);
                        break;
                    case 180:
                        imageInfo.setRotation(270);
                        break;
                    case 270:
                        imageInfo.setRotation(0);
                        break;
                    default:
                        System.out.println("unsupport rotation");
                        break;
                }
            }
        }

        if (vertical) {
            // check width of all images
            for (int i = 0; i < images.size() - 1; i++) {
                if (images.get(i).getOriginalWidth() != images.get(i + 1).getOriginalWidth()) {
                    sendBoolMessage("widthError", true);
                    return;
                }
            }
        } else {
            // check height of all images (turned by 90 degrees above, so their widths here)
            for (int i = 0; i < images.size() - 1; i++) {
                if (images.get(i).getOriginalWidth() != images.get(i + 1).getOriginalWidth()) {
                    sendBoolMessage("heightError", true);
                    return;
                }
            }
        }

        // get head and foot height
        int imagesWidth = images.get(0).getOriginalWidth();
        int imgHeight = images.get(0).getOriginalHeight();
        // Reading index 1 means at least two images are required.
        int preHeight = images.get(1).getOriginalHeight();
        if (!calcHeadAndFoot()) {
            return;
        }
        Log.i(TAG, "head:" + headHeight + ",foot:" + footHeight);
        // These rows at the top and bottom of every frame are left out of the overlap search.
        overlapHeight = statusBarHeight + headHeight + footHeight;
        Log.i("statusBarHeight:" + statusBarHeight, "mUniOverlapHeight:" + overlapHeight);

        // If the fixed rows fill the whole frame, nothing is left to compare.
        if (overlapHeight >= imgHeight && imgHeight == preHeight) {
            sendBoolMessage("samePicError", true);
            return;
        }


        int[] results = new int[images.size() - 1];
        int result_height = imgHeight;
        int overlap_temp;

        for (int i = 0; i < images.size() - 1; i++) {
            sendIntMessage("index", i * 5);

            // recycle bitmaps
            if (topBitmap != null) {
                topBitmap.recycle();
            }
            if (bottomBitmap != null) {
                bottomBitmap.recycle();
            }

            // TODO: this for loop need to be cleaned up

            topBitmap = loadBitmap(images.get(i));
            //height of next picture
            bottomBitmap = loadBitmap(images.get(i + 1));
            // The lower image's height, added to the running total.
            int bottomHeight = bottomBitmap.getHeight();
            //length of overlapped part
            overlap_temp = findOverlap(topBitmap, bottomBitmap);
            // New rows this pair adds. Example: 1920 - 800 overlap - 300 fixed = 820. Above
            // maxDiff (360) the overlap is kept. Otherwise results[i] becomes 0 and the overlap is
            // dropped.
            results[i] = images.get(0).getOriginalHeight() - overlap_temp - overlapHeight;

            //Check if the images are taken in the same scrolling distance or just useless duplicate
            if (results[i] > maxDiff) {
                results[i] = overlap_temp;
            } else {
                results[i] = 0;
            }
            Log.i(TAG, i + " overlap: " + String.valueOf(overlap_temp));
            result_height += bottomHeight - overlapHeight - results[i];
        }
        AnalyticsLogger.logStitchResult(context,result_height, results);

        // recycle result bitmap
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }

        sendBoolMessage("handler_generate", true);
        int totalHeight = result_height;
        // The first slice runs from the top of image 0 down to where its overlap begins. When the
        // overlap exceeds edgeTrim it reaches 32 rows further, and the next slice starts 32 rows
        // later to match. Example: 1920 - 144 foot - 800 = 976, +32 = 1008.
        int lastHeight = imgHeight - footHeight - results[0];
        lastHeight = results[0] > edgeTrim ? lastHeight + edgeTrim : lastHeight;
        int result_height_last = lastHeight;
        // RGB_565 uses half the memory of ARGB_8888 and has no alpha.
        resultBitmap = Bitmap.createBitmap(imagesWidth, lastHeight, Bitmap.Config.RGB_565);

        sendIntMessage("index", 10);

        // generate the first temp pic (contains headHeight)
        int[] pixels = new int[imagesWidth * lastHeight];
        if (topBitmap != null) {
            topBitmap.recycle();
        }
        topBitmap = loadBitmap(images.get(0));
        topBitmap.getPixels(pixels, 0, imagesWidth, 0, 0, imagesWidth, lastHeight);
        resultBitmap.setPixels(pixels, 0, imagesWidth, 0, 0, imagesWidth, lastHeight);
        String tmpPicPath = AppUtils.saveImage(context, resultBitmap, "longshot_temp");
        Log.i("firstTempPic path", tmpPicPath);
        // From here on loadBitmap(images.get(0)) decodes the slice, not the source, so image 0
        // must not be read again.
        images.get(0).setTitle(tmpPicPath);

        for (int i = 1; i < images.size() - 1; i++) {
            sendIntMessage("index", (i + 1) * 10);

            // Example: 1920 - 300 - 800 - 32 + 32 = 820 rows, starting below status bar, head and
            // the previous trim.
            result_height = images.get(i).getOriginalHeight() - overlapHeight - results[i]
                    // remove edge trim of last image
                    - (results[i - 1] > edgeTrim ? edgeTrim : 0)
                    // remove edge trim of this image
                    + (results[i] > edgeTrim ? edgeTrim : 0);
            // A zero or negative height skips this slice and its temp file.
            if (result_height > 0) {
                int[] pixelsMid = new int[imagesWidth * result_height];
                if (topBitmap != null) {
                    topBitmap.recycle();
                }
                topBitmap = loadBitmap(images.get(i));
                topBitmap.getPixels(pixelsMid, 0, imagesWidth, 0,
                        statusBarHeight + headHeight
                                + (results[i - 1] > edgeTrim ? edgeTrim : 0),// start without status bar
                        imagesWidth, result_height);
                Log.i("cut result " + i,
                        "start:"
                                + (statusBarHeight + headHeight + (results[i - 1] > edgeTrim ? edgeTrim
                                : 0)) + ",height:" + result_height);

                result_height_last += result_height;
                if (resultBitmap != null) {
                    resultBitmap.recycle();
                }
                resultBitmap = Bitmap.createBitmap(imagesWidth, result_height, Bitmap.Config.RGB_565);
                resultBitmap.setPixels(pixelsMid, 0, imagesWidth, 0, 0, imagesWidth, result_height);
                /***save part which trimmed top and head***/
                tmpPicPath = AppUtils.saveImage(context, resultBitmap, "longshot_temp");
                Log.i("pic" + i + " path", tmpPicPath);
                images.get(i).setTitle(tmpPicPath);
            }
        }

        sendIntMessage("index", (images.size() * 10));

        // The last image keeps everything below its head, foot included.
        result_height = images.get(images.size() - 1).getOriginalHeight()
                - statusBarHeight - headHeight // remove both head and status bar
                - (results[images.size() - 2] > edgeTrim ? edgeTrim : 0); // remove edge trim of last image
        if (result_height > 0) {
            int[] pixelsLast = new int[imagesWidth * result_height];
            if (topBitmap != null) {
                topBitmap.recycle();
            }
            topBitmap = loadBitmap(images.get(images.size() - 1));
            topBitmap.getPixels(pixelsLast, 0, imagesWidth, 0,
                    statusBarHeight + headHeight // remove head to avoid duplicate part
                            + (results[images.size() - 2] > edgeTrim ? edgeTrim : 0),// remove edge trim
                    imagesWidth, result_height);
            result_height_last += result_height;
            if (resultBitmap != null) {
                resultBitmap.recycle();
            }
            resultBitmap = Bitmap.createBitmap(imagesWidth, result_height, Bitmap.Config.RGB_565);
            resultBitmap.setPixels(pixelsLast, 0, imagesWidth, 0, 0, imagesWidth, result_height);
            /***save part which trimmed top and head***/
            tmpPicPath = AppUtils.saveImage(context, resultBitmap, "longshot_temp");
            Log.i("lastTempPic", tmpPicPath);
            images.get(images.size() - 1).setTitle(tmpPicPath);
        }


        // report overall progress
        sendIntMessage("proc", (result_height_last * 100 / totalHeight));

        // recycle the bitmaps
        if (topBitmap != null) {
            topBitmap.recycle();
        }
        recycleBitmap(bottomBitmap);
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }

        sendBoolMessage("finish", true);
    }

    /**
     * Head and foot come from images 0 and 1, then shrink to the smallest match between image 0
     * and each later image. The loop stops early once both reach 0. Both bitmaps are recycled on
     * return. Returns false, after reporting it and sending the size error that an unreadable
     * image gets, when image 0 or 1 fails to load.
     */
    private boolean calcHeadAndFoot() {
        topBitmap = loadBitmap(images.get(0));
        bottomBitmap = loadBitmap(images.get(1));

        // report bitmaps that failed to load
        try {
            topBitmap.getHeight();
        } catch (NullPointerException e) {
            AnalyticsLogger.reportException(e);
            sendBoolMessage(vertical ? "widthError" : "heightError", true);
            return false;
        }
        try {
            bottomBitmap.getHeight();
        } catch (NullPointerException e) {
            AnalyticsLogger.reportException(e);
            sendBoolMessage(vertical ? "widthError" : "heightError", true);
            return false;
        }

        headHeight = measureHead(topBitmap, bottomBitmap);
        footHeight = measureFoot(topBitmap, bottomBitmap);
        recycleBitmap(bottomBitmap);

        for (int i = 2; i < images.size(); i++) {
            if (headHeight > 0 || footHeight > 0) {
                bottomBitmap = loadBitmap(images.get(i));
                if (headHeight > 0) {
                    int check = measureHead(topBitmap, bottomBitmap);
                    if (headHeight > check) {
                        headHeight = check;
                    }
                }

                if (footHeight > 0) {
                    int check = measureFoot(topBitmap, bottomBitmap);
                    if (footHeight > check) {
                        footHeight = check;
                    }
                }
                recycleBitmap(bottomBitmap);
            } else {
                break;
            }
        }

        // handle nav bar
        if (footHeight < navBarHeight) {
            footHeight = navBarHeight;
        }

        recycleBitmap(topBitmap);
        return true;
    }

    /**
     * Measure the head of both bitmaps where identical lines take place
     *
     * @param img1 previous bitmap
     * @param img2 successive bitmap
     * @return number of identical line in head
     */
    private int measureHead(Bitmap img1, Bitmap img2) {
        int index_head = 0;
        for (int i = statusBarHeight;
             i < (Math.min(img1.getHeight(), img2.getHeight()));
             i++) {
            // test width set to 1 for faster calc
            int rgbDiff = rowDiffRgb(img1, img2, i, i, 1);
            if (rgbDiff >= diffLimit) {
                index_head++;
                break;
            }
            index_head++;
        }
        return index_head;
    }

    /**
     * Measure the foot of both bitmaps where identical lines take place
     *
     * @param img1 previous bitmap
     * @param img2 successive bitmap
     * @return number of identical line in foot
     */
    private int measureFoot(Bitmap img1, Bitmap img2) {
        int index_tail = 0;
        for (int i = 0;
             i < Math.min(img1.getHeight(), img2.getHeight());
             i++) {
            int rgbDiff = rowDiffRgb(img1, img2,
                    img1.getHeight() - 1 - i, img2.getHeight() - 1 - i, 1);
            if (rgbDiff >= diffLimit) {
                index_tail++;
                break;
            }
            index_tail++;
        }
        return index_tail;
    }


    /**
     * find the height of the overlapping part
     *
     * @param img1 previous bitmap
     * @param img2 successive bitmap
     * @return height of the overlapping part, 0 means no matching was found
     */
    private int findOverlap(Bitmap img1, Bitmap img2) {
        int maxCheckHeight = Math.min(img1.getHeight() - overlapHeight, img2.getHeight() - overlapHeight);

        // start with maximum overlap area and keep shrinking to find the start point of overlap
        for (int y = maxCheckHeight; y > 0; y--) {
            // Sent once per candidate height, so progress rises as y shrinks.
            sendIntMessage("proc", (100 - y * 100 / maxCheckHeight));

            int rgbDiff = 0;
            //Run through each row'y' detected where the maximum overlapping area could be
            for (int yyx = 0; yyx < y; yyx++) {
                // rough calc for rgb and hls
                // width set to 1/sampleRatio for less calc depend on image width
                if (yyx > skipRows) {
                    rgbDiff = rowDiffRgb(img1, img2,
                            img1.getHeight() - (footHeight + y) + yyx, statusBarHeight + headHeight + yyx,
                            (int) (1 / sampleRatio));
                }
                if (rgbDiff > 3 * 1e3) {
                    break;
                }
            }

            // rgbDiff keeps the value of the row that broke the loop, so this rejects that y.
            if (rgbDiff > 3 * 1e3) {
                continue;
            }

            // calc with hsv
            for (int ysl = 0; ysl < skipRows && ysl < y; ysl++) {
                rgbDiff = rowDiffHsv(img1, img2,
                        img1.getHeight() - (footHeight + y) + ysl, statusBarHeight + headHeight + ysl,
                        (int) (1 / sampleRatio));
                if (rgbDiff > 3 * 1e3) {
                    break;
                }
            }

            if (rgbDiff <= 3 * 1e3) {
                return y;
            }
        }
        return 0;
    }

    /**
     * Sum of absolute R, G and B differences (at most 765 a pixel) over every step-th column. It
     * stops soon after passing diffLimit, so large values are capped near 4000. The width comes
     * from img1.
     */
    private int rowDiffRgb(Bitmap img1, Bitmap img2, int row1, int row2, int step) {
        int diff = 0;
        int width = img1.getWidth();
        int[] rgb1 = new int[width];
        int[] rgb2 = new int[width];
        img1.getPixels(rgb1, 0, width, 0, row1, width, 1);
        img2.getPixels(rgb2, 0, width, 0, row2, width, 1);

        for (int x = 0; x < width; x += step) {
            int rgb_1 = rgb1[x];
            int rgb_2 = rgb2[x];
            int r = Color.red(rgb_1) - Color.red(rgb_2);
            int g = Color.green(rgb_1) - Color.green(rgb_2);
            int b = Color.blue(rgb_1) - Color.blue(rgb_2);
            diff += Math.abs(r) + Math.abs(g) + Math.abs(b);
            if (diff > diffLimit) {
                break;
            }
        }
        return diff;
    }

    /**
     * Sums hue (0 to 360) and saturation (0 to 1) differences. Brightness (v) is not added, so hue
     * dominates.
     */
    private int rowDiffHsv(Bitmap img1, Bitmap img2, int row1, int row2, int step) {
        int diff = 0;
        int width = img1.getWidth();
        int rgb[] = new int[width];
        int rgb2[] = new int[width];
        img1.getPixels(rgb, 0, width, 0, row1, width, 1);
        img2.getPixels(rgb2, 0, width, 0, row2, width, 1);

        for (int x = 0; x < width; x += step) {
            int rgb_1 = rgb[x];
            int rgb_2 = rgb2[x];
            float[] hsv_1 = new float[3];
            float[] hsv_2 = new float[3];
            Color.colorToHSV(rgb_1, hsv_1);
            Color.colorToHSV(rgb_2, hsv_2);
            float h = hsv_1[0] - hsv_2[0];
            float s = hsv_1[1] - hsv_2[1];
            float v = hsv_1[2] - hsv_2[2];
            diff += (Math.abs(h) + Math.abs(s));
            if (diff > diffLimit) {
                break;
            }
        }
        return diff;
    }


    private void sendIntMessage(String name, int value) {
        Message msg = new Message();
        Bundle calc = new Bundle();
        calc.putInt(name, value);
        msg.setData(calc);
        handler.sendMessage(msg);
    }

    private void sendBoolMessage(String name, boolean value) {
        Message msg = new Message();
        Bundle calc = new Bundle();
        calc.putBoolean(name, value);
        msg.setData(calc);
        handler.sendMessage(msg);
    }

    /**
     * Decodes from the title, which run() replaces with temp slice paths. A failed rotation is
     * reported and null is still returned.
     */
    private Bitmap loadBitmap(ImageInfo imageInfo) {
        Bitmap bitmap = BitmapFactory.decodeFile(imageInfo.getTitle());
        int rotation = imageInfo.getRotation();
        if (rotation == 0) {
            return bitmap;
        } else {
            bitmap = AppUtils.rotateBitmap(rotation, bitmap);
            if (bitmap == null) {
                AnalyticsLogger.reportException(new NullPointerException());
            }
            return bitmap;
        }
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

}

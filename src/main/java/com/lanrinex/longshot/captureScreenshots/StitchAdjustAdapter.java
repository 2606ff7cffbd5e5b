/*
 * Lists captured screenshots as a vertical strip of cropped previews so the user can tune where
 * neighbouring shots join. Three parallel lists hold, at the same index for each row, the image
 * path, the top of its kept band in screen pixels and the band's height. addImages computes the
 * first bands from the heights passed in, where Stitcher.FAILED marks a failed entry. The holder's
 * buttons start AdjustCutActivity through the AdjustListener with the current limits, and
 * updateStitch writes the chosen edges back. getCutData hands the three lists on as an
 * ImageSlices.
 */
package com.lanrinex.longshot.captureScreenshots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanrinex.longshot.AppUtils;
import com.lanrinex.longshot.Stitcher;
import com.lanrinex.longshot.model.ImageSlices;
import com.stk.longshot.R;

import java.util.ArrayList;
import java.util.List;

public class StitchAdjustAdapter extends RecyclerView.Adapter<StitchAdjustAdapter.ImageViewHolder> {
    /**
     * imagePaths, topOffsets and heights must stay the same length, because a row is read from all
     * three by one index.
     */
    private List<String> imagePaths = new ArrayList<>();
    private Context context;
    private List<Integer> topOffsets = new ArrayList<>();
    private List<Integer> heights = new ArrayList<>();
    private int screenHeight;
    private int screenWidth;
    private int statusBarHeight;
    private int navBarHeight;
    /**
     * The 120 is replaced in the constructor by one twelfth of the screen height.
     */
    private int minCropHeight = 120;
    private int bottomGap;
    private AdjustListener listener;

    public StitchAdjustAdapter(Context context, AdjustListener listener) {
        this.context = context;
        this.listener = listener;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        // The context must be an Activity, because it is cast to one here to read the status bar
        // height.
        statusBarHeight = AppUtils.getStatusBarHeight((Activity) this.context);
        navBarHeight = AppUtils.getNavigationBarHeight(this.context);
        minCropHeight = screenHeight / 12;
        // The top offset used for images after the first is 30% of the screen height minus
        // minCropHeight. For example, a 2400-pixel screen gives 720 - 200 = 520.
        bottomGap = (int)(screenHeight * 0.3f) - minCropHeight;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_crop_image, parent, false);
        return new ImageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        // Only the first row shows the top-edge button and divider, and that button always edits
        // row 0.
        if (position == 0) {
            holder.upperButton.setVisibility(View.VISIBLE);
            holder.topDivider.setVisibility(View.VISIBLE);
        } else {
            holder.upperButton.setVisibility(View.GONE);
            holder.topDivider.setVisibility(View.GONE);
        }
        // The crop uses x 0 and width screenWidth, so the band spans the full width of the image.
        // AT_LEAST downsampling keeps the decoded bitmap at least as large as the target, and the
        // crop then scales from screen pixels to that size.
        Glide.with(context).asBitmap().load(imagePaths.get(position))
                .apply(RequestOptions.bitmapTransform(
                        new CropTransformation(0, topOffsets.get(position), screenWidth, heights.get(position)))
                        .downsample(DownsampleStrategy.AT_LEAST))
                .into(holder.previewImage);
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    /**
     * When the list ends up holding a single image, it is shown whole. Otherwise newHeights is
     * walked with indexes counted from its own start, not from the rows already present.
     */
    public void addImages(List<String> newPaths, List<Integer> newHeights) {
        imagePaths.addAll(newPaths);
        if (imagePaths.size() == 1) {
            topOffsets.add(0);
            heights.add(screenHeight);
            notifyDataSetChanged();
            return;
        }
        for (int i = 0; i < newHeights.size(); i++) {
            int top;
            // The first image, and any image after a FAILED entry, starts below the status bar.
            // Every other image starts at bottomGap.
            if (i == 0 || newHeights.get(i - 1) == Stitcher.FAILED) {
                top = statusBarHeight;
            } else {
                top = bottomGap;
            }
            topOffsets.add(top);
            int height = newHeights.get(i);
            // A FAILED entry means the band runs from top to the bottom of the screen.
            if (height == Stitcher.FAILED) {
                height = screenHeight - top;
            } else {
                // For example, with a status bar of 60, a bottomGap of 520 and a given height of
                // 1000, the first band starts at 60 and is 1000 + 520 - 60 = 1460 tall. Its bottom
                // lands at 1520, where a band of 1000 starting at 520 would end.
                if (i == 0) {
                    height += bottomGap - statusBarHeight;
                } else if (i == newHeights.size() - 1) {
                    // The last image ignores its given height and runs from its top down to the
                    // navigation bar.
                    height = screenHeight - top - navBarHeight;
                }
                // Caps the band at the bottom of the screen. A top of 520 on a 2400-pixel screen
                // allows at most 1880.
                height = Math.min(height, screenHeight - top);
            }
            // A zero height falls back to the whole area between the status and navigation bars.
            // The top offset just added is moved back to the status bar height to match.
            if (height == 0) {
                height = screenHeight - statusBarHeight - navBarHeight;
                topOffsets.set(topOffsets.size() - 1, statusBarHeight);
            }
            heights.add(height);
        }
        notifyDataSetChanged();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        ImageView previewImage;
        Button upperButton;
        Button lowerButton;
        View topDivider;
        View bottomDivider;

        ImageViewHolder(View v) {
            super(v);
            previewImage = v.findViewById(R.id.iv_image);
            upperButton = v.findViewById(R.id.btn_adjust_top);
            lowerButton = v.findViewById(R.id.btn_adjust_bottom);
            topDivider = v.findViewById(R.id.divider_top);
            bottomDivider = v.findViewById(R.id.divider_bottom);

            upperButton.setOnClickListener(this);
            lowerButton.setOnClickListener(this);
            previewImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or is not yet
            // laid out, so taps at that time are ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            String imagePath = imagePaths.get(position);
            Intent intent;
            switch (view.getId()) {
                case R.id.btn_adjust_top:
                    intent = new Intent(context, AdjustCutActivity.class);
                    // An upper position of -1 tells updateStitch that only the first image's top
                    // edge moves. The limit passed is that row's current bottom edge, top plus
                    // height.
                    intent.putExtra("upper_image_position", -1);
                    intent.putExtra("lower_image_height_restriction",
                            topOffsets.get(0) + heights.get(0));
                    intent.putExtra("lower_image_path", imagePath);
                    listener.onAdjust(intent);
                    break;
                case R.id.btn_adjust_bottom:
                    intent = new Intent(context, AdjustCutActivity.class);
                    intent.putExtra("upper_image_position", position);
                    intent.putExtra("upper_image_top_restriction", topOffsets.get(position));
                    intent.putExtra("upper_image_path", imagePath);
                    // The last row has no image below it, so it gets no lower extras.
                    if (position != imagePaths.size() - 1) {
                        intent.putExtra("lower_image_height_restriction",
                                topOffsets.get(position + 1) + heights.get(position + 1));
                        intent.putExtra("lower_image_path", imagePaths.get(position + 1));
                    }
                    listener.onAdjust(intent);
                    break;
                case R.id.iv_image:
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.dialog_title_edit_preview)
                            .setItems(R.array.dialog_items_edit_preview, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    switch (which) {
                                        case 0:
                                            // use full image
                                            topOffsets.set(position, 0);
                                            heights.set(position, screenHeight);
                                            notifyItemChanged(position);
                                            break;
                                        case 1:
                                            // delete image
                                            imagePaths.remove(position);
                                            // Removing at the same index from all three lists
                                            // keeps the rows aligned.
                                            topOffsets.remove(position);
                                            heights.remove(position);
                                            notifyItemRemoved(position);
                                            // The rows after it move up, and a new first row
                                            // shows the top-edge button.
                                            notifyItemRangeChanged(position, getItemCount() - position);
                                            break;
                                    }
                                }
                            })
                            .show();
                    break;
            }
        }
    }

    public interface AdjustListener {
        void onAdjust(Intent intent);
    }

    public ImageSlices getCutData() {
        return new ImageSlices(imagePaths, topOffsets, heights);
    }

    /**
     * Each edit keeps the bottom edge of the row whose top moves, using new height = old top + old
     * height - new top. For example, a row at 520 with height 900 given a new top of 600 becomes
     * 820 tall and still ends at 1420. lowerHeight is stored as that row's top offset, and -1
     * there means there is no lower row.
     */
    public void updateStitch(int upperPosition, int upperHeight, int lowerHeight) {

        if (upperPosition == -1) {
            // adjust first image
            Log.i("stitch update", "1st, lower only: " + lowerHeight);
            int previousHeight = topOffsets.get(0);
            topOffsets.set(0, lowerHeight);
            heights.set(0, previousHeight + heights.get(0) - lowerHeight);
            notifyItemChanged(0);
        } else if (lowerHeight == -1) {
            // adjust last image
            Log.i("stitch update", "last, upper only: " + upperHeight);
            // Only the height changes here, so the last row keeps its top and its bottom edge
            // moves.
            heights.set(upperPosition, upperHeight);
            notifyItemChanged(upperPosition);
        } else {
            Log.i("stitch update", "upper: " + upperHeight + ", lower: " + lowerHeight);
            heights.set(upperPosition, upperHeight);
            int previousHeight = topOffsets.get(upperPosition + 1);
            topOffsets.set(upperPosition + 1, lowerHeight);
            heights.set(upperPosition + 1, previousHeight + heights.get(upperPosition + 1) - lowerHeight);
            // Rebinds both changed rows in one call.
            notifyItemRangeChanged(upperPosition, 2);
        }

    }
}

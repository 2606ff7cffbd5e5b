/*
 * Binds a list of ImageInfo items to RecyclerView rows, loading each row's picture from the item's
 * title with Glide and letting the user open AdjustSeamActivity for the seam above the first image
 * or below any image, or reset an image to its path. Adjustment is launched through the hosting
 * StitchActivity's startActivityForResult with request code 8964. updateStitchResult writes new
 * title paths into one or two neighbouring items and refreshes only those rows. The adapter owns
 * one mutable list, which getImages hands out directly, so callers that change it must notify the
 * adapter themselves.
 */
package com.lanrinex.longshot.stitch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lanrinex.longshot.adjustSeam.AdjustSeamActivity;
import com.lanrinex.longshot.model.ImageInfo;
import com.stk.longshot.R;

import java.util.ArrayList;
import java.util.List;

public class StitchImageAdapter extends RecyclerView.Adapter<StitchImageAdapter.ImageViewHolder> {

    /**
     * Must be a StitchActivity for the adjust buttons to work, because onClick casts it to start
     * AdjustSeamActivity for a result.
     */
    private Context context;
    /**
     * Each item's title is the path that is displayed and may be a stitched result, while its path
     * is the original that a reset restores.
     */
    private List<ImageInfo> images = new ArrayList<>();

    public StitchImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_stitch_image, parent, false);
        return new ImageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {

        // Only the first row shows the top button and divider, so the seam between rows i and i+1
        // is reached from row i's bottom button. Both branches set visibility because recycled
        // holders keep whatever state they had before.
        if (position == 0) {
            holder.btnAdjustTop.setVisibility(View.VISIBLE);
            holder.dividerTop.setVisibility(View.VISIBLE);
        } else {
            holder.btnAdjustTop.setVisibility(View.GONE);
            holder.dividerTop.setVisibility(View.GONE);
        }

        holder.ivImage.layout(0, 0, 0, 0);
        // Loads the title rather than the path, so once a seam result is applied the row shows it.
        // noTransformation keeps Glide from applying any transformation to the loaded image.
        Glide.with(context)
                .load(images.get(position).getTitle())
                .apply(RequestOptions.noTransformation())
                .into(holder.ivImage);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Returns the live list rather than a copy, so edits made through it are seen by the adapter
     * without any notification.
     */
    public List<ImageInfo> getImages() {
        return images;
    }

    public void addImages(List<ImageInfo> images) {
        this.images.addAll(images);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents by clearing and then appending, which ends in one full
     * notifyDataSetChanged.
     */
    public void setImages(List<ImageInfo> images) {
        this.images.clear();
        addImages(images);
    }

    /**
     * Applies a stitch result to the images;
     * for top, index = -1;
     * for bottom, lowerPath = null.
     */
    public void updateStitchResult(String upperPath, String lowerPath, int index) {
        // Example: index -1 puts lowerPath into item 0, since the top seam has no upper image.
        // Index 2 with a null lowerPath updates item 2 only. Index 2 with both paths updates items
        // 2 and 3 in one range notification.
        if (index == -1) {
            Log.i("stitch result", "top");
            images.get(0).setTitle(lowerPath);
            notifyItemChanged(0);
        } else if (lowerPath == null) {
            Log.i("stitch result", "bottom:" + index);
            images.get(index).setTitle(upperPath);
            notifyItemChanged(index);
        } else {
            images.get(index).setTitle(upperPath);
            images.get(index + 1).setTitle(lowerPath);
            notifyItemRangeChanged(index, 2);
        }
    }

    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView ivImage;
        Button btnAdjustTop;
        Button btnAdjustBottom;
        View dividerTop;
        View dividerBottom;

        public ImageViewHolder(View itemView) {
            super(itemView);

            btnAdjustTop = itemView.findViewById(R.id.btn_adjust_top);
            btnAdjustBottom = itemView.findViewById(R.id.btn_adjust_bottom);
            ivImage = itemView.findViewById(R.id.iv_image);
            dividerTop = itemView.findViewById(R.id.divider_top);
            dividerBottom = itemView.findViewById(R.id.divider_bottom);

            btnAdjustTop.setOnClickListener(this);
            btnAdjustBottom.setOnClickListener(this);
            ivImage.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_adjust_top:
                    Intent intentTop = new Intent(context, AdjustSeamActivity.class);
                    // -1 marks the top seam, the same value updateStitchResult treats as the top
                    // case, and only the lower image path is sent.
                    intentTop.putExtra("upper_image_position", -1);
                    intentTop.putExtra("lower_image_path", images.get(getAdapterPosition()).getTitle());
                    ((StitchActivity) context).startActivityForResult(intentTop, 8964);
                    break;
                case R.id.btn_adjust_bottom:
                    Intent intent = new Intent(context, AdjustSeamActivity.class);
                    intent.putExtra("upper_image_position", getAdapterPosition());
                    Log.i("stitch adapter", "upper:" + images.get(getAdapterPosition()).getTitle());
                    intent.putExtra("upper_image_path", images.get(getAdapterPosition()).getTitle());
                    // The last row has no following image, so lower_image_path is left out,
                    // matching the bottom case where updateStitchResult gets a null lowerPath.
                    if (getAdapterPosition() != images.size() - 1 && context instanceof StitchActivity) {
                        intent.putExtra("lower_image_path", images.get(getAdapterPosition() + 1).getTitle());
                    }
                    ((StitchActivity) context).startActivityForResult(intent, 8964);
                    break;
                case R.id.iv_image:
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.dialog_title_reset)
                            .setMessage(R.string.dialog_message_reset)
                            .setPositiveButton(R.string.dialog_action_reset, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Copies the original path back into the title, which discards
                                    // any stitched result for this row, then rebinds the row so
                                    // Glide shows it again.
                                    images.get(getAdapterPosition()).setTitle(images.get(getAdapterPosition()).getPath());
                                    StitchImageAdapter.this.notifyItemChanged(getAdapterPosition());
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();
                    break;
            }
        }
    }
}

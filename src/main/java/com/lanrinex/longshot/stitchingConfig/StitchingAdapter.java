/*
 * Backs a grid of images to be stitched, whose list ends with one placeholder entry that acts as
 * an add button. New images are inserted before that entry, drag moves from ItemTouchCallback
 * reorder the list, and getImages returns every entry but the last. Tapping an image opens
 * ImageOptionsDialog to delete or view it, and tapping the add entry starts MultiImageSelector.
 * The context must be an Activity, because both the fragment manager call and the selector cast
 * it.
 */
package com.lanrinex.longshot.stitchingConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lanrinex.longshot.imageViewer.ImageOptionsDialog;
import com.lanrinex.longshot.imageViewer.ImageViewerActivity;
import com.lanrinex.longshot.model.ImageInfo;
import com.stk.longshot.R;

import me.nereo.multi_image_selector.MultiImageSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StitchingAdapter extends RecyclerView.Adapter<StitchingAdapter.ImageViewHolder>
        implements ItemMoveListener {

    private List<ImageInfo> items = new ArrayList<>();
    private Context context;

    public StitchingAdapter(Context context) {
        this.context = context;
        // default image as add button
        ImageInfo defaultInfo = new ImageInfo();
        // The placeholder's index holds a drawable resource id, which onBindViewHolder shows for
        // the last position.
        defaultInfo.setIndex(R.drawable.ic_add_circle_outline);
        // The list is empty here, so the index is 0.
        this.items.add(items.size() > 0 ? items.size() - 1 : 0, defaultInfo);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_item_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        ImageInfo info = items.get(position);

        // Every position but the last is loaded with Glide from the title value, untransformed.
        if (position != items.size() - 1) {
            holder.imageView.layout(0, 0, 0, 0);
            Glide.with(context).load(info.getTitle()).apply(RequestOptions.noTransformation()).into(holder.imageView);
        } else {
            // add button
            holder.imageView.setImageResource(info.getIndex());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItems(List<ImageInfo> imageInfos) {
        // Inserting at size - 1 keeps the add entry last: with three images and the add entry,
        // size is 4 and the new images start at index 3.
        items.addAll(items.size() > 0 ? items.size() - 1 : 0, imageInfos);
        this.notifyDataSetChanged();
    }

    public ArrayList<ImageInfo> getImages() {
        // don't get the add button(last item in list)
        return new ArrayList<>(items.subList(0, items.size() - 1));
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps shift the item and keep the others in order: moving 0 to 2 in A, B, C
        // swaps 0 and 1, then 1 and 2, giving B, C, A.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Inner class, so it reaches the items and context of its adapter.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DragStateListener {

        ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
            imageView.setOnClickListener(this);
        }

        @Override
        public void onDragStarted() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onDragEnded() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onClick(View view) {
            // Position size - 1 is the add entry. Other positions open the options dialog; the
            // last starts the selector with request code 200 and a limit of 64 - size - 1, for
            // example 59 when three images are shown.
            if (getAdapterPosition() != items.size() - 1) {
                ImageOptionsDialog dialog = ImageOptionsDialog.newInstance(new ImageOptionsDialog.ImageOptionsListener() {
                    @Override
                    public void onDelete() {
                        items.remove(ImageViewHolder.this.getAdapterPosition());
                        StitchingAdapter.this.notifyItemRemoved(ImageViewHolder.this.getAdapterPosition());
                    }

                    @Override
                    public void onView() {
                        Intent intent = new Intent(context, ImageViewerActivity.class);
                        // The viewer gets only the images; the clicked position is also its index
                        // in that list, since the placeholder is last.
                        intent.putParcelableArrayListExtra(
                                "extra_images",
                                getImages());
                        intent.putExtra("extra_image_position", ImageViewHolder.this.getAdapterPosition());
                        context.startActivity(intent);
                    }
                });
                dialog.show(((Activity) context).getFragmentManager(), "");
            } else {
                // click on add new images, recalculate max number every time
                MultiImageSelector.create(context)
                        .showCamera(false)
                        .multi()
                        .count(64 - items.size() - 1)
                        .start((Activity) context, 200);
            }
        }
    }

}

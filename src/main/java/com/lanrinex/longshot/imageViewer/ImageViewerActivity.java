package com.lanrinex.longshot.imageViewer;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

import com.lanrinex.longshot.model.ImageInfo;

import java.util.ArrayList;

/**
 * Shows one of the images passed in "extra_images", the one at "extra_image_position".
 */
public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayList<ImageInfo> images = getIntent().getParcelableArrayListExtra("extra_images");
        ImageInfo image = images.get(getIntent().getIntExtra("extra_image_position", 0));
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(BitmapFactory.decodeFile(image.getTitle()));
        setContentView(imageView);
        setTitle(image.getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

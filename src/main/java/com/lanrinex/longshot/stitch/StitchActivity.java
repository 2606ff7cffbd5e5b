/*
 * Shows the parts of a long screenshot and saves them as one image. On first creation it reads the
 * images and options from the launching intent and starts a worker thread chosen by those options.
 * The worker reports through progressHandler messages, which drive the calculate dialog and
 * finally fill the adapter. The save action runs saveObservable on an io thread, stacking the
 * adapter's images into one bitmap, saving it, deleting the temporary images and returning to
 * MainActivity with the result path. picDataList is kept across recreation, and disposables
 * cancels a running save when the activity is destroyed.
 */
package com.lanrinex.longshot.stitch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lanrinex.longshot.AnalyticsLogger;
import com.lanrinex.longshot.AppUtils;
import com.lanrinex.longshot.MainActivity;
import com.lanrinex.longshot.model.ImageInfo;
import com.stk.longshot.R;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;

public class StitchActivity extends AppCompatActivity {

	/**
	 * Index of the part being processed and progress within it, both taken from worker messages;
	 * together they set the calculate bar.
	 */
	private int currentIndex;
	private int currentProgress;
	private ProgressDialog calculateDialog;
	private ProgressDialog saveDialog;
	private AlertDialog discardDialog;
	private RecyclerView imageList;
	/**
	 * Images from the launching intent; the same list is given to the worker, shown in the adapter
	 * when the worker reports finish, and saved across recreation.
	 */
	private ArrayList<ImageInfo> picDataList;
	private StitchImageAdapter adapter;
	private String resultImagePath;
	private CompositeDisposable disposables;

	/**
	 * Built during construction on the main thread, so messages posted here by worker threads are
	 * handled on the UI thread.
	 */
	private Handler progressHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Every key is optional. index starts a new part with its progress reset, proc sets
			// progress within the part, the three error flags show a toast and close the dialog,
			// handler_generate retitles the dialog, and finish closes it and shows picDataList.
			Bundle data = msg.getData();
			Boolean finished = data.getBoolean("finish", false);
			Boolean widthError = data.getBoolean("widthError", false);
			Boolean heightError = data.getBoolean("heightError", false);
			Boolean samePicError = data.getBoolean("samePicError", false);
			Boolean generate = data.getBoolean("handler_generate", false);
			int index = data.getInt("index", -1);
			int proc = data.getInt("proc", -1);

			if (index != -1) {
				currentIndex = index;
				currentProgress = 0;
			}

			if (proc != -1) {
				currentProgress = proc;
			}

			if (calculateDialog == null) {
				initCalculateDialog();
			}
			// For example, index 2 with proc 5 shows 25 on a bar whose maximum startStitching set
			// to 100 * (parts - 1).
			calculateDialog.setProgress(currentIndex * 10 + currentProgress);

			if (widthError) {
				Toast.makeText(StitchActivity.this, getString(R.string
						.prompt_width_error), Toast.LENGTH_SHORT).show();
				calculateDialog.setProgress(0);
				calculateDialog.dismiss();
			}

			if (heightError) {
				Toast.makeText(StitchActivity.this, getString(R.string
						.prompt_height_error), Toast.LENGTH_SHORT).show();
				calculateDialog.setProgress(0);
				calculateDialog.dismiss();
			}

			if (samePicError) {
				Toast.makeText(StitchActivity.this, getString(R.string
						.prompt_same_pic_error), Toast.LENGTH_SHORT).show();
				calculateDialog.setProgress(0);
				calculateDialog.dismiss();
			}

			if (generate) {
				calculateDialog.setProgress(0);
				calculateDialog.setTitle(getString(R.string.progress_generate_title));
				calculateDialog.setMessage(getString(R.string.progress_generate_message));
			}

			if (finished) {
				calculateDialog.setProgress(0);
				calculateDialog.dismiss();
				adapter.addImages(picDataList);
			}

			// Every message also drives the save dialog: a message without saveProgress sets it to
			// 0, and a value of 100 closes it.
			int sp = data.getInt("saveProgress", 0);
			if (saveDialog == null) {
				initSaveDialog();
			}
			saveDialog.setProgress(sp);
			if (sp == 100) {
				saveDialog.setProgress(0);
				saveDialog.dismiss();
			}

			return true;
		}
	});

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		// Only request code 8964 with RESULT_OK is acted on; a missing position extra arrives as
		// -1.
		if (requestCode == 8964) {
			if (resultCode == RESULT_OK) {
				if (adapter == null)    //corner case;
					return;
				// Hands the returned upper and lower image paths and the upper position to the
				// adapter.
				adapter.updateStitchResult(data.getStringExtra("upper_image_path"),
						data.getStringExtra("lower_image_path"),
						data.getIntExtra("upper_image_position", -1));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_stitch);
		imageList = findViewById(R.id.rv_image_list);
		adapter = new StitchImageAdapter(this);
		imageList.setLayoutManager(new LinearLayoutManager(this));
		imageList.setAdapter(adapter);
		initCalculateDialog();
		initSaveDialog();
		// The outcome of the permission request arrives in onRequestPermissionsResult.
		AppUtils.requestStoragePermission(this);
		disposables = new CompositeDisposable();
		// A recreated activity gets its stitched list back in onRestoreInstanceState.
		if (savedInstanceState == null) {
			startStitching();
		}
	}

	@Override
	protected void onDestroy() {
		calculateDialog.dismiss();
		saveDialog.dismiss();
		calculateDialog = null;
		// Disposing stops further save callbacks, so none of them reach this activity after it is
		// destroyed.
		if (!disposables.isDisposed()) {
			disposables.dispose();
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1989) {
			// An empty result array counts as denied; finishAffinity then closes this activity and
			// the ones below it in the task.
			if (grantResults.length <= 0 || grantResults[0] == PackageManager
					.PERMISSION_DENIED) {
				Toast.makeText(this, getString(R.string.permission_denied_storage),
						Toast.LENGTH_SHORT)
				.show();
				finishAffinity();
			}
		}
	}

	private void initCalculateDialog() {
		calculateDialog = new ProgressDialog(StitchActivity.this);
		calculateDialog.setTitle(getString(R.string.progress_calculate_title));
		calculateDialog.setMessage(getString(R.string.progress_calculate_message));
		calculateDialog.setCancelable(false);
		calculateDialog.setIndeterminate(false);
		calculateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// A null number format hides the count text and leaves only the percentage.
		calculateDialog.setProgressNumberFormat(null);
	}

	private void initSaveDialog() {
		saveDialog = new ProgressDialog(StitchActivity.this);
		saveDialog.setTitle(getString(R.string.progress_title_saving));
		saveDialog.setMessage(getString(R.string.progress_message_saving));
		saveDialog.setCancelable(false);
		saveDialog.setIndeterminate(false);
		saveDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		saveDialog.setProgressNumberFormat(null);
	}

	private void startStitching() {
		// If the intent carries no image list, nothing starts and the list stays empty.
		picDataList = getIntent().getParcelableArrayListExtra("images");
		if (picDataList != null) {
			int method = getIntent().getIntExtra("stitching_method", 0);
			int direction = getIntent().getIntExtra("direction", 0);
			int option = getIntent().getIntExtra("joint_option", 0);

			AnalyticsLogger.logStitchConfig(this, picDataList.size(),
					method, direction, option);

			// Method 1 with direction 0 shows the images as they are, and method 1 with any other
			// direction runs RotateSaveThread. Any other method runs StitchCalcThread when the
			// joint option is 0, and StitchNoCalcThread otherwise.
			if (method == 1) {
				if (direction == 0) {
					//just add image without stitching
					adapter.addImages(picDataList);

				} else {
					currentIndex = 0;
					currentProgress = 0;
					calculateDialog.setProgress(0);
					// The maximum allows 100 per joint between parts, so four images give a
					// maximum of 300.
					calculateDialog.setMax(100 * (picDataList.size() - 1));
					if (!calculateDialog.isShowing()) {
						calculateDialog.show();
					}
					new RotateSaveThread(picDataList, progressHandler,
							this).start();
				}
			} else {
				currentIndex = 0;
				currentProgress = 0;
				calculateDialog.setProgress(0);
				calculateDialog.setMax(100 * (picDataList.size() - 1));
				if (!calculateDialog.isShowing()) {
					calculateDialog.show();
				}
				if (option == 0) {
					new StitchCalcThread(picDataList, progressHandler,
							this).start();
				} else {
					new StitchNoCalcThread(picDataList, progressHandler,
							this).start();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_stitch, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home goes through the same discard confirmation as Back.
				showDiscardDialog();
				break;
			case R.id.action_save:
				saveImage();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void saveImage() {
		// The maximum is the number of parts, and each index the flowable emits becomes the
		// progress value.
		saveDialog.setMax(adapter.getImages().size());
		saveDialog.show();

		// The flowable body runs on an io thread, while onNext, onComplete and onError run on the
		// main thread, where dialogs and startActivity can be used.
		disposables.add(saveObservable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableSubscriber<Integer>() {
					@Override
					public void onNext(Integer progress) {
						updateProgress(progress);
					}

					private void updateProgress(Integer progress) {
						saveDialog.setProgress(progress);
					}

					@Override
					public void onComplete() {
						saveDialog.dismiss();
						Intent intent =
								new Intent(StitchActivity.this, MainActivity.class);
						// CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity
						// and hands it the path through onNewIntent, instead of stacking a new
						// instance.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent
								.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("extra_result_image_path", resultImagePath);
						startActivity(intent);
					}

					@Override
					public void onError(Throwable e) {
						Log.e("StitchActivity - save", e.toString());
						saveDialog.dismiss();
						Toast.makeText(StitchActivity.this, e.toString(),
								Toast.LENGTH_SHORT).show();
					}
				}));
	}

	/**
	 * Flowable.create runs this body again for every subscription, so each save rereads the
	 * adapter's current images; BUFFER keeps every emitted index if the main thread falls behind.
	 */
	private Flowable<Integer> saveObservable = Flowable.create(
			new FlowableOnSubscribe<Integer>() {
				@Override
				public void subscribe(FlowableEmitter<Integer> emitter) {
					// The first pass reads only the bounds, to size the output. Heights add up and
					// the width is the widest image's. Three 1080x1920 parts give 1080x5760.
					int height = 0;
					int width = 0;
					for (ImageInfo img : adapter.getImages()) {
						BitmapFactory.Options opts = AppUtils.decodeBounds(img.getTitle());
						width = Math.max(width, opts.outWidth);
						height += opts.outHeight;
					}
					Bitmap savedBitmap = Bitmap
							.createBitmap(width, height, Bitmap.Config.RGB_565);
					int offsetY = 0;
					for (int i = 0; i < adapter.getImages().size(); i++) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = false;
						Bitmap bitmapPart = BitmapFactory.decodeFile(
								adapter.getImages().get(i).getTitle(),
								opts);

						int[] pixels = new int[opts.outWidth * opts.outHeight];
						bitmapPart.getPixels(pixels, 0, opts.outWidth, 0, 0, opts.outWidth,
								opts.outHeight);
						// Each part is copied in below the previous one, at the left edge, using
						// its own width as the row stride.
						savedBitmap.setPixels(pixels, 0, opts.outWidth, 0, offsetY,
								opts.outWidth, opts.outHeight);
						offsetY += opts.outHeight;
						// Emits the zero-based index of the part just copied.
						emitter.onNext(i);
					}
					resultImagePath = AppUtils.saveImage(StitchActivity.this, savedBitmap,
							null);
					AnalyticsLogger.logSaveStitching(StitchActivity.this, resultImagePath != null);
					// A null path counts as failure: it raises onError with the save_failed text
					// and leaves the temporary images in place; otherwise they are deleted before
					// completion.
					if (resultImagePath == null) {
						emitter.onError(new Throwable(getString(R.string.save_failed)));
					} else {
						AppUtils.deleteTemporaryImages(StitchActivity.this);
						emitter.onComplete();
					}
				}
			}, BackpressureStrategy.BUFFER
	);

	@Override
	public void onBackPressed() {
		showDiscardDialog();
	}

	private void showDiscardDialog() {
		// Prevents a second dialog from opening when Back or Home is pressed again while one is
		// showing.
		if (discardDialog != null && discardDialog.isShowing()) {
			return;
		}
		discardDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.discard)
				.setMessage(R.string.discard_edit)
				.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//do nothing
					}
				})
				.create();
		discardDialog.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the list lets onRestoreInstanceState refill the adapter without running the
		// stitching again.
		outState.putParcelableArrayList("state_pic_data_list", picDataList);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState == null)
			return;
		picDataList = savedInstanceState.getParcelableArrayList("state_pic_data_list");
		if (picDataList == null)
			return;
		Log.i("onRestoreInstanceState", "mPicDataList: " + picDataList.size());
		// Refills the adapter from the saved list; a saved state without the list leaves the
		// adapter empty.
		adapter.setImages(picDataList);
	}

}

/*
 * Lets the user fit a warped beard onto the face in a photo passed by intent, tune its colours and
 * save the composed picture. onCreate reads preferences and screen size, loads the beard template
 * points from an asset, builds the views and calls loadImage. Each long step runs on a worker
 * thread behind a ProgressDialog, and that dialog's dismiss listener carries the flow on the UI
 * thread: loading leads to detectFace, and detection leads to choosing the first face. Picking a
 * beard runs MorphTask, which puts the cropped result into a StickerView; Done captures mainLayout
 * into the static screenshot and saveImage writes it to DCIM. photoBitmap, face, faceLandmarks,
 * scaleX/scaleY, detectFailed and savedImagePath are written on workers and read in those
 * listeners.
 */
package com.ralrinix.beardcamlive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.msl.demo.view.StickerInfo;
import com.msl.demo.view.StickerView;
import com.ralrinix.beardcamlive.ads.AdThrottle;
import com.tzutalin.dlib.VisionDetRet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as click, seek bar and sticker touch listener for its own views, so each callback must tell
 * its source apart by id or by reference.
 */
public class BeardActivity extends AppCompatActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener,StickerView.StickerListener {

	/**
	 * Read only when a drag ends; MorphTask puts them back to 25, 10 and 25 whenever a beard
	 * replaces the current one.
	 */
	private SeekBar contrastSeek, brightnessSeek, saturationSeek;
	private RelativeLayout stickerLayout, mainLayout,seekbarLayout, logoLayout;
	private ImageView mainImageView;
	private ImageView resetButton;
	private Animation slideUpAnim, slideDownAnim;
	private RecyclerView beardList;
	private BeardAdapter beardAdapter;
	private RelativeLayout beardContainer;
	private ImageButton toggleButton;
	/**
	 * Set by the save thread; a null value tells the dismiss listener that saving failed.
	 */
	private String savedImagePath;
	/**
	 * Passed in this order to BeardAdapter; onBeardSelected treats a beardNo below 5 as free.
	 */
	private final int[] beardIds = { R.drawable.beard32, R.drawable.beard33,
			R.drawable.beard34, R.drawable.beard35, R.drawable.beard37,
			R.drawable.beard38, R.drawable.beard39, R.drawable.beard40,
			R.drawable.beard41, R.drawable.beard42, R.drawable.beard43,
			R.drawable.beard44, R.drawable.beard45, R.drawable.beard46,
			R.drawable.beard1, R.drawable.beard2, R.drawable.beard3,
			R.drawable.beard4, R.drawable.beard5, R.drawable.beard6,
			R.drawable.beard7, R.drawable.beard8, R.drawable.beard9,
			R.drawable.beard10, R.drawable.beard11, R.drawable.beard12,
			R.drawable.beard13, R.drawable.beard14, R.drawable.beard15,
			R.drawable.beard16, R.drawable.beard17, R.drawable.beard18,
			R.drawable.beard19, R.drawable.beard20, R.drawable.beard21,
			R.drawable.beard22, R.drawable.beard23, R.drawable.beard24,
			R.drawable.beard25, R.drawable.beard26, R.drawable.beard27,
			R.drawable.beard28, R.drawable.beard29, R.drawable.beard30,
			R.drawable.beard31, };

	/**
	 * Template points read from beard2.txt; MorphTask pairs them with faceLandmarks when warping
	 * the beard.
	 */
	private ArrayList<Point> beardPoints = null;
	private Uri imageUri;
	private Bitmap photoBitmap, beardBitmap, morphedBitmap;
	private VisionDetRet face = null;
	public ArrayList<Point> faceLandmarks = null;
	/**
	 * Ratio of the full photo to the reduced bitmap used for detection; both stay 1 when no side
	 * exceeds 400. For example, if a 1000x800 photo is reduced to 400x320, both become 2.5.
	 */
	float scaleX = 1.0f, scaleY = 1.0f;
	/**
	 * Static so the save thread reads the same capture that onClick took.
	 */
	public static Bitmap screenshot;
	/**
	 * Drawing of the logo layout, merged onto the capture only while ads are enabled.
	 */
	private Bitmap overlayBitmap = null;
	/**
	 * Gates the Done button; it turns false when the unlock dialog is declined and true when a
	 * free beard is picked.
	 */
	private boolean canSave = true;
	/**
	 * Loaded from the MyPrefs file in onCreate before initViews, so the adapter starts with the
	 * stored value.
	 */
	private boolean unlocked = false;
	/**
	 * Number of faces found by the last detection; zero leads to the no-face dialog.
	 */
	private int faceCount = 0;
	List<VisionDetRet> detectedFaces = null;
	private StickerView stickerView = null;
	/**
	 * Set by the detection thread when it throws or runs out of memory; the dismiss listener then
	 * ends the screen.
	 */
	private boolean detectFailed = false;
	/**
	 * Box the photo is fitted into, worked out by initScreenSize; it must be set before loadImage
	 * runs.
	 */
	private int maxWidth, maxHeight, screenWidth;

	InterstitialAd interstitialAd;
	SharedPreferences defaultPrefs;
    SharedPreferences appPrefs;
    AdView adView;

	/**
	 * Draws the layout at its current size into a new ARGB_8888 bitmap. Any exception or
	 * out-of-memory error yields null, which onClick reports as a save error.
	 */
	private Bitmap captureLayout(RelativeLayout layout) {
		Bitmap screenshot = null;
		try {
			screenshot = Bitmap.createBitmap(layout.getWidth(),layout.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(screenshot);
			layout.draw(c);
		} catch (Exception e) {
			e.printStackTrace();
			screenshot = null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			screenshot = null;
		}
		return screenshot;
	}

	/**
	 * Reads one point per line, split on a single space, from the named asset. An IOException ends
	 * reading and returns the points gathered so far, so an asset that can't be opened gives an
	 * empty list.
	 */
	private ArrayList<Point> readPointsFromAsset(String fileName) {
		ArrayList<Point> points = new ArrayList<Point>();
		try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(getAssets().open(fileName)));
			String line;
			while ((line = br.readLine()) != null) {
				// each line holds "x y"
				String[] pos = line.split(" ");
				// A line whose first two fields are not integers is skipped and reading goes on.
				try {
					Point point = new Point();
					point.set(Integer.parseInt(pos[0]), Integer.parseInt(pos[1]));
					points.add(point);
				} catch (NumberFormatException e) {

				}
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return points;
	}

	/**
	 * Decodes the photo off the UI thread with its longest side bounded by the larger of maxWidth
	 * and maxHeight, then fits it to the box.
	 */
	private void loadImage(final Uri imageUri) {
		final ProgressDialog pd = ProgressDialog.show(this, "",
				getResources().getString(R.string.importing_image), true);
		pd.setCancelable(false);
		Thread loaderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					photoBitmap = MediaUtils.getBitmapFromUri(imageUri, BeardActivity.this,
							(maxWidth > maxHeight ? maxWidth : maxHeight));
					Log.i("texting",photoBitmap.getWidth()+" "+maxWidth+
							" Resizing Image "+(photoBitmap.getWidth() > maxWidth||
							photoBitmap.getHeight() > maxHeight)+" "+photoBitmap.getHeight()+
							" "+maxHeight);
					// Resizes when either side is over the box or both sides are under it. With a
					// 1078x1600 box, 1200x900 and 800x600 are resized, while 1078x500 fills the
					// width and is kept as is.
					if (photoBitmap.getWidth() > maxWidth ||
							photoBitmap.getHeight() > maxHeight ||
							(photoBitmap.getWidth()<maxWidth &&
									photoBitmap.getHeight()<maxHeight)) {
						photoBitmap = MediaUtils.resizeBitmap(photoBitmap, maxWidth, maxHeight);
					}
				}catch (OutOfMemoryError oom){
					oom.printStackTrace();
					pd.dismiss();
				}
				catch (Exception e) {
					e.printStackTrace();
					pd.dismiss();
				}
				// Every path ends by dismissing the dialog, because its dismiss listener is what
				// goes on to detection on the UI thread.
				pd.dismiss();
			}
		});
		loaderThread.start();
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				mainImageView.setImageBitmap(photoBitmap);
				// Sizes the layout to the bitmap so that captureLayout later covers the photo and
				// nothing around it. A photo that failed to load leaves nothing to size, and its
				// detection below fails and ends the screen.
				mainLayout.post(new Runnable() {
					@Override
					public void run() {
						if (photoBitmap != null) {
							mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(photoBitmap.getWidth(),photoBitmap.getHeight()));
						}
					}
				});
				detectFace();
			}
		});
	}

	/**
	 * transparency picks PNG instead of JPEG and the matching extension; the only call here passes
	 * false.
	 */
	private void saveImage(final boolean transparency) {

		final ProgressDialog pd = ProgressDialog.show(this, "",
				getResources().getString(R.string.save_image_), true);
		pd.setCancelable(false);
		Thread saveThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Bitmap bitmap = null;
					// With ads disabled the capture is saved as is; otherwise the logo overlay is
					// merged onto it first.
					if (defaultPrefs.getBoolean("isAdsDisabled", false)){
						bitmap = screenshot;
					} else {
						bitmap = MediaUtils.mergeBitmaps(screenshot,
								overlayBitmap);
					}
					File folder = new File(Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DCIM)
									.getAbsolutePath() + "/Beard Camera Live");
					boolean success = true;
					if (!folder.exists()) {
						success = folder.mkdirs();
					}
					// On this path the dialog is dismissed without its listener, so the share screen
					// below is not opened.
					if (!success) {
						Log.d("", "Can't create directory to save image.");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(getApplicationContext(),
										getResources().getString(R.string.create_dir_err),
										Toast.LENGTH_SHORT);
								toast.show();
								pd.setOnDismissListener(null);
								pd.dismiss();
							}
						});
					} else {
						// Names the file Photo_ followed by the current time in milliseconds, so
						// saves made apart in time get distinct names.
						String savedImagePrefix = "Photo_", savedImageExtension = ".jpg";
						if (transparency) {
							savedImageExtension = ".png";
						}
						String fileName = savedImagePrefix
								+ System.currentTimeMillis() + savedImageExtension;
						savedImagePath = folder.getPath() + File.separator + fileName;
						File file = new File(savedImagePath);
						FileOutputStream fos = null;
						try {
							if (!file.exists()) {
								file.createNewFile();
							}
							fos = new FileOutputStream(file);
							if (transparency) {
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							} else {
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							}
							fos.flush();
							fos.close();
							// When ads are disabled this bitmap is the static screenshot itself,
							// so that field's bitmap is recycled as well.
							bitmap.recycle();
							// Asks the media scanner to index the new file so the gallery can show
							// it.
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.fromFile(file)));
						} catch (Exception e) {
							e.printStackTrace();
							// Marks the failure for the dismiss listener, which then shows an
							// error instead of opening the share screen.
							savedImagePath = null;
							if (fos != null) {
								fos.close();
							}
						}
						// Keeps the saving dialog up for at least a second before the share screen
						// opens.
						Thread.sleep(1000);
						pd.dismiss();
					}
				} catch (Exception e) {
					// Catches failures outside the inner block, such as merging or closing the
					// stream, and marks them as failed saves too.
					savedImagePath = null;
					pd.dismiss();
				}
			}
		});
		saveThread.start();
		// Opens the share screen with the path just written; a failed save leaves no path, and the
		// editor stays with a message. interstitialAd exists only when ads are enabled, which is the
		// same flag tested here.
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (savedImagePath == null) {
					Toast.makeText(BeardActivity.this, getResources()
									.getString(R.string.error_while_saving),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(BeardActivity.this,
						ShareImageActivity.class);
				intent.putExtra("uri", savedImagePath);
				intent.putExtra("fromBeardActivity", true);
				startActivity(intent);
				if (!defaultPrefs.getBoolean("isAdsDisabled", false)){
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					} else {
						interstitialAd.show();
					}
				}
			}
		});
	}

	/**
	 * Finds the views, wires the beard list and the seek bars, and installs the beard selection
	 * handler that starts each morph.
	 */
	private void initViews() {

		mainImageView = findViewById(R.id.main_img);
		resetButton = findViewById(R.id.btn_reset);
		logoLayout = findViewById(R.id.logo_ll);
		mainLayout = findViewById(R.id.main_rel);
		stickerLayout = findViewById(R.id.txt_stkr_rel);
		beardList = findViewById(R.id.beard_recyclerview);
		beardList.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		beardList.setLayoutManager(linearLayoutManager);
		beardContainer = findViewById(R.id.res_container);
		toggleButton = findViewById(R.id.btn_up_down);

		// Gets unlocked as read from preferences in onCreate, so that read has to happen before
		// this call.
		beardAdapter =new BeardAdapter(this,beardIds,unlocked);
		beardAdapter.setOnBeardSelectListener(new BeardAdapter.OnBeardSelectListener() {
			@Override
			public void onBeardSelected(int beardNo, int drawableId) {
				AdThrottle.countAndShowAd(getApplicationContext());
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Turns off density scaling so the beard is decoded at its stored pixel size,
				// which the template points are matched against.
				options.inScaled = false;
				beardBitmap = BitmapFactory.decodeResource(getResources(),drawableId,options);
				MorphTask morphTask = new MorphTask();
				// Morphs with the current photo and the first face's landmarks, so detection must
				// have succeeded before a beard can be picked.
				morphTask.execute(new Integer[0]);
				// enable save option if the user selects a free beard
				if (beardNo < 5) {
					canSave = true;
				} else if (!unlocked){
					showUnlockDialog();
				}
			}
		});
		beardList.setAdapter(beardAdapter);
		// A touch on the photo hides sticker borders and the colour controls; returning false lets
		// the event go on being handled.
		mainImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideBorders();
					seekbarLayout.setVisibility(View.GONE);
					resetButton.setVisibility(View.GONE);
				}
				return false;
			}
		});
		seekbarLayout = findViewById(R.id.seekbar_layout);
		contrastSeek = findViewById(R.id.coseek);
		brightnessSeek = findViewById(R.id.brseek);
		saturationSeek = findViewById(R.id.saseek);
		contrastSeek.setOnSeekBarChangeListener(this);
		brightnessSeek.setOnSeekBarChangeListener(this);
		saturationSeek.setOnSeekBarChangeListener(this);
	}

	/**
	 * Non-cancelable dialog: No disables saving, while Yes stores the unlock in MyPrefs,
	 * re-attaches the adapter so its rows redraw unlocked, and opens this app's store page.
	 */
	private void showUnlockDialog() {
		final Dialog dialog = new Dialog(this);
		// Title removal has to be requested before setContentView, or the window rejects it.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setCancelable(false);
		Button noButton = dialog.findViewById(R.id.btn_no);
		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AdThrottle.countAndShowAd(getApplicationContext());
				dialog.dismiss();
				canSave = false;
			}
		});
		Button yesButton = dialog.findViewById(R.id.btn_yes);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdThrottle.countAndShowAd(getApplicationContext());
				dialog.cancel();
				canSave = true;
                unlocked = true;

                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putBoolean("isUnlocked", unlocked);
                // commit writes synchronously, so the flag is stored before the store page opens.
                editor.commit();
                beardAdapter.setUnlocked(true);
                beardList.setAdapter(beardAdapter);

				String uri = "https://play.google.com/store/apps/details?id="
						+ getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		});
		dialog.getWindow().getAttributes().width = screenWidth;
		dialog.show();
	}

	/**
	 * Finds faces on a worker thread, then acts on the result in the dialog's dismiss listener: an
	 * error ends the screen, zero faces shows a dialog, otherwise the first face is used.
	 */
	private void detectFace() {

        detectFailed = false;
		final ProgressDialog pd = ProgressDialog.show(this, "",
				getResources().getString(R.string.processing_image), true);
		pd.setCancelable(false);
		Thread loaderThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Large photos are detected on a copy reduced to within 400x400, and the side
					// ratios are kept to map the results back onto the full photo.
					if (photoBitmap.getWidth() > 400 || photoBitmap.getHeight() > 400) {
						Log.i("testing","Resizing Bitmap");
						Bitmap reducedBitmap = MediaUtils.resizeBitmap(photoBitmap, 400, 400);
						detectedFaces = MainActivity.faceDetector.detect(reducedBitmap);
						scaleX = (float) photoBitmap.getWidth()/ (float) reducedBitmap.getWidth();
						scaleY = (float) photoBitmap.getHeight()/ (float) reducedBitmap.getHeight();
						reducedBitmap.recycle();
					} else {
						Log.i("testing","Detect Point on Bitmap");
						detectedFaces = MainActivity.faceDetector.detect(photoBitmap);
					}
					// Reset before counting, so a null result counts as no face.
					faceCount = 0;
					if (detectedFaces != null) {
						faceCount = detectedFaces.size();
					}
				}catch (OutOfMemoryError oom){
					oom.printStackTrace();
                    detectFailed = true;
					pd.dismiss();
				}catch (Exception e) {
					e.printStackTrace();
					detectFailed = true;
					pd.dismiss();
				}
				pd.dismiss();
			}
		});
		loaderThread.start();
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
                if (detectFailed) {
                    Toast.makeText(BeardActivity.this,getResources()
									.getString(R.string.cam_err),
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else if (faceCount == 0) {
					showNoFaceDialog();
				} else if (faceCount >= 1) {
					// Only the first face is used, even when several are found.
					face = detectedFaces.get(0);
					faceLandmarks = face.getFaceLandmarks();
					Log.i("testing", "top : "
							+ (face.getLeft() * scaleX)
							+ " and left : "
							+ (face.getTop() * scaleY)
							+ " right : "
							+ (face.getRight() * scaleX)
							+ " and bottom : "
							+ (face.getBottom() * scaleY));
					// Scales the face rectangle and each landmark in place when detection ran on
					// the reduced copy.
					if (scaleX != 1.0f || scaleY != 1.0f) {
						face.fixPointsWithRatio(scaleX, scaleY);
						for (Point point : faceLandmarks) {
							point.x = (int) (point.x * scaleX);
							point.y = (int) (point.y * scaleY);
							// Accepts x from 0 to width minus 2 and y up to height minus 2; any
							// other point shows a non-cancelable error whose OK button ends the
							// screen.
							if (point.x <= photoBitmap.getWidth()-2 &&
									point.x >= 0 &&
									point.y <= photoBitmap.getHeight()-2) {
								// a point above the image is only logged
								if (point.y < 0) {
									Log.i("testing", "PX : " + point.x + " and PY : " + point.y);
								}
								continue;
							}
							Log.i("testing", "PX : " + point.x + " and PY : " + point.y);
							int theme = android.R.style.Theme_Dialog;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								theme = android.R.style.Theme_DeviceDefault_Dialog;
							}
							new AlertDialog.Builder(BeardActivity.this,theme)
									.setCancelable(false)
									.setMessage(
											getResources()
													.getString(
															R.string.photo_error_1))
									.setNegativeButton(
											getResources().getString(R.string.ok),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													finish();
												}
											}).create().show();
							// One dialog is enough, as it ends the screen.
							break;
						}
					}
					// Called with the full photo size after any rescaling above.
					face.fixRectPoints(photoBitmap.getWidth(), photoBitmap.getHeight());
				}
			}
		});
	}

	/**
	 * Non-cancelable, and its only button ends the screen, since there is no face to fit a beard
	 * to.
	 */
	private void showNoFaceDialog() {
		int theme = android.R.style.Theme_Dialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			theme = android.R.style.Theme_DeviceDefault_Dialog;
		}
		new AlertDialog.Builder(this,theme)
		.setCancelable(false)
		.setTitle(getResources().getString(R.string.face_err_title))
		.setMessage(getResources().getString(R.string.face_err_msg))
		.setNegativeButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						finish();
					}
				}).create().show();
	}

	/**
	 * Leaves 2 dp beside the photo and 112 dp above and below it for the bars; for example, if 2
	 * dp is 6 px on a 1080 px wide screen, maxWidth is 1074.
	 */
	private void initScreenSize() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		maxWidth = displayMetrics.widthPixels - MediaUtils.dpToPx(this, 2);
		maxHeight = displayMetrics.heightPixels - MediaUtils.dpToPx(this, 112);
		screenWidth = displayMetrics.widthPixels;
	}

	/**
	 * Rotation is absolute, so the toggle turns to -360 degrees each time the panel opens.
	 */
	private void showBeardPanel() {
		beardContainer.setVisibility(View.VISIBLE);
		beardContainer.startAnimation(slideUpAnim);
		toggleButton.startAnimation(slideUpAnim);
		toggleButton.animate().setDuration(500).rotation(-360).start();
	}

	/**
	 * Hides the container only when the slide ends so it stays visible while moving; the listener
	 * is replaced on every call.
	 */
	private void hideBeardPanel() {
		slideDownAnim.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				beardContainer.setVisibility(View.GONE);
			}
		});
		beardContainer.startAnimation(slideDownAnim);
		toggleButton.startAnimation(slideDownAnim);
		toggleButton.animate().setDuration(500).rotation(180).start();
	}

	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder()
		.build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Asks before leaving; the negative button, labelled yes, ends the screen, and the positive
	 * one, labelled no, only closes the dialog.
	 */
	@Override
	public void onBackPressed() {
        AdThrottle.countAndShowAd(getApplicationContext());
		int theme = android.R.style.Theme_Dialog;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			theme = android.R.style.Theme_DeviceDefault_Dialog;
		}
		new AlertDialog.Builder(this,theme)
				.setTitle(
						getResources().getString(
								R.string.alert))
				.setIcon(R.mipmap.ic_launcher)
				.setMessage(
						getResources().getString(
								R.string.exit_cut_page))
				.setNegativeButton(
						getResources().getString(
								R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								finish();
							}
						})
				.setPositiveButton(
						getResources().getString(
								R.string.no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Borders are hidden before the capture so they don't appear in the saved image.
		case R.id.btn_done:
            AdThrottle.countAndShowAd(getApplicationContext());
			if (canSave) {
				hideBorders();
				screenshot = captureLayout(mainLayout);

				if (screenshot != null) {
					logoLayout.setVisibility(View.VISIBLE);
					// The logo is made visible just long enough to read its drawing cache, and the
					// cache is copied before being disabled again.
					logoLayout.setDrawingCacheEnabled(true);
					overlayBitmap = Bitmap.createBitmap(logoLayout
							.getDrawingCache());
					logoLayout.setDrawingCacheEnabled(false);
					logoLayout.setVisibility(View.INVISIBLE);
					saveImage(false);
				} else {
					Toast.makeText(this, getResources()
									.getString(R.string.error_while_saving),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				showUnlockDialog();
			}
			break;
		// Puts the sticker back on the face rectangle, undoing the user's moves and resizing.
		case R.id.btn_reset:
            AdThrottle.countAndShowAd(getApplicationContext());
            if (stickerView != null && face != null) {
				stickerView.setX(face.getLeft());
				stickerView.setY(face.getTop());
				stickerView.getLayoutParams().width = face.getRight() - face.getLeft();
				stickerView.getLayoutParams().height = face.getBottom() - face.getTop();
				stickerView.requestLayout();
				stickerView.postInvalidate();
			}
			break;
		case R.id.btn_up_down:
            AdThrottle.countAndShowAd(getApplicationContext());
            if (beardContainer.getVisibility() == View.VISIBLE) {
				hideBeardPanel();
			} else {
				showBeardPanel();
			}
			break;
		// Unlike the back key, this button leaves without asking.
		case R.id.btn_back:
            AdThrottle.countAndShowAd(getApplicationContext());
            finish();
			break;
		}
	}

	/**
	 * Order matters here: preferences and screen size are needed by initViews and loadImage, and
	 * the template points must be read before any morph runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beard);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		adView = findViewById(R.id.adView);
		if (defaultPrefs.getBoolean("isAdsDisabled", false)) {
			adView.setVisibility(View.VISIBLE);
		} else {
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			adView.loadAd(adRequest);
			// Without a network the banner is hidden.
			if (!isNetworkAvailable()){
				adView.setVisibility(View.GONE);
			}
		}
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The interstitial is created only while ads are enabled; saveImage checks the same flag
		// before using it.
		if (!defaultPrefs.getBoolean("isAdsDisabled", false)) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

			loadInterstitialAd();
		}
        appPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        unlocked = appPrefs.getBoolean("isUnlocked", false);
		imageUri = getIntent().getData();
		initScreenSize();
		beardPoints = readPointsFromAsset("beard2.txt");

		initViews();
		loadImage(imageUri);
		slideUpAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_up1);
		slideDownAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.slide_down1);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hides the banner again on each resume while ads are disabled.
		if (defaultPrefs.getBoolean("isAdsDisabled", false)) {
			adView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Colours are applied only when a drag ends, using all three bars' current values together.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (stickerView != null) {
			stickerView.adjustColors(contrastSeek.getProgress(),brightnessSeek.getProgress(),saturationSeek.getProgress());
		}
	}
	/**
	 * Last sticker touched; borders are cleared only when a different view is touched.
	 */
	private View touchedView;
	@Override
	public void onTouchDown(View v) {
		if (v != touchedView) {
			hideBorders();
			touchedView = v;
		}
		seekbarLayout.setVisibility(View.GONE);
		resetButton.setVisibility(View.GONE);
	}

	@Override
	public void onTouchUp(View v) {
		seekbarLayout.setVisibility(View.VISIBLE);
		resetButton.setVisibility(View.VISIBLE);
		if (stickerView != null) {
			stickerView.setBorderVisibility(true);
		}
	}

	/**
	 * Warps the selected beard onto the photo in the background, then crops the result to the face
	 * rectangle and shows it as a sticker.
	 */
	public class MorphTask extends AsyncTask<Integer, Void, Integer> {
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(BeardActivity.this, "", getResources().getString(R.string.plzwait));
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// The morph target matches the photo's size and config, so face coordinates can be
				// used on it directly.
				morphedBitmap = Bitmap.createBitmap(photoBitmap.getWidth(), photoBitmap.getHeight(), photoBitmap.getConfig());
				long startTime = System.currentTimeMillis();
				MainActivity.faceDetector.bitmapMorphBeard(beardPoints,faceLandmarks,beardBitmap,photoBitmap,morphedBitmap);
				Log.i("testing", "Time : " + (System.currentTimeMillis() - startTime));
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure returns -1, which onPostExecute reports with a toast instead of
				// changing the sticker.
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			if (result < 0) {
				Toast.makeText(BeardActivity.this, getResources().getString(R.string.face_err_warnn), Toast.LENGTH_SHORT).show();
			} else {
				Bitmap croppedBitmap = Bitmap.createBitmap(morphedBitmap, face.getLeft(), face.getTop(), face.getRight() - face.getLeft(), face.getBottom() - face.getTop());
				
				// Recycled once cropped, since only the face-sized part is kept.
				morphedBitmap.recycle();morphedBitmap = null;
				// The first morph creates the sticker at the face's top-left corner, sized to the
				// crop; later ones only swap its bitmap and keep its position and size.
				if (stickerView == null) {
					StickerInfo stickerInfo = new StickerInfo();
					stickerInfo.setPosX(face.getLeft());
					stickerInfo.setPosY(face.getTop());
					stickerInfo.setWidth(croppedBitmap.getWidth());
					stickerInfo.setHeight(croppedBitmap.getHeight());
					stickerInfo.setRotation(0.0f);
					stickerInfo.setOrder(0);
					stickerInfo.setType("STICKER");
					stickerView = new StickerView(BeardActivity.this);
					stickerView.setComponentInfo(stickerInfo);
					stickerLayout.addView(stickerView);
					stickerView.setStickerBitmap(croppedBitmap);
					stickerView.setStickerListener(BeardActivity.this);
					stickerView.setBorderVisibility(false);					
				} else {
					stickerView.setStickerBitmap(croppedBitmap);
					stickerView.setBorderVisibility(false);
					// Listeners are detached while the bars go back to 25, 10 and 25, so the
					// resets reach no listener, then attached again.
					contrastSeek.setOnSeekBarChangeListener(null);
					brightnessSeek.setOnSeekBarChangeListener(null);
					saturationSeek.setOnSeekBarChangeListener(null);
					contrastSeek.setProgress(25);
					brightnessSeek.setProgress(10);
					saturationSeek.setProgress(25);
					contrastSeek.setOnSeekBarChangeListener(BeardActivity.this);
					brightnessSeek.setOnSeekBarChangeListener(BeardActivity.this);
					saturationSeek.setOnSeekBarChangeListener(BeardActivity.this);
				}
			}
			
		}
	}
	
      /**
       * True only when there is an active network and it reports being connected.
       */
      private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null &&
                activeNetwork.isConnected();
	}
	/**
	 * Clears the border of every StickerView child of stickerLayout and leaves other children
	 * alone.
	 */
	public void hideBorders() { 
		int count = stickerLayout.getChildCount();
		View view = null;
		for (int i = 0; i < count; i++) {
			view = stickerLayout.getChildAt(i);
			if (view instanceof StickerView) {
				((StickerView)view).setBorderVisibility(false);
			}
		}
	}
}

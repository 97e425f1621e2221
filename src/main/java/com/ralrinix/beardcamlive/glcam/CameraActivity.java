/*
 * Runs the live beard camera screen: a GL preview driven by cameraController, a horizontal beard
 * picker that swaps the image fed to MainActivity.beardProcessor, and a capture button. A capture
 * comes back through onFrameCaptured, which posts the frame to saveCapturedFrame on the UI thread.
 * A worker thread there turns the frame into a square bitmap, optionally stamps the logo, writes a
 * JPEG under DCIM and dismisses a progress dialog whose listener opens ShareImageActivity. The
 * isAdsDisabled preference gates the banner, the interstitial and the watermark, while isUnlocked
 * and captureEnabled decide between capturing and the unlock prompt.
 */
package com.ralrinix.beardcamlive.glcam;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralrinix.beardcamlive.BeardAdapter;
import com.ralrinix.beardcamlive.MainActivity;
import com.ralrinix.beardcamlive.MediaUtils;
import com.ralrinix.beardcamlive.R;
import com.ralrinix.beardcamlive.ShareImageActivity;
import com.ralrinix.beardcamlive.ads.AdThrottle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener, CameraController.FrameListener {
	/**
	 * Latest captured square frame, set by the save worker; being public and static, it can be
	 * read outside this activity instance.
	 */
	public static Bitmap lastBitmap = null;
	private RecyclerView beardRecycler;
	private RelativeLayout mainLayout;
	private RelativeLayout logoLayout;
	private ImageView loadButton;
	private int screenWidth;
	/**
	 * Logo watermark made from logoLayout on the first capture and reused for later ones; it is
	 * null until then.
	 */
	private Bitmap snapshotBitmap;
	private BeardAdapter beardAdapter;
	SharedPreferences defaultPrefs;
	AdView adView;
	private MyGLSurfaceView glSurfaceView;
	private CameraController cameraController;
	private ImageView overlayImage;
	/**
	 * Path of the JPEG written by the save worker, or null when saving failed; the dismiss
	 * listener reads it to choose between the share screen and an error message.
	 */
	private String savedPhotoPath;
	InterstitialAd interstitialAd;

	/**
	 * Parses an asset text file of space-separated integer pairs, one per line, into points; the
	 * line "12 40" becomes Point(12, 40). Lines whose first two fields are not integers are
	 * skipped, and an IOException is logged and returns the points read so far, possibly none.
	 */
	private ArrayList<android.graphics.Point> loadBeardPoints(String fileName) {

		ArrayList<android.graphics.Point> points = new ArrayList<android.graphics.Point>();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getAssets().open(fileName)));

			String mLine;
			while ((mLine = reader.readLine()) != null) {
				String[] data = mLine.split(" ");
				try {
					android.graphics.Point point = new android.graphics.Point();
					point.set(Integer.parseInt(data[0]),
							Integer.parseInt(data[1]));
					points.add(point);
				} catch (NumberFormatException e) {
					// do nothing
				}
			}
			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return points;
	}

	/**
	 * Beard images in picker order: beard32 to beard46 except beard36, then beard1 to beard31.
	 */
	private final int[] beardDrawables = { R.drawable.beard32,
			R.drawable.beard33, R.drawable.beard34, R.drawable.beard35,
			R.drawable.beard37, R.drawable.beard38, R.drawable.beard39,
			R.drawable.beard40, R.drawable.beard41, R.drawable.beard42,
			R.drawable.beard43, R.drawable.beard44, R.drawable.beard45,
			R.drawable.beard46,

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
	 * Anchor points loaded once in onCreate from beard2.txt and passed with every beard image
	 * given to the processor.
	 */
	private ArrayList<android.graphics.Point> beardPoints = null;

	/**
	 * Runs on the UI thread with a raw camera frame; it shows a non-cancelable progress dialog,
	 * does the conversion and file writing on a new thread, and leaves the next step to the
	 * dialog's dismiss listener.
	 */
	private void saveCapturedFrame(final byte[] data, final int width,
			final int height) {

		final ProgressDialog progressDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.save_image_), true);
		progressDialog.setCancelable(false);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The output is a square whose side is the shorter frame dimension: a 640x480
					// frame gives size 480 and a 230400-entry pixel buffer.
					int size = width;
					if (height < width) {
						size = height;
					}
					int data_out[] = new int[size * size];
					// The processor fills data_out, which setPixels below reads with a row stride
					// of size.
					MainActivity.beardProcessor.processYuvArrayCamera2(data, data_out,
							width, height, true, size, size);
					lastBitmap = Bitmap.createBitmap(size, size,
							Bitmap.Config.RGB_565);
					lastBitmap.setPixels(data_out, 0, size, 0, 0, size, size);
					Bitmap resultBmp;
					
					// With ads disabled the plain frame is saved; otherwise the logo snapshot is
					// overlaid at a third of the side, which is 160 for a 480 square.
					if(defaultPrefs.getBoolean("isAdsDisabled", false)){
						resultBmp=lastBitmap;
					}else{
						resultBmp = MediaUtils.overlayLogo(lastBitmap,
								snapshotBitmap, size / 3);	
					}
					
					File dir = new File(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/Beard Camera Live");

					FileOutputStream fOut = null;
					if (!dir.exists()) {
						if (!dir.mkdirs()) {
							Log.d("",
									"Can't create directory to save image.");
							// The dialog closes without its listener, so the camera stays open.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											CameraActivity.this.getApplicationContext(),
											getResources().getString(
													R.string.create_dir_err),
											Toast.LENGTH_SHORT).show();
									progressDialog.setOnDismissListener(null);
									progressDialog.dismiss();
								}
							});
							return;
						}
					}
					// The millisecond timestamp gives each capture its own file name in the Beard
					// Camera Live folder.
					savedPhotoPath = dir.getPath() + File.separator + "Photo_"
							+ System.currentTimeMillis() + ".jpg";
					File file = new File(savedPhotoPath);
					try {
						if (!file.exists()) {
							file.createNewFile();
						}
						fOut = new FileOutputStream(file);
						resultBmp.compress(Bitmap.CompressFormat.JPEG, 100,
								fOut);
						fOut.flush();
						fOut.close();
						resultBmp.recycle();
						// The media scanner broadcast makes the new JPEG show up in gallery apps.
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
										.fromFile(file)));
					} catch (Exception e) {
						e.printStackTrace();
						// Clearing the path makes the dismiss listener report an error instead of
						// opening the share screen.
						savedPhotoPath = null;
						if (fOut != null) {
							fOut.close();
						}
					}
					
					// Keeps the dialog up for at least a second before dismissal fires the
					// listener.
					Thread.sleep(1000);
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
					savedPhotoPath = null;
					progressDialog.dismiss();
				}
			}
		}).start();

		// onDismiss runs after the worker has set savedPhotoPath, or left it null when the save
		// failed; then a message is shown and the camera stays open. The camera is released before
		// the share screen starts.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (savedPhotoPath == null) {
					Toast.makeText(CameraActivity.this, getResources().getString(
							R.string.error_while_saving), Toast.LENGTH_SHORT).show();
					return;
				}
				cameraController.releaseCamera();
				Intent intent = new Intent(CameraActivity.this,
						ShareImageActivity.class);
				intent.putExtra("uri", savedPhotoPath);
				startActivity(intent);
				if(!defaultPrefs.getBoolean("isAdsDisabled", false) && interstitialAd.isLoaded()){
					interstitialAd.show();
				}
			}
		});

	}

	SharedPreferences appPrefs;
	private boolean captureEnabled = true, unlocked = false;

	/**
	 * Shows a full-width, non-cancelable prompt. No leaves captures blocked. Yes stores isUnlocked
	 * in MyPrefs, rebinds the picker after setUnlocked(true) and opens this app's store listing.
	 */
	private void showUnlockDialog() {
		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog);
		dialog.setCancelable(false);
		Button noButton = dialog.findViewById(R.id.btn_no);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdThrottle.countAndShowAd(getApplicationContext());
				dialog.dismiss();
				captureEnabled = false;
			}
		});

		Button yesButton = dialog.findViewById(R.id.btn_yes);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdThrottle.countAndShowAd(getApplicationContext());
				dialog.cancel();
				captureEnabled = true;
				unlocked = true;
				SharedPreferences.Editor appEditor = appPrefs.edit();
				appEditor.putBoolean("isUnlocked", unlocked);
				// commit writes synchronously, so the flag is stored before the store page opens.
				appEditor.commit();
				beardAdapter.setUnlocked(true);
				// Setting the adapter again makes the list rebind its items with the new unlocked
				// state.
				beardRecycler.setAdapter(beardAdapter);
				String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		android.view.WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		// Stretches the dialog to screenWidth, which onCreate measures.
		params.width = screenWidth;
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			AdThrottle.countAndShowAd(getApplicationContext());
			finish();
			break;
		case R.id.btn_load:
			AdThrottle.countAndShowAd(getApplicationContext());
			if (captureEnabled) {
				if (snapshotBitmap == null) {
					// Render the logo layout once to use it as a watermark
					logoLayout.setVisibility(View.VISIBLE);
					// logoLayout is visible only while its drawing cache is copied, then hidden
					// again.
					logoLayout.setDrawingCacheEnabled(true);
					snapshotBitmap = Bitmap.createBitmap(logoLayout
							.getDrawingCache());
					logoLayout.setDrawingCacheEnabled(false);
					logoLayout.setVisibility(View.INVISIBLE);
				}
				// onCreate registered this activity as the controller's frame listener, so the
				// captured frame comes back through onFrameCaptured.
				cameraController.setCaptureRequested(true);

			} else {
				// Captures stay blocked after No in the unlock dialog, so each capture tap shows
				// the prompt again.
				showUnlockDialog();
			}
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The controller exists and has this activity as its frame listener before the layout is
		// inflated.
		cameraController = new CameraController();
		cameraController.setFrameListener(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		
		defaultPrefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		adView = findViewById(R.id.adView);
		if(defaultPrefs.getBoolean("isAdsDisabled", false)){
			adView.setVisibility(View.VISIBLE);
		}else{
			// With ads enabled the banner is requested, but it is hidden when no connected network
			// is available.
			adView.loadAd(new AdRequest.Builder().build());
			if(!isNetworkAvailable()){
				adView.setVisibility(View.GONE);
			}
		}
		defaultPrefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The interstitial is only created when ads are enabled, and the dismiss listener checks
		// the same preference before using it.
		if(!defaultPrefs.getBoolean("isAdsDisabled", false)){
			interstitialAd=new InterstitialAd(this);
			interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
			loadInterstitialAd();
		}
		
		appPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		// Restores the flag that the unlock dialog's Yes button stores.
		unlocked = appPrefs.getBoolean("isUnlocked", false);

		mainLayout = findViewById(R.id.main_rel);
		logoLayout = findViewById(R.id.logo_ll);
		glSurfaceView = findViewById(R.id.glSurfaceViewRK);
		loadButton = findViewById(R.id.btn_load);
		overlayImage = findViewById(R.id.img_overlay);
		beardRecycler = findViewById(R.id.beard_recyclerview);
		beardRecycler.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.HORIZONTAL);
		beardRecycler.setLayoutManager(llm);

		// Starts with beard32, the first picker entry; inScaled false decodes the image at its own
		// pixel size instead of scaling it for screen density.
		beardPoints = loadBeardPoints("beard2.txt");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		MainActivity.beardProcessor.setBeardMat(BitmapFactory.decodeResource(
				getResources(), R.drawable.beard32, options), beardPoints,
				1);
		beardAdapter = new BeardAdapter(this, beardDrawables, unlocked);
		beardAdapter.setOnBeardSelectListener(new BeardAdapter.OnBeardSelectListener() {
			@Override
			public void onBeardSelected(int currBeardIndex, int drawable) {
				AdThrottle.countAndShowAd(getApplicationContext());
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inScaled = false;
				MainActivity.beardProcessor.setBeardMat(
						BitmapFactory.decodeResource(getResources(),
								drawable, options), beardPoints, 1);

				// An index below 5 re-enables capture; any other index leaves captureEnabled
				// unchanged and, while not unlocked, shows the unlock dialog.
				if (currBeardIndex < 5) {
					captureEnabled = true;
				} else {
					if (!unlocked) {
						showUnlockDialog();
					}
				}
			}
		});
		beardRecycler.setAdapter(beardAdapter);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		// The preview area is as wide as the screen and 4dp less tall; if dpToPx turns 4dp into 12
		// px, a 1080 px wide screen gives 1080x1068.
		mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(metrics.widthPixels,
				metrics.widthPixels - MediaUtils.dpToPx(CameraActivity.this, 4)));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released before the GL surface pauses, and onResume restores them in the
		// opposite order, attaching the surface after the camera starts.
		cameraController.releaseCamera();
		glSurfaceView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		glSurfaceView.onResume();
		cameraController.openCamera();
		cameraController.startCamera();
		cameraController.setSurfaceView(glSurfaceView);
		// With ads disabled, the banner is hidden on every resume.
		if(defaultPrefs.getBoolean("isAdsDisabled", false)){
			adView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onFrameCaptured(final byte[] data, final int width,
			final int height) {
		// saveCapturedFrame builds a ProgressDialog, which needs the UI thread, so the call is
		// posted there.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				saveCapturedFrame(data, width, height);
			}
		});
	}

	@Override
	public void setOverlayVisible(final boolean isVisible) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isVisible) {
					overlayImage.setVisibility(View.GONE);
				} else {
					overlayImage.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Requests an interstitial; onCreate is its only caller, and it runs only after interstitialAd
	 * has been created.
	 */
	private void loadInterstitialAd(){
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Returns false when there is no active network or when it is not connected; onCreate uses it
	 * to hide the banner.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    return networkInfo != null && networkInfo.isConnected();
	}
}

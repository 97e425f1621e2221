/*
 * Launch screen that dispatches clicks by view id. The gallery button starts a pick for a result,
 * and onActivityResult turns that result into BeardActivity with the picked Uri as its data. The
 * camera button starts CameraActivity directly. The class also holds the process-wide detector and
 * beard processor as static finals, created when it loads, which other screens reach through
 * MainActivity.
 */
package com.ralrinix.beardcamlive;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ralrinix.beardcamlive.glcam.BeardProcessor;
import com.ralrinix.beardcamlive.glcam.CameraActivity;

/**
 * The start screen: a photo picked from the gallery opens the photo editor, the camera button
 * the live camera.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	/** Made once for the app, so that either screen works even when it is the first opened. */
	public static final BeardFaceDetector faceDetector = new BeardFaceDetector();
	public static final BeardProcessor beardProcessor = new BeardProcessor();
	private static final int PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_gallery:
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
			break;
		case R.id.btn_camera:
			startActivity(new Intent(this, CameraActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick returns without RESULT_OK or without data, so nothing is started.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null
				&& data.getData() != null) {
			startActivity(new Intent(this, BeardActivity.class).setData(data.getData()));
		}
	}
}

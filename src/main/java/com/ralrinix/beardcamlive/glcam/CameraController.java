/*
 * Wraps the android.hardware.Camera API. openCamera chooses a device and opens it. startCamera
 * sends NV21 preview frames to an off-screen SurfaceTexture, with this object as the callback, and
 * releaseCamera undoes both. Each frame either goes raw to the FrameListener, when a capture was
 * requested, or is converted by the shared BeardProcessor and handed to the MyGLSurfaceView to
 * render. Both the listener and the view must be set before startCamera, because onPreviewFrame
 * uses them without checks.
 */
package com.ralrinix.beardcamlive.glcam;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.ralrinix.beardcamlive.MainActivity;

import java.io.IOException;

/**
 * Runs the camera's preview and hands each frame on: once to the listener when a capture was
 * asked for, otherwise processed with the beard and drawn by the view.
 */
public class CameraController implements Camera.PreviewCallback {

	public interface FrameListener {
		void onFrameCaptured(byte[] data, int width, int height);

		/** Told for each displayed frame whether the beard is shown, that is whether a face was found. */
		void setOverlayVisible(boolean isVisible);
	}

	private Camera camera;
	/** The preview target: frames are drawn by the view, not by the camera. */
	private SurfaceTexture previewTexture;
	private int previewWidth, previewHeight;
	private FrameListener frameListener;
	private MyGLSurfaceView surfaceView;
	/**
	 * It is volatile because another thread sets it while the preview callback's thread reads it.
	 */
	private volatile boolean captureRequested;

	public void setFrameListener(FrameListener frameListener) {
		this.frameListener = frameListener;
	}

	public void setSurfaceView(MyGLSurfaceView surfaceView) {
		this.surfaceView = surfaceView;
	}

	public void setCaptureRequested(boolean captureRequested) {
		this.captureRequested = captureRequested;
	}

	/** Opens the front camera when there is one, else the first. */
	public void openCamera() {
		int id = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				id = i;
				break;
			}
		}
		camera = Camera.open(id);
	}

	/** Starts NV21 preview frames to onPreviewFrame. */
	public void startCamera() {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(parameters);
		// The size is read after setParameters so it matches the frames the camera will deliver.
		previewWidth = parameters.getPreviewSize().width;
		previewHeight = parameters.getPreviewSize().height;
		previewTexture = new SurfaceTexture(0);
		try {
			camera.setPreviewTexture(previewTexture);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	/** Safe to call again once released. */
	public void releaseCamera() {
		if (camera != null) {
			// The callback is removed first so that no frame arrives while the camera stops or
			// after it is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * A displayed frame is cropped square from its centre and mirrored, as CameraActivity
	 * processes a captured one, so that the photo is what the screen showed.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (captureRequested) {
			// The flag is cleared before the call so exactly one frame is captured. That frame is
			// not displayed.
			captureRequested = false;
			frameListener.onFrameCaptured(data, previewWidth, previewHeight);
			return;
		}
		// Example: a 640 x 480 preview gives a 480 x 480 square, written into a new array for each
		// frame.
		int size = Math.min(previewWidth, previewHeight);
		int[] pixels = new int[size * size];
		frameListener.setOverlayVisible(MainActivity.beardProcessor.processYuvArrayCamera2(data,
				pixels, previewWidth, previewHeight, true, size, size));
		surfaceView.setFrame(pixels, size, size);
		surfaceView.requestRender();
	}
}

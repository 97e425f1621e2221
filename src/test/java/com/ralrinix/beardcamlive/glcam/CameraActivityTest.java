package com.ralrinix.beardcamlive.glcam;

import static com.ralrinix.beardcamlive.TestSupport.awaitSavedJpeg;
import static com.ralrinix.beardcamlive.TestSupport.chooseBeard;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import com.ralrinix.beardcamlive.R;
import com.ralrinix.beardcamlive.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	/** The default preview of the camera here. */
	private static final int WIDTH = 640, HEIGHT = 480;

	/** The picture as an NV21 frame (BT.601 video range). */
	private static byte[] nv21(Bitmap picture) {
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int c = picture.getPixel(x, y), r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				frame[y * WIDTH + x] = (byte) (16 + 0.257 * r + 0.504 * g + 0.098 * b);
				int chroma = WIDTH * HEIGHT + (y / 2) * WIDTH + (x & ~1);
				frame[chroma] = (byte) (128 + 0.439 * r - 0.368 * g - 0.071 * b);
				frame[chroma + 1] = (byte) (128 - 0.148 * r - 0.291 * g + 0.439 * b);
			}
		}
		return frame;
	}

	private static void feed(CameraActivity activity, boolean withFace) {
		CameraController controller = ReflectionHelpers.getField(activity, "cameraController");
		Camera camera = ReflectionHelpers.getField(controller, "camera");
		shadowOf(camera).invokePreviewCallback(nv21(TestSupport.picture(WIDTH, HEIGHT, withFace)));
	}

	/** The chin of the face that the test pictures hold, in the square frame that the screen shows. */
	private static int chin(CameraActivity activity) {
		Object renderer = ReflectionHelpers.getField(activity.findViewById(R.id.glSurfaceViewRK), "renderer");
		Bitmap frame = ReflectionHelpers.getField(renderer, "frame");
		assertEquals(HEIGHT, frame.getWidth());
		return frame.getPixel(HEIGHT / 2, 350);
	}

	private static int beardColour(int drawable) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable)
				.getPixel(100, 150);
	}

	@Test
	public void framesGetTheChosenBeardOrTheGuide() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		View guide = activity.findViewById(R.id.img_overlay);
		feed(activity, true);
		assertEquals(View.GONE, guide.getVisibility());
		assertEquals(beardColour(R.drawable.beard32), chin(activity));
		chooseBeard(activity, 1);
		feed(activity, true);
		assertEquals(beardColour(R.drawable.beard33), chin(activity));
		feed(activity, false);
		assertEquals(View.VISIBLE, guide.getVisibility());
	}

	@Test
	public void captureSavesSquareJpegAndOpensShareScreen() throws Exception {
		final CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		activity.findViewById(R.id.btn_load).performClick();
		feed(activity, true);
		awaitSavedJpeg(activity, HEIGHT, HEIGHT);
	}

	@Test
	public void failedCaptureSaysSoAndKeepsTheCamera() throws Exception {
		final CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		TestSupport.saveFailsWithAMessage(activity, () -> {
			activity.findViewById(R.id.btn_load).performClick();
			feed(activity, true);
		});
	}

	@Test
	public void lockedBeardAsksAndNoStopsCapture() throws Exception {
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		chooseBeard(activity, 5);
		Dialog unlock = ShadowDialog.getLatestDialog();
		assertNotNull(unlock.findViewById(R.id.btn_no));
		unlock.findViewById(R.id.btn_no).performClick();
		activity.findViewById(R.id.btn_load).performClick();
		assertNotEquals(unlock, ShadowDialog.getLatestDialog());
		feed(activity, true);
		assertNull(shadowOf(activity).peekNextStartedActivity());
		assertEquals(View.GONE, activity.findViewById(R.id.img_overlay).getVisibility());
	}

	@Test
	public void nv21IsConvertedCroppedFromTheCentreAndMirrored() {
		// A 4 x 2 frame: columns of black, white, red and grey; one 2 x 2 chroma block is neutral,
		// the other red.
		byte[] frame = { 16, (byte) 235, 81, 126, 16, (byte) 235, 81, 126, (byte) 128, (byte) 128, (byte) 241, 90 };
		int[] out = new int[2];
		new BeardProcessor().processYuvArrayCamera2(frame, out, 4, 2, false, 2, 1);
		assertArrayEquals(new int[] { Color.WHITE, Color.rgb(255, 0, 0) }, out);
		new BeardProcessor().processYuvArrayCamera2(frame, out, 4, 2, true, 2, 1);
		assertArrayEquals(new int[] { Color.rgb(255, 0, 0), Color.WHITE }, out);
	}
}

/*
 * Robolectric tests of the photo editor and the helpers it relies on. open writes a generated
 * picture to the cache as a PNG and starts BeardActivity with its file Uri. sticker, drawn and
 * photo then reach the placed beard view, its rendering and the edited bitmap. The tests chain
 * these through choosing a beard, colour and touch edits, saving, sharing, locking and leaving.
 * The last three check resizeBitmap, bitmapMorphBeard and VisionDetRet clamping directly.
 */
package com.ralrinix.beardcamlive;

import static com.ralrinix.beardcamlive.TestSupport.await;
import static com.ralrinix.beardcamlive.TestSupport.awaitSavedJpeg;
import static com.ralrinix.beardcamlive.TestSupport.chooseBeard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.tzutalin.dlib.VisionDetRet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BeardActivityTest {

	private static BeardActivity open(boolean withFace) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the editor sees exactly the generated pixels.
		TestSupport.picture(240, 300, withFace).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		final BeardActivity activity = Robolectric.buildActivity(BeardActivity.class,
				new Intent().setData(Uri.fromFile(file))).setup().get();
		// The editor sets faceLandmarks some time after setup, so the test waits for it. Without a
		// face there is nothing to wait for.
		if (withFace) {
			await(() -> activity.faceLandmarks != null);
		}
		return activity;
	}

	private static View sticker(BeardActivity activity) throws Exception {
		final ViewGroup stickers = (ViewGroup) activity.findViewById(R.id.txt_stkr_rel);
		// Ready means exactly one beard view in the container and a latest dialog that is no
		// longer showing.
		await(() -> stickers.getChildCount() == 1 && ShadowDialog.getLatestDialog() != null
				&& !ShadowDialog.getLatestDialog().isShowing());
		return stickers.getChildAt(0);
	}

	private static Bitmap drawn(View view) {
		// The view is drawn at its laid-out size, so two renderings can be compared with sameAs.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static Bitmap photo(BeardActivity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.main_img)).getDrawable()).getBitmap();
	}

	@Test
	public void beardOnFaceThenColoursMoveAndReset() throws Exception {
		BeardActivity activity = open(true);
		// Running the shared detector on the same bitmap gives the face rectangle that the editor
		// worked from.
		VisionDetRet face = MainActivity.faceDetector.detect(photo(activity)).get(0);
		chooseBeard(activity, 0);
		View sticker = sticker(activity);
		assertEquals(face.getLeft(), sticker.getX(), 0);
		assertEquals(face.getBottom() - face.getTop(), sticker.getHeight());

		Bitmap before = drawn(sticker);
		SeekBar contrast = (SeekBar) activity.findViewById(R.id.coseek);
		contrast.setProgress(50);
		// setProgress reports only a progress change, so the test calls onStopTrackingTouch itself
		// to make the editor apply the contrast.
		shadowOf(contrast).getOnSeekBarChangeListener().onStopTrackingTouch(contrast);
		assertFalse(before.sameAs(drawn(sticker)));

		long now = SystemClock.uptimeMillis();
		// A drag from (10, 10) to (40, 30) should shift x by 30; y is not checked.
		sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 30, 0));
		sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40, 30, 0));
		assertEquals(face.getLeft() + 30, sticker.getX(), 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_reset).getVisibility());
		int width = sticker.getWidth();
		// A press 2 pixels inside the bottom-right corner, moved 20 pixels right, resizes instead
		// of moving: width - 2 to width + 18 adds 20.
		sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width - 2, sticker.getHeight() - 2, 0));
		sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width + 18, sticker.getHeight() - 2, 0));
		assertEquals(width + 20, sticker.getLayoutParams().width);

		// Reset returns the position and width to the values first placed on the face.
		activity.findViewById(R.id.btn_reset).performClick();
		assertEquals(face.getLeft(), sticker.getX(), 0);
		assertEquals(face.getTop(), sticker.getY(), 0);
		assertEquals(width, sticker.getLayoutParams().width);
	}

	@Test
	public void noFaceShowsTheNoFaceDialog() throws Exception {
		BeardActivity activity = open(false);
		// The no-face message can come after setup, so the test waits for the dialog.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.face_err_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void unreadablePhotoClosesTheEditorWithAMessage() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		// These bytes are not a decodable image, so the editor should finish itself and toast
		// cam_err.
		out.write("not a picture".getBytes());
		out.close();
		final BeardActivity activity = Robolectric.buildActivity(BeardActivity.class,
				new Intent().setData(Uri.fromFile(file))).setup().get();
		await(activity::isFinishing);
		assertEquals(activity.getString(R.string.cam_err), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void panelHidesAndShows() throws Exception {
		BeardActivity activity = open(true);
		final View panel = activity.findViewById(R.id.res_container);
		activity.findViewById(R.id.btn_up_down).performClick();
		// Nothing draws frames here, so the test drives the slide to its end.
		Animation slide = panel.getAnimation();
		slide.getTransformation(SystemClock.uptimeMillis(), new Transformation());
		assertEquals(View.VISIBLE, panel.getVisibility());
		SystemClock.sleep(slide.getDuration());
		slide.getTransformation(SystemClock.uptimeMillis(), new Transformation());
		assertEquals(View.GONE, panel.getVisibility());
		activity.findViewById(R.id.btn_up_down).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void saveWritesJpegAndShareScreenSharesIt() throws Exception {
		final BeardActivity activity = open(true);
		chooseBeard(activity, 0);
		sticker(activity);
		activity.findViewById(R.id.btn_done).performClick();
		Bitmap photo = photo(activity);
		// awaitSavedJpeg is given the photo's size and yields the intent started for the saved
		// file. Its "uri" extra is the path.
		Intent shown = awaitSavedJpeg(activity, photo.getWidth(), photo.getHeight());
		String path = shown.getStringExtra("uri");

		ShareImageActivity share = Robolectric.buildActivity(ShareImageActivity.class, shown).setup().get();
		assertEquals(photo.getWidth(), ((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_img))
				.getDrawable()).getBitmap().getWidth());
		share.findViewById(R.id.btn_share).performClick();
		// The share click wraps an ACTION_SEND that carries the saved file's Uri inside a chooser.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void failedSaveSaysSoAndStays() throws Exception {
		final BeardActivity activity = open(true);
		chooseBeard(activity, 0);
		sticker(activity);
		TestSupport.saveFailsWithAMessage(activity, () -> activity.findViewById(R.id.btn_done).performClick());
	}

	@Test
	public void lockedBeardAsksToUnlock() throws Exception {
		BeardActivity activity = open(true);
		// Index 5 is the first locked beard, so choosing it brings up the unlock dialog.
		chooseBeard(activity, 5);
		Dialog unlock = ShadowDialog.getLatestDialog();
		await(() -> unlock.findViewById(R.id.btn_no) != null);
		unlock.findViewById(R.id.btn_no).performClick();
		// Declining still places the beard, which sticker then finds.
		sticker(activity);
		activity.findViewById(R.id.btn_done).performClick();
		// Saving with a locked beard asks again in a new dialog. Accepting stores isUnlocked in
		// MyPrefs and starts a view intent.
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotEquals(unlock, again);
		assertNotNull(again.findViewById(R.id.btn_yes));
		again.findViewById(R.id.btn_yes).performClick();
		assertTrue(activity.getSharedPreferences("MyPrefs", 0).getBoolean("isUnlocked", false));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		BeardActivity activity = open(true);
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit_cut_page), shadowOf(dialog).getMessage());
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The activity finishes only once the main looper runs what the negative button posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resizeFitsBothLimitsKeepingAspect() {
		// 100 x 50 into 300 x 300: the scale is min(3, 6) = 3, giving 300 x 150. 1000 x 500 into
		// 300 x 100: the scale is min(0.3, 0.2) = 0.2, giving 200 x 100.
		Bitmap up = MediaUtils.resizeBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 300, 300);
		assertEquals(300, up.getWidth());
		assertEquals(150, up.getHeight());
		Bitmap down = MediaUtils.resizeBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), 300, 100);
		assertEquals(200, down.getWidth());
		assertEquals(100, down.getHeight());
	}

	@Test
	public void morphPutsBeardOnTheLandmarks() {
		Bitmap beard = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.beard1);
		ArrayList<Point> anchors = new ArrayList<Point>(), landmarks = new ArrayList<Point>();
		anchors.add(new Point(0, 40));
		anchors.add(new Point(200, 40));
		anchors.add(new Point(100, 190));
		for (Point anchor : anchors) {
			// Each landmark is its anchor halved plus (300, 100), giving (300, 120), (400, 120)
			// and (350, 195), which three points fit exactly.
			landmarks.add(new Point(anchor.x / 2 + 300, anchor.y / 2 + 100));
		}
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Bitmap morphed = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		MainActivity.faceDetector.bitmapMorphBeard(anchors, landmarks, beard, photo, morphed);
		// Beard pixel (100, 120) lands at (100 / 2 + 300, 120 / 2 + 100) = (350, 160). Output
		// pixel (100, 120) maps back to beard x = -400, outside the beard, so it stays cleared.
		assertEquals(beard.getPixel(100, 120), morphed.getPixel(350, 160));
		assertEquals(0, morphed.getPixel(350, 110));
		assertEquals(0, morphed.getPixel(100, 120));
	}

	@Test
	public void faceRectangleIsClampedIntoThePhoto() {
		VisionDetRet face = new VisionDetRet(-5, -3, 120, 90);
		// A rectangle from (-5, -3) to (120, 90) is clamped to the 100 x 80 photo, giving (0, 0)
		// to (100, 80).
		face.fixRectPoints(100, 80);
		assertEquals(0, face.getLeft());
		assertEquals(0, face.getTop());
		assertEquals(100, face.getRight());
		assertEquals(80, face.getBottom());
	}
}

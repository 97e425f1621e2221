package com.ralrinix.beardcamlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting for the app's worker threads, a face to find, the beard list, saving and its failures. */
public class TestSupport {
	/** Runs the main looper, and lets worker threads run, until done holds (at most 10 s). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	/** Taps the beard at index in the screen's list. */
	public static void chooseBeard(Activity activity, final int index) throws InterruptedException {
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.beard_recyclerview);
		list.scrollToPosition(index);
		await(() -> list.findViewHolderForAdapterPosition(index) != null);
		list.findViewHolderForAdapterPosition(index).itemView.performClick();
	}

	/**
	 * Waits for the share screen that a save starts, checks that it names a width x height JPEG
	 * under DCIM/Beard Camera Live, and returns its intent.
	 */
	public static Intent awaitSavedJpeg(final Activity activity, int width, int height) throws InterruptedException {
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareImageActivity.class.getName(), shown.getComponent().getClassName());
		String path = shown.getStringExtra("uri");
		assertTrue(path, path.matches(".*/DCIM/Beard Camera Live/Photo_\\d+\\.jpg"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapFactory.decodeFile(path, options);
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(width, options.outWidth);
		assertEquals(height, options.outHeight);
		return shown;
	}

	/**
	 * Saves twice through save, first with the save folder a broken link, so that it can't be made,
	 * then with it a file, so that the image can't be written. Each time the saving dialog has to
	 * close with the matching message and open nothing.
	 */
	public static void saveFailsWithAMessage(Activity activity, Runnable save) throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"Beard Camera Live");
		Files.createSymbolicLink(folder.toPath(), new File(folder, "missing").toPath());
		saveFails(activity, save, R.string.create_dir_err);
		assertTrue(folder.delete() && folder.createNewFile());
		saveFails(activity, save, R.string.error_while_saving);
	}

	private static void saveFails(Activity activity, Runnable save, int message) throws InterruptedException {
		save.run();
		final Dialog saving = ShadowDialog.getLatestDialog();
		await(() -> !saving.isShowing());
		assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	/** A width x height picture on a blue ground, with a skin-toned oval in its middle when withFace. */
	public static Bitmap picture(int width, int height, boolean withFace) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(60, 90, 140));
		Paint skin = new Paint();
		skin.setColor(Color.rgb(225, 175, 140));
		if (withFace) {
			new Canvas(picture).drawOval(width / 4f, height / 6f, width * 3 / 4f, height * 5 / 6f, skin);
		}
		return picture;
	}
}

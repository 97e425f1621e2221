/*
 * Static bitmap helpers: size-bounded decoding from a content Uri, resizing that keeps the aspect
 * ratio, drawing a logo onto a copy, and dp to pixel conversion.
 */
package com.ralrinix.beardcamlive;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class MediaUtils {

	/**
	 * Decodes the image that the Uri names, halved as often as its longer side stays at least
	 * maxSide, so that it is less than twice maxSide.
	 */
	public static Bitmap getBitmapFromUri(Uri uri, Context context, int maxSide) throws IOException {
		ContentResolver resolver = context.getContentResolver();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		InputStream in = resolver.openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int longerSide = Math.max(options.outWidth, options.outHeight);
		options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Example: a 4000-pixel side with maxSide 1000 goes to 2, then to 4 (4000 / 4 = 1000 still
		// qualifies), then stops because 4000 / 8 = 500, so it decodes at 1000. The sample size
		// stays a power of two, and maxSide must be positive for the loop to end.
		while (longerSide / (options.inSampleSize * 2) >= maxSide) {
			options.inSampleSize *= 2;
		}
		in = resolver.openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/** The largest scaled copy, up or down, that fits in maxWidth x maxHeight with the same aspect ratio. */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		// Each side is rounded and kept at one pixel or more, since createScaledBitmap rejects a
		// zero size.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/** A copy of the photo with the logo drawn at its own size onto the bottom-right corner. */
	public static Bitmap mergeBitmaps(Bitmap photo, Bitmap logo) {
		return overlayLogo(photo, logo, logo.getWidth());
	}

	/** A copy of the frame with the logo, scaled to size wide, drawn onto the bottom-right corner. */
	public static Bitmap overlayLogo(Bitmap frame, Bitmap logo, int size) {
		// The copy is mutable ARGB_8888, so the caller's bitmap is never drawn on.
		Bitmap result = frame.copy(Bitmap.Config.ARGB_8888, true);
		int width = result.getWidth(), height = result.getHeight();
		// The height follows the logo's aspect ratio: a 200 x 100 logo at size 50 is 25 tall and
		// starts at (width - 50, height - 25).
		int logoHeight = Math.round((float) size * logo.getHeight() / logo.getWidth());
		new Canvas(result).drawBitmap(logo, null,
				new Rect(width - size, height - logoHeight, width, height), null);
		return result;
	}

	public static int dpToPx(Context context, int dp) {
		// Example: a density of 2.0 turns 16 dp into 32 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}

/*
 * The live-camera step between the preview callback and the renderer. setBeardMat stores the
 * chosen beard. processYuvArrayCamera2 converts each NV21 frame, runs the shared detector on it
 * and layers the beard on through bitmapMorphBeard. Both methods hold the object's lock, so a
 * frame never sees a beard, anchor list and face limit that are only partly replaced.
 */
package com.ralrinix.beardcamlive.glcam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import com.ralrinix.beardcamlive.MainActivity;
import com.tzutalin.dlib.VisionDetRet;

import java.util.ArrayList;
import java.util.List;

/** Turns camera frames into ARGB pixels with the chosen beard drawn on the faces found. */
public class BeardProcessor {
	private Bitmap beard;
	private ArrayList<Point> beardPoints;
	private int maxFaces;

	/** Keeps the beard, with its anchor points, that later frames get on at most maxFaces faces. */
	public synchronized void setBeardMat(Bitmap beard, ArrayList<Point> beardPoints, int maxFaces) {
		this.beard = beard;
		this.beardPoints = beardPoints;
		this.maxFaces = maxFaces;
	}

	/**
	 * Converts the NV21 frame into out as ARGB pixels, cropped to outWidth x outHeight from its
	 * centre and, with mirror, flipped left to right; then draws the kept beard on the faces
	 * found in it. Returns whether a face was found.
	 */
	public synchronized boolean processYuvArrayCamera2(byte[] nv21, int[] out, int width,
			int height, boolean mirror, int outWidth, int outHeight) {
		// Example: a 640 x 480 frame cropped to 480 x 480 starts at left 80 and top 0. outWidth
		// and outHeight must not exceed the frame's size, and out must hold outWidth * outHeight
		// values.
		int left = (width - outWidth) / 2, top = (height - outHeight) / 2;
		for (int y = 0; y < outHeight; y++) {
			// Two luma rows share one chroma row, so row / 2 picks the chroma row, and column & ~1
			// picks the first byte of the pair.
			int row = top + y, chromaRow = width * height + (row / 2) * width;
			for (int x = 0; x < outWidth; x++) {
				int column = left + x, chroma = chromaRow + (column & ~1);
				// NV21: the full-size Y plane, then V and U for each 2 x 2 block.
				out[y * outWidth + (mirror ? outWidth - 1 - x : x)] = argb(nv21[row * width + column] & 0xff,
						nv21[chroma + 1] & 0xff, nv21[chroma] & 0xff);
			}
		}
		Bitmap frame = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		frame.setPixels(out, 0, outWidth, 0, 0, outWidth, outHeight);
		List<VisionDetRet> faces = MainActivity.faceDetector.detect(frame);
		if (beard != null && !faces.isEmpty()) {
			Bitmap morphed = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(frame);
			// morphed is reused for each face, and each morph clears it before the beard is
			// layered onto frame. With maxFaces 0 no beard is drawn, yet the method still returns
			// true when a face is found.
			for (int i = 0; i < Math.min(maxFaces, faces.size()); i++) {
				MainActivity.faceDetector.bitmapMorphBeard(beardPoints, faces.get(i).getFaceLandmarks(),
						beard, frame, morphed);
				canvas.drawBitmap(morphed, 0, 0, null);
			}
			// out is read back only when a beard was drawn; otherwise it already holds the plain
			// frame.
			frame.getPixels(out, 0, outWidth, 0, 0, outWidth, outHeight);
		}
		return !faces.isEmpty();
	}

	/** BT.601 video range (Y from 16 to 235) to RGB, each channel clamped into 0 to 255. */
	private static int argb(int y, int u, int v) {
		// Example: y 16 with u and v at 128 gives black; y 235 gives 1.164 * 219, which rounds to
		// 255, white.
		float luma = 1.164f * Math.max(0, y - 16);
		u -= 128;
		v -= 128;
		return Color.rgb(clamp(luma + 1.596f * v), clamp(luma - 0.813f * v - 0.391f * u),
				clamp(luma + 2.018f * u));
	}

	private static int clamp(float channel) {
		return Math.max(0, Math.min(255, Math.round(channel)));
	}
}

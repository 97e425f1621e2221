// Stand-in for the face landmark library's detector (no registry serves it, and a landmark
// model is out of reach): the face is the bounding box of the skin-toned pixels, and its jaw
// line (the library's points 0 to 16) is laid out inside that box by fixed proportions.
package com.tzutalin.dlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class FaceLandmarkDetector {

	/** An empty list when less than one pixel in a hundred is skin-toned. */
	public List<VisionDetRet> detect(Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int left = width, top = height, right = -1, bottom = -1, count = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (isSkin(pixels[y * width + x])) {
					count++;
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		List<VisionDetRet> faces = new ArrayList<VisionDetRet>();
		if (count * 100 < width * height) {
			return faces;
		}
		VisionDetRet face = new VisionDetRet(left, top, right + 1, bottom + 1);
		// The jaw runs on the lower half of an ellipse from the left edge at 2/5 of the height,
		// through the chin at the bottom, to the right edge.
		double radiusX = (right - left) / 2.0, radiusY = (bottom - top) * 0.6;
		for (int i = 0; i <= 16; i++) {
			double angle = i * Math.PI / 16;
			face.getFaceLandmarks().add(new Point((int) Math.round(left + radiusX - radiusX * Math.cos(angle)),
					(int) Math.round(bottom - radiusY + radiusY * Math.sin(angle))));
		}
		faces.add(face);
		return faces;
	}

	private static boolean isSkin(int color) {
		int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
		return r > 95 && g > 40 && b > 20 && r > b && r - g > 15;
	}
}

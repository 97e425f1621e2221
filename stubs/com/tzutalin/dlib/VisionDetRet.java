// Replacement for the face landmark library's result (no registry serves it): a face rectangle
// and its landmarks, in the library's order.
package com.tzutalin.dlib;

import android.graphics.Point;

import java.util.ArrayList;

public class VisionDetRet {
	private int left, top, right, bottom;
	private final ArrayList<Point> landmarks = new ArrayList<Point>();

	public VisionDetRet(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}

	/** The landmarks themselves, not a copy: callers may move them in place. */
	public ArrayList<Point> getFaceLandmarks() {
		return landmarks;
	}

	/** Scales the rectangle, e.g. from a reduced copy back to the photo; landmarks stay as they are. */
	public void fixPointsWithRatio(float ratioX, float ratioY) {
		left = (int) (left * ratioX);
		top = (int) (top * ratioY);
		right = (int) (right * ratioX);
		bottom = (int) (bottom * ratioY);
	}

	/** Clamps the rectangle into a width x height image, so that it can be cropped from it. */
	public void fixRectPoints(int width, int height) {
		left = Math.max(0, left);
		top = Math.max(0, top);
		right = Math.min(width, right);
		bottom = Math.min(height, bottom);
	}
}

/*
 * Fits a beard image onto a detected face. Pairs of beard anchors and face landmarks are summed
 * into least-squares normal equations. solve turns these into six affine coefficients by Cramer's
 * rule, using determinant. The result is drawn as an android Matrix into an output bitmap that the
 * caller reuses. Detection itself comes from the inherited FaceLandmarkDetector.
 */
package com.ralrinix.beardcamlive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.tzutalin.dlib.FaceLandmarkDetector;

import java.util.List;

/**
 * The app's face detector: faces and landmarks from the landmark library, and the beard morph
 * onto those landmarks.
 */
public class BeardFaceDetector extends FaceLandmarkDetector {

	/**
	 * Clears morphedBitmap (the size of photoBitmap, whose frame the landmarks are in) and draws
	 * the beard into it with the affine transform that best fits, by least squares, each beard
	 * anchor point onto the face landmark of the same index.
	 *
	 * @throws IllegalArgumentException when fewer than three pairs span a triangle
	 */
	public void bitmapMorphBeard(List<Point> beardPoints, List<Point> faceLandmarks,
			Bitmap beardBitmap, Bitmap photoBitmap, Bitmap morphedBitmap) {
		// The normal equations: sums of (x, y, 1) times itself, and times each target coordinate.
		double[][] sums = new double[3][3];
		double[] targetX = new double[3], targetY = new double[3];
		// Points are paired by index, and extra points in the longer list are ignored. Example:
		// anchors (0,40), (200,40) and (100,190), each sent to half its coordinates plus
		// (300,100), solve to x = (0.5, 0, 300) and y = (0, 0.5, 100).
		for (int i = 0; i < Math.min(beardPoints.size(), faceLandmarks.size()); i++) {
			Point from = beardPoints.get(i), to = faceLandmarks.get(i);
			double[] row = { from.x, from.y, 1 };
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					sums[r][c] += row[r] * row[c];
				}
				targetX[r] += row[r] * to.x;
				targetY[r] += row[r] * to.y;
			}
		}
		double[] x = solve(sums, targetX), y = solve(sums, targetY);
		Matrix matrix = new Matrix();
		// The values are row-major. The first row gives face x as x0*px + x1*py + x2, the second
		// gives face y, and the last row keeps the map affine.
		matrix.setValues(new float[] { (float) x[0], (float) x[1], (float) x[2], (float) y[0],
				(float) y[1], (float) y[2], 0, 0, 1 });
		// BeardProcessor reuses morphedBitmap for every face, so without this clear an earlier
		// beard would stay in it.
		morphedBitmap.eraseColor(Color.TRANSPARENT);
		new Canvas(morphedBitmap).drawBitmap(beardBitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	/** Cramer's rule for the 3 x 3 system m p = t. */
	private static double[] solve(double[][] m, double[] t) {
		double determinant = determinant(m);
		if (determinant == 0) {
			throw new IllegalArgumentException("The anchor points span no triangle");
		}
		double[] p = new double[3];
		for (int k = 0; k < 3; k++) {
			double[][] replaced = new double[3][];
			for (int r = 0; r < 3; r++) {
				// The rows are cloned so that m, which the second solve also uses, is not
				// overwritten.
				replaced[r] = m[r].clone();
				replaced[r][k] = t[r];
			}
			p[k] = determinant(replaced) / determinant;
		}
		return p;
	}

	private static double determinant(double[][] m) {
		return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
				- m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
				+ m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
	}
}

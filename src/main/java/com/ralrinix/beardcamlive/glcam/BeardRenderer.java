/*
 * Shows the camera pipeline's output on a GLSurfaceView. The camera thread passes processed ARGB
 * pixels to setFrame. On the GL thread, onDrawFrame uploads the newest bitmap into a single
 * texture and draws it over the whole viewport as a two-triangle strip. onSurfaceCreated builds
 * the program and texture, onSurfaceChanged sizes the viewport, and pause and resume only gate
 * drawing. The object's lock guards the state shared between the two threads.
 */
package com.ralrinix.beardcamlive.glcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** OpenGL ES 2.0 renderer that draws the latest processed frame as a texture filling the view. */
public class BeardRenderer implements GLSurfaceView.Renderer {
	private static final String VERTEX_SHADER = "attribute vec2 position;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main() {\n"
			+ "  texCoord = vec2(position.x + 1.0, 1.0 - position.y) * 0.5;\n"
			+ "  gl_Position = vec4(position, 0.0, 1.0);\n"
			+ "}\n";
	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "uniform sampler2D frame;\n"
			+ "varying vec2 texCoord;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(frame, texCoord);\n"
			+ "}\n";
	/** The corners of the view as a triangle strip. */
	private final FloatBuffer quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
			.asFloatBuffer().put(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 });
	private int program, texture;
	private Bitmap frame;
	private boolean paused;

	public BeardRenderer(Context context) {
		// put leaves the buffer's position at its end. Rewinding lets glVertexAttribPointer read
		// from the first vertex.
		quad.position(0);
	}

	/** Keeps the frame that the next draw shows. */
	public synchronized void setFrame(int[] pixels, int width, int height) {
		// Each call builds a new bitmap from the pixels, so the caller may reuse its array. A
		// frame set while paused is kept and shown after resume.
		frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** Draws are left empty until resume(). */
	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		texture = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// A frame's sides need not be powers of two: no mipmaps, edges clamped.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public synchronized void onDrawFrame(GL10 unused) {
		// The clear always runs, so a paused renderer, or one with no frame yet, shows only the
		// clear colour.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (paused || frame == null) {
			return;
		}
		GLES20.glUseProgram(program);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		// The whole bitmap is uploaded on every draw, which redefines the texture at the current
		// frame's size.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
		int position = GLES20.glGetAttribLocation(program, "position");
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}

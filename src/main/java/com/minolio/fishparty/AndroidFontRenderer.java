/*
 * Holds a text drawing surface: the constructor only stores the size and the anti-alias choice,
 * and initialize() must run before any drawing, because it creates the ARGB_8888 bitmap, its
 * canvas and the paint.
 */
package com.minolio.fishparty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/** The glyph surface the engine draws its text through. */
public class AndroidFontRenderer {

	private final int mWidth;
	private final int mHeight;
	private final boolean mAntiAlias;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Paint mPaint;

	public AndroidFontRenderer(int width, int height, boolean antiAlias) {
		mWidth = width;
		mHeight = height;
		mAntiAlias = antiAlias;
	}

	public void initialize() {
		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mPaint = new Paint();
		mPaint.setAntiAlias(mAntiAlias);
		// The text size is the bitmap height in pixels, so glyphs use the bitmap's full height.
		mPaint.setTextSize(mHeight);
	}

	public static native void nativeInit();
}

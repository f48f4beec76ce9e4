/*
 * A drawing overlay for the crop screen that keeps an offscreen bitmap sized to the display and
 * handles finger input in one of two modes. In path mode a gesture builds a smoothed Path that
 * onDraw shows live, and touch_up commits it into the offscreen bitmap. In mosaic mode the
 * gesture's down and up points define a rectangle that MosaicProcessor pixelates from the
 * CropActivity's image. That result then replaces the offscreen bitmap and the activity is told to
 * refresh. mPaint is never created here, so the owner must assign it before the first draw or
 * touch.
 */
package com.dalranix.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.dalranix.screenshot.crop.CropActivity;

public class TouchView extends View {

	/**
	 * The offscreen layer is sized to the display, not to the view; mCanvas draws into it and
	 * getBitmap hands it out.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mBitmapPaint;
	public Paint mPaint;
	/**
	 * mX and mY hold the last accepted path point, and the mosaic fields hold the gesture's down
	 * and up points.
	 */
	private float mX, mY, mosaicStartX, mosaicStartY, mosaicEndX, mosaicEndY;
	private static final float TOUCH_TOLERANCE = 4;
	private static final float MINP = 0.25f;
	private static final float MAXP = 0.75f;
	/**
	 * Mosaic mode needs this; while it is null a mosaic gesture changes nothing.
	 */
	private CropActivity cropActivity;

	/**
	 * Set on every finger lift in either mode and cleared only by clearAllPath.
	 */
	boolean isPainted = false;
	private boolean drawMosaic = false;
	private int mosaicBlockSize = 6;

	public TouchView(Context c) {
		this(c, null);
	}

	public TouchView(Context context, AttributeSet attrs) {
		super(context, attrs);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mBitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels,
				Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	/**
	 * The bitmap is not resized here, so it keeps the display size from the constructor.
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(mPath, mPaint);
	}

	private void touch_start(float x, float y) {
		if (!drawMosaic) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}
		else {
			mosaicStartX = x;
			mosaicStartY = y;
		}
	}

	private void touch_move(float x, float y) {
		if (!drawMosaic) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			// Moves under 4 px on both axes are dropped, e.g. from (10,10) to (12,13) nothing is
			// added and the old anchor stays.
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// The previous point is the control point and the midpoint is the end, which
				// smooths the stroke, e.g. from (0,0) to (10,0) the curve ends at (5,0).
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}
	}

	private void touch_up(float x, float y) {
		if (!drawMosaic) {
			// The stroke ends at the last accepted point, so a final movement under the tolerance
			// and the lift position are not drawn.
			mPath.lineTo(mX, mY);
			// commit the path to our offscreen
			mCanvas.drawPath(mPath, mPaint);
			// kill this so we don't double draw
			mPath.reset();
		}
		else {
			mosaicEndX = x;
			mosaicEndY = y;

			int left = 0;
			int right = 0;
			int top = 0;
			int bottom = 0;

			// Orders the corners so the rectangle is valid whichever way the finger moved, e.g.
			// start (100,50) and end (40,80) give left 40, top 50, right 100, bottom 80.
			if (mosaicEndX > mosaicStartX) {
				left = (int) mosaicStartX;
				right = (int) mosaicEndX;
			}
			else {
				left = (int) mosaicEndX;
				right = (int) mosaicStartX;
			}

			if (mosaicEndY > mosaicStartY) {
				top = (int) mosaicStartY;
				bottom = (int) mosaicEndY;
			}
			else {
				top = (int) mosaicEndY;
				bottom = (int) mosaicStartY;
			}

			// A tap, or a purely horizontal or vertical drag, has zero width or height and is
			// ignored.
			if (right > left && bottom > top && cropActivity != null) {
				Rect rect = new Rect(left, top, right, bottom);
				Bitmap mosaic = MosaicProcessor.makeMosaic(
					cropActivity.getImageViewBitmap(),
					rect, mosaicBlockSize);

				// combine mosaic bitmap to source
				mBitmap = cropActivity.createBitmap(mBitmap, mosaic);

				// set result back to image view
				cropActivity.saveToImageView();
				cropActivity.onFingerPaint();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				isPainted = true;

				touch_up(x, y);
				invalidate();
				break;
		}

		// Returning true for every event keeps this gesture's move and up events coming to this
		// view.
		return true;
	}

	public boolean isPainted() {
		return isPainted;
	}

	/**
	 * Recycles the layer, so onDraw must not run afterwards because it draws mBitmap.
	 */
	public void onDestroy() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Erases by forcing one path-mode gesture with CLEAR paint and a stroke as wide as the display
	 * height, from (0,0) to the far corner. It then restores the earlier mode and removes the
	 * xfermode.
	 */
	public void clearAllPath() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mPaint.setStrokeWidth(dm.heightPixels);

		boolean needDrawMosaic = drawMosaic;
		drawMosaic = false;
		touch_start(0, 0);
		touch_move(dm.widthPixels, dm.heightPixels);
		touch_up(dm.widthPixels, dm.heightPixels);
		drawMosaic = needDrawMosaic;
		mPaint.setXfermode(null);

		isPainted = false;
	}

	public void clearMosaic() {
		drawMosaic = false;
	}

	/**
	 * Only switches the mode: until clearMosaic, each later gesture becomes one mosaic rectangle
	 * with this block size.
	 */
	public void drawMosaic(int blockSize) {
		mosaicBlockSize = blockSize;
		drawMosaic = true;
	}

	public void setCropActivity(CropActivity cropActivity) {
		this.cropActivity = cropActivity;
	}
}

/*
 * Moves and resizes a CropImageView by touch: one finger drags it, and two fingers spread or
 * pinched step its frame larger or smaller. A press sets drag mode, a second finger more than 10
 * pixels from the first sets zoom mode, and any finger lifting clears the mode; each move is
 * handled by whichever mode is set. Zoom steps go through setScale, which sets the view's frame
 * and reports the same bounds to the optional listener. A release at the exact press position
 * calls the view's onTouchUp, and every event is consumed.
 */
package com.dalranix.screenshot.crop;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class CropImageOnTouchListener   implements View.OnTouchListener {
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int BIGGER = 3 ;
	static final int SMALLER = 4 ;

	private int mode = NONE;

	private boolean isZoom = false;

	private float scale = 0.04f;


	private int xPoint;
	private int yPoint;
	private int start_x;
	private int start_y;
	private int stop_x;
	private int stop_y;

	/**
	 * Spacing at the last applied zoom step; it moves on only when a step is taken, so slow
	 * pinches add up until the change passes 5 pixels.
	 */
	private float beforeLenght;
	private float afterLenght;

	private CropImageView iv;
	
	private int screenW;
	private int screenH;
	
	private int crop_width;
	private int crop_height;

	public CropImageOnTouchListener(CropImageView iv){
		this(iv, -1, -1);
	}
	
	public CropImageOnTouchListener(CropImageView iv, int crop_width, int crop_height) {
		this.iv = iv;
		iv.setPadding(0, 0, 0, 0);
		
		DisplayMetrics dm = iv.getResources().getDisplayMetrics();  
		screenW = dm.widthPixels;
		screenH = dm.heightPixels - 50;
		
		this.crop_height = screenH;
		this.crop_width = screenW;
	}
	
	public void setIsZoom(boolean isZoom){ 
		this.isZoom = isZoom; 
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public void setOnZoomChangeListener(OnZoomChangeListener onZoomChangeListener){
		this.onZoomChangeListener = onZoomChangeListener;
	}
	
	private OnZoomChangeListener onZoomChangeListener;
	public interface OnZoomChangeListener{
		void onZoomChanged(View v, int left, int top, int right, int bottom);
	}

	/**
	 * Each edge moves by temp times the view's size, truncated: with temp 0.04 a 500 pixel wide
	 * view gains 20 pixels on left and right, ending 540 wide, and SMALLER moves the edges inward
	 * by the same amounts.
	 */
	private void setScale(float temp, int flag) {
		int left = 0, top = 0, right = 0, bottom = 0;
		if(flag == BIGGER){			
			left = iv.getLeft() - (int) (iv.getWidth() * temp);
			top = iv.getTop() - (int) (iv.getHeight() * temp);
			right = iv.getRight() + (int) (iv.getWidth() * temp);
			bottom = iv.getBottom() + (int) (iv.getHeight() * temp);
		}else if(flag == SMALLER){
			left = iv.getLeft() + (int) (iv.getWidth() * temp);
			top = iv.getTop() + (int) (iv.getHeight() * temp);
			right = iv.getRight() - (int) (iv.getWidth() * temp);
			bottom = iv.getBottom() - (int) (iv.getHeight() * temp);
		}
		iv.setFrame(left, top, right, bottom);
		if(null != onZoomChangeListener){
			onZoomChangeListener.onZoomChanged(iv, left, top, right, bottom);
		}
	}

	private void setPosition(int left, int top, int right, int bottom){ iv.layout(left, top, right, bottom); }

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				this.mode = DRAG;

				xPoint =(int) event.getRawX();
				yPoint =(int) event.getRawY();

				stop_x = (int) event.getRawX();
				stop_y = (int) event.getRawY();
				// start_x and start_y are the press point's offset inside the view, so raw
				// position minus this offset gives the view's new top-left.
				start_x = (int) event.getX();
				start_y = stop_y - iv.getTop();
				
				if(event.getPointerCount() == 2){
					this.beforeLenght = spacing(event);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (this.mode == DRAG) {
					// The view is placed from the previous raw position before that position is
					// updated, so it trails the finger by one event; moves whose target is far
					// from the current left and top are skipped.
					if (Math.abs(stop_x - start_x - iv.getLeft()) < 88 && Math.abs(stop_y - start_y - iv.getTop()) < 85) {
						int left = stop_x - start_x;
						int top = stop_y - start_y;
						int right = stop_x + iv.getWidth() - start_x;
						int bottom =  (stop_y - start_y) + iv.getHeight();
						setPosition(left, top, right, bottom);
						
						stop_x = (int) event.getRawX();
						stop_y = (int) event.getRawY();
					}
				}
				else if (this.mode == ZOOM) {
					// Spacing under 10 pixels is ignored, and nothing resizes unless
					// setIsZoom(true) was called.
					if (this.isZoom && spacing(event) > 10f) {
						this.afterLenght = spacing(event);
						float gapLenght = afterLenght - beforeLenght;
						if (gapLenght != 0 && Math.abs(gapLenght) > 5f) {
							if (gapLenght > 0) {
								setScale(this.scale, BIGGER);
							} else {
								setScale(this.scale, SMALLER);
							}

							this.beforeLenght = this.afterLenght;
						}
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				// a release at the press position counts as a tap
				if(xPoint == (int)event.getRawX() && yPoint == (int)event.getRawY()){
					iv.onTouchUp();
				}
				// fall through: the gesture ends either way
			
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends the gesture, so dragging does not resume after a pinch
				// until a new press.
				this.mode = NONE;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				if (spacing(event) > 10f) {
					this.mode = ZOOM;
					this.beforeLenght = spacing(event);
				}
				break;
		}
		return true;
	}

}

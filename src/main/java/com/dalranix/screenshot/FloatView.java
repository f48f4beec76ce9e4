/*
 * A floating LinearLayout shown in its own WindowManager window that tells drags apart from clicks
 * and long clicks. onTouchEvent classifies each gesture: movement past a 15dip threshold drags the
 * window through updateViewPosition, which writes into the layout params taken from ExApplication,
 * and saveViewPosition stores the final position on release. Gestures that never start a drag go
 * instead to the privately held click or long-click listener. Detaching from the window reports
 * GONE to onVisibilityChangedListener.
 */
package com.dalranix.screenshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dalranix.core.app.ExApplication;
import com.dalranix.core.utils.SharedPreferencesUtils;
import com.dalranix.core.utils.ViewUtils;

import java.lang.reflect.Field;

public class FloatView extends LinearLayout {
	private View.OnClickListener mOnClickListener;
	private boolean updatePosition = false;
	private boolean longClick = false;
	private View.OnLongClickListener mOnLongClickListener;
	private WindowManager.LayoutParams wmParams;// 窗口的布局参数
	private WindowManager wm;// 窗口的管理类
	private float mTouchStartX;
	private float mTouchStartY;
	private float lastX;
	private float lastY;
	private long startClickTime;
	/**
	 * Drag threshold in pixels: moving more than this on either axis since DOWN starts a drag.
	 */
	private int _15dip;

	public interface VisibilityChangedListener {
		void onVisibilityChanged( View changedView, int visibility );
	}

	public VisibilityChangedListener onVisibilityChangedListener;

	public FloatView( Context context ) {
		this( context, null );
	}

	public FloatView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		wmParams = ExApplication.Get().getMyWmParams();
		wm = (WindowManager) getContext().getApplicationContext().getSystemService( Context.WINDOW_SERVICE );
		_15dip = (int) ViewUtils.ConvertDimension( getResources(), "15dip" );
	}

	private float x, y;

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		boolean handled = false;
		x = event.getRawX();
		// The window y is set from this value, so the status bar height is taken off first.
		y = event.getRawY() - getStatusBarHeight();
		switch ( event.getAction() ) {
		case MotionEvent.ACTION_DOWN:
			startClickTime = System.currentTimeMillis();
			longClick = false;
			updatePosition = false;
			// state is 0 after DOWN, 2 during MOVE and 1 after UP.
			state = 0;
			// 获取相对View的坐标，即以此View左上角为原点
			mTouchStartX = event.getX();
			mTouchStartY = event.getY();
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			state = 2;
			// Once updatePosition is set, every later MOVE drags, so the threshold only decides
			// when a drag starts; lastX and lastY then follow each drag step.
			if ( updatePosition || Math.abs( lastX - event.getRawX() ) > _15dip || Math.abs( lastY - event.getRawY() ) > _15dip ) {// 正在拖动
				updatePosition = true;
				updateViewPosition();
				lastX = event.getRawX();
				lastY = event.getRawY();
				handled = true;
			} else {
				// A long click comes from a MOVE event more than 1000 ms after DOWN, once, and only
				// before any drag has started. Setting longClick then suppresses the click on UP.
				if ( !updatePosition && !longClick && System.currentTimeMillis() - startClickTime > 1000 && mOnLongClickListener != null ) {
					mOnLongClickListener.onLongClick( this );
					longClick = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if ( !updatePosition ) {
				// this is a click
				long pressDuration = System.currentTimeMillis() - startClickTime;
				if ( !longClick ) {
					// Presses of 20 ms or less are not reported as clicks.
					if ( pressDuration > 20 ) {
						if ( mOnClickListener != null ) {
							mOnClickListener.onClick( this );
						}
					}
				}
			} else {// 拖动完成
				saveViewPosition();
			}
			state = 1;
			mTouchStartX = mTouchStartY = 0;
			break;
		}
		if ( !handled ) {
			// Only drag moves are consumed here; other events still go to LinearLayout, whose
			// return value keeps the gesture coming while the view is clickable.
			handled = super.onTouchEvent( event );
		}
		return handled;
	}

	private void saveViewPosition() {
		// Each coordinate is written and committed in its own edit, under float_view_x and
		// float_view_y.
		SharedPreferences sp = SharedPreferencesUtils.getMinJieKaiFaPreferences( getContext() );
		sp.edit().putInt( "float_view_x", wmParams.x ).commit();
		sp.edit().putInt( "float_view_y", wmParams.y ).commit();
	}

	private void updateViewPosition() {
		// 更新浮动窗口位置参数
		wmParams.x = (int) ( x - mTouchStartX );
		wmParams.y = (int) ( y - mTouchStartY );
		wm.updateViewLayout( this, wmParams ); // 刷新显示
	}

	int statusBarHeight = 0;
	int state;

	public int getStatusBarHeight() {
		// The reflected height is cached; if the lookup fails it stays 0 and is retried on the
		// next call.
		if ( statusBarHeight == 0 ) {
			try {
				Class<?> c = Class.forName( "com.android.internal.R$dimen" );
				Object o = c.newInstance();
				Field field = c.getField( "status_bar_height" );
				int resId = Integer.parseInt( field.get( o ).toString() );
				statusBarHeight = getResources().getDimensionPixelSize( resId );
			} catch ( Exception e1 ) {
				e1.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	@Override
	public void setOnClickListener( View.OnClickListener l ) {
		// onTouchEvent calls the listener from the private field, not View; setting clickable
		// makes the base class accept DOWN, so MOVE and UP keep arriving.
		if ( !isClickable() ) {
			setClickable( true );
		}
		mOnClickListener = l;
	}

	@Override
	public void setOnLongClickListener( View.OnLongClickListener l ) {
		if ( !isLongClickable() ) {
			setLongClickable( true );
		}
		mOnLongClickListener = l;
	}

	@Override
	protected void onVisibilityChanged( View changedView, int visibility ) {
		super.onVisibilityChanged( changedView, visibility );
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if ( onVisibilityChangedListener != null )
			onVisibilityChangedListener.onVisibilityChanged( this, View.GONE );
	}
}

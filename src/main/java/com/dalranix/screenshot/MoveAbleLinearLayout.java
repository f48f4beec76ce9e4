/*
 * A movable, resizable selection box whose parent's background becomes a half-transparent mask
 * with a clear hole at the box. Touch and the corner and edge step methods compute new bounds and
 * pass them to layoutView. layoutView enforces a minimum size, repaints the mask bitmap and
 * records the bounds in mLeft, mTop, mRight and mBottom for onLayout to reuse. getWordArea turns
 * the current bounds into an inset rectangle in screen coordinates, and onDestroy recycles the
 * mask bitmap if this view created it.
 */
package com.dalranix.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.ViewUtils;

import java.lang.reflect.Field;

public class MoveAbleLinearLayout extends LinearLayout {

	private int lastX;

	private int lastY;

	/**
	 * 是否可以移动控件
	 */
	private boolean moveAble = true;
	private int pushPoint = 0; // 1左上；2 右上，3左下，4 右下， 5 上，6 右，7左，8下
	long lastClickTime = System.currentTimeMillis();
	/**
	 * Step in pixels used by the corner and edge resize methods.
	 */
	int move = 3;
	int mRight, mTop, mBottom;

	/**
	 * Mask drawn over the whole parent background; the box area is then overwritten with
	 * transparentColor.
	 */
	int maskColor = Color.parseColor( "#7F000000" );
	int transparentColor = Color.parseColor( "#00000000" );

	int mLeft = -1;
	int statusBarHeight = 0;

	public MoveAbleLinearLayout( Context context ) {
		this( context, null );
	}

	public MoveAbleLinearLayout( Context context, AttributeSet attrs ) {
		super( context, attrs );
		// Fills the cached status bar height early, since loadMovePoint reads the field directly.
		getStatusBarHeight();
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
	}

	private boolean inited = false;

	/**
	 * Field initializers run in textual order after the superclass constructor, so _1dp is ready
	 * before pushMoveWidth uses it below.
	 */
	float _1dp = ViewUtils.ConvertDimension( getResources(), "1dip" );

	public void initView() {
		layoutView( getLeft(), getTop(), getRight(), getBottom() );
	}

	int screenWidth, screenHeight;

	@SuppressWarnings( "deprecation" )
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		// DOWN picks the handle under the finger and swaps the background to word_area; UP
		// restores word_area_n.
		if ( moveAble ) {
			switch ( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				loadMovePoint();
				lastClickTime = System.currentTimeMillis();
				this.setBackgroundResource( RUtils.getRDrawableID( "word_area" ) );
				break;

			case MotionEvent.ACTION_UP:
				this.setBackgroundResource( RUtils.getRDrawableID( "word_area_n" ) );
				break;
			case MotionEvent.ACTION_MOVE:
				// MOVE events in the first 150 ms after DOWN are ignored; deltas are taken from
				// the previous handled event, so each step moves the box by the finger's travel
				// since then.
				if ( System.currentTimeMillis() - lastClickTime > 150 ) {
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;

					// With no handle the whole box is translated; otherwise only the edges named
					// by pushPoint move and the opposite ones stay fixed.
					if ( pushPoint <= 0 ) {
						int left = getLeft() + dx;
						int top = getTop() + dy;
						int right = getRight() + dx;
						int bottom = getBottom() + dy;
						layoutView( left, top, right, bottom );
					} else {
						switch ( pushPoint ) {
						case 1:
							layoutView( getLeft() + dx, getTop() + dy, getLeft() + getWidth(), getTop() + getHeight() );
							break;
						case 2:
							layoutView( getLeft(), getTop() + dy, getLeft() + getWidth() + dx, getTop() + getHeight() );
							break;
						case 3:
							layoutView( getLeft() + dx, getTop(), getLeft() + getWidth(), getTop() + getHeight() + dy );
							break;
						case 4:
							layoutView( getLeft(), getTop(), getLeft() + getWidth() + dx, getTop() + getHeight() + dy );
							break;
						case 5:
							layoutView( getLeft(), getTop() + dy, getLeft() + getWidth(), getTop() + getHeight() );
							break;
						case 6:
							layoutView( getLeft(), getTop(), getLeft() + getWidth() + dx, getTop() + getHeight() );
							break;
						case 7:
							layoutView( getLeft() + dx, getTop(), getLeft() + getWidth(), getTop() + getHeight() );
							break;
						case 8:
							layoutView( getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight() + dy );
							break;
						}
					}
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
				}
				break;
			}
		}
		return super.onTouchEvent( event );
	}

	/**
	 * Size of the handle zones at the corners and edge middles: 60 px at density 2.
	 */
	int pushMoveWidth = (int) ( 30 * _1dp );

	private void loadMovePoint() {
		// Tests run in order and a later match overwrites an earlier one, so an edge-middle zone
		// wins where it overlaps a corner. For the top zones, the raw touch y is compared with
		// getTop plus the status bar height.
		pushPoint = 0;
		// 右下
		if ( ( lastX > getLeft() + getWidth() - pushMoveWidth ) && ( lastY > getTop() + getHeight() - pushMoveWidth ) ) {
			pushPoint = 4;
		}

		// 右上
		if ( ( lastX > getLeft() + getWidth() - pushMoveWidth ) && ( lastY < getTop() + pushMoveWidth + statusBarHeight ) ) {
			pushPoint = 2;
		}

		// 左上
		if ( ( lastX < getLeft() + pushMoveWidth ) && ( lastY < getTop() + pushMoveWidth + statusBarHeight ) ) {
			pushPoint = 1;
		}

		// 左下
		if ( ( lastX < getLeft() + pushMoveWidth ) && ( lastY > getTop() + getHeight() - pushMoveWidth ) ) {
			pushPoint = 3;
		}

		int width = ( getRight() - getLeft() );
		int height = ( getBottom() - getTop() );

		int centerX = getLeft() + width / 2;
		// The top and bottom zones are pushMoveWidth wide, centred on the box's horizontal middle.
		int halfPushMoveWidth = pushMoveWidth / 2;
		// 上
		if ( ( lastX > centerX - halfPushMoveWidth && lastX < centerX + halfPushMoveWidth )
				&& ( lastY > getTop() + getStatusBarHeight() && lastY < getTop() + pushMoveWidth + getStatusBarHeight() ) ) {
			pushPoint = 5;
		}

		// 右
		if ( ( lastX > getLeft() + width - pushMoveWidth && lastX < getLeft() + width )
				&& ( lastY > getTop() + height / 2 - halfPushMoveWidth + getStatusBarHeight() && lastY < getTop() + height / 2 + pushMoveWidth + getStatusBarHeight() ) ) {
			pushPoint = 6;
		}

		// 左
		if ( ( lastX > getLeft() && lastX < getLeft() + pushMoveWidth )
				&& ( lastY > getTop() + height / 2 - halfPushMoveWidth + getStatusBarHeight() && lastY < getTop() + height / 2 + pushMoveWidth + getStatusBarHeight() ) ) {
			pushPoint = 7;
		}

		// 下
		if ( ( lastX > centerX - halfPushMoveWidth && lastX < centerX + halfPushMoveWidth ) && ( lastY < getBottom() + statusBarHeight && lastY > getBottom() + statusBarHeight - pushMoveWidth ) ) {
			pushPoint = 8;
		}
	}

	/**
	 * small shrinks the box by move pixels at this corner, otherwise it grows; layoutView applies
	 * the minimum size afterwards.
	 */
	public void bottomRight( boolean small ) {
		if ( moveAble ) {
			if ( small ) { // 缩小
				layoutView( getLeft(), getTop(), getRight() - move, getBottom() - move );
			} else { // 放大
				layoutView( getLeft(), getTop(), getRight() + move, getBottom() + move );
			}
		}
	}

	public void layoutBtn() {

	}

	private Bitmap bitmap;

	public void layoutView( int left, int top, int right, int bottom ) {
		if ( moveAble ) {
			// Minimum size is 80dp per side; a too-small box grows right or down, keeping left and
			// top. At density 2, minSize=160, so left=100 with right=200 becomes right=260.
			int minSize = (int) ( 80 * _1dp );
			if ( right - left < minSize ) {
				right = left + minSize;
			}
			if ( bottom - top < minSize ) {
				bottom = top + minSize;
			}

			// Half of this padding insets the transparent hole from each side: at density 2
			// padding is 47, so a box at left 100 gets its hole from x 123.
			int padding = (int) ( 23.5 * _1dp );

			ViewParent vp = this.getParent();
			if ( vp != null && vp instanceof View ) {
				View parent = (View) vp;
				Drawable draw = parent.getBackground();

				// Without a bitmap background, this call only installs a blank screen-sized bitmap
				// (height minus status bar) and returns, leaving the box unlaid and its fields
				// unchanged; the next call paints.
				if ( draw == null || !( draw instanceof BitmapDrawable ) ) {
					this.bitmap = Bitmap.createBitmap( screenWidth, screenHeight - statusBarHeight, Bitmap.Config.ARGB_8888 );
					parent.setBackgroundDrawable( new BitmapDrawable( this.bitmap ) );
					return;
				}
				BitmapDrawable bd = (BitmapDrawable) draw;
				Bitmap bm = bd.getBitmap();

				// Pixel size of the hole; w is also the row stride for setPixels and stays w even
				// after width is clipped.
				int w = ( right - left ) - padding;
				int h = ( bottom - top ) - padding;

				int[] pixels = new int[w * h];

				for ( int i = 0; i < pixels.length; i++ ) {
					pixels[i] = transparentColor;
				}

				// The whole bitmap is re-masked first, so the previous hole disappears before the
				// new one is cut.
				bm.eraseColor( maskColor );

				int x = left + padding / 2;
				int y = ( top ) + padding / 2;

				int width = w, height = h;

				// 把透明区域裁剪到位图范围内
				if ( x < 0 ) {
					width = width - Math.abs( x );
					x = 0;
				}
				if ( y < 0 ) {
					height = height - Math.abs( y );
					y = 0;
				}

				// Clipping at the right and bottom edges keeps setPixels inside the bitmap; a hole
				// lying fully off the bitmap ends with zero width or height.
				if ( x + width > bm.getWidth() ) {
					width = ( bm.getWidth() - x );
				}

				if ( y + height > bm.getHeight() ) {
					height = ( bm.getHeight() - y );
				}

				if ( width < 0 ) {
					width = 0;
				}
				if ( height < 0 ) {
					height = 0;
				}

				bm.setPixels( pixels, 0, w, x, y, width, height );

				// A new drawable wrapping the edited bitmap is set again as background so the
				// parent shows the change.
				parent.setBackgroundDrawable( new BitmapDrawable( bm ) );
			}

			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
			// Marks that these bounds came from layoutView, so onLayout leaves them alone.
			trueLayout = true;
			this.layout( left, top, right, bottom );
		}
	}

	public void bottomLeft( boolean small ) {
		if ( moveAble ) {
			if ( small ) { // 缩小
				layoutView( getLeft() + move, getTop(), getRight(), getBottom() - move );
			} else { // 放大
				layoutView( getLeft() - move, getTop(), getRight(), getBottom() + move );
			}
		}
	}

	public void topRight( boolean small ) {
		if ( moveAble ) {
			if ( small ) { // 缩小
				layoutView( getLeft(), getTop() + move, getRight() - move, getBottom() );
			} else { // 放大
				layoutView( getLeft(), getTop() - move, getRight() + move, getBottom() );
			}
		}
	}

	/**
	 * At the minimum size, shrinking from the top-left cannot make the box smaller: with minSize
	 * 160, left+3 leaves width 157, so layoutView sets right to left+160 and the box shifts right
	 * and down by 3 instead.
	 */
	public void topLeft( boolean small ) {
		if ( moveAble ) {
			if ( small ) { // 缩小
				layoutView( getLeft() + move, getTop() + move, getRight(), getBottom() );
			} else { // 放大
				layoutView( getLeft() - move, getTop() - move, getRight(), getBottom() );
			}
		}
	}

	public void bottom( boolean small ) {
		if ( moveAble ) {
			if ( small ) { // 缩小
				layoutView( getLeft(), getTop(), getRight(), getBottom() - move );
			} else { // 放大
				layoutView( getLeft(), getTop(), getRight(), getBottom() + move );
			}
		}
	}

	public void top( boolean small ) {
		if ( moveAble ) {
			if ( small ) {
				layoutView( getLeft(), getTop() + move, getRight(), getBottom() );
			} else {
				layoutView( getLeft(), getTop() - move, getRight(), getBottom() );
			}
		}
	}

	public void right( boolean small ) {
		if ( moveAble ) {
			if ( small ) { // 缩小
				layoutView( getLeft(), getTop(), getRight() - move, getBottom() );
			} else { // 放大
				layoutView( getLeft(), getTop(), getRight() + move, getBottom() );
			}
		}
	}

	public void left( boolean small ) {
		if ( moveAble ) {
			if ( small ) {
				layoutView( getLeft() + move, getTop(), getRight(), getBottom() );
			} else {
				layoutView( getLeft() - move, getTop(), getRight(), getBottom() );
			}
		}
	}

	public int getStatusBarHeight() {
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

	/**
	 * The 11dp inset keeps the area inside the box's border, and y adds the status bar height to
	 * give screen coordinates. At density 2, a 400 px wide box yields a width of 400 - 44 - 2 + 1
	 * = 355.
	 */
	public WordArea getWordArea() {
		WordArea wa = new WordArea();

		int inset = (int) ( _1dp * 11 );

		wa.x = getLeft() + inset;
		wa.y = getTop() + inset + getStatusBarHeight();
		wa.height = (int) ( getHeight() - inset * 2 - _1dp ) + 1;
		wa.width = (int) ( getWidth() - inset * 2 - _1dp ) + 1;
		return wa;
	}

	boolean trueLayout = false;

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		super.onLayout( changed, l, t, r, b );
		// Until layoutView has run, the first layout pass re-applies the stored bounds; the shown
		// code never clears trueLayout, so later passes keep the bounds the parent assigns.
		if ( !trueLayout ) {
			trueLayout = true;
			this.layout( mLeft, mTop, mRight, mBottom );
		}
	}

	/**
	 * When false, touch handling, the step methods and layoutView all do nothing.
	 */
	public void setMoveAble( boolean moveAble ) {
		this.moveAble = moveAble;
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		super.onSizeChanged( w, h, oldw, oldh );
		// The first non-zero width triggers one initView pass at the current bounds; any exception
		// from it is swallowed.
		if ( w > 0 && !inited ) {
			inited = true;
			try {
				initView();
			} catch ( Exception e ) {
			}
		}
	}

	public void onDestroy() {
		// Only a bitmap created by layoutView is recycled; a parent background bitmap supplied
		// elsewhere is left alone.
		if ( bitmap != null && !bitmap.isRecycled() ) {
			bitmap.recycle();
		}
	}

}

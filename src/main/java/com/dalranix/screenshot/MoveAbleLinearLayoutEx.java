/*
 * Shows itself as a floating system-alert window and lets the user drag it, resize it from a
 * corner by touch, or nudge its edges by a fixed step. All geometry lives in one shared
 * WindowManager.LayoutParams: the get*Ex methods derive edges from its x, y, width and height, and
 * layoutView writes new edges back through updateViewLayout. init() must run before any touch,
 * edge nudge or getter, because mWindowManager and mLayoutParams stay null until it does.
 * getWordArea reports the window's inner rectangle in screen coordinates, shifted down by the
 * status bar height.
 */
package com.dalranix.screenshot;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dalranix.core.utils.ViewUtils;

import java.lang.reflect.Field;

public class MoveAbleLinearLayoutEx extends LinearLayout {
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private int lastX;
    private int lastY;
    /**
     * When false, onTouchEvent skips all drag and resize handling and only passes the event to
     * LinearLayout.
     */
    private boolean moveAble = true;
    // 0 整体移动，1-4 分别为从左上、右上、左下、右下角调整大小
    private int pushPoint = 0;
    /**
     * Side of each square corner zone that starts a resize; the constructor replaces this value
     * with 30dp.
     */
    int pushMoveWidth = 20;

    /**
     * Time of the last ACTION_DOWN, used to ignore moves that come too soon after a press.
     */
    long lastClickTime = System.currentTimeMillis();
    /**
     * Step in raw pixels, not dp, for the edge nudge methods such as top() and bottomRight().
     */
    int move = 3;
    /**
     * Zero means not yet loaded; only getStatusBarHeight fills it, so corner checks in
     * loadMovePoint use 0 until that has run.
     */
    int statusBarHeight = 0;
    /**
     * Pixels per dp, used to scale the corner zones, the minimum size and the word area inset.
     */
    float _1dp;
    public MoveAbleLinearLayoutEx(Context context) {
        this(context, null);
    }

    public MoveAbleLinearLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        _1dp = ViewUtils.ConvertDimension(getResources(), "1dip");
        pushMoveWidth = (int) (_1dp * 30);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (moveAble) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    loadMovePoint();

                    lastClickTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 按下超过120毫秒后才移动，防止误触
                    if (System.currentTimeMillis() - lastClickTime > 120) {
                        // dx and dy are offsets since the previous event, not since the press:
                        // moving from raw x 100 to 112 gives dx 12.
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;
                        // Zone 0 moves all four edges by the same amount, so the window keeps its
                        // size.
                        if (pushPoint <= 0) {
                            int left = getLeftEx() + dx;
                            int top = getTopEx() + dy;
                            int right = getRightEx() + dx;
                            int bottom = getBottomEx() + dy;
                            layoutView(left, top, right, bottom);
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                        } else if (pushPoint == 1) {
                            int left = getLeftEx() + dx;
                            int top = getTopEx() + dy;
                            int right = getRightEx();
                            int bottom = getBottomEx();
                            layoutView(left, top, right, bottom);
                        } else if (pushPoint == 2) {
                            int left = getLeftEx();
                            int top = getTopEx() + dy;
                            int right = getRightEx() + dx;
                            int bottom = getBottomEx();
                            layoutView(left, top, right, bottom);
                        } else if (pushPoint == 3) {
                            int left = getLeftEx() + dx;
                            int top = getTopEx();
                            int right = getRightEx();
                            int bottom = getBottomEx() + dy;
                            layoutView(left, top, right, bottom);
                        } else if (pushPoint == 4) {
                            int left = getLeftEx();
                            int top = getTopEx();
                            int right = getRightEx() + dx;
                            int bottom = getBottomEx() + dy;
                            layoutView(left, top, right, bottom);
                        }
                        // Resetting the last point here makes the next dx incremental for every
                        // zone.
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    break;
            }
        }

        // The return value comes from LinearLayout, so whether later moves arrive depends on its
        // clickable state.
        return super.onTouchEvent(event);
    }

    /**
     * Picks the zone from the press point in raw screen coordinates, so every check adds
     * statusBarHeight to the window's y. Checks run top-left, top-right, bottom-left,
     * bottom-right, so where zones overlap on a small window the earlier one wins.
     */
    private void loadMovePoint() {
        // Reset first so a press outside every corner zone falls back to dragging.
        pushPoint = 0;
        // 左上角
        if (lastX < getLeftEx() + pushMoveWidth && lastY < getTopEx() + pushMoveWidth +statusBarHeight) {
            pushPoint = 1;
        }
        // 右上角
        else if (lastX > getRightEx() - pushMoveWidth && lastY < getTopEx() + pushMoveWidth +statusBarHeight) {
            pushPoint = 2;
        }
        // 左下角
        else if (lastX < getLeftEx() + pushMoveWidth && lastY > getBottomEx() - pushMoveWidth + statusBarHeight) {
            pushPoint = 3;
        }
        // 右下角
        else if (lastX > getRightEx() - pushMoveWidth && lastY > getBottomEx() - pushMoveWidth + statusBarHeight) {
            pushPoint = 4;
        }
    }

    /**
     * narrow shrinks by move on the right and bottom edges; otherwise those edges grow by move;
     * layoutView still enforces the minimum size.
     */
    public void bottomRight(boolean narrow) {
        if (narrow) {
            layoutView(getLeftEx() , getTopEx() , getRightEx() - move , getBottomEx()  - move);
        } else {
            layoutView(getLeftEx() , getTopEx() , getRightEx() + move , getBottomEx()  + move);
        }
    }

    private void layoutView(int left, int top, int right,int bottom) {
        // Minimum side is 20dp; the clamp only pushes right or bottom out and never moves left or
        // top. With _1dp 2, minSize is 40, so left 100 and right 130 become right 140.
        int minSize = (int) (_1dp * 20);
        if ((right - left) < minSize) {
            right = left + minSize;
        }
        if ((bottom - top) < minSize) {
            bottom = top + minSize;
        }
        // Size and position go out as two separate updateViewLayout calls, size first.
        mLayoutParams.width = right - left;
        mLayoutParams.height = bottom - top;
        mWindowManager.updateViewLayout(this, mLayoutParams);
        mLayoutParams.x = left;
        mLayoutParams.y = top;
        mWindowManager.updateViewLayout(this, mLayoutParams);

    }
    /**
     * narrow moves the left edge in and the bottom edge up by move; otherwise both move outward.
     */
    public void bottomLeft(boolean narrow) {
        if (narrow) {
            layoutView(getLeftEx() + move, getTopEx() , getRightEx() , getBottomEx() - move);
        } else {
            layoutView(getLeftEx() - move, getTopEx() , getRightEx() , getBottomEx()  + move);
        }
    }
    /**
     * narrow moves the top edge down and the right edge in; otherwise both move outward.
     */
    public void topRight(boolean narrow) {
        if (narrow) {
            layoutView(getLeftEx() , getTopEx() + move , getRightEx() - move , getBottomEx());
        } else {
            layoutView(getLeftEx() , getTopEx() - move , getRightEx() + move , getBottomEx() );
        }
    }
    /**
     * Only left and top change; the right and bottom edges stay fixed.
     */
    public void topLeft(boolean narrow) {
        if (narrow) {
            layoutView(getLeftEx()  + move, getTopEx()+ move , getRightEx() , getBottomEx() );
        } else {
            layoutView(getLeftEx() - move, getTopEx() - move, getRightEx() , getBottomEx() );
        }
    }

    public void bottom(boolean narrow) {
        if (narrow) {
            layoutView(getLeftEx() , getTopEx() , getRightEx() , getBottomEx() - move);
        } else {
            layoutView(getLeftEx() , getTopEx() , getRightEx() , getBottomEx() + move);
        }
    }
    public void top(boolean narrow) {
        if (narrow) {
            layoutView(getLeftEx() , getTopEx() + move , getRightEx() , getBottomEx());
        } else {
            layoutView(getLeftEx() , getTopEx() - move  , getRightEx() , getBottomEx());
        }
    }
    public void right(boolean narrow) {
        if (narrow) {
            layoutView(getLeftEx() , getTopEx(), getRightEx() - move, getBottomEx());
        } else {
            layoutView(getLeftEx() , getTopEx() , getRightEx() + move, getBottomEx());
        }
    }
    public void left(boolean narrow) {
        if (narrow) {
            layoutView(getLeftEx() + move , getTopEx() , getRightEx() , getBottomEx());
        } else {
            layoutView(getLeftEx() - move , getTopEx() , getRightEx() , getBottomEx());
        }
    }
    /**
     * Reads the platform's internal status bar dimension by reflection; on any failure the value
     * stays 0, so the lookup is retried on the next call.
     */
    public int getStatusBarHeight() {
        if (statusBarHeight==0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resId = Integer.parseInt(field.get(o).toString());
                statusBarHeight = getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    public WordArea getWordArea() {
        WordArea wa = new WordArea();
        // Inset is 2.3dp truncated to whole pixels: with _1dp 3 it is 6.9, giving 6.
        int inset = (int) (_1dp * 2.3);
        wa.x=getLeftEx() + inset;
        wa.y=getTopEx() + inset + getStatusBarHeight();
        // Height gets one extra pixel that the width does not.
        wa.height=getHeightEx()+1 - inset * 2;
        wa.width= getWidthEx() - inset * 2;
        return wa;
    }

    public void init() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();

        mLayoutParams.format = PixelFormat.RGBA_8888;
        // 设置Window flag
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With LEFT|TOP gravity, x and y are pixel offsets from the screen's top-left corner.
        mLayoutParams.x = 60;
        mLayoutParams.y = 60;
        // 调整悬浮窗口至左上角
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        mLayoutParams.alpha = 0.95f;

        // 显示悬浮窗口
        mWindowManager.addView(this, mLayoutParams);
    }

    public int getLeftEx() {
        return mLayoutParams.x;
    }
    public int getTopEx() {
        return mLayoutParams.y;
    }
    /**
     * Until layoutView first runs, width and height hold WRAP_CONTENT (-2), and the window's laid
     * out size stands in for them.
     */
    public int getRightEx() {
        return mLayoutParams.x + getWidthEx();
    }

    public int getBottomEx() {
        return mLayoutParams.y + getHeightEx();
    }
    /**
     * A negative value is a layout constant such as WRAP_CONTENT, so the laid out height is used
     * instead.
     */
    public int getHeightEx() {
        return mLayoutParams.height < 0 ? getHeight() : mLayoutParams.height;
    }

    public int getWidthEx() {
        return mLayoutParams.width < 0 ? getWidth() : mLayoutParams.width;
    }

}

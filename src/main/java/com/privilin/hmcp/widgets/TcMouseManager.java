package com.privilin.hmcp.widgets;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.privilin.hmcp.utils.LogUtils;

/**
 * The on-screen cursor of input mode 2: direction keys move it, A or centre presses and releases
 * a touch at its point on the video view, so the touch goes to the game like a finger's.
 */
public class TcMouseManager {
    private static final String TAG = "TcMouseManager";
    private static final int CURSOR_SIZE = 24;

    private FrameLayout mParent;
    private View mMouseView;
    private int mOperation;
    private int mMoveStep = 10;
    private float mX;
    private float mY;
    private boolean mPressed;
    private String mIconUrl;
    private int mAnchorType;

    public void init(FrameLayout parent, int operation) {
        mParent = parent;
        mOperation = operation;
    }

    /** Adds the cursor view to the video view (once). */
    public void showMouseView() {
        if (mMouseView != null) return;
        mMouseView = new View(mParent.getContext());
        mMouseView.setBackgroundColor(Color.WHITE);
        mParent.addView(mMouseView, new FrameLayout.LayoutParams(CURSOR_SIZE, CURSOR_SIZE));
        place();
    }

    public void setShowMouse(boolean show) {
        if (mMouseView != null) mMouseView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setMousePoint(float x, float y) {
        mX = x;
        mY = y;
        place();
    }

    public void setMouseMoveStep(int step) {
        mMoveStep = step;
    }

    /** Anchor 0 puts the icon's top left corner on the point, 1 its centre. */
    public void setMouseIcon(String iconUrl, int anchorType) {
        mIconUrl = iconUrl;
        mAnchorType = anchorType;
        LogUtils.d(TAG, "icon " + mIconUrl + " anchor " + anchorType);
        place();
    }

    /** Moves the cursor step pixels in the key's direction, kept inside the view. */
    public void dispatchKeyCodeToMouse(int keyCode, int step) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mX -= step;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mX += step;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                mY -= step;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mY += step;
                break;
            default:
                return;
        }
        mX = Math.max(0, Math.min(mX, mParent.getWidth()));
        mY = Math.max(0, Math.min(mY, mParent.getHeight()));
        place();
        if (mPressed) touch(mParent, MotionEvent.ACTION_MOVE);
    }

    /** Direction keys move by the step; A and centre press on key down and release on key up. */
    public void onclick(View view, KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && !mPressed) {
                mPressed = true;
                touch(view, MotionEvent.ACTION_DOWN);
            } else if (event.getAction() == KeyEvent.ACTION_UP && mPressed) {
                mPressed = false;
                touch(view, MotionEvent.ACTION_UP);
            }
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            dispatchKeyCodeToMouse(keyCode, mMoveStep);
        }
    }

    /** Releases a press that is still held. */
    public void clearFPoint() {
        if (mPressed) {
            mPressed = false;
            touch(mParent, MotionEvent.ACTION_UP);
        }
    }

    private void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, mX, mY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void place() {
        if (mMouseView == null) return;
        float offset = mAnchorType == 1 ? CURSOR_SIZE / 2f : 0;
        mMouseView.setX(mX - offset);
        mMouseView.setY(mY - offset);
        LogUtils.d(TAG, "operation " + mOperation + " point " + mX + "," + mY);
    }
}

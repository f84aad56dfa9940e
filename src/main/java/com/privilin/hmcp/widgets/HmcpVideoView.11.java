/*
 * Drives touch input for a cloud-play video view and reacts to connection timing. MorePointThread
 * replays a scripted list of points as motion events on its own thread, and records the held
 * position in mapModeEventMap while a press is active. The CountDownTimer subclasses do their work
 * in onFinish. TrackBallTask releases an idle trackball, TimeOutTask reports a timeout,
 * ReconnectAccess reconnects, and RefreshStokenTask requests the cloud service again. DpadTimer is
 * the exception and uses onTick to walk a simulated D-pad outward. All of them share the outer
 * view's state fields and its request manager.
 */
package com.privilin.hmcp.widgets;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.PointCoord2;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HmcpVideoView extends IjkVideoView implements HmcpRequestManager.OnHmcpSaasRequestListener, View.OnClickListener {
    
    /**
     * Walks coord.pointList in pairs. hisPoint is the previous point, and its keyType decides what
     * is sent on the way to the current point. isDown tracks whether a press is still held between
     * steps, so the later steps can release it.
     */
    class MorePointThread extends Thread {
        
        private PointCoord coord;
        private PointCoord2 hisPoint;
        private boolean isDown;
        /**
         * Milliseconds the thread waits between the press, release and re-press steps of a tap.
         */
        private long clickTime = 50;
        /**
         * Both the step size in runTime units and the sleep in milliseconds between interpolated
         * move events.
         */
        private int moveTime = 18;
        
        public MorePointThread(PointCoord coord) {
            this.coord = coord;
        }
        
        @Override
        public void run() {
            super.run();
            try {
                for (PointCoord2 point : coord.pointList) {
                    // A zero runTime is replaced with 100 so the divisions in pointMove never
                    // divide by zero, and so the tap pause has a length.
                    if (point.runTime == 0) {
                        point.runTime = 100;
                    }
                    // The first point only becomes hisPoint. Each later point triggers the action
                    // of the point before it.
                    if (hisPoint != null) {
                        processMorePoint(point);
                    }
                    hisPoint = point;
                }
                // Passing null closes out the last point. Types 0, 1 and 3 release any held press
                // through reMovePoint, while type 2 still performs its tap.
                processMorePoint(null);
                HmcpVideoView.this.setMorePointIsRun(false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        private void processMorePoint(PointCoord2 point) throws InterruptedException {
            switch (hisPoint.keyType) {
                case 0: // 抬起状态
                    reMovePoint();
                    break;
                case 1: // 按下状态
                    // With no next point there is nowhere to move, so any held press is released
                    // instead.
                    if (point == null) {
                        reMovePoint();
                        return;
                    }
                    // Presses down at the start point only once, so a run of consecutive type-1
                    // points becomes one continuous drag.
                    if (!isDown) {
                        HmcpVideoView.this.sendMotionEvent(1, new FPoint(hisPoint.x, hisPoint.y));
                        HmcpVideoView.this.mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                        isDown = true;
                    }
                    pointMove(point);
                    break;
                case 2: // 点击状态
                    // A press still held from an earlier drag is released first, so the tap below
                    // starts from an unpressed state.
                    if (isDown) {
                        HmcpVideoView.this.sendMotionEvent(2, new FPoint(hisPoint.x, hisPoint.y));
                        HmcpVideoView.this.mapModeEventMap.remove("morePointMove");
                        sleep(clickTime);
                    }
                    HmcpVideoView.this.sendMotionEvent(1, new FPoint(hisPoint.x, hisPoint.y));
                    HmcpVideoView.this.mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                    sleep(clickTime);
                    HmcpVideoView.this.sendMotionEvent(2, new FPoint(hisPoint.x, hisPoint.y));
                    HmcpVideoView.this.mapModeEventMap.remove("morePointMove");
                    isDown = false;
                    // After the tap, the thread pauses for the point's own runTime before the next
                    // point is handled.
                    sleep(hisPoint.runTime);
                    break;
                case 3: // 划动状态
                    if (point == null) {
                        reMovePoint();
                        return;
                    }
                    if (!isDown) {
                        HmcpVideoView.this.sendMotionEvent(1, new FPoint(hisPoint.x, hisPoint.y));
                        HmcpVideoView.this.mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                        isDown = true;
                    }
                    // Drags to the next point, then releases there, taps once more at that spot
                    // and leaves isDown false.
                    pointMove(point);
                    HmcpVideoView.this.sendMotionEvent(2, new FPoint(point.x, point.y));
                    HmcpVideoView.this.mapModeEventMap.remove("morePointMove");
                    sleep(clickTime);
                    HmcpVideoView.this.sendMotionEvent(1, new FPoint(point.x, point.y));
                    HmcpVideoView.this.mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                    sleep(clickTime);
                    HmcpVideoView.this.sendMotionEvent(2, new FPoint(point.x, point.y));
                    HmcpVideoView.this.mapModeEventMap.remove("morePointMove");
                    isDown = false;
                    break;
                default:
                    break;
            }
        }
        
        /**
         * Sends the release only when a press is held, then marks the multi-point run as finished.
         */
        private void reMovePoint() {
            if (isDown) {
                HmcpVideoView.this.sendMotionEvent(2, new FPoint(hisPoint.x, hisPoint.y));
                HmcpVideoView.this.mapModeEventMap.remove("morePointMove");
            }
            HmcpVideoView.this.setMorePointIsRun(false);
        }
        
        private void pointMove(PointCoord2 point) throws InterruptedException {
            int count = 0;
            // Gives the per-unit step towards the target. Position at step count is hisPoint plus
            // count times this step.
            float xs = (point.x - hisPoint.x) / hisPoint.runTime;
            float ys = (point.y - hisPoint.y) / hisPoint.runTime;
            // Example with runTime 100 and moveTime 18: moves go out at count 0, 18, 36, 54, 72
            // and 90. count then clamps to 100 and the loop ends, and the final event below lands
            // exactly on the target.
            while (count < hisPoint.runTime) {
                HmcpVideoView.this.sendMotionEvent(3, new FPoint(hisPoint.x + count * xs, hisPoint.y + count * ys));
                HmcpVideoView.this.mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                count = Math.min(moveTime + count, hisPoint.runTime);
                sleep(moveTime);
            }
            HmcpVideoView.this.sendMotionEvent(3, new FPoint(point.x, point.y));
            HmcpVideoView.this.mapModeEventMap.put("morePointMove", point.x + "," + point.y);
        }
    }
    
    /**
     * Static, so one instance is shared by every view. TimeOutTask reads its ping-pong state.
     */
    public static CloudPlayInfo cloudPlayInfo = new CloudPlayInfo();
    
    private Handler mHmcpHandler;
    
    protected boolean isGetCloudServiceSuccess;
    
    /**
     * Concurrent because MorePointThread writes it from its own thread. Under the key
     * "morePointMove" it holds "x,y" while a scripted press is held and loses the key on release.
     */
    protected ConcurrentHashMap<String, String> mapModeEventMap;
    
    
    /**
     * TrackBallTask acts only when this equals 2, and resets it to 0 after releasing.
     */
    protected int mAxisStatus;
    // 轴上一次位置坐标
    protected PointCoord mTrackBallL;
    // 虚拟D-pad模拟按键坐标
    protected FPoint dpadPoint;
    
    /**
     * Incremented on every ReconnectAccess firing, even when no request manager is present.
     */
    protected int mWsReconnectCount;
    
    /**
     * The value 5 stops reconnect from resetting it and blocks token refresh.
     */
    public int curConnectState;
    
    class TrackBallTask extends CountDownTimer {
        
        public TrackBallTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
        }
        
        @Override
        public void onFinish() {
            // If the axis is still in state 2 when the timer expires, a release is sent at the
            // last trackball position and cached, and the state is cleared.
            if (mAxisStatus == 2) {
                sendMotionEvent(2, mTrackBallL);
                cacheModeMapEvent(2, 0, 0, mTrackBallL);
                mAxisStatus = 0;
            }
        }
    }
    
    
    /**
     * A float coordinate pair passed to sendMotionEvent.
     */
    static class FPoint {
        public FPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
        
        public FPoint() {
        }
        
        float x;
        float y;
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FPoint) {
                FPoint point = (FPoint) obj;
                // Uses exact float equality, so points computed by different arithmetic may not
                // compare equal.
                return x == point.x && y == point.y;
            }
            return false;
        }
        
        @Override
        public String toString() {
            return "( x = " + x + " , y = " + y + ")";
        }
    }
    
    class DpadTimer extends CountDownTimer {
        private int keycode;
        private int i = 0;
        private PointCoord coord;
        
        public DpadTimer(long millisInFuture, long countDownInterval, int keycode, PointCoord coord) {
            super(millisInFuture, countDownInterval);
            // Portrait rotates the directions: up becomes left, right becomes up, down becomes
            // right, and left becomes down.
            if (mOrientation == ScreenOrientation.PORTRAIT) {
                // 当前是竖屏，需要把方向都切换过来，上左下右转换
                switch (keycode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        this.keycode = KeyEvent.KEYCODE_DPAD_LEFT;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        this.keycode = KeyEvent.KEYCODE_DPAD_UP;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        this.keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        this.keycode = KeyEvent.KEYCODE_DPAD_DOWN;
                        break;
                }
            } else {
                this.keycode = keycode;
            }
            this.coord = coord;
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
            i++;
            // The offset grows by a quarter of the radius per tick and is capped at four quarters.
            // Tick 1 sends 25% of ry or rx, and tick 4 onwards sends the full radius.
            i = Math.min(i, 4);
            switch (keycode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up subtracts from y. Each move is also stored in dpadPoint as the latest
                    // simulated position.
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x, coord.y + coord.ry * (-0.25f * i)));
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x, coord.y + coord.ry * (0.25f * i)));
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x + coord.rx * (0.25f * i), coord.y));
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    sendMotionEvent(3, dpadPoint = new FPoint(coord.x + coord.rx * (-0.25f * i), coord.y));
                    break;
            }
        }
        
        @Override
        public void onFinish() {
        }
    }
    
    class TimeOutTask extends CountDownTimer {
        private String rootCause = "";
        
        public TimeOutTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
        public TimeOutTask(long millisInFuture, long countDownInterval, String rootCause) {
            super(millisInFuture, countDownInterval);
            this.rootCause = rootCause;
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
            
        }
        
        @Override
        public void onFinish() {
            if (mRequestManager == null) {
                return;
            }
            String errorCode = "100099009";
            // A failed ping-pong check switches to the second code. A non-empty cloud id is
            // appended after a dash, for example "100099099-abc".
            if (!cloudPlayInfo.isPingPongNormal()) {
                errorCode = "100099099";
            }
            if (!TextUtils.isEmpty(mRequestManager.getCloudId())) {
                errorCode += "-" + mRequestManager.getCloudId();
            }
            //延时结束回调
            object = new JSONObject();
            try {
                object.put("errorCode", errorCode);
                object.put("status", 23);
                object.put("errorMessage", getResources().getString(R.string.privilin_hmcp_net_timeout));
                object.put("rootCause", rootCause);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The same JSON goes both to the UI callback as status 23 and, when a handler exists,
            // as message 222.
            UiMessageSend(StatusCallbackUtil.getCallbackData(23, object.toString()));
            
            if (mHmcpHandler != null) {
                Message msg = mHmcpHandler.obtainMessage();
                msg.what = 222;
                msg.obj = object.toString();
                mHmcpHandler.sendMessage(msg);
            }
            
            LogUtils.e("HmcpVideoView", "imeOutTask extends TimerTask");
        }
    }
    
    class ReconnectAccess extends CountDownTimer {
        public ReconnectAccess(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
        }
        
        @Override
        public void onFinish() {
            if (mPlayerState == 5) {
                LogUtils.e("HmcpVideoView", "===game over no ReconnectAccess ====");
                return;
            }
            LogUtils.e("HmcpVideoView", "===ReconnectAccess  run====");
            // A state of 5 is preserved. Any other state is reset to 0 before reconnecting.
            if (curConnectState != 5)
                curConnectState = 0;
            int isReconnect = 0;
            // Reports a reconnect, with 1, when the cloud service was fetched successfully
            // earlier, and 0 otherwise.
            if (isGetCloudServiceSuccess) {
                isReconnect = 1;
            }
            mWsReconnectCount++;
            if (mRequestManager != null) {
                mRequestManager.connect2Access(isReconnect);
            }
        }
    }
    
    class RefreshStokenTask extends CountDownTimer {
        public RefreshStokenTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
        }
        
        @Override
        public void onFinish() {
            LogUtils.i("HmcpVideoView", "===RefreshStokenTask implements Runnable====");
            // Skips the refresh when either the player or the connection is in state 5.
            if (mPlayerState == 5 || curConnectState == 5) {
                LogUtils.e("HmcpVideoView", "===game over no refresh ====");
                return;
            }
            if (mRequestManager != null) {
                // Emits status 8 with empty data before requesting the cloud service again.
                UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));
                mRequestManager.getCloudService(0, 1);
            }
        }
    }
}

/*
 * Drives one cloud-game play session inside a video view. startPlay initialises the manager and
 * starts play; syncSpeedVsPlay then starts streaming once the connection phase allows it. The
 * speed-test result can end the session when the bit rate is too low. Three countdown timers,
 * created through startTimer, refresh the cloud service, reconnect to the access service, or time
 * out. Key and gamepad input is forwarded to the instance over the web socket. Player state 5 acts
 * as game over for most paths, and curConnectState moves from 1 to 3 when play starts, back to 0
 * on reconnect, and stops both timers' work at 5.
 */
package com.privilin.hmcp.widgets;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.FrameDelayInfo;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.VideoDelayInfo;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.VideoViewDelayReportManager;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.KeyMapUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.SpeedGather;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HmcpVideoView extends IjkVideoView implements HmcpRequestManager.OnHmcpSaasRequestListener, View.OnClickListener {
    /**
     * Updated on every getCurrentNetType call: true only when an active network exists and reports
     * itself available.
     */
    public boolean isNetworkOk;
    private HmcpManager mHmcpManager;
    protected IWebSocket mWebSocketManager;
    protected String mToken;
    public String mAppName;
    private String mExtraId;
    private int mAppId;
    private int mHPlayTime;
    private int mPriority;
    /**
     * Connection phase shared with the timers and syncSpeedVsPlay: 1 lets play start and becomes
     * 3; 5 blocks the token refresh, and ReconnectAccess resets every other value to 0.
     */
    public int curConnectState;
    /**
     * Each timer field holds at most one live timer of its kind, because startTimer cancels the
     * old one before replacing it.
     */
    private ReconnectAccess mReconnectAccess;
    private RefreshStokenTask mRefreshStokenTask;
    private TimeOutTask mTimeOutTask;

    private Handler mHmcpHandler;
    private float mSpeed;
    // 操作输入模式
    protected int mCurrentInputMode;
    protected String mVInputUrl;
    private CcallJava ccallJava;
    protected String screenUrl;
    protected String screenResolution;
    protected String encryption;
    protected int mFPSPeriod;
    protected int mBandWidthPeriod;
    /**
     * Zero means no clock difference is known, and both latency getters then report nothing (null
     * or 0).
     */
    private long mClockDiffTime;
    private int mClockDiffUse;
    /**
     * Static, so every instance of the view shares the same play info; getCloudPlayStatusCode
     * reads it.
     */
    public static CloudPlayInfo cloudPlayInfo = new CloudPlayInfo();
    public VideoViewDelayReportManager videoViewDelayReportManager;
    /**
     * Becomes true once "startGamePad:" has been sent, so onKeyDown keeps retrying that
     * announcement only until a send succeeds.
     */
    protected boolean gamepadEventDetected;
    /**
     * Last input device passed to mListener; sendInputDevice uses it to skip repeated reports.
     */
    protected int mCurrentInputDevice;

     /**
      * Timer whose work is all in onFinish: when the delay ends, it asks the request manager to
      * reconnect to the access service.
      */
     class ReconnectAccess extends CountDownTimer {
        public ReconnectAccess(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

            // Player state 5 means the game is over, and reconnecting then would reopen a finished
            // session.
            if (mPlayerState == 5) {

                LogUtils.e("HmcpVideoView", "===game over no ReconnectAccess ====");
                return;
            }

            LogUtils.e("HmcpVideoView", "===ReconnectAccess  run====");
            // State 5 is kept so a finished connection stays closed; any other state goes back to
            // 0, so the reconnect starts from the first phase.
            if (curConnectState != 5) {
                curConnectState = 0;
            }

            // opType is 1 when the cloud service was already obtained and 0 otherwise, and it is
            // passed to connect2Access.
            int opType = 0;
            if (isGetCloudServiceSuccess) {
                opType = 1;
            }
            // The reconnect count goes up before the attempt, even when there is no request
            // manager to make it.
            mWsReconnectCount++;

            if (mRequestManager != null) {
                mRequestManager.connect2Access(opType);
            }

        }
    }

    /**
     * Timer that, when it finishes, re-fetches the cloud service unless the player or connection
     * is in state 5. Status 8 is sent to the UI first.
     */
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
            if (mPlayerState == 5
                    || curConnectState == 5) {
                LogUtils.e("HmcpVideoView", "===game over no refresh ====");
                return;
            } else {
                if (mRequestManager != null) {
                    UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));
                    // Called with (0, 1), unlike entryQueue, which uses (1, 0).
                    mRequestManager.getCloudService(0, 1);
                }
            }
        }
    }

    /**
     * Returns the ConnectivityManager type of the active network, or -1 when there is none or it
     * is unavailable, and updates isNetworkOk as a side effect.
     */
    protected int getCurrentNetType() {
        int ntype = -1;
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable()) {
            ntype = netInfo.getType();
            isNetworkOk = true;
        } else {
            isNetworkOk = false;
        }

        return ntype;
    }

    /**
     * Stored by startPlay(boolean) and, when a request manager exists, handed to it before
     * replaying.
     */
    private boolean mIsAhead;

    /**
     * 根据测速结果设置码率，码率低于允许值时结束播放
     */
    private synchronized boolean setResolutionBasedOnSpeed(float internetSpeed, SpeedGather gather) {
        // Returns true only for a positive speed. The allowed-bit-rate check below runs either
        // way.
        boolean ret = false;
        if (internetSpeed > 0) {
            ret = true;

            choiceMaxResolution(internetSpeed, gather);

        } else {
            CountlyUtil.recordEvent("12032");
            LogUtils.e("HmcpVideoView", "CloudTest>> business(speed_test): " + System.currentTimeMillis() + ", 0");
        }

        // mSpeed is refreshed by choiceMaxResolution only when the speed is positive, otherwise it
        // keeps its earlier value. For example, a first result of 0 leaves mSpeed at 0, so
        // mBitRate is 0 and the allow check is skipped.
        mBitRate = (int) mSpeed;
        LogUtils.e("HmcpVideoView", "mBitRate = (int) mSpeed;" + mSpeed);
        // PLAY_PREPARE is a static flag: the first call only sets it, and the allowed-play check
        // runs on later calls, once the flag is already true.
        if (!Constants.PLAY_PREPARE) {
            Constants.PLAY_PREPARE = true;
        } else {
            // A zero bit rate means nothing was measured, so play is not stopped for it.
            if(mBitRate != 0) {
                if (!ConfigUtil.isAllowedPlay(mBitRate)) {
                    UiMessageSend(StatusCallbackUtil
                            .getCallbackData(26,
                                    getMetaInfoByKey("toast_speed_lower_bitrate")));
                    sendSceneStopMessage(0, getContext()
                            .getString(R.string.privilin_hmcp_scene_start_less_minimum));
                    CountlyUtil.recordEvent("12046");

                    // Marking the game over before release makes later ReconnectAccess and
                    // RefreshStokenTask runs return at once.
                    mPlayerState = 5;

                    // The release payload repeats status 26 and the same toast text as the UI
                    // callback, along with an error code.
                    object = new JSONObject();
                    try {
                        object.put("errorMessage",getMetaInfoByKey("toast_speed_lower_bitrate"));
                        object.put("errorCode","100099003");
                        object.put("status",26);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    release(object.toString());
                }
            }
        }

        return ret;
    }

    /**
     * Sets mSpeed to the raw speed, refined by gather's spread-based estimate when a gather is
     * given, and records a summary event.
     */
    private void choiceMaxResolution(float internetSpeed, SpeedGather gather) {

        String speedListStr = "";
        float std = 0;
        float median = 0;
        float quarter = 0;
        String maxRateResol = "";
        mSpeed = internetSpeed;

        if (gather != null ) {
            speedListStr = gather.getListString();
            std = gather.myStd(internetSpeed);
            mSpeed = gather.getSpeed(internetSpeed, std);

            median = gather.getMedian();
            quarter = gather.getQuarter();
        }

        // Fields in order: raw speed, adjusted speed, std, median, quarter, current resolution ID,
        // empty max-rate field, sample list. Without a gather, a raw 8.0 gives
        // "8.0,8.0,0.0,0.0,0.0,<id>,,".
        String reportStr = internetSpeed + ","
                + mSpeed + "," + std + "," + median + "," + quarter + ","
                + currenteResolutionID + "," + maxRateResol + ","+ speedListStr;

        LogUtils.e("HmcpVideoView", "CloudTest>> business(speed_test): " + System.currentTimeMillis() + ", " + (int) mSpeed );

        CountlyUtil.recordEvent("12031", reportStr);
    }

    /**
     * 等待获取到测速结果和获取到云游接口才同步测速结果去发起connectAccess
     */
    public void syncSpeedVsPlay(){

        LogUtils.i("HmcpVideoView", "" + mIsFirstGetCloudService + ":" + mPlayerState + "--------------- = syncSpeedVsPlay = " + mBitRate + "=curConnectState=" + curConnectState);
        // Acts only in phase 1, and moves to 3 after starting, so repeated calls cannot start play
        // twice.
        if (curConnectState != 1) {
            return;
        }

        if(mPlayerState == 5) {
            return;
        }
        start2Play();
        curConnectState = 3;
    }

    /**
     * Returns msg1 unless it is null or empty, in which case the fallback nativeString is
     * returned.
     */
    public String chooseMsg(String msg1,String nativeString){
        if(TextUtils.isEmpty(msg1)){
            return  nativeString;
        }else{
            return msg1;
        }
    }

    /**
     * 重连
     */
    public void reconnection() {
        recordLifeCycleEvent("reconnection");

        LogUtils.e("HmcpVideoView", "===reconnection ====" + curConnectState);

        // Live support is set to -1 before replaying, as is also done before a resolution switch.
        setSupportLiving(-1);

        rePlay();
    }

    /**
     * Sets isNeedShowSwitchSuccess, then asks the request manager to switch. Without a manager, it
     * records an error event with the current stack trace instead.
     */
    private void onSwitchResolution(String resolutionID, int isSilence) {
        if(mRequestManager != null) {
            isNeedShowSwitchSuccess = true;
            mRequestManager.switchResolution(resolutionID, isSilence);
        }else{
            CountlyUtil.recordErrorEvent("onSwitchResolution() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    @Override
    public void onSwitchResolution(int index, ResolutionInfo resInfo, int isSilence) {
        recordLifeCycleEvent("onSwitchResolution_level");
        if (resInfo != null) {
            setSupportLiving(-1);

            resetState();

            mSetResolution = resInfo;

            disconnectInput();

            onSwitchResolution(resInfo.id, isSilence);

            // The source peak bit rate stays empty when no current resolution is known.
            String curPeakBitRate = "";
            if (mCurResolution != null) {
                String curBitRate = mCurResolution.bitRate;
                String curResolutionId = mCurResolution.id;
                curPeakBitRate = mCurResolution.peakBitRate;
            }

            com.alibaba.fastjson.JSONObject sceneChangeMessage = new com.alibaba.fastjson.JSONObject();
            sceneChangeMessage.put(getContext().getString(R.string.privilin_hmcp_scene_source), curPeakBitRate);
            sceneChangeMessage.put(getContext().getString(R.string.privilin_hmcp_scene_des), resInfo.peakBitRate);
            sceneChangeMessage.put(getContext().getString(R.string.privilin_hmcp_scene_method), mSwitchAuto ? 1 : 0);
            sendSceneChangedMessage(getContext().getString(R.string.privilin_hmcp_scene_crst), sceneChangeMessage.toJSONString());

            // After a manual switch, mBitRate follows the current bit rate. mSwitchAuto is then
            // cleared, so the next switch counts as manual unless it is set again.
            if (!mSwitchAuto) {
                mBitRate = getCurrentBitRate();
            }
            mSwitchAuto = false;
        }
    }

    public void play() {
        recordLifeCycleEvent("play");

        playInternal();
    }

    /**
     * Sends status 8, builds the request manager if needed, and initialises HmcpManager. Play
     * starts only from the success callback, using the stored orientation, time, priority, app ID,
     * name, token and extra ID.
     */
    public void startPlay() {

        recordLifeCycleEvent("startPlay");
        UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));

        if (mRequestManager == null) {
            initManager();
        }

        mHmcpManager = HmcpManager.getInstance();
        mHmcpManager.init(getContext(), new OnInitCallBackListener() {
            @Override
            public void success() {
                String lAppName = mAppName;
                // The stored app name goes to play through a local copy, and the field is cleared
                // before the call.
                mAppName = "";
                play(mOrientation, mHPlayTime, mPriority, mAppId, lAppName, mToken, mExtraId, -1.0F);
            }

            @Override
            public void fail(String error) {
                // A failed init is only logged, and play is not started.
                LogUtils.i("HmcpVideoView", "HmcpManager.init fail " + error);
            }
        });

    }


    /**
     * With an existing request manager, the ahead flag is passed on and the session is replayed.
     * Otherwise the full startPlay path runs, with the flag only stored.
     */
    public void startPlay(boolean isAhead) {

        mIsAhead = isAhead;

        if (mRequestManager != null) {
            mRequestManager.setIsAhead(mIsAhead);
            rePlay();
        } else {
            startPlay();
        }

    }

    /**
     * 更新游戏用户信息
     */
    public void updateGameUID(Bundle bindle, OnUpdataGameUIDListener listener) {
        // The caller's listener is called first on success. Then mToken takes the bundle's
        // "cToken" when that value is non-empty, which needs bindle to be non-null by then.
        if (mRequestManager != null) {
            mRequestManager.updateGameUID(bindle, new OnUpdataGameUIDListener() {
                @Override
                public void success(boolean isResetWebsocket) {
                    if (listener != null) {
                        listener.success(isResetWebsocket);
                    }

                    // updata 成功 更新游戏保存的ID
                    if (!TextUtils.isEmpty(bindle.getString("cToken"))) {
                        mToken = bindle.getString("cToken");
                    }

                }

                @Override
                public void fail(String msg) {
                    if (listener != null) {
                        listener.fail(msg);
                    }
                }
            });
        }else{
            CountlyUtil.recordErrorEvent("updateGameUID() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }

    }



    /**
     * Always includes encryption and orientation (0 for landscape, 1 otherwise). Screenshot URL,
     * resolution and input URL are added only when GET_QR_CODE_DATA is set. On a JSONException the
     * error is logged and the fields added so far are returned.
     */
    public String getQRCodeData() {

        JSONObject payData = new JSONObject();
        try {
            if (Constants.GET_QR_CODE_DATA) {
                payData.put("screenShotUrl", screenUrl);
                payData.put("screenResolution", screenResolution);
                payData.put("inputUrl", mVInputUrl);
            }
            payData.put("encryption", encryption);
            payData.put("orientation", mOrientation == ScreenOrientation.LANDSCAPE ? 0 : 1);

        } catch (JSONException e) {
            LogUtils.e("HmcpVideoView", e.getLocalizedMessage());
        }

        return payData.toString();
    }

    public String getInputUrl() {
        // Returns null unless Constants.GET_INPUT is set.
        if (Constants.GET_INPUT) {
            return mVInputUrl;
        }
        return null;
    }

    /**
     * 进入排队
     */
    public void entryQueue() {
        // Without a request manager, no queue request is made and an error event with the stack
        // trace is recorded.
        if(mRequestManager != null) {
            mRequestManager.getCloudService(1, 0);
            CountlyUtil.recordEvent("12019");
        }else{
            CountlyUtil.recordErrorEvent("entryQueue() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * 取消排队
     */
    public void exitQueue() {
        CountlyUtil.recordEvent("10039");
    }

    /**
     * 按类型启动定时器：0 刷新stoken，1 重连access，2 超时
     */
    public void startTimer(long millisInFuture, long countDownInterval, int timerKind, String lCloudType) {
        // Kind 1 reconnects, 2 times out (with the cloud type), and 0 refreshes; any other kind is
        // ignored. Cancelling first leaves a single pending timer per kind.
        switch (timerKind) {
            case 1:
                cancelTimer(mReconnectAccess);
                mReconnectAccess = new ReconnectAccess(millisInFuture, countDownInterval);
                mReconnectAccess.start();
                break;

            case 2:
                cancelTimer(mTimeOutTask);
                mTimeOutTask = new TimeOutTask(millisInFuture, countDownInterval, lCloudType);
                mTimeOutTask.start();
                break;

            case 0:
                cancelTimer(mRefreshStokenTask);
                mRefreshStokenTask = new RefreshStokenTask(millisInFuture, countDownInterval);
                mRefreshStokenTask.start();
                break;
        }
    }

    /**
     * Null-safe, so it can be called before a timer of that kind exists.
     */
    public void cancelTimer(CountDownTimer countDownTimer) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Sends "type:code" as text to the instance socket, for example ("keyDown", 29) gives
     * "keyDown:29". Nothing is sent when there is no socket.
     */
    protected void sendKeyboardEvent(String keyEventType, int passKeyCode) {
        if (mWebSocketManager != null) {
            String sendContent = keyEventType + ":" + passKeyCode;
            LogUtils.d("HmcpVideoView", "sendKeyboardEvent---" + sendContent);
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE , sendContent);
        }
    }

    public ArrayList getNetText() {
        if (mRequestManager != null) {
            return mRequestManager.getNetText();
        }
        return null;
    }

    public VideoDelayInfo getClockDiffVideoLatencyInfo() {
        // 获取video延迟
        if (mRequestManager != null && mClockDiffTime != 0) {
            FrameDelayInfo frameDelayInfo = ccallJava.getFrameDelayInfoNow();
            LogUtils.d("HmcpVideoView", "frameDelayInfo :" + frameDelayInfo);
            VideoDelayInfo videoDelayInfo = new VideoDelayInfo(frameDelayInfo, mClockDiffTime, mClockDiffUse);

            // 获取视频解码的fps
            if (mFPSPeriod > 0) {
                videoDelayInfo.setVideoFps(mPlayerFPS / mFPSPeriod);
            }

            // 获取视频的码率
            if (mBandWidthPeriod > 0) {
                videoDelayInfo.setBitRate(mPlayerBitRate / mBandWidthPeriod);
            }
            return videoDelayInfo;
        }
        return null;
    }

    public int getVideoLatency() {
        int delayTime = 0;
        // The net delay comes from the latest report and is clamped to at least 0. It is 0 when
        // not playing, when there is no clock difference, or when no report exists yet; for
        // example, -3 becomes 0.
        if (isPlaying() && mClockDiffTime != 0) {
            if (videoViewDelayReportManager != null && videoViewDelayReportManager.getReportDelayInfo() != null) {
                delayTime = videoViewDelayReportManager.getReportDelayInfo().getNetDelay();
            }
        }
        return Math.max(0, delayTime);
    }

    /**
     * 开始上报延迟时间
     */
    private void startReportClockDiffLatency() {
        // The report manager is created lazily and reused. The interval stays -1 when there is no
        // request manager to supply one.
        if (videoViewDelayReportManager == null) {
            videoViewDelayReportManager = new VideoViewDelayReportManager(this);
        }
        int internvalTime = -1;
        if (mRequestManager != null) {
            internvalTime = mRequestManager.getReportFrameDelayInterval();
        }
        videoViewDelayReportManager.startCollectionReport(internvalTime);
    }

    /**
     * 停止上报延迟时间
     */
    public void stopReportClockDiffLatency() {
        if (videoViewDelayReportManager != null) {
            videoViewDelayReportManager.stopCollectionReport();
            // Clearing the field makes the next start create a fresh report manager.
            videoViewDelayReportManager = null;
        }
    }


    /**
     * 上报游戏结束信息
     */
    public void reportFinishInfo(int finishCode, String cid, String pkgName, String appChannel, String appVersion, String imei, String deviceId, String gameId) {
        // Packs the finish code and the app and device identifiers into JSON and records it as
        // event 15000.
        com.alibaba.fastjson.JSONObject finishJson = new com.alibaba.fastjson.JSONObject();
        finishJson.put("finishCode", finishCode);
        finishJson.put("cid", cid);
        finishJson.put("pkgName", pkgName);
        finishJson.put("appChannel", appChannel);
        finishJson.put("appVersion", appVersion);
        finishJson.put("imei", imei);
        finishJson.put("deviceId", deviceId);
        finishJson.put("gameId", gameId);

        String finishJsonData = finishJson.toJSONString();
        CountlyUtil.recordEvent("15000", finishJsonData);
    }

    public String getCloudPlayStatusCode() {
        return cloudPlayInfo.toStatusCode();
    }

    private void setScreenBrightness(float brightness) {
        try {
            // Needs the context to be an Activity; any other context throws a cast exception,
            // which is caught and printed.
            WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
            lp.screenBrightness = brightness;
            ((Activity) getContext()).getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendScreenBrightness() {
        // Only values in (0, 1] are forwarded, as handler message 8 carrying the brightness.
        if (Constants.SCREEN_BRIGHTNESS > 0 && Constants.SCREEN_BRIGHTNESS <= 1) {
            final Message message = Message.obtain();
            message.what = 8;
            message.obj = Constants.SCREEN_BRIGHTNESS;
            mHmcpHandler.sendMessage(message);
        }
    }

    public float getScreenBrightness(Activity activity) {
        int nowBrightnessValue = 0;
        ContentResolver resolver = activity.getContentResolver();
        try {
            // The system brightness 0..255 is scaled to 0..1, so 128 gives about 0.502. If reading
            // fails, the result is 0.
            nowBrightnessValue = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
            LogUtils.i("HmcpVideoView", "setLight.screenBrightness = " + nowBrightnessValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (nowBrightnessValue * (1)) / 255.0F;
    }

    protected void onInputMessage(String lData) {
        LogUtils.i("HmcpVideoView", "====onInputMessage=====" + lData);
    }

    //输入设备状态回传
    protected void sendInputDevice(int inputDev, int opType) {
        LogUtils.d("HmcpVideoView", "sendInputDevice: " + inputDev + " mCurrentInputDevice:" + mCurrentInputDevice+ " mListener != null:"+(mListener != null));
        // Reports only a change of device. mCurrentInputDevice moves only when a listener exists,
        // so a change seen with no listener is reported later, once one is set.
        if (mCurrentInputDevice != inputDev) {
            if (mListener != null) {
                mListener.onInputDevice(inputDev, opType);

                mCurrentInputDevice = inputDev;
            }
        }
    }

    protected void onInputMessageWsServer(String lData) {

        LogUtils.i("HmcpVideoView", "====onInputMessageWsServer=====" + lData);
    }

    public void onInstanceConnected() {
        // When a joystick is already attached as the instance connects, gamepad mode is announced
        // at once.
        if (joyStickInsert()) {
            sendMessageToInstance("startGamePad:");

            gamepadEventDetected = true;
        }
    }

    protected boolean joyStickInsert() {
        boolean hasIn = false;

        // On API 16 and above, the input devices are scanned for a joystick source; older versions
        // check the USB device list instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            InputManager inputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
            int[] devicesIds = inputManager.getInputDeviceIds();
            for (int i = 0; i < devicesIds.length; i++) {
                InputDevice device = inputManager.getInputDevice(devicesIds[i]);
                if (isJoystick(device)) {
                    hasIn = true;
                    break;
                }
            }
        } else {
            hasIn = hidDeviceInsert();
        }

        return hasIn;
    }

    protected boolean isJoystick(InputDevice device) {
        LogUtils.d("HmcpVideoView", "isJoystick: " + device.getName() + ", source: " + device.getSources());
        // All SOURCE_JOYSTICK bits must be present, not just some of them.
        return ((device.getSources() & InputDevice.SOURCE_JOYSTICK)
                == InputDevice.SOURCE_JOYSTICK);
    }

    protected boolean hidDeviceInsert() {
        boolean hasInDev = false;

        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceHashMap = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = usbDeviceHashMap.values().iterator();

        // Stops at the first USB device that isGamePad accepts; an empty list gives false.
        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();
            LogUtils.i("HmcpVideoView", String.format("hidDeviceInser inserted device: %s", usbDevice.toString()));
            if (isGamePad(usbDevice)) {
                hasInDev = true;
                break;
            }

        }

        return hasInDev;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.d("HmcpVideoView", "onKeyDown -----------: " + keyCode + ", " + event.getKeyCode()
                + "\n event: " + event.getKeyCharacterMap()
                + "\n characters: " + event.getCharacters()
                + "\n unicode: " + event.getUnicodeChar()
                + "\n source: " + event.getSource()
                + "\n string: " + event.toString()
                + "\n scan: " + event.getScanCode()
                + "\n number: " + event.getNumber());

        // Every path returns false, so the event is never reported as consumed here.
        int passCode = 0;
        // In input mode 4, only gamepad buttons are handled, and they are mapped with action 1;
        // any other key is ignored.
        if (mCurrentInputMode == 4) {
            if (!KeyEvent.isGamepadButton(keyCode)) {
                return false;
            }

            if (!gamepadEventDetected) {
                gamepadEventDetected = sendMessageToInstance("startGamePad:");
            }

            LogUtils.e("HmcpVideoView", "onKeyDown -----------:KeyEvent.isGamepadButton(keyCode) " + keyCode);
            mappingProcessKey(event, 1);

        } else {
            // Intercepted keys are dropped before any mapping.
            if (interceptKey(keyCode)) {
                return false;
            }

            // A mapped code is sent as "keyDown". An unmapped key (0) is sent with type "1" and
            // the key name from keyCodeToString.
            passCode = KeyMapUtil.androidKeyCode2PASSKey(keyCode);
            if (passCode != 0) {
                sendKeyboardEvent("keyDown", passCode);
            } else {
                sendKeyboardEvent("1", KeyEvent.keyCodeToString(event.getKeyCode()));
            }
        }

        return false;
    }


}

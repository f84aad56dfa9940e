/*
 * Lets this video view run a remote play session. requestPrepare lazily builds one socket manager
 * and hands it to the request and message managers, and the living, pin-code and control calls use
 * them. After a play is granted, start2Play pulls video and audio, connects the input socket and,
 * when a screen URL exists, the screen socket. onFirstFrameArrival then resets refresh counters
 * and starts statistics. Socket callbacks update the clock-difference fields, and a lost input
 * link resets state and asks for a token refresh, while showRetryPrompt stops playback,
 * disconnects and reports status 29.
 */
package com.privilin.hmcp.widgets;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.ContronResult;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.business.HmcpRequest;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.IMessage;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.MessageManager;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.MessageType;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnGetContronResultListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnSendMessageListener;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.websocket.WebSocketCloseNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 串流播放View
 */
public class HmcpVideoView extends IjkVideoView implements HmcpRequestManager.OnHmcpSaasRequestListener, View.OnClickListener {

    /**
     * Passed to the request manager in contronPlay just before control is requested.
     */
    protected UserInfo mUserInfo;
    /**
     * Set only from the package name in a control result; backToGame builds its start-app command
     * from it.
     */
    public String mAppName;
    /**
     * socket连接
     */
    protected IWebSocket mWebSocketManager;
    /**
     * socket消息
     */
    protected IMessage mMessageManager;
    /**
     * 用户标识
     */
    private String mUid;
    /**
     * 是否连接串流(控制)
     */
    private boolean isGetContron;
    /**
     * 是否处于后台
     */
    private boolean isBackgrond;
    /**
     * 开始播放时间
     */
    private long startPlayTime;

    /**
     * Filled in showRetryPrompt from the given error message, or from the metadata fallback when
     * that message is empty.
     */
    private String promptMsg;
    /**
     * Passed to startStastics on the first frame in the order FPS period, bandwidth period,
     * bandwidth peak, decode time period.
     */
    protected int mBandWidthPeak, mBandWidthPeriod, mDecodeTimePeriod, mFPSPeriod;
    private FileDownloadUtil mFileDownloadUtil;
    /**
     * When empty, connectWsServer records an event and skips the screen socket entirely.
     */
    protected String screenUrl;
    protected boolean isGetCloudServiceSuccess;
    private Handler mHmcpHandler;
    /**
     * Cleared when the input socket connects; while true, an input disconnect does not reset state
     * or refresh the token.
     */
    private boolean SASS_SERVER_MAINTENANCE = false;
    /**
     * Reset to 0, with the reasons string cleared, each time a first frame arrives.
     */
    protected int mRefreshStokenCount;
    protected String mResfreshStokenReasons;
    /**
     * Set on the first clock-difference success and on every later change; mClockDiffUse is only
     * set by a change.
     */
    private long mClockDiffTime;
    private int mClockDiffUse;
    /**
     * Static, so every instance shares it; requestPrepare points it at the current socket manager
     * and showRetryPrompt resets it.
     */
    public static CloudPlayInfo cloudPlayInfo = new CloudPlayInfo();

    /**
     * Uses an empty cloud id when there is no request manager. With no message manager nothing is
     * sent and the listener is never called; only an error event with status info and a stack
     * trace is recorded.
     */
    public void sendMessage(String message, MessageType type, OnSendMessageListener onSendMessageListener) {
        LogUtils.i("HmcpVideoView", "====sendMessage=====");
        if (mMessageManager != null) {
            String mCid = "";
            if (mRequestManager != null) {
                mCid = mRequestManager.getCloudId();
            }
            mMessageManager.sendMessage(message, mCid, mUid, type, onSendMessageListener);
        } else {
            CountlyUtil.recordErrorEvent("sendMessage() mMessageManager == null; " + currentStatusInfo() + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * 获取最后操作时间戳
     */
    public long getLastUserOperationTimestamp() {
        LogUtils.i("HmcpVideoView", "====getLastUserOperationTimestamp=====");
        // A result of 0 means either no socket manager or whatever the socket manager itself
        // reports.
        if (mWebSocketManager != null) {
            return mWebSocketManager.getLastUserOperationTimestamp();
        }
        return 0;
    }

    /**
     * 刷新计时器
     *
     * @param needUpdateTimestamp
     * @return
     */
    public int resetInputTimer(boolean needUpdateTimestamp) {
        LogUtils.i("HmcpVideoView", "====resetInputTimer====="  + needUpdateTimestamp);
        // Returns 1 once the command is handed to the instance socket, 0 when no socket manager
        // exists; the flag is forwarded unchanged.
        if (mWebSocketManager != null) {
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, "resetInputTimer", needUpdateTimestamp);

            return 1;
        }
        return 0;
    }

    /**
     * 刷新计时器
     *
     * @return
     */
    public int resetInputTimer() {
        LogUtils.i("HmcpVideoView", "====resetInputTimer=====");
        // Same as resetInputTimer(true) apart from the log line.
        if (mWebSocketManager != null) {
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, "resetInputTimer", true);

            return 1;
        }
        return 0;
    }

    /**
     * 拉起游戏app到前台
     */
    public void backToGame() {
        LogUtils.i("HmcpVideoView", "====backToGame=====");
        // Relies on mAppName, which in this class only the control result callback in contronPlay
        // sets.
        bringForeground(mAppName);
    }

    /*
       直播指令处理
     */
    private OnLivingListener mOnLivingListener;
    private OnContronListener mOnContronListener;

    /**
     * 直播指令处理
     */
    public void startLiving(String livingType, String livingPlatformRoomId, OnLivingListener listener) {
        // While in the background the call is dropped and the listener is never notified.
        if (isBackgrond) {
            return;
        }

        mOnLivingListener = listener;
        // Guarantees mRequestManager is non-null for the request below; the cloud id comes from
        // the HmcpManager singleton, unlike sendMessage.
        requestPrepare();
        String cloudId = HmcpManager.getInstance().getCloudId();
        mRequestManager.requestStartLiving(cloudId, livingType, livingPlatformRoomId, listener);
    }

    /**
     * 直播指令处理
     */
    public void stopLiving(String livingType, OnLivingListener listener) {
        if (isBackgrond) {
            return;
        }

        mOnLivingListener = listener;
        // Same background guard and preparation as startLiving, with the stop request instead.
        requestPrepare();
        String cloudId = HmcpManager.getInstance().getCloudId();
        mRequestManager.requestStopLiving(cloudId, livingType, listener);
    }

    /**
     * 直助控制
     */
    public void getPinCode(OnContronListener listener) {
        if (isBackgrond) {
            return;
        }

        mOnContronListener = listener;
        // Same preparation as the living calls; the listener receives the pin code result.
        requestPrepare();
        String cloudId = HmcpManager.getInstance().getCloudId();
        mRequestManager.requestPinCode(cloudId, listener);
    }

    /**
     * 直助控制
     */
    public void contronPlay(String cid, String pinCode, OnContronListener listener) {
        if (isBackgrond) {
            return;
        }

        // The returned instance is discarded; only the static INIT_SUCCESS flag is checked next.
        HmcpManager.getInstance();
        if (!HmcpManager.INIT_SUCCESS) {
            // A null listener means the init failure is silently ignored.
            if (listener != null) {
                listener.contronResult(false, getResources().getString(R.string.Error_000003));
            }
            return;
        }

        // Marked before the request is sent, so it is true whether or not control is granted.
        isGetContron = true;
        mOnContronListener = listener;
        requestPrepare();
        // User info must be set before requestContron, which runs right after.
        mRequestManager.setUserInfo(mUserInfo);
        mRequestManager.requestContron(cid, pinCode, listener, new OnGetContronResultListener() {
            @Override
            public void getContronResult(ContronResult contronResult) {
                // A null result leaves mAppName as it was.
                if (contronResult != null) {
                    mAppName = contronResult.pkgName;
                }
            }
        });
    }

    private ELivingCapabilityStatus mLivingCapabilityStatus;

    /**
     * 直播指令处理
     */
    public ELivingCapabilityStatus getLivingCapabilityStatus() {
        return mLivingCapabilityStatus;
    }

    /**
     * request
     */
    private void requestPrepare() {
        // Order matters: the socket manager is built first because the request and message
        // managers are constructed around it. Each is created only when null, so repeated calls
        // reuse the same objects.
        if (mWebSocketManager == null) {
            mWebSocketManager = new WebSocketManager(getContext());
        }

        if (mRequestManager == null) {
            mRequestManager = new HmcpRequest(getContext(), this,
                    mWebSocketManager);
        }

        if (mMessageManager == null) {
            mMessageManager = new MessageManager(getContext(), mWebSocketManager);
        }

        cloudPlayInfo.setWebSocketManager((WebSocketManager) mWebSocketManager);
    }

    /**
     * @param appName 拉起某个app的包名
     */
    private void bringForeground(String appName) {
        LogUtils.i("HmcpVideoView", "====bringForeground=====");
        if (mWebSocketManager != null) {
            // For appName "com.example.game" this sends
            // udcmd:"call=startapp&pkgname=com.example.game" over the instance socket.
            String p = "udcmd:\"call=startapp&pkgname=" + appName + "\"";
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, p);
        } else {
            // Without a socket manager the command is dropped and only an error event is recorded.
            CountlyUtil.recordErrorEvent("bringForeground() mWebSocketManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * 视频播放（拉流）置成播放状态
     */
    @Override
    public void onFirstFrameArrival() {
        // Timers are cleared and the refresh counters zeroed before statistics start; the base
        // class handler runs last, after this state is set and message 7 is posted to
        // mHmcpHandler.
        cleanTimer();
        mPlayerState = 3;
        mRefreshStokenCount = 0;
        mResfreshStokenReasons = "";
        startStastics(mFPSPeriod, mBandWidthPeriod, mBandWidthPeak, mDecodeTimePeriod);

        ((WebSocketManager) mWebSocketManager).sendPing2();

        sendScreenBrightness();
        mHmcpHandler.sendEmptyMessage(7);

        super.onFirstFrameArrival();
    }

    protected String mAudioUrl, mVideoUrl, mVInputUrl; // 控制和视频
    /**
     * 控制请求成功之后的处理
     * 开始拉流并连接socket
     */
    private void start2Play() {
        LogUtils.i("HmcpVideoView", "====start2Play=====");
        if (mWebSocketManager != null) {
            startPlay(mVideoUrl, mAudioUrl);

            // Only the first cloud-service acquisition sets the time, so the duration in
            // showRetryPrompt spans from the first play, not from later reconnects.
            if (mIsFirstGetCloudService) { // 首次拿云服务才记时间
                startPlayTime = System.currentTimeMillis();
            }

            // 上报云服务
            mListener.onSuccess();
            // Set after the listener is told of success, before either socket is checked.
            isGameStart = true;
            // 控制
            if (mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE)) {
                LogUtils.i("HmcpVideoView", "====start2Play====already connect start play==");
            } else {
                // The input socket is connected only when not already connected, so a repeated
                // start2Play does not open a second input link.
                LogUtils.i("HmcpVideoView", "====start2Play====start connect instance==");
                CountlyUtil.recordEvent("12085");
                // One timestamp is shared by the start and result net data and by the
                // connect-duration event.
                final long time = System.currentTimeMillis();
                if (mRequestManager != null)
                    mRequestManager.setStartNetData("input", mVInputUrl, time);
                mWebSocketManager.connect2Instance(mVInputUrl, new WebSocketManager.SimpleInstanceConnectionHandler() {
                    @Override
                    public void onTextMessage(String payload) {
                        // The payload goes to the external listener first, then to this view's own
                        // handler.
                        if (mListener != null) {
                            mListener.onInputMessage(payload);
                        }

                        onInputMessage(payload);
                    }

                    @Override
                    public void onFirstDiffClockSuccess(long diffTime) {
                        // Stored before reporting starts so the report can use the new difference.
                        mClockDiffTime = diffTime;

                        startReportClockDiffLatency();
                    }

                    @Override
                    public void onHeartBeatSuccess() {
                    }

                    @Override
                    public void onConnect(boolean isReconnect) {
                        LogUtils.i("HmcpVideoView", "====start2Play====onConnect==Success");

                        if (mRequestManager != null)
                            mRequestManager.setResultNetData("input", "success", "", time);

                        // The duration event records milliseconds since the connect began, e.g.
                        // started at 1000 and connected at 1250 gives "250".
                        onInstanceConnected();
                        CountlyUtil.recordEvent("10021", "" + (System.currentTimeMillis() - time));
                        SASS_SERVER_MAINTENANCE = false;
                    }

                    @Override
                    public void onClockDiffChange(long diffTime, int clockDiffUse) {
                        mClockDiffTime = diffTime;
                        mClockDiffUse = clockDiffUse;
                    }

                    @Override
                    public void onDisconnect(WebSocketCloseNotification code, String reason, boolean showPrompt) {
                        LogUtils.i("HmcpVideoView", "====start2Play===onDisconnect===");
                        // Disconnects while in the background are ignored completely: no net data,
                        // events or refresh.
                        if (isBackgrond) {
                            return;
                        }
                        // The reason is cleaned before being joined with the close code, e.g.
                        // code:reason.
                        reason = StringUtils.replaceSpecialStr(reason);
                        if (mRequestManager != null)
                            mRequestManager.setResultNetData("input", "fail", code + ":" + reason, time);
                        CountlyUtil.recordEvent("10022", code + reason);
                        CountlyUtil.recordEvent("12049");

                        // A refresh is requested only when the maintenance flag is false and the
                        // player state is not 5.
                        if (!SASS_SERVER_MAINTENANCE && mPlayerState != 5) {
                            resetState();
                            refreshStoken(0, "InstanceSocket connect lost");
                        }
                    }
                });
            }

            // 屏幕
            if (mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER)) {
                LogUtils.i("HmcpVideoView", "====start2Play====already connect start play==");
            } else {
                connectWsServer();
            }
        } else {
            CountlyUtil.recordErrorEvent("start2Play() mWebSocketManager == null" + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * 连接屏幕ws服务
     */
    private void connectWsServer() {
        LogUtils.i("HmcpVideoView", "====connectWsServer====");
        // A null or empty screen URL both take this branch.
        if (TextUtils.isEmpty(screenUrl)) {
            CountlyUtil.recordEvent("12400");
        } else {
            CountlyUtil.recordEvent("12401");
            mWebSocketManager.connect2InstanceWsServer(screenUrl, simpleInstanceWsServerConnectionHandler);
        }
    }

    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler;

    @Override
    public void showRetryPrompt(String udInfo, String errorCode, String errorMsg) {
        LogUtils.i("HmcpVideoView", "====showRetryPrompt===mOrientation = " + mOrientation);
        // State 4 is set first; the speed test is stopped before any teardown.
        mPlayerState = 4;

        if (mFileDownloadUtil != null) {
            mFileDownloadUtil.stopSpeedTest = true;
        }

        CountlyUtil.recordEvent("12053",  "2 ; " + currentStatusInfo());

        // Teardown runs in this order: pending refresh task cancelled, state reset, playback
        // stopped, sockets disconnected, flags and shared play info cleared, timers cleared, cloud
        // service stopped.
        cancelRefreshStokenTask();
        resetState();
        stopPlay();

        disconnectWebSocket();
        isNeedShowSwitchSuccess = false;
        isGetCloudServiceSuccess = false;

        cloudPlayInfo.reset();

        cleanTimer();
        if (mRequestManager != null) {
            mRequestManager.stopCloudService();
        }

        // Falls back to the "prompt_hmcp_error" metadata value when errorMsg is null or empty.
        if (TextUtils.isEmpty(errorMsg)) {
            promptMsg = getMetaInfoByKey("prompt_hmcp_error");
        } else {
            promptMsg = errorMsg;
        }

        // Assigned to the inherited field; a JSONException is only printed, so the status 29
        // callback is still sent with whatever was added.
        object = new JSONObject();
        try {
            object.put("errorCode", errorCode);
            object.put("errorMessage", promptMsg);
            object.put("status", 29);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        recordStopGameError(errorCode, 0);

        UiMessageSend(StatusCallbackUtil.getCallbackData(29, object.toString()));

        // Whole seconds since startPlayTime, e.g. 95,500 ms elapsed gives 95.
        long spendTime = (System.currentTimeMillis() - startPlayTime) / 1000;
        sendSceneStopMessage(spendTime, getContext().getString(R.string.privilin_hmcp_scene_request_err));
    }

}

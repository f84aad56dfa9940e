/*
 * Cloud-play video view built on the IJK player view. It takes stream addresses from a play
 * payload, tracks connection and cloud-service state, and turns request-manager callbacks into UI
 * callbacks, scene messages and error prompts. Stream preparation and cloud-service success can
 * arrive in either order: the first records its state in curConnectState or curCloudServiceState,
 * and the second calls syncSpeedVsPlay. When meta infos arrive, a speed test runs that later sets
 * the resolution. Touches go through calculatePoint and sendMotionEvent as normalized "mouse" text
 * over the websocket, with mHistoryPoints holding the last point of each pointer id.
 */
package com.privilin.hmcp.widgets;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.IMessage;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.SpeedGather;
import com.privilin.hmcp.utils.StatusCallbackUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Hmcp video view.
 */
public class HmcpVideoView extends IjkVideoView implements HmcpRequestManager.OnHmcpSaasRequestListener, View.OnClickListener {

    /**
     * Set from the play payload in playPreparation and URL-encoded there for the event log.
     */
    protected String mVideoUrl;
    protected String mVInputUrl;
    protected String mAudioUrl;
    /**
     * Used in forwardMessageToApplication to drop server-sent messages from the resend list.
     */
    protected IMessage mMessageManager;
    /**
     * Carries touch events as text; when it is null, sendMotionEvent records an error event and
     * drops the touch.
     */
    protected IWebSocket mWebSocketManager;

    /**
     * When false, onResponse skips reconnecting and notifyNetworkChanged shuts playback down.
     */
    public boolean isNetworkOk; //network state

    /**
     * ********** key for player start status *************
     */

    public int curConnectState;
    /**
     * Becomes 2 when the cloud service is ready before playPreparation and 3 once playPreparation
     * consumes it; resetState puts it back to 0. CloudStateSend reports each change. Its partner
     * curConnectState becomes 1 in playPreparation and 0 in resetState, and neither method
     * overwrites the value 5.
     */
    protected int curCloudServiceState;

    /**
     * A heartbeat success (response code 2) resets it to 0. On disconnect, onResponse keeps
     * reconnecting while it is below 5 and reports an error from then on.
     */
    protected int mWsReconnectCount;

    /**
     * Static, so it is shared by every instance; playPreparation sets the stream-URL flag and
     * release resets it.
     */
    public static CloudPlayInfo cloudPlayInfo = new CloudPlayInfo();

    /**
     * Passed to speedTestCompleted once the speed test finishes.
     */
    private float mSpeed;

    public String mAppName;

    /**
     * Parsed from a "WxH" resolution string; for example "1280x720" gives width 1280.
     */
    private int streamWidth;
    private int streamHeight;
    /**
     * When true, a final access failure is reported through getContronResult instead of a retry
     * prompt.
     */
    private boolean isGetContron;

    private HmcpManager mHmcpManager;
    private ELivingCapabilityStatus mLivingCapabilityStatus;

    /**
     * While set, no stream-URL timer is started and access disconnects are not retried.
     */
    private boolean isBackgrond;

    /**
     * Base for the seconds-played value sent in the network-off stop scene message.
     */
    private long startPlayTime;

    /**
     * The Timer out task.
     */
    private TimeOutTask mTimeOutTask;
    /**
     * Set true by onGetCloudServiceSuccess.
     */
    protected boolean isGetCloudServiceSuccess;
    /**
     * screenUrl, screenResolution and encryption are copied as they are from the play payload.
     */
    protected String screenUrl;
    protected String screenResolution;
    protected String encryption;

    /**
     * HmcpPlayer 播放信息初始化
     *
     * @param apkType  the apk type
     * @param playData the play data {@link PlayStreamPayloadData}
     */
    @Override
    public void playPreparation(int apkType, PlayStreamPayloadData playData) {
        // A null payload only marks the stream URL as missing; every other field keeps its
        // previous value.
        if (playData == null) {
            cloudPlayInfo.isGetStreamUrlSuccess = false;
            return;
        }

        cloudPlayInfo.isGetStreamUrlSuccess = true;
        currentApkType = apkType;
        mVideoUrl = playData.videoUrl;
        mAudioUrl = playData.audioUrl;
        mVInputUrl = playData.inputUrl;
        screenUrl = playData.screenUrl;
        // A missing resolutionInfo gives an empty string, so parsing is skipped and the old stream
        // size remains.
        screenResolution = playData.resolutionInfo == null ? "" : playData.resolutionInfo.resolution;
        if (!TextUtils.isEmpty(screenResolution)) {
            String[] streamScreen = screenResolution.split("x");
            // Only a string with exactly one "x" is used, e.g. "1920x1080" gives width 1920 and
            // height 1080. Integer.parseInt throws NumberFormatException on non-numeric parts, and
            // that is not caught here.
            if (streamScreen.length == 2) {
                streamHeight = Integer.parseInt(streamScreen[1]);
                streamWidth = Integer.parseInt(streamScreen[0]);
            }
        }
        encryption = playData.encryption;

        String encodeVideoUrl = URLEncoder.encode(mVideoUrl);
        CountlyUtil.recordEvent("12044", "videoUrl = " + encodeVideoUrl + "; apkType = " + apkType + "; " + currentStatusInfo());

        // Any state except 5 becomes 1, so a later onGetCloudServiceSuccess knows the stream is
        // ready and syncs at once.
        if (curConnectState != 5) {
            curConnectState = 1;
        }
        LogUtils.e("HmcpVideoView", "playPreparation() curCloudServiceState : " + curCloudServiceState + " apkType : " + apkType);

        // The cloud service was ready first (state 2), so this call completes the pair: it reports
        // 3 and syncs.
        if (curCloudServiceState == 2) {
            CloudStateSend(3);
            curCloudServiceState = 3;
            syncSpeedVsPlay();
        }

        // apkType 2 records living support, and 1 turns sound and video off. Any other value
        // cancels the stream-URL timeout, so that timer stays running for 1 and 2.
        if (apkType == 2) {
            setSupportLiving(playData.supportLiving);
        } else if (apkType == 1) {
            turnOffSound();
            turnOffVideo();
        } else {
            //取消计时
            cleanTimer();
        }
    }

    /**
     * 1 maps to supported and 0 to unsupported; any other value, such as -1, maps to unknown.
     */
    private void setSupportLiving(int supportLiving) {
        switch (supportLiving) {
            case 1:
                mLivingCapabilityStatus = ELivingCapabilityStatus.SUPPORTED;
                break;
            case 0:
                mLivingCapabilityStatus = ELivingCapabilityStatus.UNSUPPORTED;
                break;
            default:
                mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
                break;
        }
    }

    /**
     * 没有获取到 VideoUrl 那么就启动倒计时超时退出
     *
     * @param rootCause 传入方法的来源,用于 log
     */
    @Override
    public void waitStreamUrl(String rootCause) {
        // No timeout is scheduled while in the background.
        if (!isBackgrond) {
            createTimer(rootCause);
        }
    }

    /**
     * 视频推流关闭
     */
    protected void turnOffVideo() {
        // Sets the inherited flag first, then covers the screen; turnOnVideo does the reverse.
        turnOffVideo = true;
        showScreenCover();
    }

    /**
     * 视频推流开启
     */
    protected void turnOnVideo() {
        turnOffVideo = false;

        hideScreenCover();
    }

    private void hideLoopTips() {
    }

    @Override
    protected void onPlayerRelease() {
        super.onPlayerRelease();
        // Stops clock-difference latency reporting after the base class releases the player.
        stopReportClockDiffLatency();
    }

    @Override
    protected void onPlayerStop() {
        super.onPlayerStop();
    }

    /**
     * Builds a one-key JSON object whose key comes from a string resource and sends it as the mait
     * scene.
     */
    private void sendSceneMaitMessage(String stage) {
        com.alibaba.fastjson.JSONObject contentJson = new com.alibaba.fastjson.JSONObject();
        contentJson.put(getContext().getString(R.string.privilin_hmcp_scene_progress), stage);

        sendSceneChangedMessage(getContext().getString(R.string.privilin_hmcp_scene_mait), contentJson.toJSONString());
    }

    private void sendSceneGameRestart() {
        sendSceneChangedMessage(
            getContext().getString(R.string.privilin_hmcp_scene_game_restart), "");
    }

    /**
     * interval is in seconds when notifyNetworkChanged calls this; reason is a resource string or
     * caller text.
     */
    public void sendSceneStopMessage(long interval, String reason) {
        com.alibaba.fastjson.JSONObject contentJson = new com.alibaba.fastjson.JSONObject();
        contentJson.put(getContext().getString(R.string.privilin_hmcp_scene_interval), interval);
        contentJson.put(getContext().getString(R.string.privilin_hmcp_scene_reason), reason);
        sendSceneChangedMessage(getContext().getString(R.string.privilin_hmcp_scene_stop), contentJson.toJSONString());
    }

    private void sendSceneTimeoutMessage(long interval) {
        com.alibaba.fastjson.JSONObject contentJson = new com.alibaba.fastjson.JSONObject();
        contentJson.put(getContext().getString(R.string.privilin_hmcp_scene_interval), interval);
        sendSceneChangedMessage(getContext().getString(R.string.privilin_hmcp_scene_timeout), contentJson.toJSONString());
    }

    /**
     * Sends result 0 with the set resolution's id and the current resolution's peak bit rate; the
     * rate is empty when mCurResolution is null.
     */
    private void sendSceneCredError() {
        String curPeakRate = "";
        if (mCurResolution != null) {
            curPeakRate = mCurResolution.peakBitRate;
        }
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put(getContext().getString(R.string.privilin_hmcp_scene_result), 0);
        jsonObject.put(getContext().getString(R.string.privilin_hmcp_scene_cur_id), mSetResolution.id);
        jsonObject.put(getContext().getString(R.string.privilin_hmcp_scene_cur_rate), curPeakRate);

        sendSceneChangedMessage(getContext().getString(R.string.privilin_hmcp_scene_cred), jsonObject.toJSONString());
    }

    //cleanTimer
    protected void cleanTimer() {
        cancelTimer(mTimeOutTask);
        LogUtils.e("mTimeOutTask", "cleanTimer");
    }

    //createTimer VIDEO_URL_TIMER_INTVAL 秒后超时
    protected void createTimer(String rootCause) {
        LogUtils.e("mTimeOutTask", "schedule");
        // Delay and period are both VIDEO_URL_TIMER_INTVAL seconds converted to milliseconds, so
        // 10 gives 10000 ms. The kind 2 and rootCause are passed through to startTimer as they
        // are.
        startTimer(Constants.VIDEO_URL_TIMER_INTVAL * 1000, Constants.VIDEO_URL_TIMER_INTVAL * 1000, 2, rootCause);
    }

    @Override
    public void onGetCloudServiceSuccess(String cloudId, boolean isNeedShowToast, String originResolutionId) {
        LogUtils.i("HmcpVideoView", curConnectState + "==onGetCloudServiceSuccess===" + cloudId + "====isNeedShowToast===" + isNeedShowToast + " ===mBitRate = " + mBitRate);
        isGetCloudServiceSuccess = true;
        // The toast flag is stored so later code can tell whether this is the first cloud-service
        // result.
        mIsFirstGetCloudService = isNeedShowToast;
        // If playPreparation already ran (state 1), sync now; otherwise record state 2 so
        // playPreparation syncs later.
        if (curConnectState == 1) {
            syncSpeedVsPlay();
        } else {
            curCloudServiceState = 2;
            CloudStateSend(2);
        }

        // A non-empty origin id replaces the current resolution id locally and in CountlyUtil,
        // then the resolution list is rebuilt from the manager's data.
        if (!TextUtils.isEmpty(originResolutionId)) {
            currenteResolutionID = originResolutionId;
            CountlyUtil.mResolutionID = originResolutionId;
            setResolutionList(mHmcpManager.getResolutionDatas(), currenteResolutionID, false);
        }
    }

    @Override
    public void onReceiveMetaInfos(int level, HashMap<String, String> metainfos, List<TipsInfo> tipsInfos, List<ResolutionInfo> resolutionInfos, List<IntroImageInfo> introImageList) {

        LogUtils.i("HmcpVideoView", "--------------onReceiveMetaInfos--------" + mAppName);

        // Any other level is ignored, and no meta data is stored.
        if (level != -16711936) {
            return;
        }

        // The lists are stored as given; only the first intro image is kept.
        mMetaInfos = metainfos;
        mTipsInfo = tipsInfos;
        mResolutionList = resolutionInfos;
        if (introImageList != null && introImageList.size() > 0) {
            mIntroImageInfo = introImageList.get(0);
        }

        // The speed test must follow storing mMetaInfos, because it reads its URL from them.
        // Callback 33 and the button mappings come after.
        speedTest();
        UiMessageSend(StatusCallbackUtil.getCallbackData(33, ""));

        String contents = getMetaInfoByKey("key_map_content_tv");
        LogUtils.i("HmcpVideoView", "--------------onReceiveMetaInfos--------" + contents);
        initButtonMappings(contents);
    }

    @Override
    public void onResponse(int errorCode, String errorMsg) {
        // Codes: -1 access lost, 2 heartbeat success, 1 forwarded only after game start, 0 refresh
        // stoken, 201 credential error scene, 102 minimum-bitrate stop. Any other code is ignored.
        switch (errorCode) {
            case -1:
                if (isNetworkOk && !isBackgrond) {
                    if (mWsReconnectCount < 5) {
                        LogUtils.e("HmcpVideoView", "--------------connect2Access---------refresh after 1s--" + mPlayerState + " mWsReconnectCount = " + mWsReconnectCount);

                        // Reconnects only while the player state is at most 3; a higher state
                        // takes no action here.
                        if (mPlayerState <= 3) {
                            reconnectAccess("access disconnect " + errorMsg);
                        }

                    } else {
                        // The cloud id is appended when known, giving "100099001-" followed by the
                        // id.
                        String cloudErrorCode = "100099001";
                        if (mRequestManager != null && !TextUtils.isEmpty(mRequestManager.getCloudId())) {
                            cloudErrorCode = cloudErrorCode + "-" + mRequestManager.getCloudId();
                        }
                        if (isGetContron) {
                            getContronResult(false, cloudErrorCode);
                        } else {
                            showRetryPrompt("prompt_hmcp_error", cloudErrorCode, getResources().getString(R.string.privilin_hmcp_net_timeout));
                        }
                        CountlyUtil.recordEvent("12050");
                    }
                }
                break;
            case 2:
                LogUtils.e("HmcpVideoView", "--------------connect2Access---------heartBeatSuccess--");
                mWsReconnectCount = 0;
                break;
            case 1:
                if (isGameStart) {
                    UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));
                }
                break;
            case 0:
                LogUtils.e("HmcpVideoView", "--------------connect2Access---------refreshStoken--");
                refreshStoken(0, "connect2Access Success type OPTYPE_REFRESH");
                break;
            case 201:
                sendSceneCredError();
                break;
            case 102:
                if (errorMsg.equals(Constants.MINIMUM_BITRATE)) {
                    UiMessageSend(StatusCallbackUtil.getCallbackData(26, getMetaInfoByKey("toast_speed_lower_bitrate")));
                    sendSceneStopMessage(0, getContext().getString(R.string.privilin_hmcp_scene_start_less_minimum));
                }
                break;
        }
    }

    /**
     * The literal "null" makes stopByApp 1, and it fails JSON parsing, so errorCode stays empty.
     */
    public void release() {
        release("null");
    }

    /**
     * Order: reset shared play info, log, record the stop error, cancel stoken refresh, close the
     * websocket, stop the cloud service, cancel the timer, then stop the player.
     */
    public void release(String params) {
        cloudPlayInfo.reset();
        recordLifeCycleEvent("release: " + params);
        LogUtils.i("HmcpVideoView", "==release===");
        CountlyUtil.recordEvent("12053", "1 ; " + currentStatusInfo());

        String errorCode = "";
        try {
            // A JSONException from bad JSON or a missing errorCode key is caught, leaving
            // errorCode empty.
            JSONObject jsonObject = new JSONObject(params);
            errorCode = jsonObject.getString("errorCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any params other than "null", including JSON with an errorCode, count as a stop not made
        // by the app (0).
        int stopByApp = "null".equals(params) ? 1 : 0;
        recordStopGameError(errorCode, stopByApp);

        cancelRefreshStokenTask();
        disconnectWebSocket();
        if (mRequestManager != null) {
            mRequestManager.stopCloudService();
        }

        cleanTimer();
        stopPlay();
    }

    protected void resetState() {
        LogUtils.i("HmcpVideoView", "==resetState===");
        curCloudServiceState = 0;
        CloudStateSend(curCloudServiceState);
        // State 5 survives a reset, matching playPreparation.
        if (curConnectState != 5) {
            curConnectState = 0;
        }
    }

    private void disconnectWebSocket() {
        if (mWebSocketManager != null) {
            LogUtils.i("HmcpVideoView", "==disconnectWebSocket===");
            mWebSocketManager.disconnect();

        }
    }

    /**
     * The type F point.
     */
    static class FPoint {
        /**
         * The X.
         */
        float x;
        /**
         * The Y.
         */
        float y;

        /**
         * Instantiates a new F point.
         *
         * @param x the x
         * @param y the y
         */
        public FPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Instantiates a new F point.
         */
        public FPoint() {
        }

        /**
         * Exact float comparison: points match only when both coordinates are identical.
         * calculateUpPointer uses this to decide whether an extra move is needed.
         */
        @Override
        public boolean equals(Object compareObj) {
            if (compareObj instanceof FPoint) {
                FPoint comPoint = ((FPoint) compareObj);
                if (x == comPoint.x && y == comPoint.y) {
                    return true;
                }
                return false;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "( x = " + this.x + " , y = " + this.y + ")";
        }
    }

    /**
     * ack 0 means the message goes to the app listener. A payload with status 200 also triggers
     * sendInputDevice(4, 3), and a payload that is not JSON is only logged. Any other ack removes
     * the message from the resend list.
     */
    private void forwardMessageToApplication(com.privilin.hmcp.beans.Message message) {
        LogUtils.i("HmcpVideoView", "forwardMessageToApplication==ack==> " + message.ack);

        if (message.ack == 0) {
            LogUtils.i("HmcpVideoView", "notify application");
            mListener.onMessage(message);

            if (!TextUtils.isEmpty(message.payload)) {
                try {
                    JSONObject json = new JSONObject(message.payload);//此处转换可能会抛出异常
                    if (json.optInt("status", 0) == 200) {
                        sendInputDevice(4, 3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.i("HmcpVideoView", "this message is send by server, remove message from resend list");
            if (mMessageManager != null) {
                mMessageManager.removeSendMessage(true, message);
            }
        }
    }

    //key->point id; value->point
    private HashMap<Integer, FPoint> mHistoryPoints;

    /**
     * Handle touch event
     *
     * @param motionEvent 触控事件
     * @return boolean boolean
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Touches are not consumed while not playing, so they go on to other handlers.
        if (!isPlaying()) return false;
        int eventType = 0;
        // The masked action separates the action kind from the pointer index in multi-touch
        // events.
        int action = MotionEventCompat.getActionMasked(motionEvent);
        FPoint targetPoint = null;
        switch (action) {
            // The first finger's point is stored under its pointer id and sent as type 1 by the
            // shared send below the switch.
            case MotionEvent.ACTION_DOWN: {
                LogUtils.d("HmcpVideoView", "ACTION_DOWN");
                eventType = 1;
                targetPoint = calculatePoint(motionEvent);
                int currentItemId = motionEvent.getPointerId(motionEvent.getActionIndex());
                FPoint lastDownPoint = mHistoryPoints.put(currentItemId, targetPoint);
                break;
            }
            // Each pointer is sent as its own move and stored; exceptions from pointer lookups are
            // swallowed, and the shared send is skipped.
            case MotionEvent.ACTION_MOVE: {
                LogUtils.d("HmcpVideoView", "ACTION_MOVE");
                eventType = 3;
                try {
                    for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                        int currentItemId = motionEvent.getPointerId(i);
                        targetPoint = calculatePoint(motionEvent, i);
                        sendMotionEvent(eventType, targetPoint);
                        mHistoryPoints.put(currentItemId, targetPoint);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // A second finger down is stored and sent as type 1 like ACTION_DOWN, using the action
            // index.
            case MotionEvent.ACTION_POINTER_DOWN: {
                LogUtils.d("HmcpVideoView", "ACTION_POINTER_DOWN");
                eventType = 1;
                targetPoint = calculatePoint(motionEvent);
                int currentItemId = motionEvent.getPointerId(motionEvent.getActionIndex());
                mHistoryPoints.put(currentItemId, targetPoint);
                break;
            }
            // calculateUpPointer may send a move first; the up itself is sent below the switch.
            case MotionEvent.ACTION_POINTER_UP:
                LogUtils.d("HmcpVideoView", "ACTION_POINTER_UP");
                eventType = 2;
                targetPoint = calculateUpPointer(motionEvent);
                break;
            case MotionEvent.ACTION_UP:
                LogUtils.d("HmcpVideoView", "ACTION_UP");
                eventType = 2;
                targetPoint = calculateUpPointer(motionEvent);
                break;
            // Sends type 2 once per pointer count from inside the loop, so the shared send is
            // skipped.
            case MotionEvent.ACTION_CANCEL:
                LogUtils.d("HmcpVideoView", "ACTION_CANCEL " + MotionEventCompat.getActionIndex(motionEvent));
                eventType = 2;
                for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                    targetPoint = calculateUpPointer(motionEvent);
                    sendMotionEvent(eventType, targetPoint);
                }
                break;
            default:
                break;
        }
        // Down, pointer down and both ups send here; MOVE and CANCEL already sent in their loops.
        if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_CANCEL) {
            sendMotionEvent(eventType, targetPoint);
        }

        return true;
    }

    /**
     * If the lift point differs from the last recorded point, a move to it is sent first. For
     * example, last (0.5, 0.5) and lift (0.52, 0.5) give move (0.52, 0.5) and then up. The id is
     * removed so it can be reused by a new finger.
     */
    private FPoint calculateUpPointer(MotionEvent motionEvent) {
        FPoint targetPoint = calculatePoint(motionEvent);
        Integer currentItemId = motionEvent.getPointerId(motionEvent.getActionIndex());
        if (mHistoryPoints.containsKey(currentItemId)) {
            FPoint lastUpPoint = mHistoryPoints.get(currentItemId);
            if (null != lastUpPoint && !targetPoint.equals(lastUpPoint)) {
                sendMotionEvent(3, targetPoint);
                LogUtils.d("HmcpVideoView", "lastUpPoint != movePoint send movePoint : " + targetPoint);
            }
            mHistoryPoints.remove(currentItemId);
        }
        return targetPoint;
    }

    /**
     * Clamps to [0, 0.9999]: -0.1 gives 0, 1.2 gives 0.9999, and 0.5 is unchanged.
     */
    private float formatValue(float value) {
        if (value < 0) {
            value = 0;
        } else if (value >= 1) {
            value = (float) 0.9999;
        }
        return value;
    }

    /**
     * Turns a touch into a fraction of the render view's measured size. In landscape, a view at
     * x=100 that is 1000 wide gives 0.5 for touch x=600; the "* 100 / 100" leaves values
     * unchanged. In portrait the axes swap, with offsets from the view's position and its bottom
     * and right edges.
     */
    private FPoint calculatePoint(MotionEvent motionEvent, int index) {
        float x = MotionEventCompat.getX(motionEvent, index);
        float y = MotionEventCompat.getY(motionEvent, index);
        Point d = new Point();
        //计算relative X，Y 方式
        d.x = mRenderView.getView().getMeasuredWidth();
        d.y = mRenderView.getView().getMeasuredHeight();
        float mOffsetHorizontal = mRenderView.getView().getX();
        float mOffsetVertical = mRenderView.getView().getY();
        LogUtils.d("HmcpVideoView", mOffsetHorizontal + ", " + mOffsetVertical + ", " + x + ", " + y + ", " + d.x + ", " + d.y);
        float left = mRenderView.getView().getBottom();
        float right = mRenderView.getView().getRight();

        float x_percent;
        float y_percent;

        if (mOrientation == ScreenOrientation.PORTRAIT) {
            // x comes from the touch y, and y runs from the touch x in reverse, so a portrait
            // touch maps onto a landscape stream.
            x_percent = ((y - (mOffsetVertical + left - d.x) / 2) / d.x) * 100 / 100;
            y_percent = ((d.y - (x - (mOffsetHorizontal + right - d.y) / 2)) / d.y) * 100 / 100;
        } else {
            x_percent = ((x - mOffsetHorizontal) / d.x) * 100 / 100;
            y_percent = ((y - mOffsetVertical) / d.y) * 100 / 100;
        }
        FPoint targetPoint = new FPoint();
        targetPoint.x = formatValue(x_percent);
        targetPoint.y = formatValue(y_percent);
        return targetPoint;
    }

    /**
     * The action index is 0 for ACTION_DOWN and ACTION_UP, and for a single finger.
     */
    private FPoint calculatePoint(MotionEvent motionEvent) {
        //only finger count is 1 or ACTION_DOWN or ACTION_UP get the index is 0
        int index = MotionEventCompat.getActionIndex(motionEvent);
        return calculatePoint(motionEvent, index);
    }

    /**
     * 网络状态改变
     */

    private void notifyNetworkChanged() {
        // Acts only when the network is down. It sends callback 6 and a player error with the
        // message plus "[code]", stops and resets, then sends a stop scene. For example, 65400 ms
        // played gives interval 65.
        if (!isNetworkOk) {
            LogUtils.i("HmcpVideoView", "===notifyNetworkChanged  showNetworkErrorPrompt  = " + getMetaInfoByKey("prompt_network_unavailable"));

            String cloudErrorCode = "100099011";
            if (mRequestManager != null && !TextUtils.isEmpty(mRequestManager.getCloudId())) {
                cloudErrorCode = cloudErrorCode + "-" + mRequestManager.getCloudId();
            }
            cloudErrorCode = getResources().getString(R.string.privilin_hmcp_net_timeout) + "[" + cloudErrorCode + "]";
            object = new JSONObject();
            try {
                object.put("errorMsg", cloudErrorCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UiMessageSend(StatusCallbackUtil.getCallbackData(6, object.toString()));
            mListener.onPlayerError(cloudErrorCode, getResources().getString(R.string.privilin_hmcp_net_timeout));
            stopPlay();
            resetState();
            cancelRefreshStokenTask();
            sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, getContext().getString(R.string.privilin_hmcp_scene_network_off));

            // Player state 4 is set last, after the stop scene message.
            mPlayerState = 4;
        }
    }

    /**
     * send point event content
     * @param eventType 1 down, 2 up, 3 move
     * @param targetPoint (0.0~1.0)*(0.0~1.0)
     */
    protected void sendMotionEvent(int eventType, FPoint targetPoint) {
        // Clamps again to [0, 1] and formats with four decimals; a down at (0.25, 0.5) sends
        // "mouse:1:0.2500,0.5000".
        if (mWebSocketManager != null) {
            if (targetPoint.x > 1) targetPoint.x = 1;
            if (targetPoint.x < 0) targetPoint.x = 0;
            if (targetPoint.y > 1) targetPoint.y = 1;
            if (targetPoint.y < 0) targetPoint.y = 0;
            String eventContent = String.format("mouse:%d:%.4f,%.4f", eventType, targetPoint.x, targetPoint.y);
            LogUtils.d("HmcpVideoView", "==sendEventContent = " + eventContent);
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, eventContent);
        } else {
            CountlyUtil.recordErrorEvent("sendMotionEvent() mWebSocketManager == null; " + currentStatusInfo() + Log.getStackTraceString(new Throwable()));
        }
    }


    /**
     * Sends the playing-titles scene through SendSceneState to the listener.
     */
    private void showVideoDialog() {
        LogUtils.i("HmcpVideoView", "timeframe==showVideoDialog = ");
        SendSceneState.startPlayingTitles(getContext(), mListener);
    }

    /**
     * 网络测速
     */
    private void speedTest() {
        LogUtils.i("HmcpVideoView", "timeframe==start speedTest==== ");
        // The resolution id is set to "-1" before the test. With no URL only a log line is
        // written; with no request manager an error event is recorded instead.
        currenteResolutionID = "-1";
        String speedTestUrl = getMetaInfoByKey("bw_check_large_file_url");
        if (TextUtils.isEmpty(speedTestUrl)) {
            LogUtils.i("HmcpVideoView", "==speedTest url isEmpty = ");
        } else if (mRequestManager != null) {
            SendSceneState.speedTestStart(getContext(), mListener);
            CountlyUtil.recordEvent("12030");
            mRequestManager.speedTest(speedTestUrl, 0, new FileDownloadUtil.OnSpeedTestCompletionListener() {
                @Override
                public void onCompletion(final float speed, final SpeedGather gather) {
                    // The result is posted to mHandler before the resolution is applied. It is
                    // dropped when mAppName is null.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mAppName == null) {
                                return;
                            }
                            setResolutionBasedOnSpeed(speed, gather);
                            SendSceneState.speedTestCompleted(getContext(), mListener, mSpeed);
                        }
                    });
                }
            });
        } else {
            CountlyUtil.recordErrorEvent("speedTest() mRequestManager == null : " + Log.getStackTraceString(new Throwable()));
        }
    }
}

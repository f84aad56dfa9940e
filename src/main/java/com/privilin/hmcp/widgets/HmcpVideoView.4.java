/*
 * Runs one cloud-play session inside a video view: play(Bundle) or the private play overloads copy
 * the session settings into fields, playInternal checks that HmcpManager initialized, sets up the
 * managers and hands playRequest a Bundle built from those fields for the request manager. A
 * non-empty mAppName marks a session in progress, so both play paths return early while it is set,
 * and stop() clears it. Player errors lead to refreshStoken, which retries on a timer and gives up
 * after five attempts, while rePlay picks a light or a full reconnect from isGetContron. onDestroy
 * calls stop(), which ends with quitManager tearing down and nulling the request, message and
 * WebSocket managers.
 */
package com.privilin.hmcp.widgets;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.MessagePayload;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.IMessage;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.StringUtils;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.privilin.ijk.media.player.IMediaPlayer;
import tv.privilin.ijk.media.player.IjkMediaPlayer;

/***
 * This Component is core HMCP SDK UI operator.
 */
public class HmcpVideoView extends IjkVideoView
        implements HmcpRequestManager.OnHmcpSaasRequestListener, View.OnClickListener {

    protected String mAudioUrl;
    protected String mVideoUrl;
    protected String mVInputUrl;
    /**
     * Static, so every instance shares it; recordStopGameError reads its reportStatusCode.
     */
    public static CloudPlayInfo cloudPlayInfo = new CloudPlayInfo();
    /**
     * A value of -1 means no speed was given, and playRequest then sends mBitRate as the bit rate.
     */
    public float mInternetSpeed;
    private HmcpManager mHmcpManager;
    private int mViewResolutionWidth;
    private int mViewResolutionHeight;
    private String mConfigInfo;
    private int mNoInputLimitTime;
    /**
     * Cleared at the start of each playInternal; rePlay reads it to choose between resuming the
     * cloud service and requesting it again.
     */
    private boolean isGetContron;
    protected String screenResolution;
    /**
     * Zero in either dimension means no stream size is known, and onMeasure then uses its fallback
     * formula.
     */
    private int streamWidth = 0;
    private int streamHeight = 0;


    private boolean mIsAllowCompatibleIPV6;

    private ReconnectAccess mReconnectAccess;
    private RefreshStokenTask mRefreshStokenTask;
    private FileDownloadUtil mFileDownloadUtil;
    private OnContronListener mOnContronListener;
    private OnLivingListener mOnLivingListener;

    private boolean isBackgrond;
    public boolean isNetworkOk;
    private int currentNetType;

    private String mAppChannel;
    private int mAppId;
    /**
     * Acts as the in-session flag: both play entry points return while it is non-empty, and stop()
     * sets it back to null.
     */
    public String mAppName;
    private boolean mArchived;
    private String mExtraId;
    private int mHPlayTime;
    protected IMessage mMessageManager;
    private String mPayStr;
    private int mPriority;
    private String mProtoData;
    protected String mToken;
    private String mUid;
    protected IWebSocket mWebSocketManager;
    public ScreenOrientation screen;
    public int curConnectState;
    protected int curCloudServiceState;
    /**
     * Attempts made by refreshStoken; once it reaches 5 the session is released instead of
     * retried.
     */
    protected int mRefreshStokenCount;
    /**
     * Built up by refreshStoken as "(count:cause)" pairs and sent as rootCause in the final
     * timeout error.
     */
    protected String mResfreshStokenReasons;
    private BroadcastReceiver networkReceiver;
    private Handler mHmcpHandler;


    /**
     * Sets the connection state to 0 and cancels timers before stop(), and the HmcpManager probes
     * are only stopped if playInternal got past its init check, because that is where mHmcpManager
     * is assigned. Listeners are nulled last so that nothing calls back into a destroyed view.
     */
    public void onDestroy() {
        recordLifeCycleEvent("onDestroy");
        curConnectState = 0;
        cleanTimer();
        stop();
        if (mHmcpManager != null) {
            mHmcpManager.stopTraceRoute();
            mHmcpManager.stopNetPing();
        }
        mOnLivingListener = null;
        mOnContronListener = null;
    }

    /**
     * Does nothing once unregisterReceiver has nulled networkReceiver, so after stop()
     * connectivity changes are no longer received.
     */
    private void registerReceiver() {
        if (networkReceiver != null) {
            LogUtils.i("HmcpVideoView", "=====registerReceiver===========");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            this.getContext().registerReceiver(networkReceiver, intentFilter);
        }
    }

    /**
     * The field is only nulled when unregistering succeeds, which makes a second call a no-op;
     * Android throws IllegalArgumentException for a receiver that was never registered, and that
     * is caught and logged here.
     */
    private void unregisterReceiver() {
        if (networkReceiver != null) {
            try {
                LogUtils.i("HmcpVideoView", "=====unregisterReceiver===========");
                this.getContext().unregisterReceiver(networkReceiver);
                networkReceiver = null;
            } catch (Exception e) {
                LogUtils.e("HmcpVideoView", "==unregisterReceiver==" + e.toString());
            }
        }
    }


    protected UserInfo mUserInfo;
    /**
     * A null argument throws a RuntimeException naming the context; the user ID is also made
     * global through CountlyUtil.mUID, and the object is later passed to the request manager by
     * playRequest, so this must be called before playing.
     */
    public void setUserInfo(UserInfo userInfo) {
        LogUtils.i("HmcpVideoView", "===setUserInfo===="+userInfo);
        if (userInfo == null) {
            throw new RuntimeException(getContext().toString() + " must set userInfo");
        }
        this.mUid = userInfo.userId;
        CountlyUtil.mUID = mUid;
        this.mUserInfo = userInfo;
    }

    public void setConfigInfo(String configInfo) {
        LogUtils.i("HmcpVideoView", "===setConfigInfo===="+configInfo);
        mConfigInfo = configInfo;
    }

    /**
     * Skips the request manager: the stream URLs are given directly, status 34 is posted, and
     * start2Play runs with no mAppName guard and no HmcpManager init check.
     */
    public void playForTesting(ScreenOrientation orientation, String videoUrl, String audioUrl, String inputUrl) {
        LogUtils.i("HmcpVideoView", "===playForTesting====");
        initManager();
        UiMessageSend(StatusCallbackUtil.getCallbackData(34, ""));
        this.mVideoUrl = videoUrl;
        this.mAudioUrl = audioUrl;
        this.mVInputUrl = inputUrl;
        this.mOrientation = orientation;
        Constants.PLAY_PREPARE = false;
        start2Play();
    }

    /**
     * The convenience overloads fill in -1 for internetSpeed, meaning use mBitRate, and "" for
     * payStr.
     */
    private void play(ScreenOrientation orientation, int playTime, int priority, int appId, String appName, String cToken
            , String extraId) {
        play(orientation, playTime, priority, appId, appName, cToken, extraId, -1, "");
    }

    private void play(ScreenOrientation orientation, int playTime, int priority, int appId, String appName, String cToken
            , String extraId, float internetSpeed) {
        play(orientation, playTime, priority, appId, appName, cToken, extraId, internetSpeed, "");
    }

    private void play(ScreenOrientation orientation, int playTime, int priority, int appId, String appName, String cToken
            , String extraId, String payStr) {
        play(orientation, playTime, priority, appId, appName, cToken, extraId, -1, payStr);
    }

    /**
     * screen is updated from the bundle even when a session is already running, because the
     * mAppName guard comes after it. A null bundle changes nothing, and this path stops at
     * showVideoDialog rather than calling playInternal itself.
     */
    public void play(Bundle bundle) {
        recordLifeCycleEvent("play_bundle");
        if(bundle!=null){
            screen = (ScreenOrientation) bundle.getSerializable("orientation");
            LogUtils.i("MiguLoadingView","mOrientation="+mOrientation);
        }
        if (!TextUtils.isEmpty(mAppName)) {
            return;
        }
        if (bundle != null) {
            mOrientation = (ScreenOrientation) bundle.getSerializable("orientation");
            mHPlayTime = bundle.getInt("playTime");
            mPriority = bundle.getInt("priority");
            mAppId = bundle.getInt("appId");
            mAppName = bundle.getString("appName");
            mAppChannel = bundle.getString("appChannel");
            CountlyUtil.setAppInfo(mAppName, mAppChannel);
            mToken = bundle.getString("cToken");
            mExtraId = bundle.getString("extraId");
            mProtoData = bundle.getString("protoData");

            // Bundle lookups without a default return 0, false or null for missing keys, so only
            // the keys read with an explicit default, or checked with containsKey, get other
            // fallbacks.
            isShowTime = bundle.getBoolean("isShowTime", true);
            CountlyUtil.mLastCloudID = bundle.getString("cid");
            HmcpRequestManager.clientISP = bundle.getString("clientISP", "");
            HmcpRequestManager.clientProvince = bundle.getString("clientProvince", "");
            HmcpRequestManager.clientCity = bundle.getString("clientCity", "");

            // The -1 default makes setBackground use Constants.LOADING_BG instead of a resource.
            verticalBackground = bundle.getInt("verticalBackground", -1);
            LogUtils.d("HmcpVideoView","verticalBackground getInt:"+verticalBackground);
            setBackground();
            // A missing payStr becomes "", a missing internetSpeed becomes -1, which playRequest
            // treats as unset, and a missing archived flag becomes true.
            if (bundle.containsKey("payStr")) {
                this.mPayStr = bundle.getString("payStr");
            } else {
                this.mPayStr = "";
            }
            if(bundle.containsKey("internetSpeed")){
                // Read as an int and widened to float, so playRequest's cast back to int gives
                // back the same value.
                this.mInternetSpeed = bundle.getInt("internetSpeed");
            }else{
                this.mInternetSpeed = -1;
            }
            if (bundle.containsKey("archived")) {
                this.mArchived = bundle.getBoolean("archived");
            } else {
                this.mArchived = true;
            }
            // Missing statistics periods and view sizes fall back to 0.
            this.mFPSPeriod = bundle.getInt("fpsPeriod");
            this.mBandWidthPeriod = bundle.getInt("bandWidthPeriod");
            this.mBandWidthPeak = bundle.getInt("bandWidthPeak");
            this.mDecodeTimePeriod = bundle.getInt("decodeTimePeriod");
            this.mViewResolutionWidth = bundle.getInt("viewResolutionWidth");
            this.mViewResolutionHeight = bundle.getInt("viewResolutionHeight");
            this.mNoInputLimitTime = bundle.getInt("noInputLimitTime");

            if (!TextUtils.isEmpty("") && Constants.CONFIG_IS_COMPATIBLE_IPV6) {
                this.mIsAllowCompatibleIPV6 = bundle.getBoolean("allowCompatibleIpv6", false);
            }
            LogUtils.e("HmcpVideoView", bundle.toString());
            UiMessageSend(StatusCallbackUtil.getCallbackData(1, ""));
            showVideoDialog();
        }
    }

    /**
     * A positive resource ID is applied to the parent view; if the parent is not a View, or there
     * is no parent, the cast or the call throws, and this view gets the plain loading color
     * instead.
     */
    private void setBackground(){
        LogUtils.d("HmcpVideoView","setVerticalBackground setVerticalBackground start");
        if (verticalBackground > 0) {
            try{
                ((View)getParent()).setBackgroundResource(verticalBackground);
                LogUtils.d("HmcpVideoView","setVerticalBackground setBackgroundResource:" + verticalBackground);
            }catch (Exception e){
                LogUtils.d("HmcpVideoView","setVerticalBackground exception:"+e.toString());
                this.setBackgroundColor(Constants.LOADING_BG);
                e.printStackTrace();
            }
        }else{
            LogUtils.d("HmcpVideoView","setVerticalBackground setBackgroundResource default:" + Constants.LOADING_BG);
            this.setBackgroundColor(Constants.LOADING_BG);
        }
    }



    /**
     * Same guard as play(Bundle); archived is always forced to true here, and playInternal then
     * starts the request.
     */
    private void play(ScreenOrientation orientation, int playTime, int priority, int appId, String appName, String cToken
            , String extraId, float internetSpeed, String payStr) {
        if(!TextUtils.isEmpty(mAppName))
            return;
        this.mOrientation = orientation;
        this.mHPlayTime = playTime;
        this.mPriority = priority;
        this.mAppId = appId;
        this.mAppName = appName;
        this.mToken = cToken;
        this.mExtraId = extraId;
        this.mPayStr = payStr;
        this.mInternetSpeed = internetSpeed;
        this.mArchived = true;
        playInternal();
    }

    /**
     * If HmcpManager did not initialize, the listener gets error 100000003 and no field changes;
     * mListener must be non-null on that path. Otherwise any running speed test is stopped, the
     * sequence counter goes up and the caller's stack trace is recorded before the managers are
     * set up.
     */
    private void playInternal() {
        HmcpManager.getInstance();
        if (!HmcpManager.INIT_SUCCESS) {
            mListener.onPlayerError("100000003", getResources().getString(R.string.Error_000003));
            return;
        }
        mHmcpManager = HmcpManager.getInstance();
        if (HmcpManager.IsSpeedTesting){
            //点击播放，测速服务停止
            LogUtils.e("HmcpVideoView", "network speed is testing, to stop");
            mHmcpManager.stopSpeedTesting();
        }
        CountlyUtil.mSEQ++;
        String tString = Log.getStackTraceString(new Throwable());
        tString = StringUtils.replaceSpecialStr(tString);
        CountlyUtil.recordEvent("10012", tString);
        LogUtils.i("HmcpVideoView", "timeframe=====play======sdk current version =====master-4.36.1-801128e0");

        // initManager must run before the mRequestManager check below, and isGetContron is cleared
        // so that a later rePlay treats the session as not yet started.
        initManager();
        resetGetContron();
        CountlyUtil.mExtraId = mExtraId;
        Constants.PLAY_PREPARE = false;
        LogUtils.e("HmcpVideoView", "currentNetType = getCurrentNetType()");
        currentNetType = getCurrentNetType();
        // An unavailable network is only logged; the request is still attempted.
        if(!isNetworkOk){
            LogUtils.i("HmcpVideoView", "===play Network unavailable====");
        }
        HmcpManager.getInstance().stopAdvertDownload();
        // If initManager left no request manager, only an error event is recorded, but the error
        // listener is still installed.
        if (mRequestManager != null)
            playRequest();
        else
            CountlyUtil.recordErrorEvent("playInternal() " + Log.getStackTraceString(new Throwable()));
        setErrorListener();
    }

    @SuppressWarnings("ALL")
    private void playRequest() {
        // The keys match those read by play(Bundle), except that internetSpeed goes out as
        // bitRate: -1 sends mBitRate, and any other value is cast to int, so 2500.9 would become
        // 2500.
        Bundle bundle = new Bundle();
        bundle.putSerializable("orientation", mOrientation);
        bundle.putInt("playTime", mHPlayTime);
        bundle.putInt("priority", mPriority);
        bundle.putInt("appId", mAppId);
        bundle.putString("appName", mAppName);
        bundle.putString("appChannel", mAppChannel);
        bundle.putString("cToken", mToken);
        bundle.putString("extraId", mExtraId);
        bundle.putString("payStr", mPayStr);
        bundle.putInt("bitRate", mInternetSpeed==-1?mBitRate:(int)mInternetSpeed);
        bundle.putBoolean("archived", mArchived);
        bundle.putString("protoData", mProtoData);

        bundle.putInt("noInputLimitTime", mNoInputLimitTime);
        bundle.putBoolean("allowCompatibleIpv6", mIsAllowCompatibleIPV6);
        bundle.putInt("viewResolutionWidth", mViewResolutionWidth);
        bundle.putInt("viewResolutionHeight", mViewResolutionHeight);

        // The resolution ID is taken from CountlyUtil at request time, so a resolution chosen
        // there earlier carries into this session.
        currenteResolutionID = CountlyUtil.mResolutionID;
        mRequestManager.setResolutionID(currenteResolutionID);
        mRequestManager.setUserInfo(mUserInfo);
        mRequestManager.setConfigInfo(mConfigInfo);
        mRequestManager.requestData(bundle);
    }

    private void resetGetContron() {
        this.isGetContron = false;
    }

    /**
     * onError resets the player, drops the input socket and schedules a token refresh with 2000,
     * and returning true marks the error as handled; onErrorMsg returns false and takes no action.
     */
    protected void setErrorListener() {
        this.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                LogUtils.i("HmcpVideoView", "=====play======onError=====");
                resetState();
                disconnectInput();
                refreshStoken(2000, "MediaPlayer onError");
                return true;
            }

            @Override
            public boolean onErrorMsg(IMediaPlayer mp, int what, int extra, String msg) {
                return false;
            }
        });
    }

    @Override
    protected void rePlay() {
        LogUtils.e("HmcpVideoView", "===rePlay ====");
        //如果此时上一次正在走211
        if (mRequestManager != null && mRequestManager.isGetCloudServiceRequestV2Requesting()) {
            LogUtils.d("HmcpVideoView", "replay cancel because last 211 not response");
            return;
        }
        if (getCurrentNetType() < 0) {
            object = new JSONObject();
            try {
                object.put("errorCode", "100099011");
                object.put("errorMessage", getResources().getString(R.string.privilin_hmcp_net_error));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UiMessageSend(StatusCallbackUtil.getCallbackData(29, object.toString()));
            return;
        }
        if (TextUtils.isEmpty(mAppName)) {
            LogUtils.e("HmcpVideoView", "===rePlay mAppName==null ==");
            return;
        }
        if (mWebSocketManager != null) {
            LogUtils.e("HmcpVideoView", "===rePlay mWebSocketManager====" + mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS) +
                    ":" + mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE)+ ":" +
                    mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_INSTANCE_WS_SERVER));
            resetState();
            mPlayerState = 0;
            isNeedShowSwitchSuccess = false;
            disconnectInput();
            //重连时不需要restart 游戏
            if (mRequestManager != null) {
                // After a successful start only the cloud service is asked again with (0, 1), and
                // the access channel is reconnected only if it is down; before that, the whole
                // service request is made again.
                if (isGetContron) {
                    // play success
                    mRequestManager.getCloudService(0, 1);
                    if (!mWebSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS))
                        mRequestManager.connect2Access(1);
                } else {
                    // 播放失败情形
                    mRequestManager.getReCloudServiceRequestV2();
                }
            }
        }
    }

    protected int mFPSPeriod;
    protected int mBandWidthPeriod;
    protected int mBandWidthPeak;
    protected int mDecodeTimePeriod;

    //resfresh stoken
    protected void refreshStoken(int timeOutSecs, String rootCause) {
        LogUtils.i("HmcpVideoView", "===start refresh stoken====");

        if (isBackgrond || (mRequestManager != null && mRequestManager.isStopPlay)) {
            return;
        }
        if (isGameStart) {
            stopPlay();
        }
        if (mPlayerState == 5 ||
                curConnectState == 5) {
            LogUtils.e("HmcpVideoView", "===game over no refresh ====");
            cleanTimer();
            return;
        }

        if (mRefreshStokenCount >= 5) {
            String errorCode = "100099010";
            if (mRequestManager != null && !TextUtils.isEmpty(mRequestManager.getCloudId())) {
                errorCode = errorCode + "-" + mRequestManager.getCloudId();
            }
            object = new JSONObject();
            try {
                object.put("errorCode", errorCode);
                object.put("status", 23);
                object.put("errorMessage", getResources().getString(R.string.privilin_hmcp_net_timeout));
                object.put("rootCause", mResfreshStokenReasons);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            release(object.toString());
            UiMessageSend(StatusCallbackUtil.getCallbackData(23, object.toString()));
            mPlayerState = 4;
            return;
        } else {
            mResfreshStokenReasons = mResfreshStokenReasons + "(" + mRefreshStokenCount + ":" + rootCause + ")";
            mRefreshStokenCount++;
        }
        setSupportLiving(-1);
        startTimer(timeOutSecs, timeOutSecs, 0, rootCause);
    }

    /**
     * Cancels both pending tasks, the token refresh and the access reconnect, so neither can fire
     * afterwards.
     */
    protected void cancelRefreshStokenTask() {
        LogUtils.i("HmcpVideoView", "===cancelRefreshStokenTask====");
        cancelTimer(mRefreshStokenTask);
        cancelTimer(mReconnectAccess);

    }


    @Override
    public void onClick(View view) {
        LogUtils.i("HmcpVideoView", "onClick");
        if (view.getId() == R.id.btnRetry) {
            mHmcpHandler.sendEmptyMessage(4);
        }
    }

    /**
     * 信令通道断线重连
     */
    protected void reconnectAccess(String rootCause) {
        LogUtils.e("HmcpVideoView", "===reconnectAccess ====");
        startTimer(2000L, 2000L, 1, rootCause);
    }

    /**
     * Either the cloud-service state or the connection state must be 3, and the player state must
     * also be 3; otherwise sendSceneCredError is called and nothing is switched.
     */
    public void onSwitchResolution(String resolutionId) {
        recordLifeCycleEvent("onSwitchResolution_resId");
        if (curCloudServiceState != 3
                && curConnectState != 3) {
            // 分支1：场景凭证出错
            sendSceneCredError();
            LogUtils.i("HmcpVideoView", "onSwitchResolution ConnectState not playing");
            return;
        }
        if (mPlayerState != 3) {
            sendSceneCredError();
            LogUtils.i("HmcpVideoView", "onSwitchResolution playState not playing");
            return;
        }
        switchResolutionId(resolutionId, true);
    }

    /**
     * A null list keeps the current mResolutionList, so only the chosen ID changes.
     */
    protected void switchResolutionId(String resolutionId, boolean switchResolution) {
        setResolutionList(null, resolutionId, switchResolution);
    }

    /**
     * A null or empty list leaves the stored list as it was. The "resolutionList" entry only
     * records whether a list was passed, so an empty list still reports true, and the result goes
     * out as status 20.
     */
    protected void setResolutionList(List<ResolutionInfo> resolutionList,
                                     String defaultID, boolean switchResolution) {
        if (resolutionList != null && resolutionList.size() > 0) {
            mResolutionList = resolutionList;
        }
        mSetResolution = getResolution(mResolutionList, null, defaultID);
        JSONObject obj = new JSONObject();
        try {
            obj.put("switchResolution", switchResolution);
            obj.put("defaultChoiceId", defaultID);
            obj.put("resolutionList", resolutionList != null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UiMessageSend(StatusCallbackUtil.getCallbackData(20, obj.toString()));
    }

    /**
     * Only the instance connection is closed; the access channel stays up, which lets rePlay check
     * it on its own.
     */
    protected void disconnectInput() {
        if (mWebSocketManager != null) {
            mWebSocketManager.disconnect2Instance();
        }
    }


    @Override
    public void onExitGame() {
        recordLifeCycleEvent("onExitGame");
        if (mListener != null) {
            com.privilin.hmcp.beans.Message message = new com.privilin.hmcp.beans.Message();
            message.type = 4;
            MessagePayload messagePayload = new MessagePayload();
            messagePayload.code = 100;
            messagePayload.uid = mUid;
            messagePayload.description = "Exit Privilin cloud";
            message.payload = messagePayload.toString();
            mListener.onMessage(message);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mOrientation == ScreenOrientation.PORTRAIT && !TextUtils.isEmpty(screenResolution)) {
            LogUtils.i("HmcpVideoView", "setMeasuredDimension : " + screenResolution);
            //根据高度适配宽度
            int mHeight = getMeasuredHeight();
            int mWidth = getMeasuredWidth();
            int sWidth = 0;//宽度
            //没有流信息值
            if (streamWidth == 0 || streamHeight == 0) {
                int mWidthTemp = mHeight * mHeight / mWidth;
                //适配后的宽度(最大为mWidth)
                sWidth = Math.min(mWidthTemp, mWidth);
            } else {
                int mWidthTemp = mHeight * streamHeight / streamWidth;
                //适配后的宽度(最大为mWidth)
                sWidth = Math.min(mWidthTemp, mWidth);
            }
            setMeasuredDimension(sWidth, mHeight);
        }
    }



    /**
     * mAppName is cleared first so that a later play call is accepted. Access reconnects are
     * blocked before playback stops, and quitManager runs last, after stopPlay.
     */
    private void stop() {
        LogUtils.i("HmcpVideoView", "timeframe====stop======");
        mAppName = null;
        CountlyUtil.recordEvent("12053", "0 ; " + currentStatusInfo());
        recordStopGameError("", 1);
        if (mRequestManager != null) {
            //停止游戏后，211不可以再次进行连接
            mRequestManager.isAllowConnect2Access(false);
        }
        if (null != mFileDownloadUtil) {
            mFileDownloadUtil.stopSpeedTest = true;
        }
        unregisterReceiver();
        stopPlay();
        quitManager();
        if (mHandler != null) {
            mHandler.removeCallbacks(null);
        }
    }

    @NonNull
    private void recordStopGameError(String error, int stopByApp) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.0");
            jsonObject.put("statusCode", cloudPlayInfo.reportStatusCode);
            jsonObject.put("stopByApp", stopByApp);
            jsonObject.put("errorCode", error);
            LogUtils.i("HmcpVideoView", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String eventID = "13053";
        CountlyUtil.recordEvent(eventID, jsonObject.toString());
    }

    /**
     * A negative value in any of the first three arguments cancels the call, while
     * decodeTimePeriod is passed on unchecked; the values are not stored in the period fields.
     */
    public void startStastics(int fpsPeriod, int bandWidthPeriod,
                              int bandWidthPeak, int decodeTimePeriod) {
        if (fpsPeriod < 0 || bandWidthPeriod < 0 || bandWidthPeak < 0) {
            return;
        }
        IjkMediaPlayer.native_startStastics(
                fpsPeriod,
                bandWidthPeriod,
                bandWidthPeak,
                decodeTimePeriod);
    }

    /**
     * Zeroes the stored periods as well as the native statistics, so the values read from the
     * bundle in play(Bundle) are lost.
     */
    public void stopStastics() {
        mFPSPeriod = 0;
        mBandWidthPeriod = 0;
        mBandWidthPeak = 0;
        mDecodeTimePeriod = 0;
        IjkMediaPlayer.native_startStastics(
                0,
                0,
                0,
                0);
    }

    /**
     * Each manager is stopped and then nulled. Later rePlay or refreshStoken calls see a null
     * request manager and skip their request steps until playInternal runs initManager again.
     */
    private void quitManager() {
        LogUtils.i("HmcpVideoView", "====quitManager======");
        //request
        if (mRequestManager != null) {
            LogUtils.i("HmcpVideoView", "====quitHmcpRequestManager==");
            mRequestManager.stopCloudService();
            mRequestManager.clearNetText();
            mRequestManager = null;
        }
        //Message
        if (mMessageManager != null) {
            LogUtils.i("HmcpVideoView", "====quitMessageManager==");
            mMessageManager.stopRetrySendMessage();
            mMessageManager = null;
        }
        //theWebsocket
        if (mWebSocketManager != null) {
            LogUtils.i("HmcpVideoView", "====quitWebSocketManager==");
            mWebSocketManager.disconnect();
            mWebSocketManager = null;
        }
    }

}

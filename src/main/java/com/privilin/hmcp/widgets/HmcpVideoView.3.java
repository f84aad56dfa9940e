/*
 * Manages a cloud-play video view: it tracks network changes, drives the stream through the app
 * lifecycle, loads controller button mappings and keeps a websocket reconnecting.
 * onAttachedToWindow registers a connectivity receiver and onDetachedFromWindow unregisters it. On
 * each broadcast the receiver compares the new network type with the last one, reports
 * Wi-Fi/mobile switches, stops any speed test and marks loss in isNetworkOk. When the network
 * returns, it posts message 0 to a main-thread handler, which replays the stream. The lifecycle
 * methods toggle isBackgrond, sound, the wake lock and the stream, and each one records an
 * analytics event with a status snapshot.
 */
package com.privilin.hmcp.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.business.HmcpRequest;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.IMessage;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.MessageManager;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.NetWorkState;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.utils.ButtonMappingUtil;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.websocket.WebSocketCloseNotification;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the SaaS request listener and click listener for this view; the fields below hold
 * controller-mapping state and connection state shared by the receiver, the handler and the
 * lifecycle methods.
 */
public class HmcpVideoView extends IjkVideoView implements HmcpRequestManager.OnHmcpSaasRequestListener, View.OnClickListener {

    private HmcpManager mHmcpManager;

    public final String GAMEPAD_CONNECTED = "startGamePad:";
    public final String GAMEPAD_DISCONNECTED = "stopGamePad:";
    public final String GAMEPAD_STATUS_CONNECTED = "1";
    public final String GAMEPAD_STATUS_DISCONNECTED = "0";

    protected boolean isGetCloudServiceSuccess;

    /* gameContrl cache cloudDirection*/
    public final String CACHE_EVENT_DPAD_DIRECTION = "dpadDirection";
    public final String CACHE_EVENT_TRACKBALL_LEFT = "trackBallL";
    public final String CACHE_EVENT_TRACKBALL_RIGHT = "trackBallR";
    public final String CACHE_EVENT_TRACKBALL_RIGHT_MOVE = "trackBallRMove";

    public final String GAME_PAD_EVENT_TRACKBALL = "gamePadTrackBallL";
    public final String GAME_PAD_EVENT_TRACKBALR = "gamePadTrackBallR";
    public final String GAME_PAD_EVENT_ABS = "gamePadABS";
    public final String CACHE_EVENT_MORE_POINT_MOVE = "morePointMove";

    public final String CACHE_EVENT_KEYBOARD_DIRECTION = "keyboardDirection";
    public final String KEYBOARD_DOWN_FLAG = "1";
    public final String KEYBOARD_UP_FLAG = "0";


    public String mAppName;
    private FileDownloadUtil mFileDownloadUtil;

    protected ButtonMappings mCurrentButtonMappings;
    protected ButtonMappingUtil buttonMappingUtil;
    protected IMessage mMessageManager;
    protected IWebSocket mWebSocketManager;
    protected String mappingVersion;
    /**
     * Filled only when the mapping JSON carries a version; it is keyed by integer codes, of which
     * 999, 998 and 993 are read into the trackball and direction fields.
     */
    protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
    protected PointCoord mTrackBallL = null;
    protected PointCoord mTrackBallR = null;
    protected PointCoord mTrackBallRZ = new PointCoord();
    protected PointCoord buttonDirection = null;
    protected ConcurrentHashMap<String, String> mapModeEventMap = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, String> downEventMap = new ConcurrentHashMap<>();
    protected ArrayList<Integer> fnList = new ArrayList<>();

    protected boolean mTrackBallRMove = false;
    /**
     * Default speed for the right trackball, replaced by the mapping's sp value whenever that
     * value is non-zero.
     */
    protected float moveSpeed = 0.04f;
    protected boolean gamepadEventDetected = false;
    protected boolean mFnDown = false;

    protected int mAxisStatus = 0;
    protected int mAxisStatusR = 0;
    /**
     * Set to 1 in init and to 4 once a non-empty mapping JSON is loaded; setButtonMappingMode can
     * store any other value.
     */
    protected int mCurrentInputMode;
    protected PointCoord mHatCoord = null;
    protected int pointCode = 0;
    protected float mLastX = 0.0f, mLastY = 0.0f, mLastZ = 0.0f, mLastRZ = 0.0f, mLastHatX = 0.0f, mLastHatY = 0.0f;

    private HashMap<Integer, FPoint> mHistoryPoints;

    /**
     * Set false by the receiver when no network is available and set back to true only by handler
     * message 0; the receiver reads it to decide whether to reconnect.
     */
    public boolean isNetworkOk = true;
    /**
     * This class assigns 0 on restart, 3 on a Wi-Fi/mobile switch and 5 on pause or stop.
     */
    public int curConnectState = 0;
    protected int curCloudServiceState = 0;
    protected int mRefreshStokenCount = 0;

    protected int mWsReconnectCount = 0;
    protected String mResfreshStokenReasons = "";
    protected final int REFRESH_STOKEN_MAX_TIMES = 5;
    protected final int REFRESH_STOKEN_DELAY = 2;

    protected final int SAAS_WS_MAX_TIMES = 5;
    protected final int SAAS_WS_DELAY = 2;

    protected final String KEYBOARD_DOWN = "keyDown";
    protected final String KEYBOARD_UP = "keyUp";

    protected int mCurrentInputDevice = 0;
    public float mInternetSpeed = -1.f;

    private int waitingUsersNum = 0;
    private boolean mIsAhead = false;
    private boolean SASS_SERVER_MAINTENANCE = false;
    /**
     * Starts at -1, so the first connectivity broadcast matches neither switch branch and only
     * records the type; from then on it holds the type from the previous broadcast.
     */
    private int currentNetType = -1;

    private float mSpeed = 0f; //网络速度
    protected int SHOW_MOUSE_TIME = 500;
    protected boolean morePointIsRun = false;
    private int streamWidth = 0;
    private int streamHeight = 0;
    protected float mouseX = -1, mouseY = -1;
    /**
     * onDisconnect post-increments this, so the values 1 through 4 each trigger a reconnect and
     * the value 5 stops retrying: that is four attempts. onConnect resets it to 1.
     */
    private int connectWsServerCount = 1;
    private boolean mIsAllowCompatibleIPV6 = false;
    private boolean isGetContron = false;

    private CcallJava ccallJava;

    /**
     * Static, so all instances share it, and each initManager call replaces its websocket manager
     * with the latest view's one.
     */
    public static CloudPlayInfo cloudPlayInfo = new CloudPlayInfo();

    private ELivingCapabilityStatus mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
    /**
     * onStop sets this true and onStart sets it false; while true, the receiver only refreshes the
     * network type and websocket disconnects are not retried.
     */
    private boolean isBackgrond = false;

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored until mAppName has been set.
            if (TextUtils.isEmpty(mAppName)) {
                LogUtils.d("HmcpVideoView", "networkReceiver appName isEmpty -----");
                return;
            }

            // In the background, none of the switch reporting, replay or speed-test handling runs.
            if (isBackgrond) {
                getCurrentNetType();
                return;
            }

            String action = intent.getAction();
            // Only connectivity-change broadcasts are handled; any other action falls through
            // without effect.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                LogUtils.e("HmcpVideoView", "currentNetType = " + currentNetType);
                if (netInfo != null && netInfo.isAvailable()) {
                    int nowNetType = netInfo.getType();
                    LogUtils.e("HmcpVideoView", "networkReceiver=>TYPE_WIFI== ok ===>" + nowNetType);
                    // A switch is reported only between Wi-Fi and mobile. Other types, such as -1
                    // on the first broadcast, update currentNetType without sending a callback.
                    if (nowNetType == ConnectivityManager.TYPE_WIFI && currentNetType == ConnectivityManager.TYPE_MOBILE) {
                        curConnectState = 3;
                        UiMessageSend(StatusCallbackUtil.getCallbackData(4, ""));
                        CountlyUtil.recordEvent("12018");
                        SendSceneState.networkCuts(mListener, NetWorkState.ISWIFI);
                    } else if (nowNetType == ConnectivityManager.TYPE_MOBILE && currentNetType == ConnectivityManager.TYPE_WIFI) {
                        curConnectState = 3;
                        UiMessageSend(StatusCallbackUtil.getCallbackData(5, getMetaInfoByKey("tips_change_wifi_to_4g")));
                        CountlyUtil.recordEvent("12017");
                        SendSceneState.networkCuts(mListener, NetWorkState.NOTWIFI);
                    }
                    // A loss marked by an earlier broadcast triggers a replay through the handler;
                    // the handler, not this code, sets isNetworkOk back to true.
                    boolean toReplay = !isNetworkOk;
                    if(toReplay) {
                        //网络恢复，重新连接
                        mHmcpHandler.sendEmptyMessage(0);
                    }
                    // Any change of type stops a running speed test, because its results would mix
                    // two networks.
                    if (currentNetType != nowNetType) {
                        //网络切换了，结束测速
                        if (mFileDownloadUtil != null) {
                            mFileDownloadUtil.stopSpeedTest = true;
                        }
                    }
                    // Stored after the comparisons so that the next broadcast is compared against
                    // this one.
                    currentNetType = nowNetType;
                    ConfigUtil.updateNetInfo(getContext());
                } else {
                    LogUtils.e("HmcpVideoView", "networkReceiver=>TYPE_WIFI==not ok");
                    // Cleared before notifyNetworkChanged so that it and the later recovery path
                    // both see the loss.
                    isNetworkOk = false;

                    notifyNetworkChanged();

                    //断网之后 结束测速
                    if (mFileDownloadUtil != null) {
                        mFileDownloadUtil.stopSpeedTest = true;
                    }
                    SendSceneState.networkCuts(mListener, NetWorkState.NO_NETWORK);
                }
            }
        }
    };


    /**
     * The only constructor here; init runs after the superclass has set up the view.
     */
    public HmcpVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Gets the manager singleton, takes the listener from the context when possible, creates the
     * point history and starts in input mode 1.
     */
    private void init(Context context) {
        LogUtils.d("HmcpUIManager", "HmcpVideoView.init");
        mHmcpManager = HmcpManager.getInstance();
        initView(context);
        ccallJava = new CcallJava();
        mCurrentInputMode = 1;
    }

    /**
     * An empty JSON leaves the mode and mappings unchanged. Otherwise the mode becomes 4. Without
     * a version the legacy ButtonMappings object goes through setButtonMapping; with one, the
     * event map supplies the left trackball (999), right trackball (998) and direction (993).
     */
    private void initButtonMappings(String gameJson) {
        if (TextUtils.isEmpty(gameJson)) return;
        mCurrentInputMode = 4;
        this.buttonMappingUtil = new ButtonMappingUtil();
        this.buttonMappingUtil.initButtonMappings(gameJson);
        this.mappingVersion = this.buttonMappingUtil.getVersion();
        if (TextUtils.isEmpty(this.mappingVersion)) {
            setButtonMapping(this.buttonMappingUtil.getButtonMapping());
        } else {
            this.mappingEventMap = this.buttonMappingUtil.getMappingEventMap();
            mTrackBallL = this.mappingEventMap.get(999);
            mTrackBallR = this.mappingEventMap.get(998);
            buttonDirection = this.mappingEventMap.get(993);
            // Zero radii are replaced in place on the map's own objects; for example, rx 0 and ry
            // 0.25 become rx 0.1 and ry 0.25.
            if (mTrackBallL != null) {
                if (mTrackBallL.rx == 0.0f) {
                    LogUtils.d("HmcpVideoView", "init mTrackBallL.rx");
                    mTrackBallL.rx = 0.1f;
                }
                if (mTrackBallL.ry == 0.0f) {
                    LogUtils.d("HmcpVideoView", "init mTrackBallL.ry");
                    mTrackBallL.ry = 0.18f;
                }
            }
            // An sp of 0 disables right-trackball movement; for example, sp 0.06 enables it and
            // sets moveSpeed to 0.06. A missing right trackball leaves both values as they were.
            if (mTrackBallR != null) {
                if (mTrackBallR.sp == 0.0f) {
                    this.mTrackBallRMove = false;
                } else {
                    this.mTrackBallRMove = true;
                    this.moveSpeed = mTrackBallR.sp;
                }
            }
        }
    }

    /**
     * Applies the same trackball defaults as the versioned JSON path. A null argument is ignored
     * entirely, and mCurrentInputMode is not changed here.
     */
    public void setButtonMapping(ButtonMappings buttonMapping) {
        if (buttonMapping != null) {
            this.mCurrentButtonMappings = buttonMapping;
            this.mTrackBallL = this.mCurrentButtonMappings.trackBallL;
            this.mTrackBallR = this.mCurrentButtonMappings.trackBallR;
            this.buttonDirection = this.mCurrentButtonMappings.buttonDirection;
            if (mTrackBallL != null) {
                if (mTrackBallL.rx == 0.0f) {
                    LogUtils.d("HmcpVideoView", "init mTrackBallL.rx");
                    mTrackBallL.rx = 0.1f;
                }
                if (mTrackBallL.ry == 0.0f) {
                    LogUtils.d("HmcpVideoView", "init mTrackBallL.ry");
                    mTrackBallL.ry = 0.18f;
                }
            }
            if (mTrackBallR != null) {
                if (mTrackBallR.sp == 0.0f) {
                    this.mTrackBallRMove = false;
                } else {
                    this.mTrackBallRMove = true;
                    this.moveSpeed = mTrackBallR.sp;
                }
            }
        }
    }

    /**
     * Refuses only when the game has not started and morePointIsRun is set; in every other case
     * any value is stored without a range check.
     */
    public boolean setButtonMappingMode(int buttonMappingMode) {
        if (!isGameStart && morePointIsRun) {
            return false;
        }
        mCurrentInputMode = buttonMappingMode;
        LogUtils.i("setButtonMappingMode", "set button mapping mode: " + mCurrentInputMode + "success");
        return true;
    }

    public int getButtonMappingMode(){
        return mCurrentInputMode;
    }

    /**
     * A context that does not implement HmcpPlayerListener is only logged; setHmcpPlayerListener
     * can supply the listener later.
     */
    private void initView(Context context) {
        if (context instanceof HmcpPlayerListener)
            mListener = (HmcpPlayerListener) context;
        else
            LogUtils.e("HmcpVideoView", "Notice：SDK Need Implement HmcpPlayerListenerD");
        mHistoryPoints = new HashMap<>();
    }

    public void setHmcpPlayerListener(HmcpPlayerListener hmcpPlayerListener) {
        mListener = hmcpPlayerListener;
    }

    /**
     * The websocket manager must be created first because the request and message managers both
     * take it; the cast relies on the field holding the WebSocketManager built just above.
     */
    private void initManager() {
        LogUtils.i("HmcpVideoView", "====initManager====");
        mWebSocketManager = new WebSocketManager(getContext());
        mRequestManager = new HmcpRequest(getContext(), this, mWebSocketManager);
        mMessageManager = new MessageManager(getContext(), mWebSocketManager);
        cloudPlayInfo.setWebSocketManager((WebSocketManager) mWebSocketManager);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.i("HmcpVideoView", "=====onAttachedToWindow===========");
        // Registration follows window attachment, so broadcasts reach the receiver only while the
        // view is on screen.
        registerReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtils.i("HmcpVideoView", "=====onDetachedFromWindow===========");
        unregisterReceiver();
    }

    /**
     * 暂停游戏
     */
    public void pauseGame() {
        // Sends the same status callback as onPause, then sets state 5 and releases the stream,
        // whatever closeStream is.
        recordLifeCycleEvent("pauseGame");
        UiMessageSend(StatusCallbackUtil.getCallbackData(35, ""));
        turnOffSound();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        curConnectState = 5;
        release(true);
    }

    /**
     * 重新开始
     */
    public void restartGame(int time) {
        // Unlike onRestart, this does not check closeStream. It replays only when mPlayerState is
        // 3 or lower, but restores sound and the wake lock in every case.
        recordLifeCycleEvent("restartGame");
        curConnectState = 0;
        if (mRequestManager != null) {
            mRequestManager.setmPlayTime(time);
        }
        // Higher player states are assumed to be still playing, so no replay is started for them.
        if (mPlayerState <= 3) {
            rePlay();
        }
        turnOnSound();
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    /**
     * Builds one line of connection and manager state so that lifecycle analytics show the context
     * of each call.
     */
    protected String currentStatusInfo() {
        return "mCloudId = " + mCloudId
                + "; isBackgrond = " + isBackgrond
                + "; isNetworkOk = " + isNetworkOk
                + "; currentNetType = " + currentNetType
                + "; closeStream = " + closeStream
                + "; mPlayerState = " + mPlayerState
                + "; curConnectState = " + curConnectState
                + "; curCloudServiceState = " + curCloudServiceState
                + "; mRefreshStokenCount = " + mRefreshStokenCount
                + "; mAppName = " + mAppName
                + "; mWebSocketManager = " + mWebSocketManager
                + "; mRequestManager = " + mRequestManager
                + "; mMessageManager = " + mMessageManager
                + "; "
                ;
    }

    /**
     * Every lifecycle entry point logs under the same event code, with the event name first.
     */
    private void recordLifeCycleEvent(String eventName) {
        CountlyUtil.recordEvent("12301", eventName + " ; " + currentStatusInfo());
    }
    /**
     * onRestart(int time)
     * 重新开始推流
     * @param time 游戏时长
     */
    public void onRestart(int time) {
        recordLifeCycleEvent("onRestart");
        // Returns without any effect unless closeStream is true.
        if (!closeStream) {
            return;
        }
        LogUtils.i("HmcpVideoView", "===onRestart ===="+mPlayerState);
        curConnectState = 0;
        if (mRequestManager != null) {
            mRequestManager.setmPlayTime(time);
        }
        if (mPlayerState <= 3) {
            rePlay();
        }
    }

    /**
     * Bound to the main looper, so release, rePlay and view changes run on the UI thread whichever
     * thread posts the message.
     */
    private Handler mHmcpHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //网络恢复后重新连接
                    if ((mPlayerState <= 3 || !isNetworkOk) && !"migu".equals("tv")) {
                        rePlay();
                    }
                    isNetworkOk = true;
                    break;
                case 1:
                    release(true);
                    break;
                case 4:
                    reconnection();
                    break;
                case 7:
                    setVisibility(View.VISIBLE);
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                    break;
                case 8:
                    // The sender must put a Float in msg.obj; any other type fails the cast.
                    setScreenBrightness((Float) msg.obj);
                    break;
                case 222:
                    // The reason release happens only after cloud service was obtained; msg.obj
                    // must be non-null for toString, and the player state is then forced to 4.
                    if (isGetCloudServiceSuccess) {
                        release(msg.obj.toString());
                        mPlayerState = 4;
                    }
                    break;
            }
        }
    };


    /**
     * Ignores the clock-difference callbacks; it only counts reconnects and forwards text
     * messages.
     */
    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler =
            new WebSocketManager.SimpleInstanceConnectionHandler() {
                @Override
                public void onClockDiffChange(long diffTime, int diffUse) {

                }

                @Override
                public void onFirstDiffClockSuccess(long diffTime) {

                }

                @Override
                public void onConnect(boolean reconnect) {
                    // A successful connect resets the retry count, so later disconnects get a
                    // fresh set of attempts.
                    connectWsServerCount = 1;
                    LogUtils.i("HmcpVideoView", "====connectWsServer onConnect====");
                    CountlyUtil.recordEvent("12402");
                }

                @Override
                public void onDisconnect(WebSocketCloseNotification code, String reason, boolean isQuit) {
                    LogUtils.i("HmcpVideoView", "====connectWsServer onDisconnect====");
                    // In the background this returns before the counter is incremented, so those
                    // disconnects do not use up retries.
                    if(isBackgrond) {
                        return;
                    }
                    if(connectWsServerCount++ >= 5) {
                        //如果重连5次之后还没连接上，不在重试连接了
                        return;
                    }

                    CountlyUtil.recordEvent("12403");
                    // Reconnects only while the network is marked up; otherwise it records the
                    // event and relies on the receiver's recovery path.
                    if(isNetworkOk) {
                        CountlyUtil.recordEvent("12404");
                        connectWsServer();
                    }else {
                        CountlyUtil.recordEvent("12305");
                    }
                }

                @Override
                public void onTextMessage(String payload) {
                    // Incoming server text is passed on to onInputMessageWsServer.
                    onInputMessageWsServer(payload);
                }

                @Override
                public void onHeartBeatSuccess() {}
            };


    private long mClockDiffTime = 0;
    private int mClockDiffUse = 0;

    Paint paint = new Paint();

    public void onStart() {
        recordLifeCycleEvent("onStart");
        // Clearing the flag restores full handling in the receiver and the websocket disconnect
        // handler.
        isBackgrond = false;
        CountlyUtil.recordEvent("12040");
    }

    /**
     * onResume
     * 恢复游戏时，需调用此方法
     */
    public void onResume() {
        recordLifeCycleEvent("onResume");
        // Returns without any effect unless closeStream is true; the wake lock is then acquired
        // without the isHeld check that restartGame uses.
        if (!closeStream) {
            return;
        }
        LogUtils.i("HmcpVideoView", "===onResume====");
        turnOnSound();
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    /**
     * onPause
     * 暂停游戏时，需调用此方法
     */
    public void onPause() {
        recordLifeCycleEvent("onPause");
        // Performs pauseGame's callback, sound and wake-lock steps, but keeps the stream and
        // curConnectState as they are.
        if (!closeStream) {
            return;
        }
        LogUtils.i("HmcpVideoView", "===onPause====");
        UiMessageSend(StatusCallbackUtil.getCallbackData(35, ""));
        turnOffSound();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }


    /**
     * onStop
     * 切到后台时调用，释放连接
     */
    public void onStop() {
        recordLifeCycleEvent("onStop");
        // The background flag is set before the closeStream check, so it takes effect even when
        // the method returns early.
        isBackgrond = true;
        CountlyUtil.recordEvent("12041");

        if (!closeStream) {
            return;
        }
        LogUtils.i("HmcpVideoView", "===onStop====");
        // Marks state 5 before the release, then stops the timers through cleanTimer.
        curConnectState = 5;
        release(true);
        cleanTimer();
    }


}

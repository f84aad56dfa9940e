/*
 * Holds the network, connection and input state for a streaming video view built on IjkVideoView.
 * A connectivity BroadcastReceiver tracks Wi‑Fi, mobile and lost-network changes. It reports those
 * changes through UiMessageSend and SendSceneState, and asks mHmcpHandler to replay once the
 * network returns. mHmcpHandler runs on the main looper and turns message codes into view actions
 * such as replay, reconnection, focus, release and brightness. A websocket handler retries a
 * dropped connection a bounded number of times and forwards text payloads to
 * onInputMessageWsServer. isNetworkOk, isBackgrond and currentNetType are shared by all three and
 * decide which path each event takes.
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
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.NetWorkState;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.websocket.WebSocketCloseNotification;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gamepad, keyboard and trackball constants and caches below are state for input handling. The
 * network and websocket fields are read and written by the receiver, the handler and the
 * connection callbacks further down.
 */
public class HmcpVideoView extends IjkVideoView implements HmcpRequestManager.OnHmcpSaasRequestListener, View.OnClickListener {

    //检测是否获得了云服务器地址
    protected boolean isGetCloudServiceSuccess;
    public String mAppName;

    private FileDownloadUtil mFileDownloadUtil;

    public final String GAMEPAD_CONNECTED = "startGamePad:";
    public final String GAMEPAD_DISCONNECTED = "stopGamePad:";
    public final String GAMEPAD_STATUS_CONNECTED = "1";
    public final String GAMEPAD_STATUS_DISCONNECTED = "0";
    public final String CACHE_EVENT_DPAD_DIRECTION = "dpadDirection";
    public final String CACHE_EVENT_TRACKBALL_LEFT = "trackBallL";
    public final String CACHE_EVENT_TRACKBALL_RIGHT = "trackBallR";
    public final String CACHE_EVENT_TRACKBALL_RIGHT_MOVE = "trackBallRMove";
    public final String GAME_PAD_EVENT_TRACKBALL = "gamePadTrackBallL";
    public final String GAME_PAD_EVENT_TRACKBALR = "gamePadTrackBallR";
    public final String GAME_PAD_EVENT_ABS = "gamePadABS";
    public final String CACHE_EVENT_MORE_POINT_MOVE = "morePointMove";
    public final String CACHE_EVENT_KEYBOARD_DIRECTION = "keyboardDirection";
    protected PointCoord mTrackBallL = null;
    protected PointCoord mTrackBallR = null;
    protected PointCoord mTrackBallRZ = new PointCoord();
    protected PointCoord buttonDirection = null;


    protected ConcurrentHashMap<String, String> mapModeEventMap = new  ConcurrentHashMap<>();
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap = new  ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, String> downEventMap = new  ConcurrentHashMap<>();
    protected ArrayList<Integer> fnList = new ArrayList<>();
    protected boolean mTrackBallRMove = false;
    protected float moveSpeed = 0.04f;

    protected boolean gamepadEventDetected = false;

    protected boolean mFnDown = false;

    protected int mAxisStatus = 0;
    protected int mAxisStatusR = 0;
    protected PointCoord mHatCoord = null;
    protected int pointCode = 0;
    protected float mLastX = 0;
    protected float mLastY = 0;
    protected float mLastZ = 0;
    protected float mLastRZ = 0;
    protected float mLastHatX = 0;
    protected float mLastHatY = 0;

    /**
     * Starts true. The receiver sets it to false when no network is available, and handler message
     * 0 sets it back to true.
     */
    public boolean isNetworkOk = true;

    /**
     * The receiver sets this to 3 whenever it sees a switch between Wi‑Fi and mobile data.
     */
    public int curConnectState = 0;
    protected int curCloudServiceState = 0;

    //刷新stoken计数器
    protected int mRefreshStokenCount = 0;
    //websocket重连计数器
    protected int mWsReconnectCount = 0;

    protected String mResfreshStokenReasons = "";

    //刷新stoken最大次数
    protected final int REFRESH_STOKEN_MAX_TIMES = 5;
    //刷新stoken时间间隔
    protected final int REFRESH_STOKEN_DELAY = 2;
    //SaaS websocket重连最大次数
    protected final int SAAS_WS_MAX_TIMES = 5;
    //SaaS websocket重连时间间隔
    protected final int SAAS_WS_DELAY = 2;

    protected final String KEYBOARD_DOWN = "keyDown";
    protected final String KEYBOARD_UP = "keyUp";


    public final String KEYBOARD_DOWN_FLAG = "1";
    public final String KEYBOARD_UP_FLAG = "0";

    protected int mCurrentInputDevice = 0;

    public float mInternetSpeed = -1;


    private int waitingUsersNum = 0;
    private boolean mIsAhead = false;

    private boolean SASS_SERVER_MAINTENANCE = false;

    /**
     * Starts at -1, so the first connectivity broadcast matches neither switch branch and only
     * records the current type.
     */
    private int currentNetType = -1;

    private float mSpeed = 0;

    //鼠标图标隐藏时间
    protected int SHOW_MOUSE_TIME = 500;

    protected boolean morePointIsRun = false;
    private int streamWidth = 0;
    private int streamHeight = 0;

    protected float mouseX = (-1f);
    protected float mouseY = (-1f);
    /**
     * Starts at 1 and is reset to 1 by onConnect. onDisconnect post-increments it to limit
     * reconnection attempts.
     */
    private int connectWsServerCount = 1;
    private boolean mIsAllowCompatibleIPV6 = false;
    private boolean isGetContron = false;

    private ELivingCapabilityStatus mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
    /**
     * While true, the receiver skips its connectivity handling and websocket disconnects trigger
     * no retry.
     */
    private boolean isBackgrond = false;
    public HmcpVideoView(Context context) {
        super(context);
        init(context);
    }

    public HmcpVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /**
     * Does nothing until mAppName is set. In the background it only calls getCurrentNetType;
     * otherwise it handles CONNECTIVITY_ACTION broadcasts.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.isEmpty(mAppName)){
                LogUtils.d("HmcpVideoView", "networkReceiver appName isEmpty -----");
               return;
            }
            if (isBackgrond) {
                getCurrentNetType();
                return;
            }
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                LogUtils.e("HmcpVideoView", "currentNetType = " + currentNetType);
                boolean wifiChanged = false;
                if (netInfo != null && netInfo.isAvailable()) {
                    int type = netInfo.getType();
                    LogUtils.e("HmcpVideoView", "networkReceiver=>TYPE_WIFI== ok ===>" + type);
                    // Example: with currentNetType TYPE_MOBILE and a new TYPE_WIFI network,
                    // callback 4 is sent with an empty message. The opposite switch sends callback
                    // 5 with the "tips_change_wifi_to_4g" meta text.
                    if (type == ConnectivityManager.TYPE_WIFI && currentNetType == ConnectivityManager.TYPE_MOBILE) {
                        curConnectState = 3;

                        UiMessageSend(StatusCallbackUtil.getCallbackData(4, ""));
                        CountlyUtil.recordEvent("12018");
                        SendSceneState.networkCuts(mListener, NetWorkState.ISWIFI);
                    } else if (type == ConnectivityManager.TYPE_MOBILE && currentNetType == ConnectivityManager.TYPE_WIFI) {
                        curConnectState = 3;
                        UiMessageSend(StatusCallbackUtil.getCallbackData(5, getMetaInfoByKey("tips_change_wifi_to_4g")));
                        CountlyUtil.recordEvent("12017");
                        SendSceneState.networkCuts(mListener, NetWorkState.NOTWIFI);
                    }
                    // A prior loss left isNetworkOk false, so the returning network posts message
                    // 0, which lets the handler replay and mark the network healthy again.
                    if (!isNetworkOk) {//需要重新连接
                        wifiChanged = true;
                    }
                    if (wifiChanged) {
                        mHmcpHandler.sendEmptyMessage(0);
                    }
                    // Any change of network type stops a running speed test, since a measurement
                    // taken across two networks would mix them.
                    if ((currentNetType != type) && mFileDownloadUtil != null) {
                        mFileDownloadUtil.stopSpeedTest = true;
                    }
                    // Stored after the comparisons above so that the next broadcast compares
                    // against this type.
                    currentNetType = type;
                    //更新一次网络信息
                    ConfigUtil.updateNetInfo(getContext());

                } else {
                    LogUtils.e("HmcpVideoView", "networkReceiver=>TYPE_WIFI==not ok");
                    // Marking the network down here is what makes the next available-network
                    // broadcast post message 0.
                    isNetworkOk = false;
                    notifyNetworkChanged();
                    if (mFileDownloadUtil != null) {
                        mFileDownloadUtil.stopSpeedTest = true;
                    }
                    SendSceneState.networkCuts(mListener, NetWorkState.NO_NETWORK);
                }
            }
        }
    };


    /**
     * Bound to the main looper, so every case below runs on the UI thread whichever thread posted
     * the message.
     */
    private Handler mHmcpHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://接收网络变化消息
                    // Replays when mPlayerState is 3 or below, or when the network had been marked
                    // down.
                    if ((mPlayerState <= 3 || !isNetworkOk) && !"migu".equals("tv")) {
                        rePlay();
                    }
                    // Set even when no replay ran, so message 0 always clears the lost-network
                    // flag.
                    isNetworkOk = true;
                    break;
                case 4:
                    reconnection();
                    break;
                case 7:
                    setVisibility(VISIBLE);
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                    break;
                case 1://释放
                    release(true);
                    break;
                case 8:
                    // Message 8 must carry a Float in obj, or the cast throws.
                    Float bright = (Float) msg.obj;
                    setScreenBrightness(bright);
                    break;
                // Message 222 needs a non-null obj, whose string is passed to release. It acts
                // only after the cloud service address was obtained, and then sets mPlayerState to
                // 4.
                case 222:
                    if(isGetCloudServiceSuccess) {
                        release(msg.obj.toString());
                        mPlayerState = 4;
                    }

                    break;
            }
        }
    };


    /**
     * Callbacks for the websocket opened by connectWsServer. Only connect, disconnect and text
     * messages change anything here.
     */
    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler = new WebSocketManager.SimpleInstanceConnectionHandler() {

        @Override
        public void onConnect(boolean isReconnect) {
            // A successful connect restores the full retry allowance for later drops.
            connectWsServerCount= 1;
            LogUtils.i("HmcpVideoView", "====connectWsServer onConnect====");
            CountlyUtil.recordEvent("12402");

        }

        @Override
        public void onDisconnect(final WebSocketCloseNotification webSocketCloseNotification, final String reason, final boolean showPrompt) {
            LogUtils.i("HmcpVideoView", "====connectWsServer onDisconnect====");
            // The post-increment compares the old value. Starting from 1, disconnects seen at
            // counts 1, 2, 3 and 4 pass, while the fifth finds 5 < 5 false, so at most four
            // retries follow one connect. In the background the short-circuit leaves the count
            // unchanged.
            if(!isBackgrond&&connectWsServerCount ++ < 5) {
                CountlyUtil.recordEvent("12403");
                // A retry is attempted only while the network is marked healthy; otherwise the
                // attempt is counted and only an event is recorded.
                if(isNetworkOk) {
                    CountlyUtil.recordEvent("12404");
                    connectWsServer();

                }else {

                    CountlyUtil.recordEvent("12305");
                }
            }
        }

        @Override
        public void onTextMessage(String payload) {
            // Every text frame goes straight to onInputMessageWsServer without filtering.
            onInputMessageWsServer(payload);
        }

        // Heartbeat and clock-difference callbacks are empty, so they update no field of this
        // view, including mClockDiffTime and mClockDiffUse.
        @Override
        public void onHeartBeatSuccess() {
        }

        @Override
        public void onFirstDiffClockSuccess(long clockDiffTime) {

        }
        @Override
        public void onClockDiffChange(long clockDiffTime, int clockDiffUse) {

        }
    };


    private long mClockDiffTime = 0;
    private int mClockDiffUse = 0;


    Paint paint = new Paint();


}

/*
 * Holds the state of a cloud-play video view that extends IjkVideoView and also takes
 * request-manager callbacks and view clicks. The view tracks connection and player state, stream
 * and session settings, input modes, and gamepad trackball and mapping-event caches. Three
 * CountDownTimer subclasses do their work only in onFinish, and they act on shared fields of the
 * view. TrackBallTask reads and clears mAxisStatus. RefreshStokenTask and ReconnectAccess read
 * mPlayerState and curConnectState before calling mRequestManager. ReconnectAccess also resets
 * curConnectState and bumps mWsReconnectCount before it reconnects.
 */
package com.privilin.hmcp.widgets;

import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.GamePadId;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.IMessage;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.VideoViewDelayReportManager;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.utils.ButtonMappingUtil;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Combines the inherited video playback with the SaaS request listener callbacks and click
 * handling; the nested timers below need an enclosing instance, because they read and write its
 * fields.
 */
public class HmcpVideoView extends IjkVideoView implements HmcpRequestManager.OnHmcpSaasRequestListener, View.OnClickListener {

    /**
     * Releases the left trackball when the timer runs out while it is still reported as pressed.
     */
    class TrackBallTask extends CountDownTimer {
        /**
         * Passes the total duration and tick interval straight to CountDownTimer; ticks are
         * ignored, so only the total duration matters.
         */
        public TrackBallTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Left empty on purpose, since the release is decided once, at the end of the countdown.
         */
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The release fires only when mAxisStatus equals ACTION_UP_TYPE (2); with 0, 1 or 3
            // the finish does nothing at all.
            if (mAxisStatus == ACTION_UP_TYPE) {
                sendMotionEvent(ACTION_UP_TYPE, mTrackBallL);
                // Records the release with zero coordinates in the mapping-mode cache, so that
                // cache and the sent event agree that the left stick is back at rest.
                cacheModeMapEvent(ACTION_UP_TYPE, 0.0F, 0.0F, mTrackBallL);
                // Resetting to ACTION_DEFAULT_TYPE stops a later finish of another TrackBallTask
                // from sending the same up event a second time.
                mAxisStatus = ACTION_DEFAULT_TYPE;
            }
        }
    }

    /**
     * Mutable float pair; the instances are stored as values in mHistoryPoints, keyed by Integer.
     */
    static class FPoint {
        float x, y;

        public FPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Leaves both coordinates at Java's default of 0.0f.
         */
        public FPoint() {

        }

        /**
         * Two points are equal when both their X and Y coordinates match.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FPoint) {
                FPoint pp = (FPoint) obj;
                // Uses exact float comparison, so (1.0, 2.0) matches (1.0, 2.0) but not (1.0,
                // 2.0000002); 0.0f and -0.0f compare equal, and a NaN coordinate never matches,
                // not even itself.
                return (this.x == pp.x && this.y == pp.y);
            }
            return false;
        }

        @Override
        public String toString() {
            // For example, a point at (1.5, 3) prints as "( x = 1.5 , y = 3.0)".
            return "( x = " + x + " , y = " + y + ")";
        }
    }

    /**
     * When the countdown ends, asks the request manager for the cloud service again, unless the
     * session has already ended.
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
            LogUtils.i(TAG, "===RefreshStokenTask implements Runnable====");
            // Either state field being STATE_GAME_OVER (5) is enough to skip the refresh; the two
            // are checked separately because they are set independently.
            if (mPlayerState == STATE_GAME_OVER || curConnectState == STATE_GAME_OVER) {
                LogUtils.e(TAG, "===game over no refresh ====");
            } else {
                // Without a request manager, neither the UI callback nor the request is sent, so
                // the refresh is silently dropped.
                if (null != mRequestManager) {
                    // The UI is told first, with status callback code 8 and empty data, and only
                    // then is the request made.
                    UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));
                    mRequestManager.getCloudService(0, 1);
                }
            }
        }
    }

    /**
     * When the countdown ends, reconnects to the access service, choosing the operation type from
     * whether the cloud service was already obtained.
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
            // Only mPlayerState can abort the reconnect; returning here also leaves
            // mWsReconnectCount unchanged.
            if (mPlayerState == STATE_GAME_OVER) {
                LogUtils.e(TAG, "===game over no ReconnectAccess ====");
                return;
            }
            LogUtils.e(TAG, "===ReconnectAccess  run====");
            // A curConnectState of STATE_GAME_OVER is kept as it is, but the reconnect below still
            // goes ahead in that case, because only mPlayerState ends the method early.
            if (curConnectState != STATE_GAME_OVER) {
                curConnectState = STATE_DEFAULT;
            }
            // Reconnect with op type 1 once the cloud service was obtained
            int opType = 0;
            if (isGetCloudServiceSuccess) {
                opType = 1;
            }
            // Counted before the null check, so an attempt is counted even when no request manager
            // exists to carry it out.
            mWsReconnectCount++;
            if (null != mRequestManager) {
                mRequestManager.connect2Access(opType);
            }
        }
    }

    /**
     * Action codes are not in event order: down is 1, up is 2 and move is 3, with 0 meaning no
     * pending action; mAxisStatus holds these values.
     */
    public static final int ACTION_DEFAULT_TYPE = 0;
    public static final int ACTION_DOWN_TYPE = 1;
    public static final int ACTION_MOVE_TYPE = 3;
    public static final int ACTION_UP_TYPE = 2;
    public static final String ALLOW_COMPATIBLE_IPV6 = "allowCompatibleIpv6";
    public static final String APP_CHANNEL = "appChannel";
    public static final String APP_ID = "appId";
    public static final String APP_NAME = "appName";
    public static final String ARCHIVED = "archived";
    public static final String BAND_WIDTH_PEAK = "bandWidthPeak";
    public static final String BAND_WIDTH_PERIOD = "bandWidthPeriod";
    public static final String BITE_RATE = "bitRate";
    public static final int BITMAP_NORMAL_COLOR = 3;
    public static final int BITMAP_PURE_BLACK_COLOR = 4;
    public static final int BITMAP_PURE_COLOR = 1;
    public static final int BITMAP_PURE_TRANSPARENCY_COLOR = 2;
    public static final String CID_DATA = "encryption";
    public static final int CLICK_BUTTON_NOINPUT = 6;
    public static final int CLICK_BUTTON_REPLAY = 4;
    public static final String CLIENT_CITY = "clientCity";
    public static final String CLIENT_ISP = "clientISP";
    public static final String CLIENT_PROVINCE = "clientProvince";
    public static final String C_ID = "cid";
    public static final String C_TOKEN = "cToken";
    public static final String DECODE_TIME_PERIOD = "decodeTimePeriod";
    /**
     * Delay in milliseconds, so 5000 is five seconds.
     */
    private static final int DELAY_TIME_TO_REFRESH_STOKEN = 5000;
    public static final String EXTRA_ID = "extraId";
    public static final int FIRST_FRAME_ARRIVAL = 7;
    public static final String FPS_PERIOD = "fpsPeriod";
    public static final int GAMEPAD_MODE_DPAD = 5;
    public static final int GAMEPAD_MODE_MAP = 4;
    public static final int GAMEPAD_MODE_MOUSE = 2;
    public static final int GAMEPAD_MODE_NONE = 1;
    public static final int INPUT_DEVICE_GAMEPAD = 3;
    public static final int INPUT_DEVICE_KEY_MOUSE = 2;
    public static final int INPUT_DEVICE_NONE = 0;
    public static final int INPUT_DEVICE_OPERATION_TYPE_BUTTON = 1;
    public static final int INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_BUTTON = 2;
    public static final int INPUT_DEVICE_OPERATION_TYPE_VIRTUAL_TOUCH = 3;
    public static final int INPUT_DEVICE_REMOTE_CONTROL = 1;
    public static final int INPUT_DEVICE_VIRTUAL_GAMEPAD = 4;
    private static final int INPUT_STATUS_VIRTUAL_GAMEPAD_CONNECTED = 200;
    public static final String INPUT_URL = "inputUrl";
    public static final String INTERNET_SPEED = "internetSpeed";
    private static final boolean IS_RECORD_LIFE_CYCLE_EVENT = true;
    public static final String IS_SHOW_TIME = "isShowTime";
    public static final String JSON_TAG_ERROR_CODE = "errorCode";
    public static final String JSON_TAG_ERROR_MESSAGE = "errorMsg";
    public static final String JSON_TAG_MESSAGE = "msg";
    public static final String JSON_TAG_OPERATION = "operation";
    private static final int KEY_MAP_BACK = 158;
    /**
     * Upper bound of 5, compared against by name; connectWsServerCount is the counter of the same
     * kind held by this view.
     */
    public static final int MAX_CONNECT_WS_SERVER_COUNT = 5;
    /**
     * Multi-point touch phases: 0 ends, 1 moves, 2 clicks and 3 moves and clicks.
     */
    public static final int MORE_POINT_CLICK_TYPE = 2;
    public static final int MORE_POINT_END_TYPE = 0;
    public static final int MORE_POINT_MOVEANDCLICK_TYPE = 3;
    public static final int MORE_POINT_MOVE_TYPE = 1;
    /**
     * Message identifiers 0 to 3 and 8, for replay, stop, game over, token refresh and screen
     * brightness.
     */
    public static final int MSG_HMCP_GAMEOVER = 2;
    public static final int MSG_HMCP_REFRESH_STOKEN = 3;
    public static final int MSG_HMCP_REPLAY = 0;
    public static final int MSG_HMCP_STOP = 1;
    public static final int MSG_SET_SCREEN_BRIGHTNESS = 8;
    public static final String NO_INPUT_LIMIT_TIME = "noInputLimitTime";
    public static final int NO_SELF_TEST_SPEED = -1;
    /**
     * Operation codes sent with status messages; most lie between 1 and 55, while 99, 100, 999 and
     * 1000 sit outside that range, so a switch over them can't assume contiguous values.
     */
    public static final int OPERATION_DEBUG_SWITCH = 100;
    public static final int OPERATION_FORCED_OFFLINE = 22;
    public static final int OPERATION_GAME_ARCHIVING = 32;
    public static final int OPERATION_GAME_CRASH = 18;
    public static final int OPERATION_GAME_OVER = 4;
    public static final int OPERATION_GAME_RESTART = 19;
    public static final int OPERATION_GAME_TIME_COUNT_DOWN = 35;
    public static final int OPERATION_GAME_TIME_HIGHLIGHT = 37;
    public static final int OPERATION_GAME_TIME_UPDATE = 36;
    public static final int OPERATION_GET_CONTRON = 55;
    public static final int OPERATION_HMCP_ERROR = 3;
    public static final int OPERATION_INSTANCE_CRASH = 8;
    public static final int OPERATION_INSTANCE_INITIATING = 10;
    public static final int OPERATION_INTERVAL_TIME = 1;
    public static final int OPERATION_KICKED = 2;
    public static final int OPERATION_LOST_CONTRON = 54;
    public static final int OPERATION_NETWORK_ERROR = 999;
    public static final int OPERATION_NET_TRACE_ROUTE = 45;
    public static final int OPERATION_NO_INPUT_TIMEOUT = 40;
    public static final int OPERATION_OPEN_MORE_SAME_GAME = 21;
    public static final int OPERATION_PAUSED_SAAS_SERVER = 16;
    public static final int OPERATION_PAUSE_SAAS_SERVER = 15;
    public static final int OPERATION_PIN_CODE = 52;
    public static final int OPERATION_QUEUE = 6;
    public static final int OPERATION_QUEUING = 1000;
    public static final int OPERATION_READY_PAUSE_SAAS_SERVER = 14;
    public static final int OPERATION_REFRESH_STOKEN = 11;
    public static final int OPERATION_REFUSE_QUEUE = 7;
    public static final int OPERATION_RESUME_SAAS_SERVER = 13;
    public static final int OPERATION_START_LIVING = 51;
    public static final int OPERATION_STOP_LIVING = 53;
    public static final int OPERATION_STREAM_URL = 5;
    public static final int OPERATION_SWITCHING_RESOLUTION = 12;
    public static final int OPERATION_TOAST_NO_INPUT = 50;
    public static final int OPERATION_TOAST_TIMEOUT = 99;
    public static final int OPERATION_WAITING = 9;
    public static final String ORIENTATION = "orientation";
    public static final String PAY_PROTO_DATA = "protoData";
    public static final String PAY_STR = "payStr";
    public static final String PLAY_TIME = "playTime";
    public static final String PRIORITY = "priority";
    /**
     * Private task identifiers 0 to 2, matching the token-refresh, reconnect and timeout timer
     * fields.
     */
    private static final int RECONNECT_ACCESS = 1;
    private static final int REFRESH_STOKEN_TASK = 0;
    public static final String SCREEN_RESOLUTION = "screenResolution";
    public static final String SCREEN_SHOT_URL = "screenShotUrl";
    /**
     * Connection and player states run from 0 to 5; STATE_GAME_OVER (5) is the value both timers
     * test before acting.
     */
    public static final int STATE_CLOUD_SERVICE_PREPARED = 2;
    public static final int STATE_CONNECT_PREPARED = 1;
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_GAME_OVER = 5;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_SHOW_PROMPT = 4;
    private static final String TAG = "HmcpVideoView";
    public static final int TIMER_RUN = 222;
    private static final int TIME_OUT_TASK = 2;
    public static final String TIPS_MSG = "message";
    public static final String USER_ID = "userid";
    public static final String VERTICAL_BACKGROUND = "verticalBackground";
    public static final String VIEW_RESOLUTION_HEIGHT = "viewResolutionHeight";
    public static final String VIEW_RESOLUTION_WIDTH = "viewResolutionWidth";
    /**
     * Static and shared by every instance, with exactly one GamePadId entry.
     */
    protected static final GamePadId[] __GAME_PAD_LIST = {new GamePadId(8380, 21760)};
    /**
     * Public static and created once, so every view instance reads and writes the same
     * CloudPlayInfo object.
     */
    public static CloudPlayInfo cloudPlayInfo = new CloudPlayInfo();
    protected ButtonMappingUtil buttonMappingUtil;
    private CcallJava ccallJava;
    protected FPoint dpadPoint;
    protected DpadTimer dpadtimer;
    protected String encryption;
    protected boolean isGetCloudServiceSuccess;
    protected boolean isJoypad2Dpad;
    private String mAppChannel;
    private int mAppId;
    public String mAppName;
    private boolean mArchived;
    protected String mAudioUrl;
    protected int mBandWidthPeak;
    protected int mBandWidthPeriod;
    private String mConfigInfo;
    protected ButtonMappings mCurrentButtonMappings;
    protected int mCurrentInputMode;
    protected int mDecodeTimePeriod;
    private String mExtraId;
    protected int mFPSPeriod;
    private FileDownloadUtil mFileDownloadUtil;
    private int mHPlayTime;
    /**
     * Maps an Integer key to the last FPoint seen for it, so FPoint.equals can detect an unchanged
     * position.
     */
    private HashMap<Integer, FPoint> mHistoryPoints;
    private HmcpManager mHmcpManager;
    protected Bitmap mLastCapture;
    protected IMessage mMessageManager;
    private int mNoInputLimitTime;
    private OnContronListener mOnContronListener;
    private OnLivingListener mOnLivingListener;
    private String mPayStr;
    private int mPriority;
    private String mProtoData;
    /**
     * Timer instances for reconnect, token refresh and timeout; each one acts only when its
     * countdown finishes.
     */
    private ReconnectAccess mReconnectAccess;
    private RefreshStokenTask mRefreshStokenTask;
    private TimeOutTask mTimeOutTask;
    protected String mToken;
    protected TrackBallTask mTrackBallTask;
    private String mUid;
    protected UserInfo mUserInfo;
    protected String mVInputUrl;
    protected String mVideoUrl;
    private int mViewResolutionHeight;
    private int mViewResolutionWidth;
    protected IWebSocket mWebSocketManager;
    /**
     * Being a ConcurrentHashMap, it allows access from several threads but rejects null keys and
     * values.
     */
    protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
    protected String mappingVersion;
    protected TrackBallRMoveThread moveThread;
    private String promptMsg;
    public ScreenOrientation screen;
    protected String screenResolution;
    protected String screenUrl;
    private long startPlayTime;
    public VideoViewDelayReportManager videoViewDelayReportManager;
    /**
     * These final instance fields have no initializer here, so Java requires every constructor to
     * assign each one exactly once.
     */
    public final String GAMEPAD_CONNECTED;
    public final String GAMEPAD_DISCONNECTED;
    public final String GAMEPAD_STATUS_CONNECTED;
    public final String GAMEPAD_STATUS_DISCONNECTED;
    public final String CACHE_EVENT_DPAD_DIRECTION;
    public final String CACHE_EVENT_TRACKBALL_LEFT;
    public final String CACHE_EVENT_TRACKBALL_RIGHT;
    public final String CACHE_EVENT_TRACKBALL_RIGHT_MOVE;
    public final String GAME_PAD_EVENT_TRACKBALL;
    public final String GAME_PAD_EVENT_TRACKBALR;
    public final String GAME_PAD_EVENT_ABS;
    public final String CACHE_EVENT_MORE_POINT_MOVE;
    public final String CACHE_EVENT_KEYBOARD_DIRECTION;
    public final String KEYBOARD_DOWN_FLAG;
    public final String KEYBOARD_UP_FLAG;
    protected PointCoord mTrackBallL;
    protected PointCoord mTrackBallR;
    protected PointCoord mTrackBallRZ;
    protected PointCoord buttonDirection;
    /**
     * Mapping-mode caches: mapModeEventMap and downEventMap map strings to strings, while
     * mapFnModeEventMap is keyed by Integer.
     */
    protected ConcurrentHashMap<String, String> mapModeEventMap;
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap;
    protected ConcurrentHashMap<String, String> downEventMap;
    protected ArrayList<Integer> fnList;
    protected boolean mTrackBallRMove;
    protected float moveSpeed;
    protected boolean gamepadEventDetected;
    protected boolean mFnDown;
    /**
     * Holds one of the ACTION_* codes for the left axis; TrackBallTask reads it and resets it to
     * ACTION_DEFAULT_TYPE after sending a release.
     */
    protected int mAxisStatus;
    protected int mAxisStatusR;
    protected PointCoord mHatCoord;
    protected int pointCode;
    protected float mLastX;
    protected float mLastY;
    protected float mLastZ;
    protected float mLastRZ;
    protected float mLastHatX;
    protected float mLastHatY;
    public boolean isNetworkOk;
    /**
     * Takes the STATE_* codes; ReconnectAccess sets it back to STATE_DEFAULT before reconnecting
     * unless it already holds STATE_GAME_OVER.
     */
    public int curConnectState;
    protected int curCloudServiceState;
    /**
     * Retry counters; mWsReconnectCount goes up by one on each ReconnectAccess finish that passes
     * the game-over check.
     */
    protected int mRefreshStokenCount;
    protected int mWsReconnectCount;
    protected String mResfreshStokenReasons;
    /**
     * Final limits for the token-refresh and SaaS WebSocket retries, assigned once per instance.
     */
    protected final int REFRESH_STOKEN_MAX_TIMES;
    protected final int REFRESH_STOKEN_DELAY;
    protected final int SAAS_WS_MAX_TIMES;
    protected final int SAAS_WS_DELAY;
    protected final String KEYBOARD_DOWN;
    protected final String KEYBOARD_UP;
    protected int mCurrentInputDevice;
    public float mInternetSpeed;
    private int waitingUsersNum;
    private boolean mIsAhead;
    private boolean SASS_SERVER_MAINTENANCE;
    private int currentNetType;
    private float mSpeed;
    protected int SHOW_MOUSE_TIME;
    protected boolean morePointIsRun;
    private int streamWidth;
    private int streamHeight;
    protected float mouseX;
    protected float mouseY;
    private int connectWsServerCount;
    private boolean mIsAllowCompatibleIPV6;
    private boolean isGetContron;
    private ELivingCapabilityStatus mLivingCapabilityStatus;
    private boolean isBackgrond;
    private BroadcastReceiver networkReceiver;
    private Handler mHmcpHandler;
    private WebSocketManager.SimpleInstanceConnectionHandler simpleInstanceWsServerConnectionHandler;
    /**
     * Clock-difference values are kept per view instance, separate from the static cloudPlayInfo.
     */
    private long mClockDiffTime;
    private int mClockDiffUse;
    /**
     * Package-private, so only classes in com.privilin.hmcp.widgets can reach it directly.
     */
    Paint paint;
}

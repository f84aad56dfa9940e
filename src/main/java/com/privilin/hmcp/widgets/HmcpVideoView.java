/*
 * Holds the state of a cloud-play video view that extends IjkVideoView and also takes
 * request-manager callbacks and view clicks. The view tracks connection and player state, stream
 * and session settings, input modes, and gamepad trackball and mapping-event caches. Three
 * CountDownTimer subclasses do their work only in onFinish, and they act on shared fields of the
 * view. TrackBallTask reads and clears mAxisStatus. RefreshStokenTask and ReconnectAccess read
 * mPlayerState and curConnectState before calling mRequestManager. ReconnectAccess also resets
 * curConnectState and bumps mWsReconnectCount before it reconnects.
 *
 * Holds the network, connection and input state for a streaming video view built on IjkVideoView.
 * A connectivity BroadcastReceiver tracks Wi‑Fi, mobile and lost-network changes. It reports those
 * changes through UiMessageSend and SendSceneState, and asks mHmcpHandler to replay once the
 * network returns. mHmcpHandler runs on the main looper and turns message codes into view actions
 * such as replay, reconnection, focus, release and brightness. A websocket handler retries a
 * dropped connection a bounded number of times and forwards text payloads to
 * onInputMessageWsServer. isNetworkOk, isBackgrond and currentNetType are shared by all three and
 * decide which path each event takes.
 *
 * Manages a cloud-play video view: it tracks network changes, drives the stream through the app
 * lifecycle, loads controller button mappings and keeps a websocket reconnecting.
 * onAttachedToWindow registers a connectivity receiver and onDetachedFromWindow unregisters it. On
 * each broadcast the receiver compares the new network type with the last one, reports
 * Wi-Fi/mobile switches, stops any speed test and marks loss in isNetworkOk. When the network
 * returns, it posts message 0 to a main-thread handler, which replays the stream. The lifecycle
 * methods toggle isBackgrond, sound, the wake lock and the stream, and each one records an
 * analytics event with a status snapshot.
 *
 * Runs one cloud-play session inside a video view: play(Bundle) or the private play overloads copy
 * the session settings into fields, playInternal checks that HmcpManager initialized, sets up the
 * managers and hands playRequest a Bundle built from those fields for the request manager. A
 * non-empty mAppName marks a session in progress, so both play paths return early while it is set,
 * and stop() clears it. Player errors lead to refreshStoken, which retries on a timer and gives up
 * after five attempts, while rePlay picks a light or a full reconnect from isGetContron. onDestroy
 * calls stop(), which ends with quitManager tearing down and nulling the request, message and
 * WebSocket managers.
 *
 * Lets this video view run a remote play session. requestPrepare lazily builds one socket manager
 * and hands it to the request and message managers, and the living, pin-code and control calls use
 * them. After a play is granted, start2Play pulls video and audio, connects the input socket and,
 * when a screen URL exists, the screen socket. onFirstFrameArrival then resets refresh counters
 * and starts statistics. Socket callbacks update the clock-difference fields, and a lost input
 * link resets state and asks for a token refresh, while showRetryPrompt stops playback,
 * disconnects and reports status 29.
 *
 * Dispatches JSON messages pushed to the video view. handleMessage parses each input into a
 * Message. Server messages (type 2) are routed by the payload's integer operation: they update
 * player and cloud-service state, build a JSON callback string and send it through UiMessageSend.
 * Every other message type is forwarded to the application. The fields below hold the queue count,
 * maintenance flag, play start time, prompt text and listeners that the handler reads or writes,
 * while mPlayerState, object, currentApkType and mListener come from the superclass chain. Any
 * exception thrown while parsing or handling is caught and logged, so a malformed message does not
 * propagate to the caller.
 *
 * Cloud-play video view built on the IJK player view. It takes stream addresses from a play
 * payload, tracks connection and cloud-service state, and turns request-manager callbacks into UI
 * callbacks, scene messages and error prompts. Stream preparation and cloud-service success can
 * arrive in either order: the first records its state in curConnectState or curCloudServiceState,
 * and the second calls syncSpeedVsPlay. When meta infos arrive, a speed test runs that later sets
 * the resolution. Touches go through calculatePoint and sendMotionEvent as normalized "mouse" text
 * over the websocket, with mHistoryPoints holding the last point of each pointer id.
 *
 * Drives one cloud-game play session inside a video view. startPlay initialises the manager and
 * starts play; syncSpeedVsPlay then starts streaming once the connection phase allows it. The
 * speed-test result can end the session when the bit rate is too low. Three countdown timers,
 * created through startTimer, refresh the cloud service, reconnect to the access service, or time
 * out. Key and gamepad input is forwarded to the instance over the web socket. Player state 5 acts
 * as game over for most paths, and curConnectState moves from 1 to 3 when play starts, back to 0
 * on reconnect, and stops both timers' work at 5.
 *
 * Turns gamepad, keyboard, mouse and joystick input on a video view into text messages sent over a
 * WebSocket to a remote instance. Gamepad key-ups in input mode 4 go to mappingProcessKey, which
 * uses the fixed ButtonMappings path (processKey) when mappingVersion is empty and the per-keycode
 * table (processKey2) otherwise. Mapped presses become touch points sent through sendMotionEvent.
 * Active presses are cached in mapModeEventMap and mapFnModeEventMap so they can be released
 * later, for example before a multi-point sequence starts. While morePointIsRun is true, mapped
 * keys and joystick motion are ignored; held Fn keys form combo codes computed as fn*1000+key.
 *
 * Turns gamepad stick and hat motion into remote-control messages, and classifies screen captures.
 * processJoystickInput reads six dead-zone-filtered axes through getCenteredAxis and branches on
 * mCurrentInputMode. Mode 4 maps the sticks and hat onto on-screen touch points through
 * sendMotionEvent. Mode 1 sends raw axis values as gamePad text over mWebSocketManager. Held
 * inputs are recorded in downEventMap and mapModeEventMap so their releases can be sent later, a
 * TrackBallRMoveThread can drag the right-stick point every 80 ms, and a TrackBallTask timer
 * delays the left stick's release.
 *
 * Drives touch input for a cloud-play video view and reacts to connection timing. MorePointThread
 * replays a scripted list of points as motion events on its own thread, and records the held
 * position in mapModeEventMap while a press is active. The CountDownTimer subclasses do their work
 * in onFinish. TrackBallTask releases an idle trackball, TimeOutTask reports a timeout,
 * ReconnectAccess reconnects, and RefreshStokenTask requests the cloud service again. DpadTimer is
 * the exception and uses onTick to walk a simulated D-pad outward. All of them share the outer
 * view's state fields and its request manager.
 */
package com.privilin.hmcp.widgets;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.alibaba.fastjson.JSON;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.CloudPlayInfo;
import com.privilin.hmcp.beans.CommonPayload;
import com.privilin.hmcp.beans.ContronResult;
import com.privilin.hmcp.beans.FrameDelayInfo;
import com.privilin.hmcp.beans.GamePadId;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.MessagePayload;
import com.privilin.hmcp.beans.PauseServicePayload;
import com.privilin.hmcp.beans.PlayStreamPayload;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.PointCoord2;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.StopServicePayload;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.beans.VideoDelayInfo;
import com.privilin.hmcp.business.HmcpRequest;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.IMessage;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.MessageManager;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.business.VideoViewDelayReportManager;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ELivingCapabilityStatus;
import com.privilin.hmcp.enums.MessageType;
import com.privilin.hmcp.enums.NetWorkState;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnGetContronResultListener;
import com.privilin.hmcp.listeners.OnInitCallBackListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnSendMessageListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.utils.ButtonMappingUtil;
import com.privilin.hmcp.utils.CcallJava;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.KeyMapUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.SpeedGather;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.utils.TimeUtil;
import com.privilin.hmcp.utils.TrackBallUtil;
import com.privilin.hmcp.websocket.WebSocketCloseNotification;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;
import tv.privilin.ijk.media.player.IMediaPlayer;
import tv.privilin.ijk.media.player.IjkMediaPlayer;

/**
 * Combines the inherited video playback with the SaaS request listener callbacks and click
 * handling; the nested timers below need an enclosing instance, because they read and write its
 * fields.
 *
 * The gamepad, keyboard and trackball constants and caches below are state for input handling. The
 * network and websocket fields are read and written by the receiver, the handler and the
 * connection callbacks further down.
 *
 * Acts as the SaaS request listener and click listener for this view; the fields below hold
 * controller-mapping state and connection state shared by the receiver, the handler and the
 * lifecycle methods.
 *
 * This Component is core HMCP SDK UI operator.
 *
 * 串流播放View
 *
 * Video view that receives cloud-service messages and turns them into UI callbacks, listener calls
 * and scene reports. It also implements the SaaS request listener and click listener interfaces,
 * and handleMessage below is one of those overrides.
 *
 * The type Hmcp video view.
 */
public class HmcpVideoView extends IjkVideoView implements HmcpRequestManager.OnHmcpSaasRequestListener, View.OnClickListener {


    /**
     * Releases the left trackball when the timer runs out while it is still reported as pressed.
     */
	/**
	 * Only onFinish acts: if the left stick is still in state 2, it sends the up event, caches the
	 * release, and resets the state to 0.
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
    /**
     * The type F point.
     */
    /**
     * Float coordinate pair handed to sendMotionEvent; equals compares both coordinates exactly.
     */
	/**
	 * Normalized touch coordinates passed to sendMotionEvent; equals compares both floats exactly.
	 */
    /**
     * A float coordinate pair passed to sendMotionEvent.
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
    /**
     * Vendor and product ID pairs that isGamePad accepts even when the device has no HID
     * interface.
     */
    protected static final GamePadId[] __GAME_PAD_LIST = {new GamePadId(8380, 21760)};
    /**
     * Public static and created once, so every view instance reads and writes the same
     * CloudPlayInfo object.
     */
    /**
     * Static, so all instances share it, and each initManager call replaces its websocket manager
     * with the latest view's one.
     */
    /**
     * Static, so every instance shares it; recordStopGameError reads its reportStatusCode.
     */
    /**
     * Static, so every instance shares it; requestPrepare points it at the current socket manager
     * and showRetryPrompt resets it.
     */
    /**
     * Static, so it is shared by every instance; playPreparation sets the stream-URL flag and
     * release resets it.
     */
    /**
     * Static, so every instance of the view shares the same play info; getCloudPlayStatusCode
     * reads it.
     */
    /**
     * Static, so one instance is shared by every view. TimeOutTask reads its ping-pong state.
     */
    public static CloudPlayInfo cloudPlayInfo = new CloudPlayInfo();
    protected ButtonMappingUtil buttonMappingUtil;
    private CcallJava ccallJava;
    // 虚拟D-pad模拟按键坐标
    protected FPoint dpadPoint;
    protected DpadTimer dpadtimer;
    protected String encryption;
    //检测是否获得了云服务器地址
    //是否获取连接成功；
    /**
     * Set true by onGetCloudServiceSuccess.
     */
    protected boolean isGetCloudServiceSuccess;
    protected boolean isJoypad2Dpad;
    private String mAppChannel;
    private int mAppId;
    /**
     * Acts as the in-session flag: both play entry points return while it is non-empty, and stop()
     * sets it back to null.
     */
    /**
     * Set only from the package name in a control result; backToGame builds its start-app command
     * from it.
     */
    public String mAppName;
    private boolean mArchived;
    protected String mAudioUrl;
    protected int mBandWidthPeak;
    protected int mBandWidthPeriod;
    private String mConfigInfo;
	/**
	 * Supplies the d-pad touch points that mappingProcessDpad uses when mappingVersion is empty.
	 */
    protected ButtonMappings mCurrentButtonMappings;
    /**
     * Set to 1 in init and to 4 once a non-empty mapping JSON is loaded; setButtonMappingMode can
     * store any other value.
     */
    // 操作输入模式
    /**
     * Value 4 routes gamepad keys in onKeyUp to the mapping path instead of keyboard forwarding.
     */
	/**
	 * Only 4 (touch mapping) and 1 (raw gamepad text) are handled; any other value makes
	 * processJoystickInput do nothing.
	 */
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
    //key->point id; value->point
    private HashMap<Integer, FPoint> mHistoryPoints;
    /**
     * Manager used to supply the resolution list when operation 55 reports the active resolution.
     */
    private HmcpManager mHmcpManager;
    protected Bitmap mLastCapture;
    /**
     * socket消息
     */
    /**
     * Used in forwardMessageToApplication to drop server-sent messages from the resend list.
     */
    protected IMessage mMessageManager;
    private int mNoInputLimitTime;
    /**
     * Receives lost-control and pin-code results. Calls are skipped while it is null, but
     * operation 54 still exits the game.
     */
    private OnContronListener mOnContronListener;
    /*
       直播指令处理
     */
    /**
     * Receives start and stop results for operations 51 and 53 when it is non-null.
     */
    private OnLivingListener mOnLivingListener;
    private String mPayStr;
    private int mPriority;
    private String mProtoData;
    /**
     * Timer instances for reconnect, token refresh and timeout; each one acts only when its
     * countdown finishes.
     */
    /**
     * Each timer field holds at most one live timer of its kind, because startTimer cancels the
     * old one before replacing it.
     */
    private ReconnectAccess mReconnectAccess;
    private RefreshStokenTask mRefreshStokenTask;
    /**
     * The Timer out task.
     */
    private TimeOutTask mTimeOutTask;
    protected String mToken;
    protected TrackBallTask mTrackBallTask;
    /**
     * 用户标识
     */
    private String mUid;
    /**
     * Passed to the request manager in contronPlay just before control is requested.
     */
    protected UserInfo mUserInfo;
    protected String mVInputUrl;
    /**
     * Stream address used as the trace-route target in operation 45. The network diagnosis is
     * skipped while it is empty.
     */
    /**
     * Set from the play payload in playPreparation and URL-encoded there for the event log.
     */
    protected String mVideoUrl;
    private int mViewResolutionHeight;
    private int mViewResolutionWidth;
    /**
     * socket连接
     */
    /**
     * Carries touch events as text; when it is null, sendMotionEvent records an error event and
     * drops the touch.
     */
    /**
     * Channel for every outgoing message; when it is null, sendMessageToInstance reports false.
     */
    protected IWebSocket mWebSocketManager;
    /**
     * Being a ConcurrentHashMap, it allows access from several threads but rejects null keys and
     * values.
     */
    /**
     * Filled only when the mapping JSON carries a version; it is keyed by integer codes, of which
     * 999, 998 and 993 are read into the trackball and direction fields.
     */
    /**
     * Maps a key code, or a combo code fn*1000+key, to its touch point; consulted only by
     * processKey2.
     */
    protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
    protected String mappingVersion;
    protected TrackBallRMoveThread moveThread;
    /**
     * Filled in showRetryPrompt from the given error message, or from the metadata fallback when
     * that message is empty.
     */
    /**
     * Last prompt text built from the server errorMsg and a localized fallback. Several branches
     * overwrite it before it goes into a callback.
     */
    private String promptMsg;
    public ScreenOrientation screen;
    protected String screenResolution;
    /**
     * When empty, connectWsServer records an event and skips the screen socket entirely.
     */
    /**
     * screenUrl, screenResolution and encryption are copied as they are from the play payload.
     */
    protected String screenUrl;
    /**
     * 开始播放时间
     */
    /**
     * Start timestamp in milliseconds. Scene stop and timeout reports send (now - startPlayTime) /
     * 1000 as whole seconds; for example, 95,500 ms elapsed becomes 95.
     */
    /**
     * Base for the seconds-played value sent in the network-off stop scene message.
     */
    private long startPlayTime;
    public VideoViewDelayReportManager videoViewDelayReportManager;

    /**
     * These final instance fields have no initializer here, so Java requires every constructor to
     * assign each one exactly once.
     */
    public final String GAMEPAD_CONNECTED = "startGamePad:";
    public final String GAMEPAD_DISCONNECTED = "stopGamePad:";
    public final String GAMEPAD_STATUS_CONNECTED = "1";
    public final String GAMEPAD_STATUS_DISCONNECTED = "0";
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
    // 轴上一次位置坐标
    protected PointCoord mTrackBallL = null;
    protected PointCoord mTrackBallR = null;
    /**
     * When mTrackBallR is null, the first mapped point pressed claims this slot; keyCode 0 means
     * the slot is free.
     */
    protected PointCoord mTrackBallRZ = new PointCoord();
    protected PointCoord buttonDirection = null;


    /**
     * Mapping-mode caches: mapModeEventMap and downEventMap map strings to strings, while
     * mapFnModeEventMap is keyed by Integer.
     */
    /**
     * Pending releases for active presses. Plain points are keyed by x and y concatenated (x=0.5,
     * y=0.25 gives "0.50.25") and hold a ready-made release message; direction and trackball
     * entries use fixed names.
     */
    /**
     * Concurrent because MorePointThread writes it from its own thread. Under the key
     * "morePointMove" it holds "x,y" while a scripted press is held and loses the key on release.
     */
    protected ConcurrentHashMap<String, String> mapModeEventMap = new  ConcurrentHashMap<>();
    /**
     * Release messages for presses made by the processKey2 path, keyed by key code or combo code.
     */
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap = new  ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, String> downEventMap = new  ConcurrentHashMap<>();
    /**
     * Fn key codes in press order; combos are searched from the newest one back.
     */
    protected ArrayList<Integer> fnList = new ArrayList<>();
	/**
	 * When true, a deflected right stick drags its point continuously through TrackBallRMoveThread
	 * instead of offsetting it from a fixed center.
	 */
    protected boolean mTrackBallRMove = false;
    /**
     * Default speed for the right trackball, replaced by the mapping's sp value whenever that
     * value is non-zero.
     */
	/**
	 * Step scale for TrackBallRMoveThread: each 80 ms tick adds moveSpeed times the stick value to
	 * the point.
	 */
    protected float moveSpeed = 0.04f;

    /**
     * Becomes true once "startGamePad:" has been sent, so onKeyDown keeps retrying that
     * announcement only until a send succeeds.
     */
    /**
     * Becomes true only after a "startGamePad:" message actually went out, so the message is sent
     * at most once but retried while the socket is missing.
     */
    protected boolean gamepadEventDetected = false;

    /**
     * True while an Fn key is held: processKey sets it from buttonFn, and processKey2 keeps it
     * true while fnList is non-empty.
     */
    protected boolean mFnDown = false;

    /**
     * Holds one of the ACTION_* codes for the left axis; TrackBallTask reads it and resets it to
     * ACTION_DEFAULT_TYPE after sending a release.
     */
	/**
	 * Left-stick state: centering acts only when it is 1, then sets it to 2, and TrackBallTask
	 * resets it to 0 after sending the up event.
	 */
    /**
     * TrackBallTask acts only when this equals 2, and resets it to 0 after releasing.
     */
    protected int mAxisStatus = ACTION_DEFAULT_TYPE;
	/**
	 * Right-stick state: 1 after the first deflection, set to 2 when the stick returns to center.
	 */
    protected int mAxisStatusR = ACTION_DEFAULT_TYPE;
	/**
	 * Hat touch point currently held down under the PointCoord mapping, kept so it can be lifted
	 * before another is pressed.
	 */
    protected PointCoord mHatCoord = null;
	/**
	 * Hat key code currently held under the versioned mapping; 0 means none is held.
	 */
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
    /**
     * Set false by the receiver when no network is available and set back to true only by handler
     * message 0; the receiver reads it to decide whether to reconnect.
     */
    /**
     * When false, onResponse skips reconnecting and notifyNetworkChanged shuts playback down.
     */
    /**
     * Updated on every getCurrentNetType call: true only when an active network exists and reports
     * itself available.
     */
    public boolean isNetworkOk = true;

    /**
     * The receiver sets this to 3 whenever it sees a switch between Wi‑Fi and mobile data.
     */
    /**
     * Takes the STATE_* codes; ReconnectAccess sets it back to STATE_DEFAULT before reconnecting
     * unless it already holds STATE_GAME_OVER.
     */
    /**
     * This class assigns 0 on restart, 3 on a Wi-Fi/mobile switch and 5 on pause or stop.
     */
    /**
     * Connection state read by the play-stream branch: playPreparation is only started while this
     * is 0.
     */
    /**
     * ********** key for player start status *************
     */
    /**
     * Connection phase shared with the timers and syncSpeedVsPlay: 1 lets play start and becomes
     * 3; 5 blocks the token refresh, and ReconnectAccess resets every other value to 0.
     */
    /**
     * The value 5 stops reconnect from resetting it and blocks token refresh.
     */
    public int curConnectState = 0;
    //当前连接状态
    /**
     * Becomes 2 when the cloud service is ready before playPreparation and 3 once playPreparation
     * consumes it; resetState puts it back to 0. CloudStateSend reports each change. Its partner
     * curConnectState becomes 1 in playPreparation and 0 in resetState, and neither method
     * overwrites the value 5.
     */
    protected int curCloudServiceState = 0;

    //刷新stoken计数器
    /**
     * Retry counters; mWsReconnectCount goes up by one on each ReconnectAccess finish that passes
     * the game-over check.
     */
    /**
     * Attempts made by refreshStoken; once it reaches 5 the session is released instead of
     * retried.
     */
    /**
     * Reset to 0, with the reasons string cleared, each time a first frame arrives.
     */
    protected int mRefreshStokenCount = 0;
    //websocket重连计数器
    /**
     * A heartbeat success (response code 2) resets it to 0. On disconnect, onResponse keeps
     * reconnecting while it is below 5 and reports an error from then on.
     */
    /**
     * Incremented on every ReconnectAccess firing, even when no request manager is present.
     */
    protected int mWsReconnectCount = 0;

    /**
     * Built up by refreshStoken as "(count:cause)" pairs and sent as rootCause in the final
     * timeout error.
     */
    protected String mResfreshStokenReasons = "";

    //刷新stoken最大次数
    /**
     * Final limits for the token-refresh and SaaS WebSocket retries, assigned once per instance.
     */
    protected final int REFRESH_STOKEN_MAX_TIMES = 5;
    //刷新stoken时间间隔
    protected final int REFRESH_STOKEN_DELAY = 2;
    //SaaS websocket重连最大次数
    protected final int SAAS_WS_MAX_TIMES = 5;
    //SaaS websocket重连时间间隔
    protected final int SAAS_WS_DELAY = 2;

    protected final String KEYBOARD_DOWN = "keyDown";
    protected final String KEYBOARD_UP = "keyUp";

    /**
     * Last input device passed to mListener; sendInputDevice uses it to skip repeated reports.
     */
    protected int mCurrentInputDevice = 0;

    /**
     * A value of -1 means no speed was given, and playRequest then sends mBitRate as the bit rate.
     */
    public float mInternetSpeed = -1;


    //正在排队的人数
    private int waitingUsersNum = 0;
    /**
     * Stored by startPlay(boolean) and, when a request manager exists, handed to it before
     * replaying.
     */
    private boolean mIsAhead = false;

    /**
     * Cleared when the input socket connects; while true, an input disconnect does not reset state
     * or refresh the token.
     */
    /**
     * Set to true when a stopped-service message (operation 16) arrives, whether or not that
     * payload carries data. Nothing in this handler resets it.
     */
    private boolean SASS_SERVER_MAINTENANCE = false;

    /**
     * Starts at -1, so the first connectivity broadcast matches neither switch branch and only
     * records the current type.
     */
    /**
     * Starts at -1, so the first connectivity broadcast matches neither switch branch and only
     * records the type; from then on it holds the type from the previous broadcast.
     */
    /**
     * Reported as currentNetType in the callback for operations 5 and 55.
     */
    private int currentNetType = -1;

    /**
     * Passed to speedTestCompleted once the speed test finishes.
     */
    private float mSpeed = 0;

    //鼠标图标隐藏时间
    protected int SHOW_MOUSE_TIME = 500;

    /**
     * Set true when sendMorePointEvent starts a sequence and stays true until
     * setMorePointIsRun(false) is called.
     */
    protected boolean morePointIsRun = false;
    /**
     * Zero in either dimension means no stream size is known, and onMeasure then uses its fallback
     * formula.
     */
    /**
     * Parsed from a "WxH" resolution string; for example "1280x720" gives width 1280.
     */
    private int streamWidth = 0;
    private int streamHeight = 0;

    protected float mouseX = (-1f);
    protected float mouseY = (-1f);
    /**
     * Starts at 1 and is reset to 1 by onConnect. onDisconnect post-increments it to limit
     * reconnection attempts.
     */
    /**
     * onDisconnect post-increments this, so the values 1 through 4 each trigger a reconnect and
     * the value 5 stops retrying: that is four attempts. onConnect resets it to 1.
     */
    private int connectWsServerCount = 1;
    private boolean mIsAllowCompatibleIPV6 = false;
    /**
     * Cleared at the start of each playInternal; rePlay reads it to choose between resuming the
     * cloud service and requesting it again.
     */
    /**
     * 是否连接串流(控制)
     */
    /**
     * When true, a final access failure is reported through getContronResult instead of a retry
     * prompt.
     */
    private boolean isGetContron = false;

    private ELivingCapabilityStatus mLivingCapabilityStatus = ELivingCapabilityStatus.UNKNOWN;
    /**
     * While true, the receiver skips its connectivity handling and websocket disconnects trigger
     * no retry.
     */
    /**
     * onStop sets this true and onStart sets it false; while true, the receiver only refreshes the
     * network type and websocket disconnects are not retried.
     */
    /**
     * 是否处于后台
     */
    /**
     * While set, no stream-URL timer is started and access disconnects are not retried.
     */
    private boolean isBackgrond = false;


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
                        mHmcpHandler.sendEmptyMessage(MSG_HMCP_REPLAY);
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
    /**
     * Bound to the main looper, so release, rePlay and view changes run on the UI thread whichever
     * thread posts the message.
     */
    private Handler mHmcpHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HMCP_REPLAY://接收网络变化消息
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
                case FIRST_FRAME_ARRIVAL:
                    setVisibility(VISIBLE);
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                    break;
                case MSG_HMCP_STOP://释放
                    release(true);
                    break;
                case MSG_SET_SCREEN_BRIGHTNESS:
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
    /**
     * Ignores the clock-difference callbacks; it only counts reconnects and forwards text
     * messages.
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


    /**
     * Clock-difference values are kept per view instance, separate from the static cloudPlayInfo.
     */
    /**
     * Set on the first clock-difference success and on every later change; mClockDiffUse is only
     * set by a change.
     */
    /**
     * Zero means no clock difference is known, and both latency getters then report nothing (null
     * or 0).
     */
    private long mClockDiffTime = 0;
    private int mClockDiffUse = 0;


    /**
     * Package-private, so only classes in com.privilin.hmcp.widgets can reach it directly.
     */
    Paint paint = new Paint();
    public HmcpVideoView(Context context) {
        super(context);
        init(context);
    }

    public HmcpVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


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
        mHmcpHandler.sendEmptyMessage(FIRST_FRAME_ARRIVAL);

        super.onFirstFrameArrival();
    }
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

        // Whole seconds since startPlayTime, e.g. 95,500 ms elapsed gives 95; 0 if play never started.
        long spendTime = startPlayTime == 0 ? 0 : (System.currentTimeMillis() - startPlayTime) / 1000;
        sendSceneStopMessage(spendTime, getContext().getString(R.string.privilin_hmcp_scene_request_err));
    }

    @Override
    public void handleMessage(String jsonInput) {
        // Null or empty input returns at once, with no log and no analytics event.
        if (TextUtils.isEmpty(jsonInput)) return;
        try {
            // fastjson parse into the Message bean. A parse failure throws and lands in the catch
            // block at the end, so the rest of the message is dropped.
            com.privilin.hmcp.beans.Message message = JSON.parseObject(jsonInput, com.privilin.hmcp.beans.Message.class);

            LogUtils.e("HmcpVideoView", "handleMessage: " + jsonInput);
            //2:服务端的消息
            if (message.type == 2) {
                // For server messages the payload is itself a JSON string. It is parsed once here
                // for the common fields and again below into typed beans as each operation needs
                // them.
                String payloadStr = message.payload;
                com.alibaba.fastjson.JSONObject json = com.alibaba.fastjson.JSONObject.parseObject(payloadStr);
                // Payloads without an operation key are ignored entirely, before any event is
                // recorded.
                if (!json.containsKey("operation")) return;
                Integer operation = json.getInteger("operation");
                String errorCode = json.getString("errorCode");
                String success = json.getString("msg");
                // The msg field is kept as success text and only passed on by operation 55.
                // errorMsg is the server-supplied text offered to chooseMsg alongside a localized
                // fallback.
                String errorMessage = json.getString("errorMsg");

                LogUtils.e("HmcpVideoView", "error code: " + errorCode + "  msg: " + errorMessage);
                // 记录当前为系统消息
                CountlyUtil.recordEvent("12054", "2:" + operation);
                // The Integer operation is unboxed for the switch, and each case reuses the
                // inherited object field for its callback JSON.
                switch (operation) {
                    case 1: {
                        // Reports the waiting scene before the payload is checked, so the scene
                        // report happens even if the queue data is missing.
                        SendSceneState.startWait(getContext(), mListener);
                        //普通等待
                        CommonPayload commonPayload = JSON.parseObject(payloadStr, CommonPayload.class);
                        if (commonPayload != null && commonPayload.data != null) {
                            /******获取等待的人数和预计等待时长******/
                            waitingUsersNum = commonPayload.data.index;
                            String timeStr = commonPayload.data.timeStr;
                            String message1;
                            // With a time estimate, the count is filled through getMetaInfoByKey
                            // and the time through StringUtils.replaceString. Without one, a
                            // count-only prompt is used.
                            if (!TextUtils.isEmpty(timeStr)) {
                                message1 = chooseMsg(errorMessage, getMetaInfoByKey("prompt_wait_man_time", String.valueOf(waitingUsersNum)));
                                message1 = StringUtils.replaceString(message1, timeStr);
                            } else {
                                message1 = chooseMsg(errorMessage, getMetaInfoByKey("prompt_wait_message", String.valueOf(waitingUsersNum)));
                            }
                            // Sets player state 4 and clears the timer before the queue callback,
                            // as the other waiting and error branches do.
                            mPlayerState = 4;
                            cleanTimer();
                            object = new JSONObject();
                            object.put("message", message1);
                            // queues is added in both branches, so the key is always present: a
                            // JSON-encoded string when the server sent queues, an empty list
                            // object otherwise.
                            if (commonPayload.data.queues != null) {
                                object.putOpt("queues", JSON.toJSONString(commonPayload.data.queues));
                            } else {
                                object.putOpt("queues", new ArrayList<>());
                            }
                            // Sends callback 13 with the message and queues. Nothing is sent when
                            // the payload or its data is missing.
                            UiMessageSend(StatusCallbackUtil.getCallbackData(13, object.toString()));
                        }
                        break;
                    }
                    case 2://错误码将错误信息返回
                        // Marks the cloud service as not acquired, so this error path leaves the
                        // view unconnected.
                        mPlayerState = 4;
                        isGetCloudServiceSuccess = false;
                        object = new JSONObject();
                        object.put("status", 11);
                        object.put("errorCode", errorCode);
                        object.put("errorMessage", errorMessage);
                        //关闭页面
                        release(object.toString());
                        UiMessageSend(StatusCallbackUtil.getCallbackData(11, object.toString()));
                        resetState();
                        sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, getContext().getString(R.string.privilin_hmcp_scene_no_operation));
                        break;
                    case 22://游戏被踢
                        // Forced-offline path: state 5, with the prompt chosen from errorMsg or
                        // the tips_forced_offline_action text.
                        mPlayerState = 5;
                        promptMsg = chooseMsg(errorMessage, getMetaInfoByKey("tips_forced_offline_action"));
                        object = new JSONObject();
                        object.put("errorMessage", promptMsg);
                        object.put("status", 24);
                        object.put("errorCode", errorCode);
                        //关闭页面
                        release(object.toString());
                        UiMessageSend(StatusCallbackUtil.getCallbackData(24, object.toString()));
                        sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, getContext().getString(R.string.privilin_hmcp_scene_token_expire));
                        break;
                    case 5://播放视频
                    // Operations 5 and 55 share this body. Only 55 also records a result, updates
                    // cloud state and refreshes the resolution list.
                    case 55:
                        mPlayerState = 0;
                        // Timestamp of the stream URL arrival, written to a shared static in
                        // TimeUtil.
                        TimeUtil.StreamUrl = System.currentTimeMillis();
                        cleanTimer();
                        object = new JSONObject();
                        object.put("currentNetType", currentNetType);
                        object.put("currentApkType", currentApkType);
                        PlayStreamPayload playStreamPayload = JSON.parseObject(payloadStr, PlayStreamPayload.class);
                        if (operation == 55) {
                            boolean status = false;
                            // code 0 counts as success. Any other value records event 13314 with
                            // the error code instead of 13313.
                            if (json.getInteger("code") == 0) {
                                status = true;
                            }
                            if (status) {
                                CountlyUtil.recordEvent("13313");
                            } else {
                                CountlyUtil.recordEvent("13314", errorCode);
                            }
                            // Passes the control result and the server msg text to
                            // getContronResult before the cloud state is set to 2.
                            getContronResult(status, success);
                            curCloudServiceState = 2;
                            CloudStateSend(2);
                            // The resolution list is only refreshed when the payload names its
                            // current resolution. The id selects it, with false as the third
                            // argument.
                            if (null != playStreamPayload.data && playStreamPayload.data.resolutionInfo != null) {
                                setResolutionList(mHmcpManager.getResolutionDatas(), playStreamPayload.data.resolutionInfo.id, false);
                            }
                        }
                        // First-frame handling runs only while currentApkType is 1. Switching it
                        // to 2 means later play-stream messages skip sound/video enabling and the
                        // 102 callback until something resets the type.
                        if (currentApkType == 1) {
                            turnOnSound();
                            turnOnVideo();
                            currentApkType = 2;
                            CountlyUtil.recordEvent("12045");
                            SendSceneState.firstFrameArrival(getContext(), mListener);
                            UiMessageSend(StatusCallbackUtil.getCallbackData(102, ""));
                        }
                        // Playback preparation with the payload data starts only when parsing
                        // succeeded and curConnectState is 0.
                        if (playStreamPayload != null && playStreamPayload.data != null && curConnectState == 0) {
                            playPreparation(2, playStreamPayload.data);
                        }
                        // Callback 14 always fires for 5/55. It carries the network type and the
                        // apk type as they stand after the first-frame step above.
                        UiMessageSend(StatusCallbackUtil.getCallbackData(14, object.toString()));
                        break;
                    case 3://云实例出现问题
                        LogUtils.d("HmcpVideoView", "==OPERATION_HMCP_ERROR===");
                        // Operations 3 and 32 both show the retry prompt keyed prompt_hmcp_error
                        // and send the same instance-error stop scene.
                        showRetryPrompt("prompt_hmcp_error", errorCode, errorMessage);
                        sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, getContext().getString(R.string.privilin_hmcp_scene_instance_err));
                        break;
                    case 18://游戏闪退
                        LogUtils.d("HmcpVideoView", "==OPERATION_GAME_CRASH===");
                        // Operations 18 and 19 do the same thing: log, then report a game-restart
                        // scene, with no state change.
                        sendSceneGameRestart();
                        break;
                    case 19://游戏发生重启
                        LogUtils.d("HmcpVideoView", "==OPERATION_GAME_RESTART===");
                        sendSceneGameRestart();
                        break;
                    case 32://游戏正在存档
                        LogUtils.d("HmcpVideoView", "==OPERATION_GAME_ARCHIVING===");
                        showRetryPrompt("prompt_hmcp_error", errorCode, errorMessage);
                        sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, getContext().getString(R.string.privilin_hmcp_scene_instance_err));
                        break;
                    // Operations 12, 100 and 13 only log. Player state and callbacks are
                    // untouched.
                    case 12:
                        LogUtils.e("HmcpVideoView", "timeframe===================OPERATION_SWITCHING_RESOLUTION===============");
                        break;
                    case 100:
                        LogUtils.e("HmcpVideoView", "===================OPERATION_DEBUG_SWITCH===============");
                        break;
                    case 9:
                        // Operations 9, 10 and 11 all report the waiting scene and clear
                        // mCurResolution. Only 9 and 11 change the player state and notify the UI,
                        // with callbacks 16 and 8.
                        mPlayerState = 4;
                        promptMsg = chooseMsg(errorMessage, getMetaInfoByKey("toast_instance_apply"));
                        UiMessageSend(StatusCallbackUtil.getCallbackData(16, promptMsg));
                        sendSceneChangedMessage(getContext().getString(R.string.privilin_hmcp_scene_wait), null);
                        mCurResolution = null;
                        break;
                    case 10:
                        LogUtils.d("HmcpVideoView", "timeframe--OPERATION_INSTANCE_INITIATING---10");
                        sendSceneChangedMessage(getContext().getString(R.string.privilin_hmcp_scene_wait), null);
                        mCurResolution = null;
                        break;
                    case 11:
                        mPlayerState = 0;
                        UiMessageSend(StatusCallbackUtil.getCallbackData(8, ""));
                        sendSceneChangedMessage(getContext().getString(R.string.privilin_hmcp_scene_wait), null);
                        mCurResolution = null;
                        break;
                    case 8:
                        // Sets the cloud service state to 2, cancels the stoken refresh task and
                        // stops playback, without any UI callback.
                        curCloudServiceState = 2;
                        CloudStateSend(2);
                        cancelRefreshStokenTask();
                        stopPlay();
                        break;

                    case 40: {
                        // data.ahead is used twice: as the raw noInputRemainingTime value and
                        // substituted into the toast_reminder_no_input text.
                        PlayStreamPayload noInputTimeOutPayLoad = com.alibaba.fastjson.JSONObject.parseObject(payloadStr, PlayStreamPayload.class);
                        PlayStreamPayloadData noInputTimeOut = noInputTimeOutPayLoad.data;
                        object = new JSONObject();
                        if (noInputTimeOut != null) {
                            object.put("noInputRemainingTime", noInputTimeOut.ahead);
                            String message1 = getMetaInfoByKey("toast_reminder_no_input");
                            message1 = StringUtils.replaceString(message1, "" + noInputTimeOut.ahead);
                            object.put("message", message1);
                        }
                        // Callback 36 is sent after the optional fill-in, using the current
                        // contents of the object field.
                        UiMessageSend(StatusCallbackUtil.getCallbackData(36, object.toString()));
                        break;
                    }
                    case 45: {
                        // Network diagnosis needs a known stream URL, so nothing runs while
                        // mVideoUrl is empty.
                        if (TextUtils.isEmpty(mVideoUrl)) {
                            break;
                        }
                        PlayStreamPayload traceRoutePayload = JSON.parseObject(payloadStr, PlayStreamPayload.class);
                        PlayStreamPayloadData traceRouteData = traceRoutePayload.data;
                        int traceTimes = 0;
                        String host = "";
                        int pingTimes = 0;
                        int pingSize = 0;
                        // Without payload data the ping targets an empty host with zero counts and
                        // the trace route uses zero times.
                        if (traceRouteData != null) {
                            traceTimes = traceRouteData.traceTimes;
                            host = traceRouteData.host;
                            pingTimes = traceRouteData.pingTimes;
                            pingSize = traceRouteData.pingSize;
                        }
                        // Ping and trace route are both started on the HmcpManager singleton with
                        // null listeners, so their results are not handled in this method.
                        HmcpManager.getInstance().doNetPing(host, pingTimes, pingSize, null);
                        HmcpManager.getInstance().doTraceRoute(mAppContext, mVideoUrl, traceTimes, null);
                        break;
                    }
                    case 7://排队人数过多
                        mPlayerState = 4;
                        // Queue-full path: marks the service as not acquired and clears the timer
                        // before building callback 10.
                        isGetCloudServiceSuccess = false;
                        cleanTimer();
                        CommonPayload payload = JSON.parseObject(payloadStr, CommonPayload.class);
                        String message2 = chooseMsg(errorMessage, getMetaInfoByKey("toast_wait_tooMany"));
                        object = new JSONObject();
                        object.put("message", message2);
                        // Same queues rule as operation 1: a JSON string when present, otherwise
                        // an empty list.
                        if (payload.data != null && payload.data.queues != null) {
                            object.putOpt("queues", JSON.toJSONString(payload.data.queues));
                        } else {
                            object.putOpt("queues", new ArrayList<>());
                        }
                        UiMessageSend(StatusCallbackUtil.getCallbackData(10, object.toString()));
                        //请求断开连接，取消排队；
                        disconnectWebSocket();
                        break;
                    case 6://已经进入选择等待
                        // Reports the needs-wait scene first, then resets state to 0 and clears
                        // the service flag and timer.
                        SendSceneState.needWait(getContext(), mListener);
                        mPlayerState = 0;
                        isGetCloudServiceSuccess = false;
                        cleanTimer();
                        CommonPayload waitChoosePayload = JSON.parseObject(payloadStr, CommonPayload.class);
                        if (null != waitChoosePayload && waitChoosePayload.data != null) {
                            // The queue position from data.index fills the toast_wait_choose
                            // prompt. The server errorMsg is not used here.
                            String resultMsg = getMetaInfoByKey("toast_wait_choose", waitChoosePayload.data.index + "");
                            object = new JSONObject();
                            object.put("message", resultMsg);
                            if (null != waitChoosePayload.data && waitChoosePayload.data.queues != null) {
                                object.putOpt("queues", JSON.toJSONString(waitChoosePayload.data.queues));
                            } else {
                                object.putOpt("queues", new ArrayList<>());
                            }
                            UiMessageSend(StatusCallbackUtil.getCallbackData(7, object.toString()));
                            // State moves to 4 only after callback 7 is sent. If the payload has
                            // no data, the state stays 0 and no callback goes out.
                            mPlayerState = 4;
                        }
                        break;
                    case 13:
                        LogUtils.i("HmcpVideoView", "===================OPERATION_RESUME_SAAS_SERVER===============");
                        break;
                    case 14://Sass服务器将要停机
                    {
                        PauseServicePayload pauseServicePayload = JSON.parseObject(payloadStr, PauseServicePayload.class);
                        String timeStr = "";
                        if (null != pauseServicePayload && pauseServicePayload.data != null) {
                            // timeStr stays an empty string when the pause payload or its data is
                            // missing.
                            timeStr = pauseServicePayload.data.timeStr;
                        }
                        object = new JSONObject();
                        // In player state 3 the notice uses toast_saas_ready_to_stop with the time
                        // and leaves the state alone. Otherwise it uses tips_saas_to_stop or
                        // errorMsg and sets state 4. Both send callback 17.
                        if (mPlayerState == 3) {
                            String resultMsg = getMetaInfoByKey("toast_saas_ready_to_stop", timeStr);
                            object.put("errorMessage", resultMsg);
                            UiMessageSend(StatusCallbackUtil.getCallbackData(17, object.toString()));
                        } else {
                            String message4 = getMetaInfoByKey("tips_saas_to_stop");
                            promptMsg = chooseMsg(errorMessage, message4);
                            object.put("errorMessage", promptMsg);
                            UiMessageSend(StatusCallbackUtil.getCallbackData(17, object.toString()));
                            mPlayerState = 4;
                        }
                        // The soon-maintenance scene is reported whichever branch ran.
                        sendSceneMaitMessage(getContext().getString(R.string.privilin_hmcp_scene_soon));
                        break;
                    }
                    case 16://Sass服务器已经停止
                    {
                        SASS_SERVER_MAINTENANCE = true;
                        StopServicePayload stopServicePayload = JSON.parseObject(payloadStr, StopServicePayload.class);
                        if (null != stopServicePayload && null != stopServicePayload.data) {
                            String endTimeText = stopServicePayload.data.endTimeText;
                            String message5 = getMetaInfoByKey("tips_saas_already_stopped");
                            // The end time text is substituted into tips_saas_already_stopped
                            // before chooseMsg picks between it and errorMsg.
                            message5 = StringUtils.replaceString(message5, endTimeText);
                            promptMsg = chooseMsg(errorMessage, message5);
                            mPlayerState = 4;
                            UiMessageSend(StatusCallbackUtil.getCallbackData(19, promptMsg));
                            // Playback stops only when the stop payload carries data. The
                            // start-maintenance scene below is reported either way.
                            stopPlay();
                        }
                        sendSceneMaitMessage(getContext().getString(R.string.privilin_hmcp_scene_start));
                        break;
                    }
                    case 15://Sass服务推出
                    {
                        promptMsg = chooseMsg(errorMessage, getMetaInfoByKey("tips_saas_to_stop"));
                        object = new JSONObject();
                        object.put("errorMessage", promptMsg);
                        // Callback 18 is sent in every player state. State 4 and the
                        // soon-maintenance scene apply only when the state is not 3.
                        UiMessageSend(StatusCallbackUtil.getCallbackData(18, object.toString()));
                        if (mPlayerState != 3) {
                            mPlayerState = 4;
                            sendSceneMaitMessage(getContext().getString(R.string.privilin_hmcp_scene_soon));
                        }
                        break;
                    }
                    case 4: {
                        PlayStreamPayload playStreamGameOver = com.alibaba.fastjson.JSONObject.parseObject(payloadStr, PlayStreamPayload.class);
                        PlayStreamPayloadData gameOverData = playStreamGameOver.data;
                        if (gameOverData != null) {
                            promptMsg = chooseMsg(errorMessage, getMetaInfoByKey("prompt_game_over"));
                            object = new JSONObject();
                            object.put("errorMessage", promptMsg);
                            object.put("finishByServer", gameOverData.finishByServer);
                            object.put("finishTip", gameOverData.finishTip);
                            // Callback 15 is built from the object before status and errorCode are
                            // added, so the UI string lacks those keys that release receives.
                            UiMessageSend(StatusCallbackUtil.getCallbackData(15, object.toString()));
                            // Server-ended sessions release with status 15 and report a time-limit
                            // stop. Otherwise only a timeout scene with elapsed seconds is sent.
                            if (gameOverData.finishByServer) {
                                //时间到
                                mPlayerState = 5;
                                object.put("status", 15);
                                object.put("errorCode", errorCode);
                                //关闭页面
                                release(object.toString());
                                sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, getContext().getString(R.string.privilin_hmcp_scene_time_limit));
                            } else {
                                sendSceneTimeoutMessage((System.currentTimeMillis() - startPlayTime) / 1000);
                            }
                        }
                        break;
                    }
                    case 37://游戏剩余时间更新
                        // Remaining-time updates are passed on as callback 32 only when isShowTime
                        // is set and the payload has data.
                        if (isShowTime) { //是否展示时间 设置游戏剩余时间
                            PlayStreamPayload playingTimePayLoad = JSON.parseObject(payloadStr, PlayStreamPayload.class);
                            PlayStreamPayloadData playingTimeData = playingTimePayLoad.data;
                            if (playingTimeData != null) {
                                object = new JSONObject();
                                object.put("playingTime", playingTimeData.playingTime);
                                UiMessageSend(StatusCallbackUtil.getCallbackData(32, object.toString()));
                            }
                        }
                        break;
                    case 35:
                        PlayStreamPayload countDownPayload = com.alibaba.fastjson.JSONObject.parseObject(payloadStr, PlayStreamPayload.class);
                        PlayStreamPayloadData countDownData = countDownPayload.data;
                        // Countdown values ahead, countDown and formatter are copied unchanged
                        // into callback 30.
                        if (countDownData != null) {
                            object = new JSONObject();
                            object.put("ahead", countDownData.ahead);
                            object.put("countDown", countDownData.countDown);
                            object.put("formatter", countDownData.formatter);
                            UiMessageSend(StatusCallbackUtil.getCallbackData(30, object.toString()));
                        }
                        break;
                    case 36:
                        PlayStreamPayload remindPayload = com.alibaba.fastjson.JSONObject.parseObject(payloadStr, PlayStreamPayload.class);
                        PlayStreamPayloadData remindPayloadData = remindPayload.data;
                        // A reminder with an empty tip sends nothing.
                        if (remindPayloadData != null && !TextUtils.isEmpty(remindPayloadData.tip)) {
                            object = new JSONObject();
                            object.put("tip", remindPayloadData.tip);
                            UiMessageSend(StatusCallbackUtil.getCallbackData(31, object.toString()));
                        }
                        break;
                    case 54://失去游戏控制权
                        // The lost-control event is recorded before the listener is told.
                        // onExitGame then runs even when no listener is set.
                        CountlyUtil.recordEvent("13315");
                        if (null != mOnContronListener) {
                            PlayStreamPayload playStreamControlRightLost = JSON.parseObject(payloadStr, PlayStreamPayload.class);
                            PlayStreamPayloadData controlRightDataLost = playStreamControlRightLost.data;
                            mOnContronListener.contronLost();
                        }
                        //断开链接
                        onExitGame();
                        break;
                    case 51:
                        boolean startLivingSuccess = false;
                        // code 0 means the start request succeeded. The result and errorMsg go to
                        // the living listener, if any, after events 13302 or 13303.
                        if (json.getInteger("code") == 0) {
                            startLivingSuccess = true;
                        }
                        if (startLivingSuccess) {
                            CountlyUtil.recordEvent("13302");
                        } else {
                            CountlyUtil.recordEvent("13303", errorCode);
                        }
                        if (null != mOnLivingListener) {
                            mOnLivingListener.start(startLivingSuccess, errorMessage);
                        }
                        break;
                    case 53:
                        boolean stopLivingSuccess = false;
                        // Same pattern as operation 51 for stopping, with events 13305 or 13306.
                        if (json.getInteger("code") == 0) {
                            stopLivingSuccess = true;
                        }
                        if (stopLivingSuccess) {
                            CountlyUtil.recordEvent("13305");
                        } else {
                            CountlyUtil.recordEvent("13306", errorCode);
                        }
                        if (null != mOnLivingListener) {
                            mOnLivingListener.stop(stopLivingSuccess, errorMessage);
                        }
                        break;
                    case 52:
                        boolean getPinCodeSuccess = false;
                        String masterId = "";
                        String pinCode = "";
                        // On code 0 the master id and pin come from the payload. On failure both
                        // stay empty strings, and the error code is recorded.
                        if (json.getInteger("code") == 0) {
                            getPinCodeSuccess = true;
                            CountlyUtil.recordEvent("13308");
                            PlayStreamPayload playStreamPinCodePayLoad = JSON.parseObject(payloadStr, PlayStreamPayload.class);
                            PlayStreamPayloadData data = playStreamPinCodePayLoad.data;
                            masterId = data.masterId;
                            pinCode = data.pin;
                        } else {
                            CountlyUtil.recordEvent("13309", errorCode);
                        }
                        if (null != mOnContronListener) {
                            mOnContronListener.pinCodeResult(getPinCodeSuccess, masterId, pinCode, errorMessage);
                        }
                        break;
                    case 21:
                        // Duplicate-session path: state 5, release with status 27, callback 27
                        // with the same JSON, then a multi-instance stop scene.
                        mPlayerState = 5;
                        promptMsg = chooseMsg(errorMessage, getMetaInfoByKey("toast_open_same_game"));
                        object = new JSONObject();
                        object.put("errorMessage", promptMsg);
                        object.put("status", 27);
                        object.put("errorCode", errorCode);
                        //关闭页面
                        release(object.toString());
                        UiMessageSend(StatusCallbackUtil.getCallbackData(27, object.toString()));
                        sendSceneStopMessage((System.currentTimeMillis() - startPlayTime) / 1000, getContext().getString(R.string.privilin_hmcp_scene_multi_inst));
                        break;
                }
            } else {
                // 非系统消息转发给应用
                CountlyUtil.recordEvent("12054", "1:" + message);
                // Non-server messages are recorded with "1:" plus the message's string form, then
                // handed to the application unchanged.
                forwardMessageToApplication(message);
            }
        } catch (Exception e) {
            // Any exception from parsing, unboxing or the handlers ends processing of this
            // message, and only its localized text is logged.
            LogUtils.e("HmcpVideoView", e.getLocalizedMessage());
        }
    }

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
                sendMotionEvent(ACTION_MOVE_TYPE, targetPoint);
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
            String eventContent = String.format(Locale.US, "mouse:%d:%.4f,%.4f", eventType, targetPoint.x, targetPoint.y);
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
            message.what = MSG_SET_SCREEN_BRIGHTNESS;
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

    /**
     * Returns false on every path, so the event is never consumed. Outside mode 4, Back, Home and
     * Menu are dropped. Other keys become a "keyUp" code from KeyMapUtil; a result of 0 means no
     * mapping, so the Android key name is sent with type "0" instead. In mode 4, only gamepad
     * buttons are handled, as releases (action 2).
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtils.d("HmcpVideoView", "onKeyUp -----------: " + keyCode);
        if (mCurrentInputMode == 4) {
            if (KeyEvent.isGamepadButton(keyCode)) {
                if (!gamepadEventDetected && sendMessageToInstance("startGamePad:")) {
                    gamepadEventDetected = true;
                }
                LogUtils.e("HmcpVideoView", "onKeyup -----------:KeyEvent.isGamepadButton(keyCode) "+ keyCode);
                mappingProcessKey(event, 2);
            }
            return false;
        }
        if (interceptKey(keyCode)) {
            return false;
        }
        int key = KeyMapUtil.androidKeyCode2PASSKey(keyCode);
        if (key != 0) {
            sendKeyboardEvent("keyUp", key);
        } else {
            sendKeyboardEvent("0", String.valueOf(KeyEvent.keyCodeToString(event.getKeyCode())));
        }
        return false;
    }

    /**
     * Keys listed here are never forwarded to the remote side.
     */
    private boolean interceptKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_MENU;
    }

    protected void processDpadInput(int keycode, int type) {
    }

    /**
     * dPad 定时器
     */
    protected void startDpadTimer(int keycode, PointCoord coord) {
        LogUtils.e("HmcpVideoView", "===startTimer ====");
        if (dpadtimer == null) {
            dpadtimer = new DpadTimer(80, 20, keycode, coord);
            dpadtimer.start();
        }
    }

    /**
     * dPad 定时器清除
     */
    protected void cleanDpadTimer() {
        // Nulling the field lets the next startDpadTimer create a fresh timer.
        if (dpadtimer != null) {
            LogUtils.e("mTimeOutTask", "cleanTimer");
            dpadtimer.cancel();
            dpadtimer = null;
        }
    }

    /**
     * Records analytics event "13001" as "1" for "startGamePad:" and "0" for anything else, even
     * when there is no socket. Returns true once the message is handed to the socket, which does
     * not confirm delivery.
     */
    protected boolean sendMessageToInstance(String msg) {
        if ("startGamePad:".equals(msg))
            CountlyUtil.recordEvent("13001", "1");
        else
            CountlyUtil.recordEvent("13001", "0");
        if (mWebSocketManager != null) {
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, msg);
            return true;
        }
        return false;
    }

    protected void mappingProcessKey(KeyEvent keyEvent, int action) {
        LogUtils.e("HmcpVideoView", "onKeyDown -----------:mappingProcessKey  mappingVersion" + mappingVersion);
        if (TextUtils.isEmpty(mappingVersion))
            processKey(keyEvent, action);
        else
            processKey2(keyEvent, action);
    }

    /**
     * Action 1 is a press and 2 a release. Repeats are ignored. The Fn button only sets mFnDown
     * and returns true. A key with no mapped point returns false.
     */
    public boolean processKey(KeyEvent keyEvent, int action) {
        if (keyEvent.getRepeatCount() != 0 || mCurrentButtonMappings == null) {
            return false;
        }
        PointCoord point = null;
        int keyCode = keyEvent.getKeyCode();
        if (mCurrentButtonMappings.buttonFn == keyCode) {
            if (action == 1)
                mFnDown = true;
            else
                mFnDown = false;
            return true;
        }
        point = getMapPointCoord(keyCode);
        if (point == null)
            return false;
        // With no right trackball, the first press also claims mTrackBallRZ. The release of that
        // same key sends the up at mTrackBallRZ's stored x,y rather than at the mapped point, then
        // returns early. Presses still fall through and send the point.
        if (point != null && mTrackBallR == null) {
            if (action == 1) {
                if (mTrackBallRZ.keyCode == 0) {
                    mTrackBallRZ.oX = point.x;
                    mTrackBallRZ.oY = point.y;
                    mTrackBallRZ.x = point.x;
                    mTrackBallRZ.y = point.y;
                    mTrackBallRZ.keyCode = keyCode;
                }
            } else if (action == 2) {
                if (mTrackBallRZ.keyCode == keyCode) {
                    mTrackBallRZ.keyCode = 0;
                    sendMotionEvent(action, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                    cacheModeMapEvent(action, mTrackBallRZ.x, mTrackBallRZ.y, null);
                    return true;
                }
            }
        }
        // The point is known to be non-null here, so the event is sent and the press is cached for
        // later release.
        boolean addEvent = sendMotionEvent(action, point);
        if (addEvent)
            cacheModeMapEvent(action, point.x, point.y, null);
        return addEvent;
    }

    /**
     * Returns null for unlisted key codes or unset mapping fields, which callers treat as
     * unmapped.
     */
    protected PointCoord getMapPointCoord(int keyCode) {
        PointCoord point = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                point = mCurrentButtonMappings.buttonA;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                point = mCurrentButtonMappings.buttonB;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                point = mCurrentButtonMappings.buttonX;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                point = mCurrentButtonMappings.buttonY;
                break;
            // custom key codes for the d-pad directions
            case 997:
                point = mCurrentButtonMappings.buttonUp;
                break;
            case 995:
                point = mCurrentButtonMappings.buttonLeft;
                break;
            case 996:
                point = mCurrentButtonMappings.buttonDown;
                break;
            case 994:
                point = mCurrentButtonMappings.buttonRight;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                point = mCurrentButtonMappings.buttonL1;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                point = mCurrentButtonMappings.buttonR1;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                point = mCurrentButtonMappings.buttonL2;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                point = mCurrentButtonMappings.buttonR2;
                break;
            default:
                break;
        }
        return point;
    }

    protected boolean MappingEventMapIsEmpty() {
        return mappingEventMap == null || mappingEventMap.isEmpty();
    }

    /**
     * On press (1), a null point caches a "mouse:2:x,y" release message under the coordinate key.
     * Named points are matched by identity and store only that key. On release (2), the same entry
     * is removed; any other point is ignored.
     */
    protected void cacheModeMapEvent(int action, float x, float y, PointCoord point) {
        String key = x + "" + y;
        if (action == 1) {
            if (point == null) {
                String valueString = String.format(Locale.US, "mouse:%d:%.4f,%.4f", 2, x, y);
                mapModeEventMap.put(key, valueString);
            } else if (point == buttonDirection) {
                mapModeEventMap.put("dpadDirection", key);
            } else if (point == mTrackBallL) {
                mapModeEventMap.put("trackBallL", key);
            } else if (point == mTrackBallR) {
                mapModeEventMap.put("trackBallR", key);
            }
        } else if (action == 2) {
            if (point == null) {
                mapModeEventMap.remove(key);
            } else if (point == buttonDirection) {
                mapModeEventMap.remove("dpadDirection");
            } else if (point == mTrackBallL) {
                mapModeEventMap.remove("trackBallL");
            } else if (point == mTrackBallR) {
                mapModeEventMap.remove("trackBallR");
            }
        }
    }

    /**
     * Release (2) drops the entry for keyCode. Any action other than 1 or 2 leaves the map
     * unchanged.
     */
    protected void cacheModeMapEvent2(int action, float x, float y, int keyCode) {
        if (action == 1) {
            String valueString = String.format(Locale.US, "mouse:%d:%.4f,%.4f", 2, x, y);
            mapFnModeEventMap.put(keyCode, valueString);
        } else if (action == 2) {
            mapFnModeEventMap.remove(keyCode);
        }
    }

    /**
     * Returns false on every path. An Fn key only updates fnList and mFnDown, removing the first
     * matching entry on release and clearing mFnDown once no Fn key is held.
     */
    public boolean processKey2(KeyEvent keyEvent, int action) {
        PointCoord point = null;
        if (keyEvent.getRepeatCount() != 0 || MappingEventMapIsEmpty()) {
            return false;
        }
        int keyCode = keyEvent.getKeyCode();
        point = mappingEventMap.get(keyCode);
        if (point == null)
            return false;
        if (point.isFn) {
            if (action == 1) {
                mFnDown = true;
                fnList.add(keyCode);
            } else {
                for (int i = 0; i < fnList.size(); i++) {
                    if (fnList.get(i) == keyCode) {
                        fnList.remove(i);
                        cleanFnModeMapEvent(keyCode, true);
                        break;
                    }
                }

                if (fnList.isEmpty()) {
                    mFnDown = false;
                }
            }
            return false;
        }
        if (action == 1) {
            boolean addEvent = false;
            if (mFnDown) {
                // Example: with L1 (102) held and A (96) pressed, the combo code is 102*1000+96 =
                // 102096. Each held Fn key with a matching combo is handled, newest first.
                for (int i = fnList.size(); i > 0; i--) {
                    int fn = fnList.get(i - 1);
                    int morekKey = fn * 1000 + keyCode;
                    if (mappingEventMap.containsKey(morekKey)) {
                        point = mappingEventMap.get(morekKey);
                        if (null != point.pointList && point.pointList.size() > 0&&!morePointIsRun)
                            sendMorePointEvent(point, action);
                        else if(!morePointIsRun){
                            sendMappingEvent(point, action, morekKey);
                            addEvent = true;
                        }
                    }
                }
                // Falls back to the plain mapping only when no combo was sent and no sequence was
                // started.
                if (!addEvent && !morePointIsRun)
                    sendMappingEvent(point, action, keyCode);
            } else {
                // The single press is cached under point.keyCode rather than under the event's key
                // code.
                if (null != point.pointList && point.pointList.size() > 0&&!morePointIsRun)
                    sendMorePointEvent(point, action);
                else if(!morePointIsRun)
                    sendMappingEvent(point, action, point.keyCode);
            }
        } else {
            // Releases every cached entry whose low three digits equal the key, so releasing 96
            // also releases combo 102096.
            if(!morePointIsRun)
              cleanFnModeMapEvent(keyCode, false);
        }
        return false;
    }

    public void processKey2(int keyCode, int action) {
        // The first argument is used as the KeyEvent action. processKey2 reads only the key code
        // and the repeat count, which is 0 here, so that value has no effect.
        KeyEvent keyEvent = new KeyEvent(action, keyCode);
        processKey2(keyEvent, action);
    }

    /**
     * Always returns false, and does nothing for releases. It first replays every cached release
     * and clears both caches, so no earlier touch stays down, then starts the thread.
     */
    public boolean sendMorePointEvent(PointCoord point, int action) {
        boolean addEvent = false;

        if (action == 1) {
            setMorePointIsRun(true);
            Iterator<String> iterator = mapModeEventMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                clearMapModeEvent(key);
            }
            mapModeEventMap.clear();
            Iterator<Integer> iterator2 = mapFnModeEventMap.keySet().iterator();
            while (iterator2.hasNext()) {
                int key = iterator2.next();
                clearMapModeEvent2(key);
            }
            mapFnModeEventMap.clear();
            MorePointThread morePointThread = new MorePointThread(point);
            morePointThread.start();
        }
        return addEvent;
    }

    /**
     * Reads mapModeEventMap, so it must run before that map is cleared. Named entries send action
     * 3 and then 2 at their stored point. "morePointMove" wraps its stored value in codes 3 and 2.
     * Any other key sends its cached message as is.
     */
    protected void clearMapModeEvent(String key) {
        if ("dpadDirection".equals(key)) {
            sendMotionEvent(ACTION_MOVE_TYPE, dpadPoint);
            sendMotionEvent(ACTION_UP_TYPE, dpadPoint);
        } else if ("trackBallL".equals(key)) {
            sendMotionEvent(ACTION_MOVE_TYPE, mTrackBallL);
            sendMotionEvent(ACTION_UP_TYPE, mTrackBallL);
        } else if ("trackBallR".equals(key)) {
            sendMotionEvent(ACTION_MOVE_TYPE, mTrackBallR);
            sendMotionEvent(ACTION_UP_TYPE, mTrackBallR);
        } else if ("trackBallRMove".equals(key)) {
            sendMotionEvent(ACTION_MOVE_TYPE, mTrackBallR);
            sendMotionEvent(ACTION_UP_TYPE, mTrackBallR);
        } else if ("morePointMove".equals(key)) {
            String downString = String.format("mouse:%d:%s", 3, mapModeEventMap.get(key));
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, downString);

            String upString = String.format("mouse:%d:%s", 2, mapModeEventMap.get(key));
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, upString);
        } else {
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, mapModeEventMap.get(key));
        }

    }

    protected void setMorePointIsRun(boolean isRun) {
        morePointIsRun = isRun;
    }

    protected void cleanFnModeMapEvent(int keyCode, boolean isfn) {
        LogUtils.d("HmcpVideoView", "cleanFnModeMapEvent keycode:" + keyCode + " isfn" + isfn);
        // Matching keys are collected first and released afterwards, so removals made by
        // sendMappingEvent do not alter the set being scanned. With isfn false, a key matches when
        // key % 1000 equals keyCode.
        ArrayList<Integer> temp = new ArrayList<Integer>();
        Iterator<Integer> iterator2 = mapFnModeEventMap.keySet().iterator();
        while (iterator2.hasNext()) {
            int key = iterator2.next();
            int event = isfn ? (key / 1000) : (key % 1000);
            if (keyCode == event && !isfn) {
                temp.add(key);
            }
        }
        if (temp.size() < 1) {
            return;
        }
        for (int key1 : temp) {
            sendMappingEvent(mappingEventMap.get(key1), 2, key1);
        }
    }

    /**
     * Same trackball claim and release logic as processKey, but each press is cached in
     * mapFnModeEventMap under keyCode. A claimed release removes both the coordinate entry and the
     * keyCode entry.
     */
    protected boolean sendMappingEvent(PointCoord point, int action, int keyCode) {
        boolean addEvent = false;
        LogUtils.e("HmcpVideoView", "onKeyDown -----------:cleanFnModeMapEvent 0" + keyCode + " coord: " + point + " actionType" + action + " mTrackBallR==null：" + (mTrackBallR == null));
        if (point != null && mTrackBallR == null) {
            if (action == 1) {
                if (mTrackBallRZ.keyCode == 0) {
                    mTrackBallRZ.oX = point.x;
                    mTrackBallRZ.oY = point.y;
                    mTrackBallRZ.x = point.x;
                    mTrackBallRZ.y = point.y;
                    mTrackBallRZ.keyCode = point.keyCode;
                }
            } else if (action == 2) {
                if (mTrackBallRZ.keyCode == point.keyCode) {
                    mTrackBallRZ.keyCode = 0;
                    sendMotionEvent(action, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                    cacheModeMapEvent(action, mTrackBallRZ.x, mTrackBallRZ.y, null);
                    cacheModeMapEvent2(action, point.x, point.y, keyCode);
                    LogUtils.d("HmcpVideoView", "cacheModeMapEvent cacheModeMapEvent2");
                    return true;
                }
            }
        }
        addEvent = sendMotionEvent(action, point);
        if (addEvent) {
            cacheModeMapEvent2(action, point.x, point.y, keyCode);
            LogUtils.d("HmcpVideoView", "cacheModeMapEvent2");
        }
        return addEvent;
    }
    /**
     * Like sendMappingEvent without the mTrackBallRZ handling. A null point sends nothing and
     * caches nothing.
     */
    protected boolean sendKeboardEvent(PointCoord point, int action, int keyCode) {
        boolean addEvent = false;
        LogUtils.e("HmcpVideoView", "sendKeboardEvent -----------:cleanFnModeMapEvent 0" + keyCode + " coord: " + point + " actionType" + action + " mTrackBallR==null：" + (mTrackBallR == null));

        addEvent = sendMotionEvent(action, point);
        if (addEvent) {
            cacheModeMapEvent2(action, point.x, point.y, keyCode);
            LogUtils.d("HmcpVideoView", "cacheModeMapEvent2");
        }
        return addEvent;
    }


    /**
     * Sends the cached release message stored for this key or combo code.
     */
    protected void clearMapModeEvent2(int key) {
        mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, mapFnModeEventMap.get(key));
    }


    /**
     * Returns false only when point is null; otherwise it forwards a copy of the coordinates as an
     * FPoint.
     */
    protected boolean sendMotionEvent(int action, PointCoord point) {
        if (null != point) {
            FPoint fPoint0 = new FPoint(point.x, point.y);
            sendMotionEvent(action, fPoint0);
            return true;
        }
        return false;
    }

    /**
     * True for any listed vendor and product pair, or for any device with at least one HID-class
     * interface.
     */
    protected boolean isGamePad(UsbDevice devices) {
        for (GamePadId gamePadId : __GAME_PAD_LIST) {
            if (gamePadId.vendorId == devices.getVendorId()
                    && gamePadId.productId == devices.getProductId()) {
                return true;
            }
        }
        for (int i = 0; i < devices.getInterfaceCount(); i++) {
            UsbInterface usbConfig = devices.getInterface(i);
            if (usbConfig.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Mouse input is still reported while a sequence runs; all other motion is then dropped
        // with false.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            sendInputDevice(2, 1);
        }
        if (morePointIsRun)
            return false;

        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK)
                == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            // Process the movements starting from the
            // earliest historical position in the batch
            if (!gamepadEventDetected && sendMessageToInstance("startGamePad:")) {
                gamepadEventDetected = true;
            }

            // Joystick movement is consumed and never reaches the superclass.
            sendInputDevice(3, 1);
            final int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                // Process the event at historical position i
                processJoystickInput(event, i);
            }

            // Process the current movement sample in the batch (position -1)
            processJoystickInput(event, -1);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }


	/**
	 * A negative historyPos reads the current sample, otherwise the batched historical sample at
	 * that index, as getCenteredAxis shows.
	 */
	protected void processJoystickInput(MotionEvent event,
										int historyPos) {

		InputDevice mInputDevice = event.getDevice();

		// Without a device no motion ranges can be looked up, so the event is dropped.
		if (mInputDevice == null) {
			return;
		}

		float x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_X, historyPos);
		float hatX = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_X, historyPos);
		float z = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Z, historyPos);

		float y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Y, historyPos);
		float hatY = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_Y, historyPos);
		float rz = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RZ, historyPos);
		// motion types: 1 = down, 2 = up, 3 = move
		switch (mCurrentInputMode) {
			case 4:
				String modeMapTxt = String.format(Locale.US, "mode map:%.4f:%.4f:%.4f:%.4f", x, y, hatX, hatY);

				LogUtils.d("HmcpVideoView", "processJoystickInput: " + modeMapTxt);
				// left trackball
				if (mTrackBallL != null) {
					// On centering, the point moves back to its rest position and a fresh release
					// timer starts; the up event comes from TrackBallTask later. The old timer is
					// cancelled first so only one release is pending.
					if (x == 0 && y == 0) {
						if (mAxisStatus == ACTION_DOWN_TYPE) {
							mAxisStatus = ACTION_UP_TYPE;
							sendMotionEvent(ACTION_MOVE_TYPE, mTrackBallL);
							cancelTimer(mTrackBallTask);
							mTrackBallTask = new TrackBallTask(Constants.TRACK_BALL_TASK_TIMER, Constants.TRACK_BALL_TASK_TIMER);
							mTrackBallTask.start();

						}
					} else if (mAxisStatus != ACTION_DOWN_TYPE) {
						LogUtils.d("ButtonMapp", "mAxisStatus == ACTION_DOWN_TYPE: " + modeMapTxt);
						// A press is sent only from state 0; coming back from 2 keeps the held touch.
						if (mAxisStatus == ACTION_DEFAULT_TYPE) {
							sendMotionEvent(ACTION_DOWN_TYPE, mTrackBallL);
							cacheModeMapEvent(ACTION_DOWN_TYPE, 0, 0, mTrackBallL);
						}
						mAxisStatus = ACTION_DOWN_TYPE;
						// When distencePC is false, the pair is replaced by the two values
						// getPCdistence returns, which are parsed from strings.
						if (!TrackBallUtil.distencePC(x, y)) {
							String[] axis = TrackBallUtil.getPCdistence(x, y);
							x = Float.parseFloat(axis[0]);
							y = Float.parseFloat(axis[1]);
						}
						// In portrait the axes are rotated: e.g. x=0.5, y=0 at point (0.5,0.5)
						// with rx=ry=0.2 gives (0.5+0.2·0, 0.5−0.2·0.5) = (0.5, 0.4).
						if (mOrientation == ScreenOrientation.PORTRAIT) {
							sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(mTrackBallL.x + mTrackBallL.rx * y, mTrackBallL.y - mTrackBallL.ry * x));
						} else {
							sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
						}
					} else {
						if (TrackBallUtil.distencePC(x, y)) {
							sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
						} else {
							String[] axis = TrackBallUtil.getPCdistence(x, y);
							x = Float.parseFloat(axis[0]);
							y = Float.parseFloat(axis[1]);
							sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
						}
					}
				}
				// right trackball
				if (mTrackBallR != null) {
					// On centering after a press, a fixed point gets a move to center, an up, and
					// a cached release. In drag mode the thread is stopped instead and sends its
					// own up.
					if (z == 0 && rz == 0) {
						if (mAxisStatusR == ACTION_DOWN_TYPE) {
							mAxisStatusR = ACTION_UP_TYPE;
							if (!mTrackBallRMove) {
								sendMotionEvent(ACTION_MOVE_TYPE, mTrackBallR);
								sendMotionEvent(ACTION_UP_TYPE, mTrackBallR);
								cacheModeMapEvent(ACTION_UP_TYPE, 0, 0, mTrackBallR);
							} else {
								sendTrackBallRMove(false, z, rz);
							}
						}
					} else if (mAxisStatusR != ACTION_DOWN_TYPE) {
						// First deflection presses at the point's center and caches the press
						// through cacheModeMapEvent; drag mode also starts or updates the thread.
						mAxisStatusR = ACTION_DOWN_TYPE;
						if (!mTrackBallRMove) {
							sendMotionEvent(ACTION_DOWN_TYPE, mTrackBallR);
							cacheModeMapEvent(ACTION_DOWN_TYPE, 0, 0, mTrackBallR);
						} else {
							sendMotionEvent(ACTION_DOWN_TYPE, mTrackBallR);
							sendTrackBallRMove(true, z, rz);
							cacheModeMapEvent(ACTION_DOWN_TYPE, 0, 0, mTrackBallR);
						}
					} else {
						// A zero radius would cancel every offset, so 0.18 is set once; e.g. z=0.5
						// then moves the point 0.09 right of center.
						if (mTrackBallR.rx == 0) {
							LogUtils.d("HmcpVideoView", "init mTrackBallR.rx");
							mTrackBallR.rx = 0.18F;
						}
						if (mTrackBallR.ry == 0) {
							LogUtils.d("HmcpVideoView", "init mTrackBallR.ry");
							mTrackBallR.ry = 0.18F;
						}
						if (mTrackBallRMove) {
							sendTrackBallRMove(true, z, rz);
						} else {
							sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(mTrackBallR.x + mTrackBallR.rx * z, mTrackBallR.y + mTrackBallR.ry * rz));
						}
					}
				}
				//for trackball_rz
				if (mTrackBallRZ != null && mTrackBallRZ.keyCode != 0) {
					if (rz != 0 || z != 0) {
						if (!TrackBallUtil.distencePC(z, rz)) {
							String[] axisRZ = TrackBallUtil.getPCdistence(z, rz);
							z = Float.parseFloat(axisRZ[0]);
							rz = Float.parseFloat(axisRZ[1]);
						}
						mTrackBallRZ.x = mTrackBallRZ.oX + 0.06F * z;
						mTrackBallRZ.y = mTrackBallRZ.oY + 0.11F * rz;
						sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
					}
				}


				// The hat is evaluated on every mode-4 event, whether or not it changed.
				mappingProcessDpad(hatX, hatY);
				break;

			case 1:
				if (mWebSocketManager == null)
					return;
				boolean isUpdateL = false;
				boolean isUpdateR = false;
				boolean isUpdateDPAD = false;
				// Left and right changes are tracked separately, so each stick's pending-release
				// entry below is updated only when that stick moved.
				if (mLastX != x) {
					mLastX = x;
					isUpdateL = true;
				}
				if (mLastY != y) {
					mLastY = y;
					isUpdateL = true;
				}
				if (mLastZ != z) {
					mLastZ = z;
					isUpdateR = true;
				}
				if (mLastRZ != rz) {
					mLastRZ = rz;
					isUpdateR = true;
				}
				if (isUpdateL || isUpdateR) {
					// Both sticks go in one message, even if only one of them changed.
					String stickString = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f", x, y, z, rz);
					mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, stickString);
					// For a stick that is off center, downEventMap holds a message that zeroes
					// that stick and keeps the other at its current value, so it can be released
					// later. Centering removes the entry.
					if (isUpdateL && x == 0 && y == 0) {
						downEventMap.remove("gamePadTrackBallL");
					} else if (isUpdateL) {
						String downEvent = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f", 0.0f, 0.0f, z, rz);
						downEventMap.put("gamePadTrackBallL", downEvent);
					}
					if (isUpdateR && z == 0 && rz == 0) {
						downEventMap.remove("gamePadTrackBallR");
					} else if (isUpdateR) {
						String downEvent = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f", x, y, 0.0f, 0.0f);
						downEventMap.put("gamePadTrackBallR", downEvent);
					}
				}
				if (mLastHatX != hatX) {
					mLastHatX = hatX;
					isUpdateDPAD = true;
				}
				if (mLastHatY != hatY) {
					mLastHatY = hatY;
					isUpdateDPAD = true;
				}
				// Both hat axes are sent whenever either of them changes.
				if (isUpdateDPAD) {
					String xstickString = String.format(Locale.US, "gamePad:ABS_HAT0X:%.4f", hatX);
					mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, xstickString);
					String ystickString = String.format(Locale.US, "gamePad:ABS_HAT0Y:%.4f", hatY);
					mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, ystickString);
					if (hatY == 0 && hatX == 0) {
						downEventMap.remove("gamePadABS");
					} else {
						String downEvent = "";
						downEventMap.put("gamePadABS", downEvent);
					}
				}
				break;
		}
	}


	/**
	 * A vertical direction overrides a horizontal one, so hatX=1, hatY=-1 selects up. With a
	 * direction held, each call lifts the held point or key and presses the chosen one again, even
	 * if it is unchanged. An empty mappingVersion uses PointCoord touches, any other value uses
	 * codes 994–997 through processKey2.
	 */
	protected void mappingProcessDpad(float hatX, float hatY) {
		if (TextUtils.isEmpty(mappingVersion)) {
			if (mCurrentButtonMappings == null) {
				LogUtils.d("HmcpVideoView", "mappingProcessDpad but mCurrentButtonMappings is null");
				return;
			}
			PointCoord pointCoord = null;
			if (hatX > 0.5) {
				pointCoord = mCurrentButtonMappings.buttonRight;
			} else if (hatX < -0.5) {
				pointCoord = mCurrentButtonMappings.buttonLeft;
			}

			if (hatY > 0.5) {
				pointCoord = mCurrentButtonMappings.buttonDown;
			} else if (hatY < -0.5) {
				pointCoord = mCurrentButtonMappings.buttonUp;
			}

			if (pointCoord != null) {
				if (mHatCoord != null) {
					sendMotionEvent(ACTION_UP_TYPE, mHatCoord);
					mHatCoord = null;
				}
				sendMotionEvent(ACTION_DOWN_TYPE, pointCoord);
				mHatCoord = pointCoord;
			} else {
				if (mHatCoord != null) {
					sendMotionEvent(ACTION_UP_TYPE, mHatCoord);
					mHatCoord = null;
				}
			}
		} else {

			int pointCode2 = 0;
			if (hatX > 0.5) {
				pointCode2 = 994;
			} else if (hatX < -0.5) {
				pointCode2 = 995;
			}

			if (hatY > 0.5) {
				pointCode2 = 996;
			} else if (hatY < -0.5) {
				pointCode2 = 997;
			}

			// The previous key is released before the new one is pressed, so at most one hat key
			// is down.
			if (pointCode2 != 0) {
				if (pointCode != 0) {
					processKey2(pointCode, 2);
					pointCode = 0;
				}
				processKey2(pointCode2, 1);
				pointCode = pointCode2;
			} else {
				if (pointCode != 0) {
					processKey2(pointCode, 2);
					pointCode = 0;
				}
			}
		}
	}

	/**
	 * The first move creates the thread at mTrackBallR's current position, and later calls only
	 * update the direction. A stop clears the thread's flag and drops the reference; the thread
	 * then finishes its loop and sends its own release.
	 */
	protected void sendTrackBallRMove(boolean isMove, float x, float y) {
		if (isMove) {
			if (moveThread == null) {
				moveThread = new TrackBallRMoveThread(mTrackBallR.x, mTrackBallR.y);
				moveThread.setMoveSp(x, y);
				moveThread.start();
			} else {
				moveThread.setMoveSp(x, y);
			}
		} else {
			if (moveThread != null) {
				moveThread.setIsSend(false);
				moveThread = null;
			}
		}
	}


	/**
	 * Drags a touch point every 80 ms, clamped to [0,1]. At an edge it lifts the finger and
	 * presses again at the start point mx/my, so the drag can go on. It stops when isSend is false
	 * or morePointIsRun is true, and sends the final up and clears its map entry only if
	 * morePointIsRun is false.
	 */
	class TrackBallRMoveThread extends Thread {
		private volatile boolean isSend = true;
		private float x, y, mx, my;
		private float z, rz;

		public TrackBallRMoveThread(float x, float y) {
			this.x = mx = x;
			this.y = my = y;
		}

		public void setIsSend(boolean isSend) {
			this.isSend = isSend;
		}


		/**
		 * In portrait, stick (1,0) becomes z=0, rz=-1, so the point moves upward.
		 */
		public void setMoveSp(float x, float y) {
			if (mOrientation == ScreenOrientation.PORTRAIT) {
				//竖屏需要将坐标系旋转坐标系90度，只按照当前轮询时间设置偏移步长，走一个坐标系往对应的整个屏幕走需要多长间距
				this.z = y;
				this.rz = -x;
			} else {
				this.z = x;
				this.rz = y;
			}
		}

		@Override
		public void run() {
			super.run();
			// The key's value is the start coordinates joined as text; the key is removed only on
			// a normal finish.
			mapModeEventMap.put("trackBallRMove", "" + this.x + this.y);
			while (isSend && !morePointIsRun) {
				x = chooseNo(x + moveSpeed * z);
				y = chooseNo(y + moveSpeed * rz);
				// Because chooseNo clamps, the edge test fires when the point reaches exactly 0 or
				// 1, e.g. x=0.98 plus a step of 0.05 clamps to 1.
				if (x <= 0 || x >= 1 || y <= 0 || y >= 1) {
					sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(x, y));
					sendMotionEvent(ACTION_UP_TYPE, new FPoint(x, y));
					x = mx;
					y = my;
					LogUtils.e("sendMotionEvent", "x<=0||x>=1||y<=0||y>=1:" + x + " , " + y);
					sendMotionEvent(ACTION_DOWN_TYPE, new FPoint(x, y));
					x = chooseNo(x + moveSpeed * z);
					y = chooseNo(y + moveSpeed * rz);
					sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(x, y));
				} else {
					LogUtils.e("sendMotionEvent", ":" + x + " , " + y);
					sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(x, y));
				}
				try {
					sleep(80);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			LogUtils.e("sendMotionEvent", ":" + x + " , " + y);
			if (!morePointIsRun) {
				sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(x, y));
				sendMotionEvent(ACTION_UP_TYPE, new FPoint(x, y));
				mapModeEventMap.remove("trackBallRMove");
			}
		}

		private float chooseNo(float x) {
			return Math.max(Math.min(x, 1), 0);
		}
	}


	/**
	 * Sends "gamePad:<keycode>:<down>". On "1" it stores a matching ":0" release under the
	 * keycode, and any other value removes the entry. With no socket, nothing is sent and the map
	 * is untouched.
	 */
	protected void sendKeyboardEvent(String down, String keycode) {
		if (mWebSocketManager != null) {
			String sendtoString = "gamePad:" + keycode + ":" + down;
			LogUtils.d("WebSocketManager", "sendKeyboardEvent---sendtoString==null:" + sendtoString);
			mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, sendtoString);
			if ("1".equals(down)) {
				String eventMap = "gamePad:" + keycode + ":0";
				downEventMap.put(keycode, eventMap);
			} else {
				downEventMap.remove(keycode);
			}
		}
	}


	/**
	 * Values within the axis's flat range read as 0, e.g. flat 0.1 turns 0.05 into 0. With no
	 * range, the current value is returned even when historyPos is set.
	 */
	protected static float getCenteredAxis(MotionEvent event,
			InputDevice device, int axis, int historyPos) {
		final InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
		if (range != null) {
			final float flat = range.getFlat();
			final float value = historyPos < 0 ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);
			if (Math.abs(value) > flat) {
				return value;
			} else {
				return 0.0F;
			}
		} else {
			return event.getAxisValue(axis);
		}
	}

	/**
	 * Forwards a result to mOnContronListener if one is set.
	 */
	private void getContronResult(boolean result, String message) {
		if (mOnContronListener != null) {
			mOnContronListener.contronResult(result, message);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if ("acme".equals("tv")) {

			LogUtils.d("HmcpVideoView", "acme draw circle stay bottom_left of background");

			paint.setAntiAlias(true);//打开抗锯齿
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.FILL);//  FILL 实线  STROKE 空心圆/

			Point point = new Point();
			ConfigUtil.getScreenSize(getContext(), point);

			int a = 300;
			int b = mOrientation == ScreenOrientation.LANDSCAPE ? point.x / point.y * a : point.y / point.x * a;
			canvas.drawCircle(mOrientation == ScreenOrientation.LANDSCAPE ? b : a, point.y / 2 + (mOrientation == ScreenOrientation.LANDSCAPE ? a : b), 1, paint);

		}
	}
	/**
	 * @param bitmap
	 * @param blackproportion  0-100
	 * @return 2 transparent
	 * 4 black
	 * 1 static
	 * 3 unknown
	 */
	public int checkBitmap(Bitmap bitmap, float blackproportion) {
		// The previous capture is recycled before the new one is stored, so callers must not keep
		// using an earlier bitmap.
		if (mLastCapture != null) mLastCapture.recycle();
		mLastCapture = bitmap;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		int i, j;
		int gameRGB = 0;
		int current = 0;
		int k = 0, l = 0;
		int stepX = 10;
		int stepY = 10;

		// Pixels are sampled every 10 px, column by column, and each sample is compared with the
		// one before it, across column boundaries too. gameRGB counts a run of equal samples, k
		// counts equal zero samples, and l counts equal opaque-black samples and is never reset.
		// Ratios divide by all pixels, not samples: a 1000×1000 bitmap gives 10,000 samples, so
		// blackproportion 0.5 needs 5,000 matches.
		for (i = 0; i < width; i = i + stepX) {
			for (j = 0; j < height; j = j + stepY) {

				int memory = bitmap.getPixel(i, j);

				String hex = Integer.toHexString(memory);
				if (memory == current) {
					if (memory == 0) {
						k++;
					}
					if ("ff000000".equals(hex))
						l++;
					gameRGB++;
				} else {
					gameRGB = 0;  //连续性算法
					k = 0;
				}

				if (((k * 100.0f) / (height * width)) >= blackproportion)
					return 2;

				if (((l * 100.0f) / (height * width)) >= blackproportion)
					return 4;

				if ((gameRGB * 100.0f / (height * width) >= blackproportion)) {
					return 1;
				}
				current = memory;
			}
		}

		// Returned when no ratio reaches blackproportion.
		return 3;
	}

	/**
	 * 获取当前截屏内容
	 *
	 * @return Bitmap
	 */
	public Bitmap getLastCapture() {
		return mLastCapture;
	}

	public int getmCurrentInputMode() {
		return mCurrentInputMode;
	}

    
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
                // through reMovePoint, while type 2 still performs its tap. An empty list has none.
                if (hisPoint != null) processMorePoint(null);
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
                        HmcpVideoView.this.sendMotionEvent(ACTION_DOWN_TYPE, new FPoint(hisPoint.x, hisPoint.y));
                        HmcpVideoView.this.mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                        isDown = true;
                    }
                    pointMove(point);
                    break;
                case 2: // 点击状态
                    // A press still held from an earlier drag is released first, so the tap below
                    // starts from an unpressed state.
                    if (isDown) {
                        HmcpVideoView.this.sendMotionEvent(ACTION_UP_TYPE, new FPoint(hisPoint.x, hisPoint.y));
                        HmcpVideoView.this.mapModeEventMap.remove("morePointMove");
                        sleep(clickTime);
                    }
                    HmcpVideoView.this.sendMotionEvent(ACTION_DOWN_TYPE, new FPoint(hisPoint.x, hisPoint.y));
                    HmcpVideoView.this.mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                    sleep(clickTime);
                    HmcpVideoView.this.sendMotionEvent(ACTION_UP_TYPE, new FPoint(hisPoint.x, hisPoint.y));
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
                        HmcpVideoView.this.sendMotionEvent(ACTION_DOWN_TYPE, new FPoint(hisPoint.x, hisPoint.y));
                        HmcpVideoView.this.mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                        isDown = true;
                    }
                    // Drags to the next point, then releases there, taps once more at that spot
                    // and leaves isDown false.
                    pointMove(point);
                    HmcpVideoView.this.sendMotionEvent(ACTION_UP_TYPE, new FPoint(point.x, point.y));
                    HmcpVideoView.this.mapModeEventMap.remove("morePointMove");
                    sleep(clickTime);
                    HmcpVideoView.this.sendMotionEvent(ACTION_DOWN_TYPE, new FPoint(point.x, point.y));
                    HmcpVideoView.this.mapModeEventMap.put("morePointMove", point.x + "," + point.y);
                    sleep(clickTime);
                    HmcpVideoView.this.sendMotionEvent(ACTION_UP_TYPE, new FPoint(point.x, point.y));
                    HmcpVideoView.this.mapModeEventMap.remove("morePointMove");
                    isDown = false;
                    break;
                default:
                    break;
            }
        }
        
        /**
         * Sends the release only when a press is held; run marks the multi-point run as finished.
         */
        private void reMovePoint() {
            if (isDown) {
                HmcpVideoView.this.sendMotionEvent(ACTION_UP_TYPE, new FPoint(hisPoint.x, hisPoint.y));
                HmcpVideoView.this.mapModeEventMap.remove("morePointMove");
                isDown = false;
            }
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
                HmcpVideoView.this.sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(hisPoint.x + count * xs, hisPoint.y + count * ys));
                HmcpVideoView.this.mapModeEventMap.put("morePointMove", hisPoint.x + "," + hisPoint.y);
                count = Math.min(moveTime + count, hisPoint.runTime);
                sleep(moveTime);
            }
            HmcpVideoView.this.sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(point.x, point.y));
            HmcpVideoView.this.mapModeEventMap.put("morePointMove", point.x + "," + point.y);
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
                    sendMotionEvent(ACTION_MOVE_TYPE, dpadPoint = new FPoint(coord.x, coord.y + coord.ry * (-0.25f * i)));
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    sendMotionEvent(ACTION_MOVE_TYPE, dpadPoint = new FPoint(coord.x, coord.y + coord.ry * (0.25f * i)));
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    sendMotionEvent(ACTION_MOVE_TYPE, dpadPoint = new FPoint(coord.x + coord.rx * (0.25f * i), coord.y));
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    sendMotionEvent(ACTION_MOVE_TYPE, dpadPoint = new FPoint(coord.x + coord.rx * (-0.25f * i), coord.y));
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
}

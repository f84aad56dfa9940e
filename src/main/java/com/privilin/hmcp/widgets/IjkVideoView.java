/*
 * Holds one IjkMediaPlayer at a time. startPlay releases the previous player, makes the chosen
 * resolution current and starts the new one asynchronously. Its info listener sends the first
 * frame, frame-rate and bandwidth reports to the listeners. A black cover view hides the surface
 * until the first frame and is shown again by release(true). A wake lock keeps the screen on from
 * startPlay until release. The sound flag survives from one player to the next. The empty hooks
 * and protected fields let a subclass drive the session.
 */
package com.privilin.hmcp.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.HmcpPlayerListener;
import com.privilin.hmcp.listeners.HmcpUIListener;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.StringUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

import tv.privilin.ijk.media.player.IMediaPlayer;
import tv.privilin.ijk.media.player.IjkMediaPlayer;

/**
 * The player view the cloud-play view is built on. It plays the stream's video with
 * IjkMediaPlayer, holds the session state that HmcpVideoView shares, and passes player events
 * and statistics to the app: status callbacks (2 on the first frame), play status 1 (frames of a
 * period) and 0 (bytes of a period), bandwidth and video latency.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";

    public interface IRenderView {
        View getView();
    }

    protected Context mAppContext;
    protected HmcpRequestManager mRequestManager;
    protected HmcpPlayerListener mListener;
    protected HmcpUIListener mUIListener;
    protected JSONObject object;
    protected int mPlayerState;
    protected int currentApkType;
    protected ScreenOrientation mOrientation = ScreenOrientation.LANDSCAPE;
    protected int mBitRate;
    protected String currenteResolutionID;
    protected int verticalBackground = -1;
    protected boolean isGameStart;
    protected boolean closeStream = true;
    protected boolean mSwitchAuto;
    protected boolean mIsFirstGetCloudService = true;
    protected boolean isNeedShowSwitchSuccess;
    protected boolean turnOffVideo;
    protected boolean isShowTime = true;
    /**
     * Posts to the main thread, whichever thread the caller is on.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected HashMap<String, String> mMetaInfos;
    protected List<TipsInfo> mTipsInfo;
    protected IntroImageInfo mIntroImageInfo;
    protected String mCloudId;
    protected int mPlayerFPS;
    protected int mPlayerBitRate;
    /**
     * Acquired in startPlay and freed in release; it keeps the screen bright while a stream plays.
     */
    protected PowerManager.WakeLock mWakeLock;
    protected List<ResolutionInfo> mResolutionList;
    protected ResolutionInfo mSetResolution;
    protected ResolutionInfo mCurResolution;
    protected IRenderView mRenderView;

    private IjkMediaPlayer mMediaPlayer;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    /**
     * The black view drawn over the video surface; its visibility decides whether the picture is
     * seen.
     */
    private final View mScreenCover;
    /**
     * Remembered across players, so a mute set before a player exists still applies once that
     * player is prepared.
     */
    private boolean mSoundOn = true;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mAppContext = context.getApplicationContext();
        // Added first so that the cover, added second, is drawn above it in the FrameLayout.
        final View surface = new View(context);
        mRenderView = new IRenderView() {
            @Override
            public View getView() {
                return surface;
            }
        };
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts visible, so nothing of the surface shows before onFirstFrameArrival hides it.
        mScreenCover = new View(context);
        mScreenCover.setBackgroundColor(Color.BLACK);
        addView(mScreenCover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "hmcp:play");
        // Not reference-counted, so one release frees the lock however many times acquire ran.
        mWakeLock.setReferenceCounted(false);
    }

    public void setUIListener(HmcpUIListener listener) {
        mUIListener = listener;
    }

    /**
     * The listener is kept so that each player made later in startPlay gets it as well as the
     * current one.
     */
    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
        if (mMediaPlayer != null) mMediaPlayer.setOnErrorListener(listener);
    }

    /** A status callback (JSON of StatusCallbackUtil) for the app. */
    protected void UiMessageSend(String data) {
        LogUtils.d(TAG, "UiMessageSend " + data);
        // With no player listener set, the message is only logged.
        if (mListener != null) mListener.HmcpPlayerStatus(data);
    }

    protected void CloudStateSend(int state) {
        if (mListener != null) mListener.CloudServiceState(state);
    }

    protected void sendSceneChangedMessage(String sceneId, String extraInfo) {
        SendSceneState.sceneChanged(mListener, sceneId, extraInfo);
    }

    /** The server's text for key, or "" when the session has none. */
    public String getMetaInfoByKey(String key) {
        String value = mMetaInfos == null ? null : mMetaInfos.get(key);
        return value == null ? "" : value;
    }

    /** The server's text for key with value in its first placeholder. */
    public String getMetaInfoByKey(String key, String value) {
        String text = getMetaInfoByKey(key);
        // An empty or missing text stays "" rather than becoming the bare value, which
        // replaceString would have appended. For example, "Queue %s" with "3" gives "Queue 3".
        return TextUtils.isEmpty(text) ? text : StringUtils.replaceString(text, value);
    }

    /** The entry with id, else the one with defaultID, else the first; null for no list. */
    protected ResolutionInfo getResolution(List<ResolutionInfo> list, String id, String defaultID) {
        if (list == null || list.isEmpty()) return null;
        // The whole list is searched for id before defaultID is tried. With entries a and b, id
        // "x" and defaultID "b", the result is b. A null id or defaultID matches nothing.
        for (String wanted : new String[]{id, defaultID}) {
            for (ResolutionInfo info : list) {
                if (wanted != null && wanted.equals(info.id)) return info;
            }
        }
        // When neither id matches, the first entry is the fallback.
        return list.get(0);
    }

    /** The bit rate of the resolution being played, or mBitRate when it gives none. */
    protected int getCurrentBitRate() {
        try {
            // A null current resolution throws a NullPointerException and unparsable text throws a
            // NumberFormatException. Both are RuntimeExceptions, so both fall back to mBitRate.
            return Integer.parseInt(mCurResolution.bitRate);
        } catch (RuntimeException e) {
            return mBitRate;
        }
    }

    /** Plays videoUrl; audioUrl belongs to the same session and is only logged here. */
    protected void startPlay(String videoUrl, String audioUrl) {
        LogUtils.i(TAG, "startPlay " + videoUrl + " audio " + audioUrl);
        // Frees any earlier player without showing the cover, so the last picture stays until the
        // new first frame.
        release(false);
        // The resolution asked for becomes the one reported as current from this play onward.
        mCurResolution = mSetResolution;
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setDataSource(videoUrl);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mMediaPlayer.start();
                // A new player has not seen an earlier turnOffSound, so the flag is applied again
                // here.
                if (!mSoundOn) mMediaPlayer.setVolume(0, 0);
            }
        });
        mMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    onFirstFrameArrival();
                } else if (what == IMediaPlayer.MEDIA_INFO_STATISTICS_FPS) {
                    mPlayerFPS = extra;
                    if (mListener != null) mListener.onPlayStatus(1, extra, "");
                } else if (what == IMediaPlayer.MEDIA_INFO_STATISTICS_BANDWIDTH) {
                    mPlayerBitRate = extra;
                    if (mListener != null) mListener.onPlayStatus(0, extra, "");
                }
                // Every info event is reported as handled, including kinds not checked above.
                return true;
            }
        });
        // Preparation runs in the background; playback starts later, in onPrepared.
        mMediaPlayer.prepareAsync();
        // The isHeld check avoids a second acquire when startPlay runs again during a session.
        if (!mWakeLock.isHeld()) mWakeLock.acquire();
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /** The video shows (unless turned off), and the app hears of it as status 2. */
    public void onFirstFrameArrival() {
        // With turnOffVideo set, the cover stays up while the app is still told of status 2.
        if (!turnOffVideo) hideScreenCover();
        UiMessageSend(StatusCallbackUtil.getCallbackData(2, ""));
    }

    /** Latency of the newest frame in ms; a timed report also goes to the app's periodic upload. */
    public void notifyVideoLatency(int videoLatency, boolean timed) {
        // Without a UI listener, neither the live report nor the timed one is sent.
        if (mUIListener == null) return;
        mUIListener.onVideoLatency(videoLatency);
        if (timed) mUIListener.onTimerUploadNotify(videoLatency);
    }

    /**
     * The player is stopped but kept; only release frees it and sets it to null.
     */
    protected void stopPlay() {
        if (mMediaPlayer != null) mMediaPlayer.stop();
        onPlayerStop();
    }

    /** Ends the player; clearTargetState also leaves the screen covered. */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            // The hook runs only when a player actually existed, so calling release twice calls it
            // once.
            onPlayerRelease();
        }
        // Only release(true) covers the screen; startPlay passes false, so switching streams shows
        // no black frame.
        if (clearTargetState) showScreenCover();
        // Done on every release, so the screen may sleep again once nothing plays.
        if (mWakeLock.isHeld()) mWakeLock.release();
    }

    /**
     * Empty hooks that a subclass may override; nothing here calls rePlay.
     */
    protected void rePlay() {
    }

    protected void onPlayerRelease() {
    }

    protected void onPlayerStop() {
    }

    protected void turnOnSound() {
        mSoundOn = true;
        // The flag is set even without a player, so the next player picks it up once prepared.
        if (mMediaPlayer != null) mMediaPlayer.setVolume(1, 1);
    }

    protected void turnOffSound() {
        mSoundOn = false;
        if (mMediaPlayer != null) mMediaPlayer.setVolume(0, 0);
    }

    protected void showScreenCover() {
        mScreenCover.setVisibility(VISIBLE);
    }

    protected void hideScreenCover() {
        mScreenCover.setVisibility(GONE);
    }
}

/*
 * Dispatches JSON messages pushed to the video view. handleMessage parses each input into a
 * Message. Server messages (type 2) are routed by the payload's integer operation: they update
 * player and cloud-service state, build a JSON callback string and send it through UiMessageSend.
 * Every other message type is forwarded to the application. The fields below hold the queue count,
 * maintenance flag, play start time, prompt text and listeners that the handler reads or writes,
 * while mPlayerState, object, currentApkType and mListener come from the superclass chain. Any
 * exception thrown while parsing or handling is caught and logged, so a malformed message does not
 * propagate to the caller.
 */
package com.privilin.hmcp.widgets;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.CommonPayload;
import com.privilin.hmcp.beans.PauseServicePayload;
import com.privilin.hmcp.beans.PlayStreamPayload;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.StopServicePayload;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.SendSceneState;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StatusCallbackUtil;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.utils.TimeUtil;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Video view that receives cloud-service messages and turns them into UI callbacks, listener calls
 * and scene reports. It also implements the SaaS request listener and click listener interfaces,
 * and handleMessage below is one of those overrides.
 */
public class HmcpVideoView extends IjkVideoView implements HmcpRequestManager.OnHmcpSaasRequestListener, View.OnClickListener {
    /**
     * Connection state read by the play-stream branch: playPreparation is only started while this
     * is 0.
     */
    public int curConnectState;
    //当前连接状态
    protected int curCloudServiceState;
    //是否获取连接成功；
    protected boolean isGetCloudServiceSuccess;
    //正在排队的人数
    private int waitingUsersNum;
    /**
     * Set to true when a stopped-service message (operation 16) arrives, whether or not that
     * payload carries data. Nothing in this handler resets it.
     */
    private boolean SASS_SERVER_MAINTENANCE;
    /**
     * Start timestamp in milliseconds. Scene stop and timeout reports send (now - startPlayTime) /
     * 1000 as whole seconds; for example, 95,500 ms elapsed becomes 95.
     */
    private long startPlayTime;
    /**
     * Manager used to supply the resolution list when operation 55 reports the active resolution.
     */
    private HmcpManager mHmcpManager;
    /**
     * Last prompt text built from the server errorMsg and a localized fallback. Several branches
     * overwrite it before it goes into a callback.
     */
    private String promptMsg;
    /**
     * Stream address used as the trace-route target in operation 45. The network diagnosis is
     * skipped while it is empty.
     */
    protected String mVideoUrl;
    /**
     * Receives start and stop results for operations 51 and 53 when it is non-null.
     */
    private OnLivingListener mOnLivingListener;
    /**
     * Receives lost-control and pin-code results. Calls are skipped while it is null, but
     * operation 54 still exits the game.
     */
    private OnContronListener mOnContronListener;
    /**
     * Reported as currentNetType in the callback for operations 5 and 55.
     */
    private int currentNetType;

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
                        if (noInputTimeOut != null) {
                            object = new JSONObject();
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
}

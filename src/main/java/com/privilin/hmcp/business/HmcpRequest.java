/*
 * Drives one play session against the cloud-play server. requestData merges the bundle with the
 * user, resolution, config and client-location fields and posts /play. Its answer supplies the
 * cid, the access address and the meta infos, and then connect2Access opens the access socket. A
 * first, non-reconnect connect calls getCloudService, whose answer tells the listener to wait for
 * the stream address. Every HTTP answer passes through post, which parses it on the main thread
 * and passes only code-0 answers on. The session requests build their body from cloudId and
 * playParams via sessionBody, so they rely on /play having answered.
 */
package com.privilin.hmcp.business;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.HmcpManager;
import com.privilin.hmcp.beans.ContronResult;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnGetContronResultListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.FileDownloadUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.websocket.WebSocketCloseNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Talks to the cloud-play server: JSON posts to /play, /cloudService, /switchResolution,
 * /updateUID, /command and /release, each answered with {"code": 0, ...} or {"code": n, "msg": m},
 * and the access socket whose messages go to the listener.
 */
public class HmcpRequest extends HmcpRequestManager {
    private static final String TAG = "HmcpRequest";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Passed as the level argument of onReceiveMetaInfos.
     */
    private static final int META_LEVEL = -16711936;

    private final OnHmcpSaasRequestListener listener;
    private final WebSocketManager webSocketManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Log lines built by setStartNetData and setResultNetData; getNetText returns this same list.
     */
    private final ArrayList<String> netText = new ArrayList<>();
    /**
     * Replaced on each requestData, so setmPlayTime must come after requestData or its value is
     * lost.
     */
    private JSONObject playParams = new JSONObject();
    /**
     * Empty until /play answers; stopCloudService sends no release while it is empty.
     */
    private String cloudId = "";
    private String accessUrl;
    private String resolutionID;
    private UserInfo userInfo;
    private String configInfo;
    private boolean isAhead;
    /**
     * Gates connect2Access and decides whether an abnormal close of the access socket is reported.
     */
    private boolean allowConnect2Access = true;
    /**
     * Set by getReCloudServiceRequestV2 and cleared when any post answers or fails, not only
     * /cloudService.
     */
    private boolean reCloudServiceRequesting;
    /**
     * True from requestData until the first /cloudService answer, so the listener is told which
     * answer was the first.
     */
    private boolean firstCloudService = true;
    /**
     * Stays 5 until /play answers; an answer without the field sets it to 0.
     */
    private int reportFrameDelayInterval = 5;

    public HmcpRequest(Context context, OnHmcpSaasRequestListener listener, IWebSocket webSocketManager) {
        this.listener = listener;
        // Requires a WebSocketManager; any other IWebSocket makes this cast throw.
        this.webSocketManager = (WebSocketManager) webSocketManager;
    }

    private interface Answer {
        void onAnswer(JSONObject answer);
    }

    /** Posts body to path; a non-zero code or a failure goes to showRetryPrompt unless quiet. */
    private void post(final String path, JSONObject body, final boolean quiet, final Answer answer) {
        // The server address comes from HmcpManager, so HmcpManager.init must have run before any
        // request.
        Request request = new Request.Builder().url(HmcpManager.getInstance().getServerUrl() + path)
                .post(RequestBody.create(JSON_TYPE, body.toJSONString())).build();
        HmcpManager.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                LogUtils.e(TAG, path + " failed " + e);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reCloudServiceRequesting = false;
                        if (!quiet) listener.showRetryPrompt("prompt_hmcp_error", "100099002", e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread and all handling, including field updates,
                // runs on the main thread.
                final String text = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        reCloudServiceRequesting = false;
                        JSONObject json;
                        try {
                            json = JSON.parseObject(text);
                        } catch (RuntimeException e) {
                            json = null;
                        }
                        // An unparsable body is reported with code 100099003 and the raw text;
                        // otherwise the server's code and msg are reported.
                        if (json == null || json.getIntValue("code") != 0) {
                            LogUtils.e(TAG, path + " refused " + text);
                            if (!quiet) {
                                String code = json == null ? "100099003" : json.getString("code");
                                listener.showRetryPrompt("prompt_hmcp_error", code, json == null ? text : json.getString("msg"));
                            }
                            return;
                        }
                        answer.onAnswer(json);
                    }
                });
            }
        });
    }

    @Override
    public void requestData(Bundle bundle) {
        playParams = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Enum values are sent by name and all other values are sent as they are.
            playParams.put(key, value instanceof Enum ? ((Enum<?>) value).name() : value);
        }
        // These fields are put after the bundle loop, so they override bundle keys of the same
        // name; a null userInfo sends empty strings.
        playParams.put("userId", userInfo == null ? "" : userInfo.userId);
        playParams.put("userToken", userInfo == null ? "" : userInfo.userToken);
        playParams.put("resolutionId", resolutionID);
        playParams.put("configInfo", configInfo);
        playParams.put("clientISP", clientISP);
        playParams.put("clientProvince", clientProvince);
        playParams.put("clientCity", clientCity);
        firstCloudService = true;
        isStopPlay = false;
        post("/play", playParams, false, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                cloudId = answer.getString("cid");
                HmcpManager.getInstance().setCloudId(cloudId);
                CountlyUtil.mCloudID = cloudId;
                accessUrl = answer.getString("accessUrl");
                reportFrameDelayInterval = answer.getIntValue("reportFrameDelayInterval");
                HashMap<String, String> metaInfos = new HashMap<>();
                JSONObject meta = answer.getJSONObject("metaInfos");
                if (meta != null) {
                    for (String key : meta.keySet()) metaInfos.put(key, meta.getString(key));
                }
                List<TipsInfo> tips = list(answer, "tips", TipsInfo.class);
                List<ResolutionInfo> resolutions = list(answer, "resolutions", ResolutionInfo.class);
                List<IntroImageInfo> intro = list(answer, "introImages", IntroImageInfo.class);
                listener.onReceiveMetaInfos(META_LEVEL, metaInfos, tips, resolutions, intro);
                // opType 0 means the first non-reconnect connect goes on to request the cloud
                // service.
                connect2Access(0);
            }
        });
    }

    private static <T> List<T> list(JSONObject answer, String key, Class<T> type) {
        // A missing key gives an empty list rather than null.
        return answer.containsKey(key) ? answer.getJSONArray(key).toJavaList(type) : new ArrayList<T>();
    }

    private JSONObject sessionBody() {
        JSONObject body = new JSONObject();
        body.put("cid", cloudId);
        // cToken comes only from the bundle or a later updateUID.
        body.put("cToken", playParams.getString("cToken"));
        body.put("userId", playParams.getString("userId"));
        return body;
    }

    @Override
    public void connect2Access(final int opType) {
        // Returns silently while connecting is disallowed or before /play has supplied the access
        // address.
        if (!allowConnect2Access || accessUrl == null) return;
        webSocketManager.connect2Access(accessUrl, new WebSocketManager.SimpleInstanceConnectionHandler() {
            @Override
            public void onConnect(boolean isReconnect) {
                // opType 1 reports response 1, a reconnect reports 0, and a first connect requests
                // the cloud service.
                if (opType == 1) {
                    listener.onResponse(1, "");
                } else if (isReconnect) {
                    listener.onResponse(0, "");
                } else {
                    getCloudService(0, 0);
                }
            }

            @Override
            public void onDisconnect(WebSocketCloseNotification code, String reason, boolean showPrompt) {
                // A NORMAL close, or any close while connecting is disallowed, is not reported;
                // other closes report -1 with the reason.
                if (code != WebSocketCloseNotification.NORMAL && allowConnect2Access) {
                    listener.onResponse(-1, reason);
                }
            }

            @Override
            public void onTextMessage(String payload) {
                listener.handleMessage(payload);
            }

            @Override
            public void onHeartBeatSuccess() {
                listener.onResponse(2, "");
            }
        });
    }

    @Override
    public void getCloudService(final int inQueue, final int refresh) {
        JSONObject body = sessionBody();
        body.put("inQueue", inQueue);
        body.put("refresh", refresh);
        body.put("isAhead", isAhead);
        body.put("resolutionId", resolutionID);
        // Gives 0 when setmPlayTime has not been called since requestData.
        body.put("playTime", playParams.getIntValue("playTime"));
        post("/cloudService", body, false, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                cloudId = answer.getString("cid");
                HmcpManager.getInstance().setCloudId(cloudId);
                listener.onGetCloudServiceSuccess(cloudId, firstCloudService, answer.getString("resolutionId"));
                // Cleared after the listener call, so only the first answer after requestData
                // passes true.
                firstCloudService = false;
                listener.waitStreamUrl("wait stream url after cloud service");
            }
        });
    }

    @Override
    public void getReCloudServiceRequestV2() {
        reCloudServiceRequesting = true;
        // With the access socket up, the service is refreshed (refresh 1); otherwise the socket is
        // reopened and its connect handler chooses the next step.
        if (webSocketManager.isConnect(WebSocketManager.WebSocketType.TYPE_ACCESS)) {
            getCloudService(0, 1);
        } else {
            connect2Access(0);
        }
    }

    @Override
    public boolean isGetCloudServiceRequestV2Requesting() {
        return reCloudServiceRequesting;
    }

    @Override
    public void isAllowConnect2Access(boolean allow) {
        allowConnect2Access = allow;
    }

    @Override
    public void stopCloudService() {
        // Marked stopped even when there is no cid to release.
        isStopPlay = true;
        if (cloudId == null || cloudId.isEmpty()) return;
        post("/release", sessionBody(), true, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                LogUtils.i(TAG, "released " + cloudId);
            }
        });
    }

    @Override
    public String getCloudId() {
        return cloudId;
    }

    @Override
    public void setResolutionID(String resolutionID) {
        this.resolutionID = resolutionID;
    }

    @Override
    public void switchResolution(final String resolutionID, final int isSilence) {
        JSONObject body = sessionBody();
        body.put("resolutionId", resolutionID);
        post("/switchResolution", body, true, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                // A code-0 answer without a resolution object is reported as response 201.
                ResolutionInfo info = answer.getObject("resolution", ResolutionInfo.class);
                if (info == null) {
                    listener.onResponse(201, "resolution " + resolutionID + " refused");
                    return;
                }
                // Keeps the id the server returned, which may differ from the one requested.
                HmcpRequest.this.resolutionID = info.id;
                List<ResolutionInfo> all = HmcpManager.getInstance().getResolutionDatas();
                // The index is taken from the resolutions that HmcpManager.init loaded; it is -1
                // when that list is null or lacks the id.
                int index = all == null ? -1 : indexOf(all, info.id);
                listener.onSwitchResolution(index, info, isSilence);
            }
        });
    }

    private static int indexOf(List<ResolutionInfo> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            // A null id never matches, so it yields -1.
            if (id != null && id.equals(list.get(i).id)) return i;
        }
        return -1;
    }

    @Override
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public void setConfigInfo(String configInfo) {
        this.configInfo = configInfo;
    }

    @Override
    public void setIsAhead(boolean isAhead) {
        this.isAhead = isAhead;
    }

    @Override
    public void setmPlayTime(int playTime) {
        playParams.put("playTime", playTime);
    }

    @Override
    public int getReportFrameDelayInterval() {
        return reportFrameDelayInterval;
    }

    @Override
    public void speedTest(String url, int type, FileDownloadUtil.OnSpeedTestCompletionListener listener) {
        new FileDownloadUtil(HmcpManager.getInstance().getClient()).speedTest(url, listener);
    }

    @Override
    public void updateGameUID(final Bundle bundle, final OnUpdataGameUIDListener uidListener) {
        JSONObject body = sessionBody();
        body.put("newUserId", bundle.getString("userId"));
        body.put("newCToken", bundle.getString("cToken"));
        post("/updateUID", body, true, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                boolean reset = answer.getBooleanValue("resetWebsocket");
                // cToken is replaced only when the bundle carries one, so later session bodies use
                // the new token.
                if (bundle.getString("cToken") != null) playParams.put("cToken", bundle.getString("cToken"));
                // The instance socket is dropped only when the server asks for it, and the
                // listener learns which case happened.
                if (reset) webSocketManager.disconnect2Instance();
                uidListener.success(reset);
            }
        });
    }

    /** Commands whose results the server pushes on the access socket (operations 51 to 54). */
    private void command(String command, JSONObject body) {
        body.put("command", command);
        post("/command", body, true, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
            }
        });
    }

    @Override
    public void requestContron(String cid, String pinCode, final OnContronListener contronListener, final OnGetContronResultListener resultListener) {
        JSONObject body = sessionBody();
        // The cid argument overrides the session cid that sessionBody put in the body.
        body.put("cid", cid);
        body.put("pinCode", pinCode);
        post("/control", body, true, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                resultListener.getContronResult(answer.getObject("data", ContronResult.class));
            }
        });
    }

    @Override
    public void requestPinCode(String cid, OnContronListener contronListener) {
        command("pinCode", sessionBody());
    }

    @Override
    public void requestStartLiving(String cid, String livingType, String livingPlatformRoomId, OnLivingListener livingListener) {
        JSONObject body = sessionBody();
        body.put("livingType", livingType);
        body.put("roomId", livingPlatformRoomId);
        command("startLiving", body);
    }

    @Override
    public void requestStopLiving(String cid, String livingType, OnLivingListener livingListener) {
        JSONObject body = sessionBody();
        body.put("livingType", livingType);
        command("stopLiving", body);
    }

    @Override
    public void setStartNetData(String name, String url, long time) {
        netText.add(name + " start " + url + " at " + time);
    }

    @Override
    public void setResultNetData(String name, String result, String reason, long time) {
        // time is the start in epoch milliseconds; a start taken 1200 ms earlier gives "after
        // 1200ms".
        netText.add(name + " " + result + " " + reason + " after " + (System.currentTimeMillis() - time) + "ms");
    }

    @Override
    public ArrayList getNetText() {
        return netText;
    }

    @Override
    public void clearNetText() {
        netText.clear();
    }
}

package com.privilin.hmcp.business;

import android.os.Bundle;

import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.PlayStreamPayloadData;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.beans.UserInfo;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.listeners.OnGetContronResultListener;
import com.privilin.hmcp.listeners.OnLivingListener;
import com.privilin.hmcp.listeners.OnUpdataGameUIDListener;
import com.privilin.hmcp.utils.FileDownloadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The requests of a play session to the cloud-play server, and what the server's answers are
 * turned into (OnHmcpSaasRequestListener, which the video view implements).
 */
public abstract class HmcpRequestManager {
    /** Where the client is, as the container app tells it; sent with each play request. */
    public static String clientISP = "";
    public static String clientProvince = "";
    public static String clientCity = "";

    /** Set once the session's cloud service is stopped; a new play request clears it. */
    public boolean isStopPlay;

    public interface OnHmcpSaasRequestListener {
        /** level -16711936 marks the meta infos of a play request. */
        void onReceiveMetaInfos(int level, HashMap<String, String> metainfos, List<TipsInfo> tipsInfos, List<ResolutionInfo> resolutionInfos, List<IntroImageInfo> introImageList);

        void onGetCloudServiceSuccess(String cloudId, boolean isNeedShowToast, String originResolutionId);

        /** A message of the access socket, as JSON of beans.Message. */
        void handleMessage(String jsonInput);

        void playPreparation(int apkType, PlayStreamPayloadData playData);

        void waitStreamUrl(String rootCause);

        /** -1 access lost, 0 access refreshed, 1 access reconnected, 2 heartbeat answered, 201 resolution refused, 102 play refused. */
        void onResponse(int errorCode, String errorMsg);

        void showRetryPrompt(String udInfo, String errorCode, String errorMsg);

        void onSwitchResolution(int index, ResolutionInfo resInfo, int isSilence);

        void onExitGame();
    }

    public abstract void requestData(Bundle bundle);

    public abstract void getCloudService(int inQueue, int refresh);

    public abstract void getReCloudServiceRequestV2();

    public abstract boolean isGetCloudServiceRequestV2Requesting();

    public abstract void connect2Access(int opType);

    public abstract void isAllowConnect2Access(boolean allow);

    public abstract void stopCloudService();

    public abstract String getCloudId();

    public abstract void setResolutionID(String resolutionID);

    public abstract void switchResolution(String resolutionID, int isSilence);

    public abstract void setUserInfo(UserInfo userInfo);

    public abstract void setConfigInfo(String configInfo);

    public abstract void setIsAhead(boolean isAhead);

    public abstract void setmPlayTime(int playTime);

    public abstract int getReportFrameDelayInterval();

    public abstract void speedTest(String url, int type, FileDownloadUtil.OnSpeedTestCompletionListener listener);

    public abstract void updateGameUID(Bundle bundle, OnUpdataGameUIDListener listener);

    public abstract void requestContron(String cid, String pinCode, OnContronListener listener, OnGetContronResultListener resultListener);

    public abstract void requestPinCode(String cid, OnContronListener listener);

    public abstract void requestStartLiving(String cid, String livingType, String livingPlatformRoomId, OnLivingListener listener);

    public abstract void requestStopLiving(String cid, String livingType, OnLivingListener listener);

    public abstract void setStartNetData(String name, String url, long time);

    public abstract void setResultNetData(String name, String result, String reason, long time);

    public abstract ArrayList getNetText();

    public abstract void clearNetText();
}

package com.privilin.hmcp.listeners;

import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.enums.ErrorType;
import com.privilin.hmcp.enums.NetWorkState;

/**
 * What a play session reports to the app: status callbacks as JSON (see StatusCallbackUtil),
 * errors, success, messages, scene changes and input.
 */
public interface HmcpPlayerListener {
    void onError(ErrorType errorType, String reason);

    void onSuccess();

    void HmcpPlayerStatus(String playStatus);

    void HmcpPlayerStatusCallback(String playStatus);

    void onExitQueue();

    void onMessage(Message message);

    void onSceneChanged(String change);

    void onNetworkChanged(NetWorkState netWorkState);

    void onPlayStatus(int status, long value, String extraData);

    void onPlayerError(String error, String errorInfo);

    void onInputMessage(String message);

    void onInputDevice(int deviceId, int dataCount);

    void CloudServiceState(int state);

    void queueNumberChange(String queueInfo);
}

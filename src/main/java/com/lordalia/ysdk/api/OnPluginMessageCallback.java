package com.lordalia.ysdk.api;

/**
 * A message the container app (plugin host) sends to the stream screen.
 */
public interface OnPluginMessageCallback {
    void onPluginMessage(String message);
}

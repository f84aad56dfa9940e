package com.lordalia.model;

/**
 * A state change of the cloud-phone session, as the cloud-phone SDK's code and text.
 */
public interface HWCloudStatus {
    void status(int code, String msg);
}

/*
 * Live-broadcast capability status: unknown, supported or unsupported.
 */
package com.privilin.hmcp.enums;

public enum ELivingCapabilityStatus {
    UNKNOWN, SUPPORTED, UNSUPPORTED
}

package com.privilin.hmcp.beans;

/**
 * Answer to a control (pin-code) request.
 */
public class ContronResult {
    public String cid;
    public String pkgName;
    public String streamUrl;
}

/*
 * The request-logging config of an application: whether logging is on, the SLS account and
 * endpoints, what to leave out, and which request parts to record and how long they may be.
 * LogConfigHandler.updateConf fills the orderly arrays from the comma-separated settings.
 */
package com.alibaba.platform.buc.sso.common.dto;

/**
 * A plain mutable bean with no checks of its own. updateConf keeps this very instance as the
 * current config and writes the orderly arrays into it, so setters called afterwards change the
 * object that getLogConf returns.
 */
public class AppLogConfig {

    // 是否开启日志采集，T开启，F关闭
    private String   enable;
    private String   appName;
    /**
     * When enabled, both the id and the key must be non-blank, or updateConf refuses the config; a
     * key of " " counts as blank.
     */
    private String   aliyunAccessId;
    private String   aliyunAccessKey;
    // sls endpoint，多个以逗号分隔
    private String   aliyunSlsEndpoint;
    // 线上环境写入access-log，否则写入access-log-daily
    private boolean  online;
    // 以下各项均以逗号分隔
    private String   excludeUrl;
    /**
     * Matched ignoring case against the request's server name.
     */
    private String   excludeHost;
    /**
     * Matched against the text after the URI's last dot, ignoring case, so "css" leaves out
     * "/site.CSS"; that text may span a slash, so "/a.b/c" yields "b/c".
     */
    private String   excludePostfix;
    /**
     * Only the headers named here are logged, as name=value; for example, User-Agent gives
     * "User-Agent=curl".
     */
    private String   httpHeaderName;
    // 由LogConfigHandler生成的有序大写数组
    private String[] orderlyExcludeUrl;
    private String[] orderlyExcludeHost;
    private String[] orderlyExcludePostfix;
    private String[] orderlyHttpHeaderName;
    // T开启get/post参数采集
    private String   getParamEnable;
    /**
     * The logged text holds only the parameters not named in the query string, joined with " | ",
     * for example "name=a | action=save | event_submit_doSave=1".
     */
    private String   postParamEnable;
    // 长度限制，空或不大于0表示不限制
    private Integer  getParamLimit;
    /**
     * With 5, that example is cut to "name=".
     */
    private Integer  postParamLimit;
    /**
     * Cuts the whole httpHeader text, so a limit of 5 leaves exactly 5 characters.
     */
    private Integer  httpHeaderLimit;
    // 应用mvc类型，空或1表示webx
    private String   appMvcType;

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAliyunAccessId() {
        return aliyunAccessId;
    }

    public void setAliyunAccessId(String aliyunAccessId) {
        this.aliyunAccessId = aliyunAccessId;
    }

    public String getAliyunAccessKey() {
        return aliyunAccessKey;
    }

    public void setAliyunAccessKey(String aliyunAccessKey) {
        this.aliyunAccessKey = aliyunAccessKey;
    }

    public String getAliyunSlsEndpoint() {
        return aliyunSlsEndpoint;
    }

    public void setAliyunSlsEndpoint(String aliyunSlsEndpoint) {
        this.aliyunSlsEndpoint = aliyunSlsEndpoint;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getExcludeUrl() {
        return excludeUrl;
    }

    public void setExcludeUrl(String excludeUrl) {
        this.excludeUrl = excludeUrl;
    }

    public String getExcludeHost() {
        return excludeHost;
    }

    public void setExcludeHost(String excludeHost) {
        this.excludeHost = excludeHost;
    }

    public String getExcludePostfix() {
        return excludePostfix;
    }

    public void setExcludePostfix(String excludePostfix) {
        this.excludePostfix = excludePostfix;
    }

    public String getHttpHeaderName() {
        return httpHeaderName;
    }

    public void setHttpHeaderName(String httpHeaderName) {
        this.httpHeaderName = httpHeaderName;
    }

    public String[] getOrderlyExcludeUrl() {
        return orderlyExcludeUrl;
    }

    public void setOrderlyExcludeUrl(String[] orderlyExcludeUrl) {
        this.orderlyExcludeUrl = orderlyExcludeUrl;
    }

    public String[] getOrderlyExcludeHost() {
        return orderlyExcludeHost;
    }

    public void setOrderlyExcludeHost(String[] orderlyExcludeHost) {
        this.orderlyExcludeHost = orderlyExcludeHost;
    }

    public String[] getOrderlyExcludePostfix() {
        return orderlyExcludePostfix;
    }

    public void setOrderlyExcludePostfix(String[] orderlyExcludePostfix) {
        this.orderlyExcludePostfix = orderlyExcludePostfix;
    }

    public String[] getOrderlyHttpHeaderName() {
        return orderlyHttpHeaderName;
    }

    public void setOrderlyHttpHeaderName(String[] orderlyHttpHeaderName) {
        this.orderlyHttpHeaderName = orderlyHttpHeaderName;
    }

    public String getGetParamEnable() {
        return getParamEnable;
    }

    public void setGetParamEnable(String getParamEnable) {
        this.getParamEnable = getParamEnable;
    }

    public String getPostParamEnable() {
        return postParamEnable;
    }

    public void setPostParamEnable(String postParamEnable) {
        this.postParamEnable = postParamEnable;
    }

    public Integer getGetParamLimit() {
        return getParamLimit;
    }

    public void setGetParamLimit(Integer getParamLimit) {
        this.getParamLimit = getParamLimit;
    }

    public Integer getPostParamLimit() {
        return postParamLimit;
    }

    public void setPostParamLimit(Integer postParamLimit) {
        this.postParamLimit = postParamLimit;
    }

    public Integer getHttpHeaderLimit() {
        return httpHeaderLimit;
    }

    public void setHttpHeaderLimit(Integer httpHeaderLimit) {
        this.httpHeaderLimit = httpHeaderLimit;
    }

    public String getAppMvcType() {
        return appMvcType;
    }

    public void setAppMvcType(String appMvcType) {
        this.appMvcType = appMvcType;
    }
}

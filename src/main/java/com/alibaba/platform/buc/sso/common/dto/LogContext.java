/*
 * The per-request facts that the web filter hands to LogClient.collectLog beside the request
 * itself: how long the request took, who made it and for which application.
 */
package com.alibaba.platform.buc.sso.common.dto;

public class LogContext {

    // 请求耗时，单位毫秒
    private long   costTime;
    // 登录用户工号
    private String empId;
    private Long   realmId;
    private String namespace;
    private String appName;

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public Long getRealmId() {
        return realmId;
    }

    public void setRealmId(Long realmId) {
        this.realmId = realmId;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}

/*
 * Shared constants for request logging: webx action names and a field separator, upload batch size
 * and wait limit, the Simple Log Service project, logstores and topic used when sending, queue and
 * pool sizing, and the key names of each log item's fields.
 */
package com.alibaba.buc.sso.client.log.common;

public class LogConsts {

    public final static String CONNECT_STR = " | ";
    public final static String WEBX_ACTION = "action";
    public final static String WEBX_SUBMIT_METHOD_PREFIX = "event_submit_";

    /**
     * Largest number of log items meant to go into one upload request.
     */
    public final static int LOG_PUT_BATCH = 100;                //批量上传 日志
    /**
     * 3000, which the note reads as three seconds, so the unit is milliseconds.
     */
    public final static int MAX_WAIT_TIME = 3000;                // 最大等待时间3秒

    /**
     * Project name that LogUtils.putLogs passes with every PutLogsRequest.
     */
    public final static String SLS_PROJECT = "sso-client-log";
    public final static String SLS_LOGSTORE = "access-log";
    public final static String SLS_LOGSTORE_OFFLINE = "access-log-daily";
    /**
     * LogUtils.createValidClient writes one test item here to check that a new client can reach
     * the service.
     */
    public final static String SLS_LOGSTORE_PING = "access-log-ping";
    public final static String SLS_TOPIC = "";

    /**
     * Queue capacity, with LOG_QUEUE_WARN_LENG the smaller level set for warnings and the pool
     * bounds set between 1 and 5 threads.
     */
    public final static int LOG_QUEUE_LENGTH = 10000;
    public final static int LOG_QUEUE_WARN_LENG = 1000;
    public final static int LOG_POOL_MIN_THREAD = 1;
    public final static int LOG_POOL_MAX_THREAD = 5;
    /**
     * 60 * 1000 gives 60000.
     */
    public final static int LOG_POOL_KEEP_ALIVE_TIME = 60 * 1000;


    // log item的各字段定义
    public final static String LOG_FIELD_TIME = "time"; // 时间戳
    public final static String LOG_FIELD_COSTTIME = "costTime"; // 耗时
    public final static String LOG_FIELD_EMPID = "empId"; // 登录用户工号
    public final static String LOG_FIELD_APPNAME = "appName"; // appname
    public final static String LOG_FIELD_HOST = "host"; // 访问的域名，http（s）://host:port
    public final static String LOG_FIELD_URL = "url"; // 请求url
    public final static String LOG_FIELD_GETPARAM = "getParam"; // get参数
    public final static String LOG_FIELD_POSTPARAM = "postParam"; // post参数
    public final static String LOG_FIELD_INNERIP = "innerIp"; // 机器内网地址
    public final static String LOG_FIELD_SRCIP = "srcIp"; // 用户源地址
    public final static String LOG_FIELD_HTTPHEADER = "httpHeader"; // http header
    public final static String LOG_FIELD_WEBXACTION = "webxAction"; // webx action
    public final static String LOG_FIELD_ISSERVERLOG = "isServerLog";
    public final static String LOG_FIELD_PROFILE = "profile";//日志tag
    public final static String LOG_FIELD_NAMESPACE = "namespace";
    public final static String LOG_FIELD_REALM_ID = "realmId";
}

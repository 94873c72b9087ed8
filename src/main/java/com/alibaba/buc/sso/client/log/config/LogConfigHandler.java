/*
 * Holds the process-wide log config and SLS client in static fields, which start disabled ("F")
 * with no client. updateConf rejects an invalid config. If logging is off, it shuts LogClient down
 * and stores the config. Otherwise it starts LogClient, rebuilds the client only when the endpoint
 * or credentials changed, and fills sorted upper-case exclude arrays for LogUtils.contains. It
 * publishes the config last and returns false on rejection or any exception.
 */
package com.alibaba.buc.sso.client.log.config;

import com.alibaba.buc.sso.client.log.LogClient;
import com.alibaba.buc.sso.client.log.util.LogUtils;
import com.alibaba.platform.buc.sso.common.dto.AppLogConfig;
import com.aliyun.openservices.log.Client;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogConfigHandler {
    private static final Logger LOG = LoggerFactory.getLogger(LogConfigHandler.class);

    /**
     * Never null after the static block, which isNeedRecreateSLSClient relies on when it compares
     * against it.
     */
    private static AppLogConfig logConf;


    /**
     * sls环境的client
     */
    private static Client slsClient;

    static {
        init();
    }

    public static AppLogConfig getLogConf() {
        return logConf;
    }

    public static Client getSlsClient() {
        return slsClient;
    }


    /**
     * Resets to disabled and drops the client; the static block runs it once when the class loads.
     */
    public static void init() {
        logConf = new AppLogConfig();
        logConf.setEnable("F");
        slsClient = null;
    }


    /**
     * Returns true when the new config is stored. When it returns false the previous logConf stays
     * in place.
     */
    public static boolean updateConf(AppLogConfig newConf) {
        try {
            LOG.debug("start to update log config");
            // 配置无效
            if (!LogUtils.isConfVaild(newConf)) {
                return false;
            }
            //配置中关闭
            if (!LogUtils.isCollect(newConf)) {
                // When logging is turned off only the config is swapped; slsClient keeps whatever
                // client it held.
                LogClient.shutdown();
                logConf = newConf;
                LOG.info("update log config success, is closed");
                return true;
            }

            //初始化线程池
            LogClient.init();

            // sls client
            if (isNeedRecreateSLSClient(newConf)) {
                //生成slsclient
                slsClient = createSLSClient(newConf);
            }


            // 排除url
            newConf.setOrderlyExcludeUrl(LogUtils.toOrderlyArray(newConf.getExcludeUrl(), ","));

            // 排除host
            newConf.setOrderlyExcludeHost(LogUtils.toOrderlyArray(newConf.getExcludeHost(), ","));

            // headerName
            newConf.setOrderlyHttpHeaderName(LogUtils.toOrderlyArray(newConf.getHttpHeaderName(), ","));

            // 排除后缀
            newConf.setOrderlyExcludePostfix(LogUtils.toOrderlyArray(newConf.getExcludePostfix(), ","));

            // Assigned only after all derived arrays are filled, so getLogConf never returns a
            // half-prepared enabled config.
            logConf = newConf;

            LOG.debug("update log config success");
            return true;
        } catch (Exception e) {
            LOG.error("update log config fail", e);
            return false;
        }
    }

    //配置中endpoint、appname，创建useable的slsClient

    /**
     * 可能会有多个endpoint，返回第一个可用的slsclient
     *
     * @param logConf
     */
    private static Client createSLSClient(AppLogConfig logConf) {

        if (logConf == null || StringUtils.isBlank(logConf.getAliyunSlsEndpoint())) {
            return null;
        }

        String[] endpoints = logConf.getAliyunSlsEndpoint().split(",");

        for (String endpoint : endpoints) {

            Client slsClient = LogUtils.createValidClient(logConf.getAppName(),
                    endpoint, logConf.getAliyunAccessId(), logConf.getAliyunAccessKey());
            if (slsClient != null) {
                return slsClient;
            }
        }

        return null;

    }


    /**
     * Compares endpoint, access id and key with the current config. newConf was checked non-blank
     * by isConfVaild, so its getters are safe to call equals on. The first enabled update after
     * init always recreates, because the initial config has none of these set and equals(null) is
     * false. It also recreates when there is no client, as after every endpoint failed, and when the
     * current config is disabled, since its keys built no client.
     */
    private static boolean isNeedRecreateSLSClient(AppLogConfig newConf) {
        if (newConf == null) {
            return false;
        }


        //相同的情况不重新创建client
        boolean isEqual = newConf.getAliyunSlsEndpoint().equals(logConf.getAliyunSlsEndpoint()) &&
                newConf.getAliyunAccessId().equals(logConf.getAliyunAccessId()) &&
                newConf.getAliyunAccessKey().equals(logConf.getAliyunAccessKey());
        return !isEqual || slsClient == null || !LogUtils.isCollect(logConf);
    }



}

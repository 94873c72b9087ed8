/*
 * Collects per-request access logs from servlet requests and uploads them in batches to the SLS
 * log service through a pool of background consumer threads. collectLog checks the app's log
 * config, builds a LogItem with createLogItemFromReq and offers it to a bounded shared queue.
 * LogProcessor tasks drain that queue in batches and call LogUtils.putLogs, while
 * LogConsumeMonitor runs every three seconds and adds or removes processors depending on the
 * backlog. All state is static and shared: init must run before collectLog enqueues anything,
 * shutdown discards the queue, pool and monitor, and a later init rebuilds them.
 */
package com.alibaba.buc.sso.client.log;

import com.alibaba.buc.sso.client.log.common.LogConsts;
import com.alibaba.buc.sso.client.log.config.LogConfigHandler;
import com.alibaba.buc.sso.client.log.util.LogUtils;
import com.alibaba.platform.buc.sso.common.dto.AppLogConfig;
import com.alibaba.platform.buc.sso.common.dto.LogContext;
import com.alibaba.platform.buc.sso.common.tool.TimerService;
import com.aliyun.openservices.log.Client;
import com.aliyun.openservices.log.common.LogItem;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogClient {
    private static final Logger LOG = LoggerFactory.getLogger(LogClient.class);

    /**
     * Serializes init and shutdown against each other; collectLog and the consumers read isRunning
     * without taking this lock.
     */
    private static final Lock                 LOCK              = new ReentrantLock();
    // 是否在运行
    private static boolean                    isRunning         = false;
    // log队列，收集完成后，将log item放入队列，由log processor消费
    private static BlockingQueue<LogItem>     logQueue;
    // log consumer线程池
    private static ThreadPoolExecutor         threadPool;
    /**
     * Numbers consumer thread names starting at 1; shutdown resets it to null, so the next init
     * restarts numbering at 1.
     */
    private static AtomicLong                 threadIndex;
    // log consumer集合
    private static Vector<Thread>             logConsumer;
    // log consume monitor future
    private static ScheduledFuture            logConsumeMonitor;
    /**
     * Written into every log item's profile field; it stays null until setAppProfile is called.
     */
    private static String               appProfile;


    /**
     * 初始化log client
     */
    public static void init() {
        LOCK.lock();
        try {
            // Makes init idempotent: a second call while running returns without creating another
            // pool or monitor.
            if (isRunning) {
                return;
            }
            isRunning = true;

            // The queue, the consumer list and the index are created only when null, so after
            // shutdown has nulled them they are rebuilt, while the thread pool is always new.
            if (logQueue == null) {
                logQueue = new LinkedBlockingQueue<LogItem>(LogConsts.LOG_QUEUE_LENGTH);
            }
            if (logConsumer == null) {
                logConsumer = new Vector<Thread>();
            }
            if (threadIndex == null) {
                threadIndex = new AtomicLong(1);
            }

            // 初始化log consumer线程池
            threadPool = new ThreadPoolExecutor(
                    LogConsts.LOG_POOL_MIN_THREAD, LogConsts.LOG_POOL_MAX_THREAD,
                    LogConsts.LOG_POOL_KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS,
                    new SynchronousQueue<Runnable>(), new ThreadFactory() {
                        // Each consumer thread is a daemon, so it does not keep the JVM alive, and
                        // it is registered in logConsumer so the monitor can later pick it and
                        // interrupt it to shrink the pool.
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r,
                                    "sso-client_log-consumer-" + threadIndex.getAndIncrement());
                            t.setDaemon(true);
                            logConsumer.add(t);
                            return t;
                        }
                    });

            // Each LogProcessor loops until interrupted or stopped, so every task started here
            // holds one pool thread for as long as the client runs.
            for (int i = 0; i < LogConsts.LOG_POOL_MIN_THREAD; i++) {
                threadPool.execute(new LogProcessor());
            }

            // The first run is immediate; later runs start 3 seconds after the previous run
            // finishes.
            logConsumeMonitor = TimerService.scheduleWithFixedDelay(
                    new LogConsumeMonitor(), 0, 3, TimeUnit.SECONDS);
            LOG.info("Init LogClient success");
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * 关闭log client 当调用此方法后，才真正停止log client worker的业务逻辑
     */
    public static void shutdown() {
        LOCK.lock();
        try {
            // Cleared first so processors leave their loop and collectLog stops enqueuing.
            isRunning = false;
            threadIndex = null;

            if (logConsumeMonitor != null) {
                // Passing true interrupts the monitor if it is in the middle of a run.
                logConsumeMonitor.cancel(true);
            }
            logConsumeMonitor = null;
            if (logConsumer != null) {
                logConsumer.clear();
                logConsumer = null;
            }
            if (threadPool != null) {
                // shutdownNow interrupts the running processors; because isRunning is already
                // false, an interrupted processor does not put its batch back on the queue.
                threadPool.shutdownNow();
                threadPool = null;
            }
            if (logQueue != null) {
                // Items still waiting in the queue are discarded, not uploaded.
                logQueue.clear();
                logQueue = null;
            }
            LOG.info("LogClient shutdown");
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * 从http request中采集日志 采集完成后，将log item放入由log processor消费的队列
     *
     * @param request      http请求
     * @param logContext   日志上下文信息
     */
    public static void collectLog(final HttpServletRequest request,
                                  final LogContext logContext) {
        try {
            if (!isRunning) {
                return;
            }
            AppLogConfig appLogConfig = LogConfigHandler.getLogConf();
            Client slsClient = LogConfigHandler.getSlsClient();
            // Skips the request when the config disables collection or when no SLS client is
            // available.
            if (!LogUtils.isCollect(appLogConfig) || slsClient == null) {
                return;
            }
            LogItem logItem = createLogItemFromReq(request, logContext,
                    appLogConfig);
            // offer never blocks: once the queue holds LOG_QUEUE_LENGTH items, new items are
            // dropped with only an info message, so request threads never wait on logging.
            if (logItem != null && !logQueue.offer(logItem)) {
                LOG.info("log queue is full");
            }
        } catch (Throwable t) {
            // Every failure, including Errors, is swallowed here so that logging can never break
            // the request being served.
            LOG.warn("create or put log fail: " + t.getMessage());
        }
    }

    public static void setAppProfile(String appProfile) {
        LogClient.appProfile = appProfile;
    }

    // ---
    // Inner Class
    // ---

    /**
     * 日志处理者 负责将队列中的日志item准备要写入sls的数据结构，然后调用sls提供的接口将log item上传到阿里云
     */
    private static class LogProcessor implements Runnable {
        public void run() {
            // The list is reused across iterations; the finally block empties it after every pass.
            List<LogItem> logList = new ArrayList<LogItem>(LogConsts.LOG_PUT_BATCH);
            while (!Thread.currentThread().isInterrupted() && isRunning) {
                try {
                    // 单次最多取100条，收集时间不超过3秒
                    long start = System.currentTimeMillis();
                    // Each poll waits at most one second, so a quiet second ends the batch early.
                    // The elapsed-time check runs only after an item is taken: with items arriving
                    // every 0.5 s, no poll times out and the batch ends at the first item taken
                    // after MAX_WAIT_TIME has passed.
                    for (int i = 0; i < LogConsts.LOG_PUT_BATCH; ++i) {
                        LogItem logItem = logQueue.poll(1, TimeUnit.SECONDS);
                        if (logItem == null) {
                            break;
                        }
                        logList.add(logItem);
                        if (System.currentTimeMillis() - start > LogConsts.MAX_WAIT_TIME) {
                            break;
                        }
                    }

                    // The client and the log store are read again for each batch, so config
                    // changes apply to the next upload. If the client is null, the collected batch
                    // is emptied by the finally block and never sent.
                    Client slsClient = LogConfigHandler.getSlsClient();
                    if (!logList.isEmpty() && slsClient != null) {
                        String logStore = LogConfigHandler.getLogConf().isOnline()
                                ? LogConsts.SLS_LOGSTORE : LogConsts.SLS_LOGSTORE_OFFLINE;
                        LogUtils.putLogs(slsClient, logStore, logList);
                        LOG.debug("LogProcessor["
                                + Thread.currentThread().getName()
                                + "] put logs to sls success, count="
                                + logList.size());
                        logList.clear();
                    }
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag makes the while condition end the loop after
                    // this pass.
                    Thread.currentThread().interrupt();
                    // 被缩减时，已取出未上传的日志放回队列，由其他消费者上传
                    if (isRunning) {
                        for (LogItem logItem : logList) {
                            logQueue.offer(logItem);
                        }
                    }
                } catch (Throwable t) {
                    // Upload and other failures are logged, the batch is dropped by the finally
                    // block, and the loop carries on with the next batch.
                    LOG.info("put log fail: " + t.getMessage());
                } finally {
                    // Clearing on every path means a failed or requeued batch is never resent by
                    // this processor.
                    if (!logList.isEmpty()) {
                        logList.clear();
                    }
                }
            }
            LOG.info("LogProcessor["
                    + Thread.currentThread().getName()
                    + "] is stopped");
        }
    }

    /**
     * 日志事件消费次数控制器 根据当前队列空闲状态，智能的调整消费者的数量，在开销和性能间做平衡
     */
    private static class LogConsumeMonitor implements Runnable {
        /**
         * Zero means no idle period is being timed; otherwise it holds the time the current quiet
         * stretch began or the last shrink happened.
         */
        private long prevIdleTime = 0;

        public void run() {
            try {
                // A backlog above the warning size resets the idle clock and tries to start one
                // more processor.
                if (logQueue.size() > LogConsts.LOG_QUEUE_WARN_LENG) {
                    prevIdleTime = 0;
                    // 扩展消费者
                    if (threadPool.getActiveCount() < LogConsts.LOG_POOL_MAX_THREAD) {
                        try {
                            threadPool.execute(new LogProcessor());
                            LOG.debug("increase LogProcessor");
                        } catch (Throwable t) {

                        }
                    }
                } else if (prevIdleTime == 0) {
                    // The first quiet run only starts the idle clock; shrinking is considered on
                    // later runs.
                    prevIdleTime = System.currentTimeMillis();
                } else {
                    // 缩减消费者
                    if (System.currentTimeMillis() - prevIdleTime > LogConsts.LOG_POOL_KEEP_ALIVE_TIME) {
                        if (threadPool.getActiveCount() > LogConsts.LOG_POOL_MIN_THREAD
                                && !logConsumer.isEmpty()) {
                            LOG.debug("decrease LogProcessor");
                            // Removes the oldest registered thread from the list and interrupts
                            // it, so its processor requeues its batch and stops. Resetting the
                            // idle clock limits removal to at most one processor per keep-alive
                            // interval.
                            Thread t = logConsumer.remove(0);
                            t.interrupt();
                            prevIdleTime = System.currentTimeMillis();
                        }
                    }
                }
            } catch (Exception ex) {
                LOG.info("LogConsumeMonitor exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns null for an excluded request, which collectLog treats as nothing to enqueue;
     * otherwise returns a filled LogItem.
     */
    private static LogItem createLogItemFromReq(HttpServletRequest request,
                                                LogContext logContext, AppLogConfig appLogConfig)
            throws IOException, ServletException {

        String url = request.getRequestURI();
        // The URL, then the URL postfix, then the server name are checked, and the first match in
        // the config's exclusion lists skips the request.
        if (LogUtils.contains(appLogConfig.getOrderlyExcludeUrl(), url)) {
            return null;
        }

        String postfix = LogUtils.getURLPostfix(url);
        // The postfix exclusion applies only when the URL has a non-blank postfix.
        if (StringUtils.isNotBlank(postfix)
                && LogUtils.contains(appLogConfig.getOrderlyExcludePostfix(),
                postfix)) {
            return null;
        }

        String serverName = request.getServerName();
        if (LogUtils.contains(appLogConfig.getOrderlyExcludeHost(), serverName)) {
            return null;
        }

        // The LogItem time is in whole seconds since the epoch; the formatted time field keeps the
        // milliseconds.
        LogItem logItem = new LogItem((int) (System.currentTimeMillis() / 1000));
        logItem.PushBack(LogConsts.LOG_FIELD_PROFILE, appProfile);
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe and
        // this runs on request threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        logItem.PushBack(LogConsts.LOG_FIELD_TIME, sdf.format(new Date()));

        logItem.PushBack(LogConsts.LOG_FIELD_COSTTIME, String.valueOf(logContext.getCostTime()));
        // Employee id, realm id and namespace are added only when present, while cost time, app
        // name, host and URL are always added.
        if (StringUtils.isNotBlank(logContext.getEmpId())) {
            logItem.PushBack(LogConsts.LOG_FIELD_EMPID, logContext.getEmpId());
        }
        if (logContext.getRealmId() != null) {
            logItem.PushBack(LogConsts.LOG_FIELD_REALM_ID, logContext.getRealmId().toString());
        }
        if (StringUtils.isNotBlank(logContext.getNamespace())) {
            logItem.PushBack(LogConsts.LOG_FIELD_NAMESPACE, logContext.getNamespace());
        }
        logItem.PushBack(LogConsts.LOG_FIELD_APPNAME, logContext.getAppName());
        logItem.PushBack(LogConsts.LOG_FIELD_HOST, LogUtils.getHost(request));
        logItem.PushBack(LogConsts.LOG_FIELD_URL, url);

        // Get参数
        if ("T".equals(appLogConfig.getGetParamEnable())) {
            // Truncated to the limit in characters; a null or non-positive limit means no
            // truncation. For example, a limit of 5 turns "a=1&b=2" into "a=1&b".
            String getParam = request.getQueryString();
            if (StringUtils.isNotBlank(getParam)) {
                Integer limit = appLogConfig.getGetParamLimit();
                if (limit != null && limit > 0 && getParam.length() > limit) {
                    getParam = getParam.substring(0, limit);
                }
                logItem.PushBack(LogConsts.LOG_FIELD_GETPARAM, getParam);
            }
        }

        // Post参数
        if ("T".equals(appLogConfig.getPostParamEnable())) {
            // get参数的key列表，需要从post parameter中去除
            Map<String, Boolean> getParamKeys = new HashMap<String, Boolean>();
            // getParameterMap mixes query-string and body parameters, so the keys seen in the
            // query string are gathered here and skipped below to leave only body parameters. Only
            // pairs with "=" after a non-empty name count, so "flag" or "=x" are not excluded.
            String getParam = request.getQueryString();
            if (StringUtils.isNotBlank(getParam)) {
                for (String p : getParam.split("&")) {
                    int i = p.indexOf("=");
                    if (i > 0) {
                        String getParamKey = p.substring(0, i);
                        if (StringUtils.isNotBlank(getParamKey)) {
                            getParamKeys.put(getParamKey, true);
                        }
                    }
                }
            }

            // 此种方式获得的参数无类型，都当作String来处理
            Integer postParamLimit = appLogConfig.getPostParamLimit();
            int cntPostParamLen = 0;
            StringBuilder postValue = new StringBuilder();
            Map<String, String[]> postParams = request.getParameterMap();
            for (Map.Entry<String, String[]> entry : postParams.entrySet()) {
                String key = entry.getKey();
                if (getParamKeys.containsKey(key)) {
                    continue;
                }
                // A parameter that would push the running length past the limit is skipped, but
                // later shorter ones may still fit. The check adds only key and value lengths,
                // while the running count also adds 1 for "=" and the separator length.
                int keyLen = key.length();
                String val = LogUtils.toStr(entry.getValue());
                int valLen = val.length();
                if (postParamLimit != null
                        && postParamLimit > 0
                        && cntPostParamLen + keyLen + valLen > postParamLimit) {
                    continue;
                }
                postValue.append(key).append("=").append(val).append(LogConsts.CONNECT_STR);
                cntPostParamLen += keyLen + 1 + valLen + LogConsts.CONNECT_STR.length();
            }
            String v = postValue.toString();
            if (StringUtils.isNotBlank(v)) {
                // Drops the trailing separator; the final cut is needed because the per-entry
                // check leaves out "=" and separators, so the joined text can still run past the
                // limit.
                v = v.substring(0, v.length() - LogConsts.CONNECT_STR.length());

                // 防止写入日志的内容过长
                if (postParamLimit != null && postParamLimit > 0
                        && v.length() > postParamLimit) {
                    v = v.substring(0, postParamLimit);
                }
                logItem.PushBack(LogConsts.LOG_FIELD_POSTPARAM, v);
            }
        }

        // 内部IP，来源IP
        logItem.PushBack(LogConsts.LOG_FIELD_INNERIP, LogUtils.getLocalMachineIp());
        // The local machine IP and the remote IP are added for every logged request.
        logItem.PushBack(LogConsts.LOG_FIELD_SRCIP, LogUtils.getRemoteIp(request));

        // HTTP请求头
        String[] reqHeaderNames = appLogConfig.getOrderlyHttpHeaderName();
        if (reqHeaderNames != null && reqHeaderNames.length > 0) {
            StringBuilder headerValue = new StringBuilder();
            Enumeration<String> allHeaderNames = request.getHeaderNames();
            int reqHeaderCount = reqHeaderNames.length;
            int cntGetHeaderCount = 0;
            // Walks the request's own header names, so output follows request order, and only
            // names in the configured list are kept.
            while (allHeaderNames.hasMoreElements()) {
                String tmpHeaderName = allHeaderNames.nextElement();
                if (!LogUtils.contains(reqHeaderNames, tmpHeaderName)) {
                    continue;
                }
                headerValue.append(tmpHeaderName)
                        .append("=")
                        .append(request.getHeader(tmpHeaderName))
                        .append(LogConsts.CONNECT_STR);
                // 已经拿到全部数据
                if (++cntGetHeaderCount == reqHeaderCount) {
                    break;
                }
            }
            String v = headerValue.toString();
            if (StringUtils.isNotBlank(v)) {
                v = v.substring(0, v.length() - LogConsts.CONNECT_STR.length());
                // 防止写入日志的内容过长
                Integer headerLimit = appLogConfig.getHttpHeaderLimit();
                // Same truncation rule as the query string: a null or non-positive limit keeps the
                // full text.
                if (headerLimit != null && headerLimit > 0
                        && v.length() > headerLimit) {
                    v = v.substring(0, headerLimit);
                }
                logItem.PushBack(LogConsts.LOG_FIELD_HTTPHEADER, v);
            }
        }

        // action动作，只针对于webx有效
        String mvcType = appLogConfig.getAppMvcType();
        // A null or "1" MVC type enables this block. The action key is matched ignoring case but
        // written with the constant's spelling, while the submit-method prefix match is
        // case-sensitive.
        if (mvcType == null || "1".equals(mvcType)) {
            StringBuilder webxActionParam = new StringBuilder();
            Map<String, String[]> postParams = request.getParameterMap();
            for (Map.Entry<String, String[]> entry : postParams.entrySet()) {
                if (LogConsts.WEBX_ACTION.equalsIgnoreCase(entry.getKey())) {
                    webxActionParam.append(LogConsts.WEBX_ACTION).append("=")
                            .append(LogUtils.toStr(entry.getValue()))
                            .append(LogConsts.CONNECT_STR);
                }
                if (entry.getKey().startsWith(LogConsts.WEBX_SUBMIT_METHOD_PREFIX)) {
                    webxActionParam.append(entry.getKey())
                            .append("=")
                            .append(LogUtils.toStr(entry.getValue()))
                            .append(LogConsts.CONNECT_STR);
                }
            }
            String v = webxActionParam.toString();
            if (StringUtils.isNotBlank(v)) {
                v = v.substring(0, v.length() - LogConsts.CONNECT_STR.length());
                logItem.PushBack(LogConsts.LOG_FIELD_WEBXACTION, v);
            }
        }
        return logItem;
    }
}

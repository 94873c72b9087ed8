/*
 * Checks LogConfigHandler and LogClient end to end against one SlsStandIn HTTP server, which is
 * started once for the class and receives the uploaded logs. Each test builds a config with
 * conf(), takes it with updateConf, feeds mocked requests from request() to collectLog, and then
 * reads what the server received through awaitLogs. awaitLogs polls because the upload may land
 * after collectLog returns. After every test, LogClient.shutdown, LogConfigHandler.init and
 * clearing the received list reset the shared static state. Without that reset, one test's config
 * or logs would be seen by the next.
 */
package com.alibaba.buc.sso.client.log;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.buc.sso.client.log.config.LogConfigHandler;
import com.alibaba.buc.sso.client.log.util.LogUtils;
import com.alibaba.platform.buc.sso.common.dto.AppLogConfig;
import com.alibaba.platform.buc.sso.common.dto.LogContext;
import com.aliyun.openservices.log.Client;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sls.SlsStandIn;

/**
 * 通过SLS stand-in验证配置、采集和上传
 */
public class LogClientTest {

    private static SlsStandIn standIn;

    @BeforeAll
    public static void startStandIn() throws Exception {
        standIn = SlsStandIn.start();
    }

    @AfterAll
    public static void stopStandIn() {
        standIn.stop();
    }

    @AfterEach
    public void reset() {
        // Resets the static client and config and empties the received list, so each test starts
        // with no config and counts only its own logs.
        LogClient.shutdown();
        LogConfigHandler.init();
        standIn.received().clear();
    }

    @Test
    public void updateConfKeepsFirstAnsweringEndpointAndOrdersLists() {
        AppLogConfig conf = conf();
        // nowhere.test gives no answer, so the endpoint that is kept is sls.test, as the ping's
        // endpoint field shows below.
        conf.setAliyunSlsEndpoint("nowhere.test,sls.test");
        conf.setExcludeUrl("/b,/a");
        conf.setHttpHeaderName("user-agent,Referer");

        assertTrue(LogConfigHandler.updateConf(conf));
        assertNotNull(LogConfigHandler.getSlsClient());
        assertSame(conf, LogConfigHandler.getLogConf());
        // "/b,/a" becomes {"/A", "/B"}: each item is upper-cased and the array is sorted;
        // excludeHost was never set and still becomes an empty array, not null.
        assertArrayEquals(new String[] {"/A", "/B"}, conf.getOrderlyExcludeUrl());
        assertArrayEquals(new String[] {"REFERER", "USER-AGENT"}, conf.getOrderlyHttpHeaderName());
        assertEquals(0, conf.getOrderlyExcludeHost().length);

        // Taking a config sends one ping to the access-log-ping logstore; the project,
        // sso-client-log, is read by the server from the first label of the Host header.
        List<SlsStandIn.Log> pings = awaitLogs("access-log-ping", 1);
        assertEquals(1, pings.size());
        assertEquals("sso-client-log", pings.get(0).project);
        assertEquals("test-app", pings.get(0).fields.get("appName"));
        assertEquals("sls.test", pings.get(0).fields.get("endpoint"));
    }

    @Test
    public void invalidConfKeepsPrevious() {
        AppLogConfig conf = conf();
        assertTrue(LogConfigHandler.updateConf(conf));

        AppLogConfig blankKey = conf();
        // Blank counts as missing, so the update is refused and getLogConf keeps returning the
        // earlier object.
        blankKey.setAliyunAccessKey(" ");
        assertFalse(LogConfigHandler.updateConf(blankKey));
        assertSame(conf, LogConfigHandler.getLogConf());
    }

    @Test
    public void collectLogSendsEachField() {
        AppLogConfig conf = conf();
        conf.setGetParamEnable("T");
        conf.setPostParamEnable("T");
        conf.setHttpHeaderName("User-Agent");
        assertTrue(LogConfigHandler.updateConf(conf));
        LogClient.setAppProfile("daily");

        LogContext context = new LogContext();
        context.setCostTime(12);
        context.setEmpId("E001");
        context.setRealmId(3L);
        context.setNamespace("ns");
        context.setAppName("test-app");
        LogClient.collectLog(request("app.test", "/order/list.do"), context);

        // online is unset (false), so the log goes to access-log-daily rather than access-log.
        Map<String, String> f = awaitLogs("access-log-daily", 1).get(0).fields;
        assertEquals("daily", f.get("profile"));
        // The time field has the form yyyy-MM-dd HH:mm:ss,SSS.
        assertTrue(f.get("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3}"), f.get("time"));
        assertEquals("12", f.get("costTime"));
        assertEquals("E001", f.get("empId"));
        assertEquals("3", f.get("realmId"));
        assertEquals("ns", f.get("namespace"));
        assertEquals("test-app", f.get("appName"));
        // The port is kept because 8080 is not the scheme's default; LogUtilsTest shows 443 being
        // dropped for https.
        assertEquals("http://app.test:8080", f.get("host"));
        assertEquals("/order/list.do", f.get("url"));
        // getParam is the raw query string, while postParam joins, with " | ", the map parameters
        // not named in the query: id and page drop out, even though the form's id also carries 8.
        assertEquals("id=7&page=2", f.get("getParam"));
        assertEquals("name=a | action=save | event_submit_doSave=1", f.get("postParam"));
        assertEquals(LogUtils.getLocalMachineIp(), f.get("innerIp"));
        assertEquals("10.1.1.1", f.get("srcIp"));
        // Only the configured User-Agent is logged; the request's Cookie and X-Forwarded-For
        // headers are not.
        assertEquals("User-Agent=curl", f.get("httpHeader"));
        // With appMvcType unset, the parameter named action and the event_submit_ parameter are
        // gathered into webxAction.
        assertEquals("action=save | event_submit_doSave=1", f.get("webxAction"));
    }

    @Test
    public void onlineConfCutsToLimitsAndSkipsWebxActionForOtherMvc() {
        AppLogConfig conf = conf();
        // online true sends to access-log instead of access-log-daily.
        conf.setOnline(true);
        conf.setGetParamEnable("T");
        conf.setGetParamLimit(4);
        conf.setPostParamEnable("T");
        conf.setPostParamLimit(5);
        conf.setHttpHeaderName("User-Agent,Cookie");
        conf.setHttpHeaderLimit(5);
        conf.setAppMvcType("2");
        assertTrue(LogConfigHandler.updateConf(conf));

        LogClient.collectLog(request("app.test", "/order/list.do"), new LogContext());

        Map<String, String> f = awaitLogs("access-log", 1).get(0).fields;
        // A limit of 4 cuts "id=7&page=2" to "id=7", and a limit of 5 cuts "name=a | action=save |
        // ..." to "name=".
        assertEquals("id=7", f.get("getParam"));
        assertEquals("name=", f.get("postParam"));
        assertEquals(5, f.get("httpHeader").length());
        // appMvcType "2" is not webx, so the field is absent from the sent log.
        assertNull(f.get("webxAction"));
    }

    @Test
    public void excludedRequestsAreNotSent() {
        AppLogConfig conf = conf();
        // "/Health" still excludes "/health", and "css" excludes "/site.CSS", because both sides
        // are compared in upper case.
        conf.setExcludeUrl("/Health");
        conf.setExcludePostfix("css,js");
        conf.setExcludeHost("static.test");
        assertTrue(LogConfigHandler.updateConf(conf));

        LogClient.collectLog(request("app.test", "/health"), new LogContext());
        LogClient.collectLog(request("app.test", "/site.CSS"), new LogContext());
        LogClient.collectLog(request("static.test", "/order/list.do"), new LogContext());
        // The marker gives awaitLogs something that is sent; finding it as the only log shows that
        // the three earlier requests were dropped.
        LogClient.collectLog(request("app.test", "/marker"), new LogContext());

        List<SlsStandIn.Log> logs = awaitLogs("access-log-daily", 1);
        assertEquals(1, logs.size());
        assertEquals("/marker", logs.get(0).fields.get("url"));
    }

    @Test
    public void disabledConfStopsCollection() {
        AppLogConfig conf = conf();
        assertTrue(LogConfigHandler.updateConf(conf));
        // A disabled config needs no keys or endpoint, so it is still taken and becomes the
        // current config.
        AppLogConfig disabled = new AppLogConfig();
        disabled.setEnable("F");
        assertTrue(LogConfigHandler.updateConf(disabled));
        assertSame(disabled, LogConfigHandler.getLogConf());

        // Dropped while disabled; re-enabling afterwards with conf() makes the next request be
        // sent.
        LogClient.collectLog(request("app.test", "/while-off"), new LogContext());
        assertTrue(LogConfigHandler.updateConf(conf()));
        LogClient.collectLog(request("app.test", "/marker"), new LogContext());

        List<SlsStandIn.Log> logs = awaitLogs("access-log-daily", 1);
        assertEquals(1, logs.size());
        assertEquals("/marker", logs.get(0).fields.get("url"));
    }

    @Test
    public void enablingAfterDisabledConfWithSameKeysCreatesClient() {
        AppLogConfig disabled = conf();
        disabled.setEnable("F");
        assertTrue(LogConfigHandler.updateConf(disabled));
        assertTrue(LogConfigHandler.updateConf(conf()));
        assertNotNull(LogConfigHandler.getSlsClient());

        // 关闭时换了key，再打开时不能沿用旧key的client
        Client oldKeyClient = LogConfigHandler.getSlsClient();
        // disabled was already taken, so it is changed and then taken again; the new key is seen
        // only while logging is off.
        disabled.setAliyunAccessKey("new-key");
        assertTrue(LogConfigHandler.updateConf(disabled));
        AppLogConfig newKey = conf();
        newKey.setAliyunAccessKey("new-key");
        assertTrue(LogConfigHandler.updateConf(newKey));
        // The client made with the old key must not be reused once a config with a different key
        // is enabled.
        assertNotSame(oldKeyClient, LogConfigHandler.getSlsClient());
    }

    /**
     * The smallest config that is valid and enabled; online stays false, so logs go to
     * access-log-daily.
     */
    private static AppLogConfig conf() {
        AppLogConfig conf = new AppLogConfig();
        conf.setEnable("T");
        conf.setAppName("test-app");
        conf.setAliyunAccessId("test-id");
        conf.setAliyunAccessKey("test-key");
        conf.setAliyunSlsEndpoint("sls.test");
        return conf;
    }

    /**
     * 一个带query、表单、webx action和请求头的请求，表单中的id与query重复
     */
    private static HttpServletRequest request(String serverName, String uri) {
        // Insertion order is kept, which fixes the order of postParam and webxAction in the
        // asserted strings.
        Map<String, String[]> params = new LinkedHashMap<String, String[]>();
        // id also appears in the query string with 7; the extra value 8 shows that postParam
        // leaves out query names by name.
        params.put("id", new String[] {"7", "8"});
        params.put("page", new String[] {"2"});
        params.put("name", new String[] {"a"});
        params.put("action", new String[] {"save"});
        params.put("event_submit_doSave", new String[] {"1"});
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("User-Agent", "curl");
        headers.put("Cookie", "sid=1");
        headers.put("X-Forwarded-For", "10.1.1.1, 10.1.1.2");

        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getRequestURI()).thenReturn(uri);
        when(req.getServerName()).thenReturn(serverName);
        when(req.getScheme()).thenReturn("http");
        when(req.getServerPort()).thenReturn(8080);
        when(req.getQueryString()).thenReturn("id=7&page=2");
        when(req.getParameterMap()).thenReturn(params);
        // thenAnswer makes a fresh enumeration on each call; one returned enumeration would be
        // used up after the first walk.
        when(req.getHeaderNames()).thenAnswer(i -> Collections.enumeration(headers.keySet()));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Headers that are not stubbed, such as Proxy-Client-IP, give Mockito's default of
            // null.
            when(req.getHeader(header.getKey())).thenReturn(header.getValue());
        }
        return req;
    }

    /**
     * 等待stand-in收到logStore中的count条日志，最多10秒
     */
    private static List<SlsStandIn.Log> awaitLogs(String logStore, int count) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            List<SlsStandIn.Log> logs = new ArrayList<SlsStandIn.Log>();
            // received is a CopyOnWriteArrayList, so walking it is fine while the server thread
            // adds logs.
            for (SlsStandIn.Log log : standIn.received()) {
                if (log.logStore.equals(logStore)) {
                    logs.add(log);
                }
            }
            // Every matching log is returned, even beyond count, so a caller that asserts the size
            // also catches extra logs that arrived by then.
            if (logs.size() >= count) {
                return logs;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the loop goes on until the 10-second deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("no " + count + " logs in " + logStore);
        // fail throws, so this is reached only to satisfy the compiler's need for a return.
        return null;
    }
}

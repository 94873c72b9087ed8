/*
 * Unit tests of the LogUtils static helpers, with mocked requests and no server. They cover when a
 * config collects and when it is valid, the sorted matching arrays, the client IP and host taken
 * from a request, the URL postfix and toStr, and the argument checks of putLogs and
 * createValidClient.
 */
package com.alibaba.buc.sso.client.log.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.platform.buc.sso.common.dto.AppLogConfig;
import com.aliyun.openservices.log.Client;
import com.aliyun.openservices.log.common.LogItem;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;

import org.junit.jupiter.api.Test;

public class LogUtilsTest {

    @Test
    public void collectAndValidityRules() {
        AppLogConfig conf = new AppLogConfig();
        // Both null and an unset enable mean no collection; enable "F" is valid even with no keys
        // or endpoint.
        assertFalse(LogUtils.isCollect(null));
        assertFalse(LogUtils.isCollect(conf));
        conf.setEnable("F");
        assertTrue(LogUtils.isConfVaild(conf), "disabled needs no keys");

        // enable is compared ignoring case, so "t" switches collection on.
        conf.setEnable("t");
        assertTrue(LogUtils.isCollect(conf));
        conf.setAliyunAccessId("id");
        conf.setAliyunAccessKey("key");
        // Once enabled, the id, key and endpoint are all needed, and a key of only spaces counts
        // as missing.
        assertFalse(LogUtils.isConfVaild(conf), "enabled without endpoint");
        conf.setAliyunSlsEndpoint("sls.test");
        assertTrue(LogUtils.isConfVaild(conf));
        conf.setAliyunAccessKey(" ");
        assertFalse(LogUtils.isConfVaild(conf), "enabled with blank key");
    }

    @Test
    public void orderlyArrayAndContains() {
        // Items are upper-cased and sorted; contains compares ignoring case, never matches a blank
        // value, and gives false for a null array.
        String[] arr = LogUtils.toOrderlyArray("b,A,css", ",");
        assertArrayEquals(new String[] {"A", "B", "CSS"}, arr);
        assertTrue(LogUtils.contains(arr, "Css"));
        assertFalse(LogUtils.contains(arr, "js"));
        assertFalse(LogUtils.contains(arr, " "));
        assertFalse(LogUtils.contains(null, "a"));
        assertEquals(0, LogUtils.toOrderlyArray(" ", ",").length);

        // With the third argument true, case is kept both when building the array and when
        // matching.
        String[] caseKept = LogUtils.toOrderlyArray("b,a", ",", true);
        assertArrayEquals(new String[] {"a", "b"}, caseKept);
        assertTrue(LogUtils.contains(caseKept, "a", true));
        assertFalse(LogUtils.contains(caseKept, "A", true));
    }

    @Test
    public void remoteIpTakesHeadersInOrderAndSkipsUnknown() {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getRemoteAddr()).thenReturn("10.0.0.9");
        // With no proxy headers, the address comes from getRemoteAddr.
        assertEquals("10.0.0.9", LogUtils.getRemoteIp(req));

        when(req.getHeader("Proxy-Client-IP")).thenReturn("10.0.0.3");
        when(req.getHeader("X-Forwarded-For")).thenReturn("unknown, 10.0.0.1, 10.0.0.2");
        assertEquals("10.0.0.1", LogUtils.getRemoteIp(req));

        when(req.getHeader("X-Forwarded-RemoteAddr")).thenReturn("unknown");
        // An "unknown" X-Forwarded-RemoteAddr is passed over, but a real one wins over
        // X-Forwarded-For.
        assertEquals("10.0.0.1", LogUtils.getRemoteIp(req));
        when(req.getHeader("X-Forwarded-RemoteAddr")).thenReturn("10.0.0.5");
        assertEquals("10.0.0.5", LogUtils.getRemoteIp(req));
    }

    @Test
    public void hostLeavesOutDefaultPorts() {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getScheme()).thenReturn("https");
        when(req.getServerName()).thenReturn("app.test");
        when(req.getServerPort()).thenReturn(443);
        // 443 is left out for https, while 8080 is kept with its colon.
        assertEquals("https://app.test", LogUtils.getHost(req));
        when(req.getServerPort()).thenReturn(8080);
        assertEquals("https://app.test:8080", LogUtils.getHost(req));
    }

    @Test
    public void postfixAndToStr() {
        assertEquals("do", LogUtils.getURLPostfix("/a/b.do"));
        // The postfix is everything after the last dot in the whole path, even across a slash, so
        // "/a.b/c" gives "b/c".
        assertEquals("b/c", LogUtils.getURLPostfix("/a.b/c"));
        assertNull(LogUtils.getURLPostfix("/a/b"));
        assertNull(LogUtils.getURLPostfix(""));

        assertEquals("", LogUtils.toStr(null));
        assertEquals("x", LogUtils.toStr(new String[] {"x"}));
        // A single element is given bare, while two or more are given in bracketed list form.
        assertEquals("[x, y]", LogUtils.toStr(new String[] {"x", "y"}));
    }

    @Test
    public void putLogsRejectsMissingClientAndSkipsEmptyList() throws Exception {
        Client client = new Client("sls.test", "id", "key");
        // A null client and a blank logstore both throw NullPointerException.
        assertThrows(NullPointerException.class,
                () -> LogUtils.putLogs(null, "access-log", Collections.singletonList(new LogItem())));
        assertThrows(NullPointerException.class, () -> LogUtils.putLogs(client, " ", null));
        // An empty list returns null before anything is sent, so no server is needed here.
        assertNull(LogUtils.putLogs(client, "access-log", Collections.<LogItem>emptyList()));
        // An empty key makes createValidClient return null instead of a client.
        assertNull(LogUtils.createValidClient("app", "sls.test", "id", ""));
    }
}

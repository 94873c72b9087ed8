/*
 * Static helpers used by the config handler and request logging. isCollect and isConfVaild decide
 * whether a config turns logging on and is complete. putLogs and createValidClient send
 * LZ4-compressed batches to the fixed project and probe a client with one ping entry. The address
 * helpers derive the server IP, client IP and scheme-host string. toOrderlyArray builds sorted
 * arrays and contains searches them, so both must use the same case setting.
 */
package com.alibaba.buc.sso.client.log.util;

import com.alibaba.buc.sso.client.log.common.LogConsts;
import com.alibaba.platform.buc.sso.common.dto.AppLogConfig;
import com.aliyun.openservices.log.Client;
import com.aliyun.openservices.log.common.Consts;
import com.aliyun.openservices.log.common.LogItem;
import com.aliyun.openservices.log.exception.LogException;
import com.aliyun.openservices.log.request.PutLogsRequest;
import com.aliyun.openservices.log.response.PutLogsResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LogUtils {
    private static final Logger LOG = LoggerFactory.getLogger(LogUtils.class);

    /**
     * Only "T", in any case, enables collection; null, "F" or anything else means off.
     */
    public static boolean isCollect(AppLogConfig logConf) {
        if (logConf == null || !"T".equalsIgnoreCase(logConf.getEnable())) {
            return false;
        }

        return true;
    }


    /**
     * A disabled config is always valid, so logging can be switched off without credentials. An
     * enabled one needs non-blank access id, key and endpoint.
     */
    public static boolean isConfVaild(AppLogConfig logConfig) {

        if (!LogUtils.isCollect(logConfig)) {
            return true;
        }

        if (StringUtils.isBlank(logConfig.getAliyunAccessId()) || StringUtils.isBlank(logConfig.getAliyunAccessKey()) ||
                StringUtils.isBlank(logConfig.getAliyunSlsEndpoint())) {
            return false;
        }

        return true;
    }


    /**
     * An empty or null list returns null without contacting the service, while a missing client or
     * blank logstore throws NullPointerException.
     */
    public static PutLogsResponse putLogs(Client client, String logStore,
                                          List<LogItem> logList) throws LogException {
        if (client == null || StringUtils.isBlank(logStore)) {
            throw new NullPointerException("client or logstore is null");
        }

        if (logList == null || logList.isEmpty()) {
            return null;
        }

        PutLogsRequest request = new PutLogsRequest(LogConsts.SLS_PROJECT, logStore,
                LogConsts.SLS_TOPIC, null, logList, null);
        request.SetCompressType(Consts.CompressType.LZ4);
        request.setContentType("application/json");

        return client.PutLogs(request);

    }

    /**
     * Builds a client and writes one item (appName, endpoint) to the ping logstore. The client is
     * returned only if that call gives a response. Any exception, such as network, auth or
     * LogException, is logged at info and becomes null, so the caller moves on to the next
     * endpoint.
     */
    public static Client createValidClient(String appName, String endpoint, String accessId, String accessKey) {
        try {
            if (StringUtils.isBlank(endpoint) || StringUtils.isBlank(accessId) || StringUtils.isBlank(accessKey)) {
                return null;
            }

            Client slsClient = new Client(endpoint, accessId, accessKey);

            LogItem logItem = new LogItem();
            logItem.PushBack(LogConsts.LOG_FIELD_APPNAME, appName);
            logItem.PushBack("endpoint", endpoint);

            PutLogsResponse resp = putLogs(slsClient, LogConsts.SLS_LOGSTORE_PING, Arrays.asList(logItem));
            if (resp == null) {
                return null;
            }

            return slsClient;

        } catch (Exception e) {
            LOG.info("check slsclient exception: " + e.getMessage());
            return null;
        }
    }


    public static String getLocalMachineIp() {

        InetAddressValidator validator = new InetAddressValidator();
        String backUpAddress = new String();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface
                    .getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (!iface.isUp())
                    continue;

                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    /* 过滤掉链路本地地址 */
                    if (address.isLinkLocalAddress())
                        continue;

                    if (address.getHostAddress() == null)
                        continue;
                    String ipAddress = address.getHostAddress();
                    if (ipAddress.equals("127.0.0.1"))
                        continue;
                    if (validator.isValidInet4Address(ipAddress)) {
                        return ipAddress;
                    } else if (validator.isValid(ipAddress)) { // 备份地址
                        backUpAddress = ipAddress;

                    }
                }
            }
        } catch (SocketException e) {
            return backUpAddress;
        }

        return backUpAddress;
    }

    private static String getDefaultIP(String ip, String defaultIp) {
        if (StringUtils.isNotBlank(ip) && !"unknown"
                .equalsIgnoreCase(ip.trim())) {
            return ip;
        } else {
            if (defaultIp != null) {
                String[] ipList = defaultIp.split(",");
                for (String string : ipList) {
                    if (StringUtils.isNotBlank(string) && !"unknown"
                            .equalsIgnoreCase(string.trim())) {
                        return string.trim();
                    }
                }
            }
        }

        return null;
    }

    public static String getRemoteIp(HttpServletRequest request) {
        String ip = null;
        ip = getDefaultIP(ip, request.getHeader("X-Forwarded-RemoteAddr"));
        ip = getDefaultIP(ip, request.getHeader("X-Forwarded-For"));
        ip = getDefaultIP(ip, request.getHeader("Proxy-Client-IP"));
        ip = getDefaultIP(ip, request.getHeader("WL-Proxy-Client-IP"));
        ip = getDefaultIP(ip, request.getHeader("HTTP_CLIENT_IP"));
        ip = getDefaultIP(ip, request.getRemoteAddr());
        ip = getDefaultIP(ip, "127.0.0.1");

        return ip;
    }


    public static String getHost(HttpServletRequest request) {
        StringBuilder hosts = new StringBuilder();
        hosts.append(request.getScheme()).append("://");

        hosts.append(request.getServerName());

        int port = request.getServerPort();
        if (port != 80 && port != 443) {
            hosts.append(":").append(port);
        }

        return hosts.toString();
    }

    /**
     * Returns the text after the last dot: "/a/b.do" gives "do", and "/a.b/c" gives "b/c" since
     * slashes are not considered. A trailing dot gives "", and no dot gives null.
     */
    public static String getURLPostfix(String url) {
        if (StringUtils.isBlank(url)) {
            return null;
        }

        int lastIndex = url.lastIndexOf(".");
        if (lastIndex >= 0) {
            return url.substring(lastIndex + 1, url.length());
        }

        return null;
    }

    /**
     * A single element is returned bare, so one-valued parameters log without brackets; otherwise
     * "[a, b]", and an empty array gives "[]".
     */
    public static String toStr(String[] strArr) {

        if (strArr == null) {
            return "";
        }

        if (strArr.length == 1) {
            return strArr[0];
        }

        return Arrays.toString(strArr);
    }


    /**
     * 字符串按分割字符转化成有序列表，默认转化为大写
     *
     * @param str
     * @return String[]
     * @MethodName: toOrderlyArray
     */
    public static String[] toOrderlyArray(String str, String split) {
        return toOrderlyArray(str, split, false);
    }

    /**
     * 字符串按分割字符转化成有序列表，转化时可根据配置进行大小写转化
     *
     * @param str
     * @param blnCaseSensitive 是否大小写敏感true 不需要做大写转化，false 需要做大写转化
     * @return String[]    返回类型
     * @MethodName: toOrderlyArray
     */
    public static String[] toOrderlyArray(String str, String split, boolean blnCaseSensitive) {
        if (StringUtils.isBlank(str)) {
            return new String[0];
        }
        if (!blnCaseSensitive) {
            str = str.toUpperCase();
        }
        String[] arr = str.split(split);
        toOrderlyArray(arr);

        return arr;
    }

    /**
     * 字符串数组排序
     *
     * @param arr 待排序数组
     * @MethodName: toOrderlyArray
     */
    public static void toOrderlyArray(String[] arr) {
        if (arr == null || arr.length == 0) {
            return;
        }
        // Natural String order, the same order Arrays.binarySearch in contains expects.
        Arrays.sort(arr);
    }

    /**
     * 判断某字符是包含在已经转化为有序的字符串数组中，判定时默认不区分大小写
     *
     * @param orderlyArray 有序排列的字符串数组
     * @param find         待查的字符内容，不区分大小写
     * @return boolean
     * @MethodName: contains
     */
    public static boolean contains(String[] orderlyArray, String find) {
        return contains(orderlyArray, find, false);
    }

    /**
     * 判定某字符是否包含在已经转化为有序的字符串里
     *
     * @param orderlyArray     有序字符串数组
     * @param find             待查字符
     * @param blnCaseSensitive 是否大小写敏感，true 大小写敏感，false 不分大小写
     * @return boolean
     * @MethodName: contains
     */
    public static boolean contains(String[] orderlyArray, String find, boolean blnCaseSensitive) {
        if (orderlyArray == null || orderlyArray.length == 0) {
            return false;
        }

        if (StringUtils.isBlank(find)) {
            return false;
        }

        if (!blnCaseSensitive) {
            find = find.toUpperCase();
        }

        return Arrays.binarySearch(orderlyArray, find) >= 0;
    }
}

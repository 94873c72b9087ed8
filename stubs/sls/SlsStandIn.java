/*
 * A stand-in for Aliyun Simple Log Service (SLS), for running and testing this library on one
 * machine; not the service. It listens on 127.0.0.1:80, takes the PutLogs posts that the SLS
 * client sends to /logstores/<logstore>/shards/lb, undoes their LZ4 body, prints one line per log
 * and keeps the logs it received. Start the library's JVM with -Djdk.net.hosts.file=stubs/hosts
 * and the endpoint sls.test, so that <project>.sls.test reaches it.
 */
package sls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jpountz.lz4.LZ4Factory;

public class SlsStandIn {

    private static final Pattern PUT_LOGS_PATH = Pattern.compile("/logstores/([^/]+)/shards/lb");

    /**
     * 收到的一条日志：project、logstore及其字段（含__time__）
     */
    public static class Log {
        public final String              project;
        public final String              logStore;
        public final Map<String, String> fields;

        Log(String project, String logStore, Map<String, String> fields) {
            this.project = project;
            this.logStore = logStore;
            this.fields = fields;
        }
    }

    private final HttpServer server;
    private final List<Log>  received = new CopyOnWriteArrayList<Log>();

    private SlsStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
    }

    public static SlsStandIn start() throws IOException {
        SlsStandIn standIn = new SlsStandIn();
        standIn.server.start();
        return standIn;
    }

    public List<Log> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = PUT_LOGS_PATH.matcher(exchange.getRequestURI().getPath());
        if (!"POST".equals(exchange.getRequestMethod()) || !matcher.matches()) {
            answer(exchange, 404, error("NotFound", "no such resource"));
            return;
        }
        // Any project named by the Host header and any access id and key are accepted, because the
        // Authorization signature is never checked; SLS itself rejects a request with a wrong
        // signature or an unknown project.
        String host = exchange.getRequestHeaders().getFirst("Host");
        String project = host == null ? "" : host.split("\\.")[0];
        String logStore = matcher.group(1);
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("lz4".equals(exchange.getRequestHeaders().getFirst("x-log-compresstype"))) {
                int rawSize = Integer.parseInt(exchange.getRequestHeaders().getFirst("x-log-bodyrawsize"));
                body = LZ4Factory.fastestInstance().safeDecompressor().decompress(body, rawSize);
            }
            JSONArray logs = JSON.parseObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("__logs__");
            for (int i = 0; i < logs.size(); i++) {
                Map<String, String> fields = new LinkedHashMap<String, String>();
                for (Map.Entry<String, Object> entry : logs.getJSONObject(i).entrySet()) {
                    fields.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                System.out.println(project + " " + logStore + " " + fields);
                received.add(new Log(project, logStore, fields));
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, error("PostBodyInvalid", String.valueOf(e.getMessage())));
            return;
        }
        exchange.getResponseHeaders().add("x-log-requestid", UUID.randomUUID().toString());
        answer(exchange, 200, new byte[0]);
    }

    private static byte[] error(String code, String message) {
        JSONObject error = new JSONObject();
        error.put("errorCode", code);
        error.put("errorMessage", message);
        return error.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("SLS stand-in listening on 127.0.0.1:80");
    }
}

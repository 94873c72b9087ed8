/*
 * The README's example: plays the web application that calls this library. It configures request
 * logging against the SLS endpoint in the first argument (default sls.test, the stand-in), then
 * starts embedded Jetty on port 8080 with a filter that hands each request to LogClient.collectLog.
 */
import com.alibaba.buc.sso.client.log.LogClient;
import com.alibaba.buc.sso.client.log.config.LogConfigHandler;
import com.alibaba.platform.buc.sso.common.dto.AppLogConfig;
import com.alibaba.platform.buc.sso.common.dto.LogContext;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.EnumSet;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

public class LogExample {

    public static void main(String[] args) throws Exception {
        AppLogConfig conf = new AppLogConfig();
        conf.setEnable("T");
        conf.setAppName("log-example");
        conf.setAliyunAccessId("example-id");
        conf.setAliyunAccessKey("example-key");
        // Takes a comma-separated list as well; updateConf keeps the first endpoint that answers.
        conf.setAliyunSlsEndpoint(args.length > 0 ? args[0] : "sls.test");
        // false sends the logs to access-log-daily, and true sends them to access-log.
        conf.setOnline(false);
        conf.setGetParamEnable("T");
        // Limits count characters of the logged text; a getParam limit of 4 would cut
        // "id=7&page=2" to "id=7".
        conf.setGetParamLimit(200);
        conf.setPostParamEnable("T");
        conf.setPostParamLimit(500);
        // Header names are matched ignoring case; with no httpHeaderLimit set, their text is not
        // cut.
        conf.setHttpHeaderName("User-Agent,Referer");
        conf.setExcludePostfix("css,js,png");
        conf.setExcludeUrl("/health");
        // false means the config was refused, for example for a blank key, and the previously
        // taken config stays in force.
        boolean taken = LogConfigHandler.updateConf(conf);
        System.out.println("config taken: " + taken
                + ", SLS client made: " + (LogConfigHandler.getSlsClient() != null));
        // Sent as the profile field of every log.
        LogClient.setAppProfile("example");

        // 记录每个请求的耗时，然后交给LogClient采集
        Filter logFilter = (request, response, chain) -> {
            // Because the timing wraps chain.doFilter, costTime includes the servlet's work, in
            // milliseconds.
            long start = System.currentTimeMillis();
            try {
                chain.doFilter(request, response);
            } finally {
                LogContext logContext = new LogContext();
                logContext.setCostTime(System.currentTimeMillis() - start);
                logContext.setAppName(conf.getAppName());
                LogClient.collectLog((HttpServletRequest) request, logContext);
            }
        };
        HttpServlet hello = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setContentType("text/plain");
                resp.getWriter().println("hello from " + req.getRequestURI());
            }
        };

        ServletContextHandler context = new ServletContextHandler();
        // REQUEST only, so a forward or include inside the same request does not give a second
        // log.
        context.addFilter(new FilterHolder(logFilter), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(hello), "/*");
        Server server = new Server(8080);
        server.setHandler(context);
        server.start();
        // Blocks main until the server stops, which keeps the JVM running.
        server.join();
    }
}

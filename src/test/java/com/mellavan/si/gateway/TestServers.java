/*
 * Starts the servers the gateway tests talk to. Two programs from stubs/, a config server and an
 * auth server, run as child Java processes, and an in-process HTTP backend answers ok and records
 * each request. All of this happens once, in the static initializer, the first time any member is
 * used. Helpers build the gateway properties, publish config, fetch tokens, poll until a status
 * appears and build route JSON. HITS and lastHeaders are shared by every test in the JVM, so
 * callers compare counts before and after.
 */
package com.mellavan.si.gateway;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;

/**
 * 测试用：以子进程启动 stubs/ 下的配置中心与认证服务替身，另起一个记下请求头的后端服务
 */
public class TestServers {

    /**
     * Static fields initialise in text order before the static block, so all three ports are
     * chosen by the time the servers start.
     */
    public static final int NACOS_PORT = freePort();

    public static final int AUTH_PORT = freePort();

    public static final int SERVICE_PORT = freePort();

    /** 后端服务收到的请求次数与最后一次的请求头 */
    public static final AtomicInteger HITS = new AtomicInteger();

    /**
     * volatile because the backend's handler thread writes it while test threads read it; only the
     * latest request's headers are kept.
     */
    public static volatile Headers lastHeaders;

    static {
        try {
            start("NacosConfigServer", NACOS_PORT);
            start("AuthServer", AUTH_PORT);
            // A backlog of 0 makes HttpServer use the system default.
            HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", SERVICE_PORT), 0);
            service.createContext("/", exchange -> {
                lastHeaders = exchange.getRequestHeaders();
                HITS.incrementAndGet();
                // The content length of 2 matches the two bytes of "ok".
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes());
                exchange.close();
            });
            service.start();
        } catch (Exception e) {
            // Any startup failure fails class initialisation, so every test touching TestServers
            // errors out.
            throw new IllegalStateException(e);
        }
    }

    /** 网关指向替身的配置 */
    public static Map<String, Object> properties() {
        Map<String, Object> properties = new HashMap<>();
        // These are passed to the app as properties, aiming its config-server and auth-server
        // addresses at the local ports.
        properties.put("nacos-server-addr", "127.0.0.1:" + NACOS_PORT);
        properties.put("auth-server-addr", "http://127.0.0.1:" + AUTH_PORT);
        return properties;
    }

    public static String post(String url, String form) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** 向配置中心发布配置 */
    public static void publish(String dataId, String content) throws Exception {
        // content is URL-encoded because it usually holds JSON, and it is always published in
        // DEFAULT_GROUP.
        post("http://127.0.0.1:" + NACOS_PORT + "/nacos/v1/cs/configs", "dataId=" + dataId
                + "&group=DEFAULT_GROUP&content=" + URLEncoder.encode(content, StandardCharsets.UTF_8));
    }

    /** 认证服务签发的令牌 */
    public static String token() throws Exception {
        String result = post("http://127.0.0.1:" + AUTH_PORT + "/oauth/token",
                "grant_type=password&username=zhangsan&password=123456");
        // Logs in as zhangsan with password 123456 and reads data.token from the reply.
        return JSONUtil.parseObj(result).getJSONObject("data").getStr("token");
    }

    /** 配置中心推送后才生效：重复请求，直到出现预期的状态 */
    public static HttpStatus await(HttpStatus expected, Supplier<HttpStatus> request) throws InterruptedException {
        HttpStatus status = null;
        // Up to 50 tries 200 ms apart, about 10 s in all; the sleep also runs after the matching
        // try. The last status is returned either way, so callers compare it with expected.
        for (int i = 0; i < 50 && status != expected; i++, Thread.sleep(200)) {
            status = request.get();
        }
        return status;
    }

    /** 照本地路由文件里的路由，换成给定的 id、路径与地址 */
    public static String route(String id, String path, String uri) {
        // Rereads the first route from the classpath file routeconf/si-gateway-routes.json on each
        // call, so every built route keeps that route's filters and other fields.
        JSONObject route = JSONUtil.parseArray(ResourceUtil.readUtf8Str("routeconf/si-gateway-routes.json")).getJSONObject(0);
        route.set("id", id).set("uri", uri);
        route.getJSONArray("predicates").getJSONObject(0).getJSONObject("args").set("_genkey_0", path + "/**");
        return route.toString();
    }

    private static void start(String name, int port) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs "java stubs/<name>.java <port>" through single-file source launch, relative to the
        // working directory, and writes its output to target/<name>.log.
        Process process = new ProcessBuilder(java, "stubs/" + name + ".java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/" + name + ".log")).start();
        // The shutdown hook ends the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Tries a TCP connect every 100 ms, up to 300 times (about 30 s), and returns on the first
        // accepted connection.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(name + " 未能启动");
    }

    private static int freePort() {
        // Port 0 lets the OS choose; the socket closes on return, so the port is free but not held
        // for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Nacos 配置中心的替身（stand-in），不是 Nacos：只回答 nacos-client 1.4.x 调用的 HTTP 配置接口，配置只存在内存中。
 *   GET  /nacos/v1/cs/configs           按 dataId、group、tenant 读取配置，没有时 404
 *   POST /nacos/v1/cs/configs           发布配置（dataId、group、tenant、content）
 *   POST /nacos/v1/cs/configs/listener  长轮询：监听的配置 MD5 不同时立即返回变化的配置，否则挂起到超时
 * 运行：java stubs/NacosConfigServer.java [端口，默认 8848]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class NacosConfigServer {

    private static final String WORD_SEPARATOR = "\u0002";

    private static final String LINE_SEPARATOR = "\u0001";

    /** dataId+group+tenant -> 配置内容 */
    private static final Map<String, String> CONFIGS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/cs/configs", NacosConfigServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Nacos 配置中心替身已启动，端口：" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            String key = key(params.get("dataId"), params.get("group"), params.get("tenant"));
            if (exchange.getRequestURI().getPath().endsWith("/listener")) {
                String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
                boolean hangup = !"true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
                long deadline = System.currentTimeMillis() + (timeout == null ? 30000 : Long.parseLong(timeout)) - 500;
                reply(exchange, 200, listen(params.get("Listening-Configs"), hangup, deadline));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                synchronized (CONFIGS) {
                    CONFIGS.put(key, params.get("content"));
                    CONFIGS.notifyAll();
                }
                System.out.println("发布配置：" + key.replace(WORD_SEPARATOR, " "));
                reply(exchange, 200, "true");
            } else {
                String content;
                synchronized (CONFIGS) {
                    content = CONFIGS.get(key);
                }
                reply(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /**
     * 等到有监听的配置变化或超时，返回变化的 dataId^2group[^2tenant]^1 列表
     */
    private static String listen(String listening, boolean hangup, long deadline) throws Exception {
        synchronized (CONFIGS) {
            StringBuilder changed = new StringBuilder();
            while (true) {
                for (String line : listening.split(LINE_SEPARATOR)) {
                    String[] words = line.split(WORD_SEPARATOR, -1);
                    if (words.length < 3) {
                        continue;
                    }
                    String tenant = words.length > 3 ? words[3] : null;
                    if (!md5(CONFIGS.get(key(words[0], words[1], tenant))).equals(words[2])) {
                        changed.append(words[0]).append(WORD_SEPARATOR).append(words[1]);
                        changed.append(tenant == null ? "" : WORD_SEPARATOR + tenant).append(LINE_SEPARATOR);
                    }
                }
                long wait = deadline - System.currentTimeMillis();
                if (changed.length() > 0 || !hangup || wait <= 0) {
                    return URLEncoder.encode(changed.toString(), StandardCharsets.UTF_8);
                }
                CONFIGS.wait(wait);
            }
        }
    }

    private static String key(String dataId, String group, String tenant) {
        return dataId + WORD_SEPARATOR + (group == null || group.isEmpty() ? "DEFAULT_GROUP" : group)
                + WORD_SEPARATOR + (tenant == null ? "" : tenant);
    }

    private static String md5(String content) throws Exception {
        if (content == null) {
            return "";
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** 查询参数与表单参数 */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String query : new String[]{exchange.getRequestURI().getRawQuery(), body}) {
            if (query == null || query.isEmpty()) {
                continue;
            }
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

/*
 * 认证服务的替身（stand-in），不是真正的认证服务：只回答网关调用的 OAuth2 令牌接口，不校验 client_id 和 client_secret。
 *   POST /oauth/token            grant_type=password（按下面的用户表校验 username、password）
 *                                grant_type=cas_ticket（任意非空 ticket 视为已单点登录的 admin）
 *                                成功：{"code":"000000","data":{"token","refreshToken","expiresIn"}}，token 为 RS256 签名的 JWT
 *   GET  /.well-known/jwks.json  启动时生成的 RSA 公钥（JWK Set）
 * 运行：java stubs/AuthServer.java [端口，默认 9000]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthServer {

    /** 用户表：用户名 -> 密码, userId, 姓名, userType */
    private static final Map<String, String[]> USERS = Map.of(
            "admin", new String[]{"admin123", "1", "管理员", "1"},
            "zhangsan", new String[]{"123456", "2", "张三", "2"});

    private static final int EXPIRES_IN = 7200;

    private static final String KEY_ID = "si-auth";

    private static KeyPair keyPair;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth/token", AuthServer::token);
        server.createContext("/.well-known/jwks.json", AuthServer::jwks);
        server.start();
        System.out.println("认证服务替身已启动，端口：" + port);
    }

    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String grantType = String.valueOf(params.get("grant_type"));
        String username = params.get("username");
        String[] user = USERS.get(String.valueOf(username));
        if ("cas_ticket".equals(grantType)) {
            if (params.get("ticket") == null || params.get("ticket").isEmpty()) {
                reply(exchange, result("A0410", "ticket不能为空", "null"));
                return;
            }
            username = "admin";
            user = USERS.get(username);
        } else if (!"password".equals(grantType)) {
            reply(exchange, result("A0402", "不支持的授权类型：" + grantType, "null"));
            return;
        } else if (user == null || !user[0].equals(params.get("password"))) {
            reply(exchange, result("A0210", "用户名或密码错误", "null"));
            return;
        }
        long exp = System.currentTimeMillis() / 1000 + EXPIRES_IN;
        String claims = String.format("{\"jti\":\"%s\",\"exp\":%d,\"user_name\":\"%s\",\"userName\":\"%s\","
                + "\"userId\":\"%s\",\"userType\":\"%s\"}", UUID.randomUUID(), exp, username, user[2], user[1], user[3]);
        String data = String.format("{\"token\":\"%s\",\"refreshToken\":\"%s\",\"expiresIn\":%d}",
                sign(claims), UUID.randomUUID(), EXPIRES_IN);
        System.out.println("签发令牌：" + claims);
        reply(exchange, result("000000", "操作成功", data));
    }

    private static void jwks(HttpExchange exchange) throws IOException {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        reply(exchange, String.format("{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"%s\",\"use\":\"sig\",\"alg\":\"RS256\","
                + "\"n\":\"%s\",\"e\":\"%s\"}]}", KEY_ID, base64(key.getModulus()), base64(key.getPublicExponent())));
    }

    private static String result(String code, String msg, String data) {
        return String.format("{\"code\":\"%s\",\"msg\":\"%s\",\"data\":%s}", code, msg, data);
    }

    /** RS256 签名的 JWT */
    private static String sign(String claims) {
        try {
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + KEY_ID + "\"}";
            String content = encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                    + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(content.getBytes(StandardCharsets.US_ASCII));
            return content + "." + encoder.encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 无符号大端字节的 base64url */
    private static String base64(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes[0] == 0) {
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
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

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

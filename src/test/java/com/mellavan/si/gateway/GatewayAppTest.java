/*
 * End-to-end tests of the gateway, running on a random port. TestServers wires it to child-process
 * config and auth servers and to an in-process backend that counts hits and records headers. The
 * tests cover routing, form, CAS and SSO login, token checks, rate limiting, IP blacklisting,
 * fallback and the Swagger listing. Routes are added at runtime through /route/add, and several
 * tests reuse the id echo. Because of this, state in the running app, in Redis, in the backend
 * counters and in the published blacklist carries over between test methods, and hit counts are
 * read as before-and-after differences.
 */
package com.mellavan.si.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.mellavan.si.gateway.config.properties.GatewayConfigProperties;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionLocator;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.EntityExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class GatewayAppTest {

    /**
     * Default landing page that a login redirects to when no redirect is given, or when the given
     * one is not configured.
     */
    private static final String HOME = "http://127.0.0.1:8000/";

    @LocalServerPort
    private int port;

    @Autowired
    private WebTestClient client;

    @Autowired
    private RouteDefinitionLocator routeDefinitionLocator;

    @Autowired
    private GatewayConfigProperties gatewayConfigProperties;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) {
        // Touching TestServers here runs its static block first, so the servers are up and their
        // ports known before the app reads nacos-server-addr and auth-server-addr.
        TestServers.properties().forEach((key, value) -> registry.add(key, () -> value));
    }

    @Test
    void startsWithLocalRoutesWhenNacosHoldsNone() {
        // With no routes held by the config server under the default data id, the local route file
        // supplies si-auth, which the following POST then uses to reach the auth server.
        List<RouteDefinition> routes = routeDefinitionLocator.getRouteDefinitions().collectList().block();
        assertThat(routes).extracting(RouteDefinition::getId).contains("si-auth");
        // 本地路由经负载均衡转发到认证服务
        client.post().uri("/auth/oauth/token")
                .body(BodyInserters.fromFormData("grant_type", "password").with("username", "admin").with("password", "admin123"))
                .exchange().expectStatus().isOk().expectBody().jsonPath("$.code").isEqualTo("000000");
    }

    @Test
    void loginPageShowsForm() {
        // The login filter does not match GET, so this reaches the page, which echoes the redirect
        // parameter into a hidden field.
        String page = client.get().uri("/login?redirect=http://127.0.0.1:8000/admin/").exchange()
                .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
        assertThat(page).contains("action=\"/login\"", "name=\"username\"", "name=\"password\"", "name=\"certDN\"",
                "name=\"signName\"", "name=\"loginType\"", "value=\"http://127.0.0.1:8000/admin/\"");
    }

    @Test
    void formLoginRedirectsWithTokenKeptInRedis() {
        EntityExchangeResult<byte[]> result = login("admin", "admin123", null);
        URI location = result.getResponseHeaders().getLocation();
        // expiresIn=7200 matches the auth server's EXPIRES_IN of 7200 seconds.
        assertThat(location.toString()).startsWith(HOME + "?jti=").contains("&token=", "&refreshToken=", "&expiresIn=7200");
        // jti is the first query parameter, so splitting on & and dropping the "jti=" prefix
        // yields the Redis key.
        String jti = location.getQuery().split("&")[0].substring("jti=".length());
        // A TTL between 7100 and 7200 seconds shows the key was stored with the token lifetime,
        // leaving room for time elapsed since then.
        assertThat(redisTemplate.getExpire(jti)).isBetween(7100L, 7200L);
        // The SESSION cookie comes from the session-backed security context, and Spring Session
        // keeps it under spring:session:sessions:<id>.
        String session = result.getResponseCookies().getFirst("SESSION").getValue();
        assertThat(stringRedisTemplate.hasKey("spring:session:sessions:" + session)).isTrue();
        // 只有配置的重定向页面才会采用
        assertThat(login("admin", "admin123", "http://127.0.0.1:8000/admin/").getResponseHeaders().getLocation().toString())
                .startsWith("http://127.0.0.1:8000/admin/?jti=");
        // Port 8001 is not a configured page, so the redirect falls back to HOME.
        assertThat(login("admin", "admin123", "http://127.0.0.1:8001/").getResponseHeaders().getLocation().toString())
                .startsWith(HOME + "?jti=");
    }

    @Test
    void formLoginFailureShowsLoginPageWithCodeAndMsg() {
        // A wrong password for admin and an empty username both get A0210 from the auth server,
        // and the gateway answers 200 with the form shown again.
        for (String username : new String[]{"admin", ""}) {
            assertThat(loginPage(username, "wrong")).contains("A0210", "用户名或密码错误", "name=\"username\"");
        }
        String url = gatewayConfigProperties.getAuthServerTokenUrl();
        gatewayConfigProperties.setAuthServerTokenUrl("http://si-down/oauth/token");
        try {
            assertThat(loginPage("admin", "admin123")).contains("A0200", "用户登录异常");
        } finally {
            gatewayConfigProperties.setAuthServerTokenUrl(url);
        }
    }

    @Test
    void casLoginRedirectsWithToken() {
        // The auth server grants any non-empty ticket as admin; the token starts with eyJ because
        // a JWT header is base64url-encoded JSON beginning with {".
        client.get().uri("/casLogin?ticket=ST-1-abc").exchange().expectStatus().isFound()
                .expectHeader().value("Location", location -> assertThat(location).startsWith(HOME + "?token=eyJ"));
    }

    @Test
    void zclLoginRedirectsToSsoWithoutCodeAndWithTokenWithCode() {
        // Without a code the gateway sends the browser to the SSO login page; with one it lands on
        // HOME carrying a token.
        client.get().uri("/zclLogin").exchange().expectStatus().isFound()
                .expectHeader().valueEquals("Location", "http://127.0.0.1:8000/sso/login");
        client.get().uri("/zclLogin?code=abc").exchange().expectStatus().isFound()
                .expectHeader().value("Location", location -> assertThat(location).startsWith(HOME + "?token=eyJ"));
    }

    @Test
    void tokenThatDoesNotVerifyIsRejected() throws Exception {
        String token = TestServers.token();
        // Keeps the header and claims but replaces the signature, so only verification against the
        // auth server's key can reject it, which gives 401.
        String forged = token.substring(0, token.lastIndexOf('.') + 1) + "AAAA";
        client.get().uri("/echo/x").header("Authorization", "Bearer " + forged).exchange()
                .expectStatus().isUnauthorized();
    }

    @Test
    void addedRouteIsProxied() {
        // The backend's hit count is shared across tests, so it is read just before the request
        // and compared after it.
        addRoute("echo", "http://127.0.0.1:" + TestServers.SERVICE_PORT);
        int hits = TestServers.HITS.get();
        client.get().uri("/echo/hello").exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("ok");
        assertThat(TestServers.HITS.get()).isEqualTo(hits + 1);
    }

    @Test
    void routedRequestCarriesUserHeadersUnlessTokenBlacklisted() throws Exception {
        addRoute("echo", "http://127.0.0.1:" + TestServers.SERVICE_PORT);
        String token = TestServers.token();
        client.get().uri("/echo/hello").header("Authorization", "Bearer " + token).exchange().expectStatus().isOk();
        // The JWT payload is the second dot-separated part; base64url-decoding it gives the JSON
        // whose jti and exp the gateway should forward.
        JSONObject claims = JSONUtil.parseObj(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]),
                StandardCharsets.UTF_8));
        String jti = claims.getStr("jti");
        // For zhangsan the auth server issues userName 张三, userId 2 and userType 2; the name
        // arrives URL-encoded in the header, so it is compared in encoded form.
        assertThat(TestServers.lastHeaders.getFirst("user_name")).isEqualTo("zhangsan");
        assertThat(TestServers.lastHeaders.getFirst("userName")).isEqualTo(URLEncoder.encode("张三", "UTF-8"));
        assertThat(TestServers.lastHeaders.getFirst("userId")).isEqualTo("2");
        assertThat(TestServers.lastHeaders.getFirst("userType")).isEqualTo("2");
        assertThat(TestServers.lastHeaders.getFirst("exp")).isEqualTo(claims.getStr("exp"));
        assertThat(TestServers.lastHeaders.getFirst("jti")).isEqualTo(jti);
        assertThat(JSONUtil.parseObj(TestServers.lastHeaders.getFirst("payload")).getStr("jti")).isEqualTo(jti);
        // A forwarded token also leaves an ONLINE-<jti> key in Redis.
        assertThat(redisTemplate.hasKey("ONLINE-" + jti)).isTrue();

        // 没有令牌：照样转发，不带用户信息
        client.get().uri("/echo/hello").exchange().expectStatus().isOk();
        // lastHeaders now holds this untokened request's headers, so a missing user_name shows
        // that no user data was added.
        assertThat(TestServers.lastHeaders.containsKey("user_name")).isFalse();

        // 令牌在黑名单中：不转发
        redisTemplate.opsForValue().set("auth:token:blacklist:" + jti, "1");
        // With the jti blacklisted, the gateway itself answers 200 with code A0230; an unchanged
        // hit count proves that nothing reached the backend.
        int hits = TestServers.HITS.get();
        client.get().uri("/echo/hello").header("Authorization", "Bearer " + token).exchange()
                .expectStatus().isOk().expectBody().jsonPath("$.code").isEqualTo("A0230");
        assertThat(TestServers.HITS.get()).isEqualTo(hits);
    }

    @Test
    void serviceDownAnswersFallback() throws Exception {
        int closed;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the route's target refuses the connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        addRoute("down", "http://127.0.0.1:" + closed);
        // The gateway answers the dead backend with status 200 and the SYSTEM_FUNCTION_DEGRADATION
        // body rather than an error status.
        client.get().uri("/down/hello").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.code").isEqualTo("B0220").jsonPath("$.msg").isEqualTo("系统功能降级");
    }

    @Test
    void requestsPastRateLimitAnswer429() throws Exception {
        addRoute("echo", "http://127.0.0.1:" + TestServers.SERVICE_PORT);
        // 同时发出，超过令牌桶容量
        WebClient webClient = WebClient.create("http://127.0.0.1:" + port);
        // flatMap subscribes to all 40 requests at once, so they arrive together and overrun the
        // bucket; both 200 and 429 must then appear.
        List<HttpStatus> statuses = Flux.range(0, 40)
                .flatMap(i -> webClient.get().uri("/echo/limit").exchangeToMono(response -> Mono.just(response.statusCode())))
                .collectList().block();
        assertThat(statuses).contains(HttpStatus.OK, HttpStatus.TOO_MANY_REQUESTS);
        // 等令牌桶回满，免得影响其他用例
        Thread.sleep(2500);
    }

    @Test
    void ipBlacklistFromNacosDeniesListedAddressLive() throws Exception {
        addRoute("echo", "http://127.0.0.1:" + TestServers.SERVICE_PORT);
        TestServers.publish("si-gateway-ip-black", "10.0.0.1,10.9.9.9");
        // statusFrom retries until the pushed list takes effect, so passing shows the change
        // applied without a restart.
        assertThat(statusFrom("10.9.9.9", HttpStatus.UNAUTHORIZED)).isEqualTo(HttpStatus.UNAUTHORIZED);
        // A denied request gets the plain body "request be denied".
        client.get().uri("/echo/ip").header("X-Forwarded-For", "10.9.9.9").exchange()
                .expectBody(String.class).isEqualTo("request be denied");
        assertThat(statusFrom("10.8.8.8", HttpStatus.OK)).isEqualTo(HttpStatus.OK);
        TestServers.publish("si-gateway-ip-black", "10.8.8.8");
        assertThat(statusFrom("10.9.9.9", HttpStatus.OK)).isEqualTo(HttpStatus.OK);
        assertThat(statusFrom("10.8.8.8", HttpStatus.UNAUTHORIZED)).isEqualTo(HttpStatus.UNAUTHORIZED);
        TestServers.publish("si-gateway-ip-black", "10.0.0.1");
    }

    @Test
    void swaggerResourcesListOneResourcePerRoute() {
        client.get().uri("/swagger-resources").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$[?(@.name == 'si-auth')].location").isEqualTo("/auth/v2/api-docs")
                .jsonPath("$[?(@.name == 'si-auth')].swaggerVersion").isEqualTo("2.0");
        client.get().uri("/swagger-resources/configuration/ui").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.docExpansion").isEqualTo("none");
        client.get().uri("/swagger-resources/configuration/security").exchange().expectStatus().isOk();
    }

    private void addRoute(String id, String uri) {
        client.post().uri("/route/add").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(TestServers.route(id, "/" + id, uri)).exchange()
                .expectStatus().isOk().expectBody(String.class).isEqualTo("路由配置成功");
    }

    /**
     * A successful form login answers 302; the returned result keeps the headers and cookies for
     * the Location and SESSION checks.
     */
    private EntityExchangeResult<byte[]> login(String username, String password, String redirect) {
        return client.post().uri("/login").body(form(username, password, redirect)).exchange()
                .expectStatus().isFound().expectBody().returnResult();
    }

    /**
     * A failed login answers 200 with the login page, which holds the code and message.
     */
    private String loginPage(String username, String password) {
        return client.post().uri("/login").body(form(username, password, null)).exchange()
                .expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
    }

    private static BodyInserters.FormInserter<String> form(String username, String password, String redirect) {
        BodyInserters.FormInserter<String> form = BodyInserters.fromFormData("username", username).with("password", password);
        // With a null redirect the field is left out, so the default page applies.
        return redirect == null ? form : form.with("redirect", redirect);
    }

    /** 黑名单经配置中心推送后生效，等到出现预期的状态 */
    private HttpStatus statusFrom(String ip, HttpStatus expected) throws InterruptedException {
        // Returns the last status seen, which equals expected only if it appeared within the
        // retries; callers therefore assert against expected.
        return TestServers.await(expected, () -> client.get().uri("/echo/ip").header("X-Forwarded-For", ip).exchange()
                .returnResult(String.class).getStatus());
    }
}

/*
 * Starts the gateway twice in a row with the redis route loader, to check that a route added
 * through /route/add survives a restart. Each start uses a free port, no test profile and the
 * TestServers addresses. The id carries the current time, so a route left by an earlier run cannot
 * spoil the first not-found check. The route is deleted from the repository at the end.
 */
package com.mellavan.si.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.mellavan.si.gateway.config.DynamicRouteConfig;
import com.mellavan.si.gateway.config.RedisRouteDefinitionRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Mono;

class RedisRoutesTest {

    @Test
    void routeAddedIsKeptInRedisAcrossRestart() {
        String id = "kept" + System.currentTimeMillis();
        try (ConfigurableApplicationContext context = start()) {
            // Under the redis loader no DynamicRouteConfig bean is created.
            assertThat(context.getBeansOfType(DynamicRouteConfig.class)).isEmpty();
            WebTestClient client = client(context);
            client.get().uri("/" + id + "/x").exchange().expectStatus().isNotFound();
            client.post().uri("/route/add").contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(TestServers.route(id, "/" + id, "http://127.0.0.1:" + TestServers.SERVICE_PORT))
                    .exchange().expectBody(String.class).isEqualTo("路由配置成功");
            client.get().uri("/" + id + "/x").exchange().expectStatus().isOk();
            // 未启用 dev、test 等环境时没有 swagger 资源接口
            client.get().uri("/swagger-resources").exchange().expectStatus().isNotFound();
        }
        // This second context starts after the first is closed, so the route can only come back
        // from what was stored in Redis.
        try (ConfigurableApplicationContext context = start()) {
            client(context).get().uri("/" + id + "/x").exchange().expectStatus().isOk().expectBody(String.class).isEqualTo("ok");
            // Removes the route from Redis so that reruns start clean.
            context.getBean(RedisRouteDefinitionRepository.class).delete(Mono.just(id)).block();
        }
    }

    private static ConfigurableApplicationContext start() {
        // Port 0 picks a free port, which local.server.port later reports for the client.
        List<String> args = new ArrayList<>(Arrays.asList("--server.port=0", "--route.config.loader-type=redis"));
        TestServers.properties().forEach((key, value) -> args.add("--" + key + "=" + value));
        return new SpringApplicationBuilder(GatewayApp.class).run(args.toArray(new String[0]));
    }

    private static WebTestClient client(ConfigurableApplicationContext context) {
        return WebTestClient.bindToServer()
                .baseUrl("http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port")).build();
    }
}

/*
 * Checks that routes in the config server replace the local ones at start and are swapped out live
 * when new content is published under a custom data id set by property. The first routes are
 * published in the DynamicPropertySource hook, which runs before the context starts, so they exist
 * at boot. Afterwards it checks that malformed content leaves the current routes in place, even
 * across a later route change.
 */
package com.mellavan.si.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "dynamic-route.config.data-id=" + NacosRoutesTest.DATA_ID)
class NacosRoutesTest {

    /**
     * Its own data id keeps this class's published routes apart from those of other test classes.
     */
    static final String DATA_ID = "si-gateway-routes-nacos";

    private static final String SERVICE = "http://127.0.0.1:" + TestServers.SERVICE_PORT;

    @Autowired
    private WebTestClient client;

    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) throws Exception {
        TestServers.properties().forEach((key, value) -> registry.add(key, () -> value));
        // 启动前配置中心已有路由
        TestServers.publish(DATA_ID, "[" + TestServers.route("from-nacos", "/nacos", SERVICE) + "]");
    }

    @Test
    void routesFromNacosAtStartAreReplacedLiveByPublish() throws Exception {
        client.get().uri("/nacos/x").exchange().expectStatus().isOk();
        // /auth comes from the local route file, so its absence shows that the config server's
        // routes took over.
        client.get().uri("/auth/x").exchange().expectStatus().isNotFound();

        TestServers.publish(DATA_ID, "[" + TestServers.route("published", "/published", SERVICE) + "]");
        assertThat(TestServers.await(HttpStatus.OK,
                () -> client.get().uri("/published/x").exchange().returnResult(String.class).getStatus()))
                .isEqualTo(HttpStatus.OK);
        // from-nacos is gone after the publish, so the new content replaced the old list instead
        // of adding to it.
        client.get().uri("/nacos/x").exchange().expectStatus().isNotFound();

        // 格式有误的配置不动现有路由，之后的刷新也不会丢掉它们
        TestServers.publish(DATA_ID, "[{\"id\":\"broken\",");
        // A broken config changes no status that could be polled, so a fixed wait gives the push
        // time to arrive before the checks.
        Thread.sleep(1000);
        // Adding a route triggers another refresh; /published still answering afterwards shows the
        // broken content was never applied.
        client.post().uri("/route/add").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(TestServers.route("added", "/added", SERVICE)).exchange().expectStatus().isOk();
        client.get().uri("/published/x").exchange().expectStatus().isOk();
    }
}

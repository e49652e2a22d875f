/*
 * Holds the Nacos connection settings for dynamic routing in static fields filled from
 * dynamic-route.config properties. It also defines the KeyResolver bean that keys request rate
 * limiting by client host.
 */
package com.mellavan.si.gateway.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.ratelimit.KeyResolver;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Configuration
public class GatewayConfig {

    public static final long DEFAULT_TIMEOUT = 30000;
    /**
     * These statics stay null until Spring creates this configuration bean and calls the setters
     * below.
     */
    public static String NACOS_SERVER_ADDR;
    public static String NACOS_NAMESPACE;
    // 路由DataId
    public static String NACOS_ROUTE_DATA_ID;
    // 路由Group
    public static String NACOS_ROUTE_GROUP;

    @Value("${dynamic-route.config.server-addr}")
    public void setNacosServerAddr(String nacosServerAddr) {
        NACOS_SERVER_ADDR = nacosServerAddr;
    }

    @Value("${dynamic-route.config.namespace}")
    public void setNacosNamespace(String nacosNamespace) {
        NACOS_NAMESPACE = nacosNamespace;
    }

    @Value("${dynamic-route.config.data-id}")
    public void setNacosRouteDataId(String nacosRouteDataId) {
        NACOS_ROUTE_DATA_ID = nacosRouteDataId;
    }

    @Value("${dynamic-route.config.group}")
    public void setNacosRouteGroup(String nacosRouteGroup) {
        NACOS_ROUTE_GROUP = nacosRouteGroup;
    }

    /**
     * 限流规则
     *
     * @return
     */
    @Bean
    public KeyResolver ipKeyResolver() {
        return new KeyResolver() {
            @Override
            public Mono<String> resolve(ServerWebExchange exchange) {
                // The rate-limit key is the client's host name, and getHostName may perform a
                // reverse DNS lookup to produce it.
                return Mono.just(exchange.getRequest().getRemoteAddress().getHostName());
            }
        };
    }
}

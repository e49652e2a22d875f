/*
 * Provides a WebClient.Builder marked @LoadBalanced, so WebClients built from it resolve service
 * names in request URLs through the client-side load balancer.
 */
package com.mellavan.si.gateway.config;

import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * @Description: web客户端负载均衡
 */
@Configuration
public class WebClientConfig {
    @LoadBalanced
    @Bean
    WebClient.Builder webClientBuilder() {
        return WebClient.builder();
    }
}

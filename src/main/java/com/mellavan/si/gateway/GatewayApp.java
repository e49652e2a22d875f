/*
 * Starts the gateway Spring Boot application with web sessions kept in Redis, then prints how many
 * whole seconds startup took.
 */
package com.mellavan.si.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.session.data.redis.config.annotation.web.server.EnableRedisWebSession;

/**
 * @Description: '网关应用启动类'
 */
@SpringBootApplication
@EnableRedisWebSession//把Session存入Redis
public class GatewayApp {

    public static void main(String[] args) {
        final long begin = System.currentTimeMillis();
        SpringApplication.run(GatewayApp.class, args);
        final long end = System.currentTimeMillis();
        // Integer division truncates the result, so a startup of 2,900 ms prints 2, and one under
        // 1,000 ms prints 0.
        System.out.println("网关(Gateway)启动成功.耗时：(s)"+(end-begin)/1000);
    }

}

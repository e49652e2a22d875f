/*
 * Rejects requests whose client IP, as resolved by IPUtil, appears in the configured blacklist,
 * answering 401 with a plain-text body and ending the chain; all other requests continue
 * unchanged.
 */
package com.mellavan.si.gateway.filter;

import com.mellavan.si.gateway.config.IpBlackConfig;
import com.mellavan.si.gateway.util.IPUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Ip 黑名单过滤器
 */
@Component
public class IpBlackFilter implements GlobalFilter, Ordered {
    private static final Logger log = LoggerFactory.getLogger(IpBlackFilter.class);

    @Autowired
    private IpBlackConfig ipBlackConfig;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // 获取请求客户端 IP
        String sourceIp = IPUtil.getIpAddress(exchange);
        log.info("client ip :{}",sourceIp);
        //获取黑名单列表
        List<String> ips = ipBlackConfig.getBlackIpList();
        // An exact string match, with no ranges or prefixes, against a list fetched from the
        // config on every request.
        if (ips.contains(sourceIp)) {
            ServerHttpResponse response = exchange.getResponse();
            response.setStatusCode(HttpStatus.UNAUTHORIZED);
            log.error(sourceIp + "在黑名单中，拒绝访问");
            String data = "request be denied";
            // getBytes() without a charset uses the platform default, and no content type is set
            // on the response.
            DataBuffer wrap = response.bufferFactory().wrap(data.getBytes());
            return response.writeWith(Mono.just(wrap));
        }

        return chain.filter(exchange);
    }

    @Override
    public int getOrder() {
        // Runs after AuthenticationFilter (-100), since lower orders run first.
        return 0;
    }

}

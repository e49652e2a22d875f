/*
 * Resolves the client address of an exchange from proxy headers, falling back to the socket peer.
 */
package com.mellavan.si.gateway.util;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

/**
 * @Description: 获取客户端IP
 */
public class IPUtil {

    /**
     * 依次取 X-Forwarded-For 的第一个地址、X-Real-IP、连接的远端地址
     */
    public static String getIpAddress(ServerWebExchange exchange) {
        HttpHeaders headers = exchange.getRequest().getHeaders();
        String ip = headers.getFirst("X-Forwarded-For");
        if (StringUtils.isNotBlank(ip)) {
            return StringUtils.trim(StringUtils.split(ip, ",")[0]);
        }
        ip = headers.getFirst("X-Real-IP");
        if (StringUtils.isNotBlank(ip)) {
            return ip.trim();
        }
        return exchange.getRequest().getRemoteAddress().getAddress().getHostAddress();
    }
}

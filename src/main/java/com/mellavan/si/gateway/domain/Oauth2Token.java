/*
 * Lombok-backed holder for the single token string returned by the auth service.
 */
package com.mellavan.si.gateway.domain;

import lombok.Data;

/**
 * @Description: 认证服务返回的令牌
 */
@Data
public class Oauth2Token {
    private String token;
}

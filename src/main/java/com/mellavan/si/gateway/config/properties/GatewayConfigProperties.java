/*
 * Binds settings under the com.mellavan.si.gateway.security prefix into a refreshable bean; the
 * login controller reads the internal token endpoint, the default redirect URL and the SSO URL
 * from it.
 */
package com.mellavan.si.gateway.config.properties;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;

@ConfigurationProperties(prefix = "com.mellavan.si.gateway.security")
@RefreshScope
@Data
public class GatewayConfigProperties {
    private String clientId;
    private String clientSecret;
    private List<String> sucessRedirectUrls;
    private String defaultSucessRedirectUrl;
    //获取公网token
    private String authServerTokenUrl;
    //获取内网token
    private String authServerTokenIpUrl;

    private String ssoUrl;
}

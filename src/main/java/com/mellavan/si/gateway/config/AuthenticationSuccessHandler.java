/*
 * Handles a successful authentication on /login or /auth/oauth/token. It takes the token data from
 * the authentication details, stores the token in Redis under its JWT jti claim for expiresIn
 * seconds, and answers with a 302 redirect. The redirect carries jti, token, refreshToken and
 * expiresIn as query parameters. The target is the page kept on the SiPrincipal when it exactly
 * matches an entry in the configured success-URL list, otherwise the configured default URL. Any
 * other path, or an unauthenticated result, passes down the filter chain unchanged.
 */
package com.mellavan.si.gateway.config;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.nimbusds.jose.JWSObject;
import com.mellavan.si.common.core.result.Result;
import com.mellavan.si.gateway.config.properties.GatewayConfigProperties;
import com.mellavan.si.gateway.security.SiPrincipal;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationSuccessHandler;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebSession;

import reactor.core.publisher.Mono;

/**
 * @Description: 认证成功处理器
 */
@Component
@EnableConfigurationProperties(GatewayConfigProperties.class)
public class AuthenticationSuccessHandler extends RedirectServerAuthenticationSuccessHandler {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationSuccessHandler.class);

    @Autowired
    private GatewayConfigProperties gatewayConfigProperties;

    @Autowired
    private RedisTemplate redisTemplate;

    @Override
    @SneakyThrows
    public Mono<Void> onAuthenticationSuccess(WebFilterExchange webFilterExchange, Authentication authentication) {
        ServerWebExchange exchange = webFilterExchange.getExchange();
        String path = exchange.getRequest().getPath().pathWithinApplication().value();
        // 仅对登录请求和令牌请求进行重定向处理，其余请求继续过滤链
        if (!authentication.isAuthenticated() || !"/login".equals(path) && !"/auth/oauth/token".equals(path)) {
            return webFilterExchange.getChain().filter(exchange);
        } else {
            log.info("请求路径：{}", path);
            ServerHttpResponse response = webFilterExchange.getExchange().getResponse();
            log.info("AuthenticationSuccessHandler ok");
            // The details must be a Result whose data is a LinkedHashMap holding token,
            // refreshToken and an Integer expiresIn. Any other shape fails at these casts.
            Result result = (Result) authentication.getDetails();
            Map data = (LinkedHashMap) result.getData();
            String token = (String)data.get("token");
            String refreshToken = (String) data.get("refreshToken");
            int expiresIn = (int)data.get("expiresIn");
            // JWSObject.parse declares the checked ParseException, which @SneakyThrows lets escape
            // without a throws clause. Only the payload is read below.
            JWSObject jwsObject = JWSObject.parse(token);
            String payload = jwsObject.getPayload().toString();
            JSONObject jsonObject = JSONUtil.parseObj(payload);
            String jti = jsonObject.getStr("jti");
            // The Redis entry expires together with the token. For example, expiresIn 3600 keeps
            // the key jti for one hour.
            redisTemplate.opsForValue().set(jti,token,expiresIn, TimeUnit.SECONDS);

            return exchange.getSession().flatMap(new Function<WebSession, Mono<Void>>() {
                // These fields are initialised once, when the Function is created before flatMap
                // runs. They are shared by apply and the runnable below.
                List<String> uris = gatewayConfigProperties.getSucessRedirectUrls();//登陆成功后的重定向页面路径
                String defaultUrl = gatewayConfigProperties.getDefaultSucessRedirectUrl();
                // A worked example: jti abc and expiresIn 3600 give
                // ?jti=abc&token=...&refreshToken=...&expiresIn=3600, which is appended directly,
                // so configured URLs must not already hold a query string.
                String tokenStr = "?jti="+jti+"&token="+token+"&refreshToken="+refreshToken+"&expiresIn="+expiresIn;
                URI uri =null;

                @Override
                public Mono<Void> apply(WebSession webSession) {
                    // The session must already hold a security context under this attribute, and
                    // its principal must be a SiPrincipal.
                    SecurityContextImpl securityContext = webSession.getAttribute("SPRING_SECURITY_CONTEXT");
                    SiPrincipal siPrincipal = (SiPrincipal)securityContext.getAuthentication().getPrincipal();
                    String redirect = siPrincipal.getRedirect(); //获取认证之前保存的页面，如果该页面在重定向路径的配置列表中，则请求转到改页面
                    //获取后从会话中移除
                    webSession.getAttributes().remove("redirect");
                    //redirect不为空且在配置列表里
                    if(redirect!=null&&urlInUrls(uris,redirect)){
                        uri = URI.create(redirect+tokenStr);
                    }else{
                        //使用默认页面
                        uri = URI.create(defaultUrl+tokenStr);
                    }
                    // The status and Location header are set only when the returned Mono is
                    // subscribed. No body is written.
                    return Mono.fromRunnable(() -> {

                        exchange.getResponse().setStatusCode(HttpStatus.FOUND);
                        response.getHeaders().setLocation(uri);
                    });
                }
            });
        }
    }

    /**
     * 判断当前路径是否在指定的路径列表中
     * @param urls  路径数组
     * @param url   当前路径
     * @return
     */
    private boolean urlInUrls(List<String> urls,String url){
        // A null or empty url never matches. Otherwise a linear equals scan runs over urls, which
        // must itself be non-null.
        if(url!=null && !url.isEmpty()){
            for(String urlv : urls){
                if(url.equals(urlv)){
                    return true;
                }
            }
            return false;
        }else{
            return false;
        }
    }
}

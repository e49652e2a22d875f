/*
 * Handles a failed login by resolving the Thymeleaf view named login for the request's locale and
 * rendering it again into the same response, with no redirect. The model always carries an error
 * flag, plus a code and message. These come from a BizException when one is the direct cause of
 * the authentication failure. Otherwise they come from the generic login-error result code.
 */
package com.mellavan.si.gateway.config;

import com.mellavan.si.common.core.exception.BizException;
import com.mellavan.si.common.core.result.ResultCode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.result.view.View;
import org.springframework.web.server.ServerWebExchange;
import org.thymeleaf.spring5.view.reactive.ThymeleafReactiveViewResolver;

import reactor.core.publisher.Mono;

/**
 * @Description: 认证失败处理器
 */
@Component
public class AuthenticationFailureHandler implements ServerAuthenticationFailureHandler{

    private static final Logger log = LoggerFactory.getLogger(AuthenticationFailureHandler.class);

    @Resource
    private ThymeleafReactiveViewResolver resolver;

    @Override
    public Mono<Void> onAuthenticationFailure(WebFilterExchange webFilterExchange, AuthenticationException exception) {
        ServerWebExchange exchange = webFilterExchange.getExchange();
        // The locale comes from the exchange's own locale context, and it decides which localized
        // login view the resolver returns.
        Locale locale = LocaleContextHolder.getLocale(exchange.getLocaleContext());
        Mono<View> monoview = resolver.resolveViewName("login", locale);
        return monoview.flatMap((view) -> {
            // The first supported media type of the view becomes the response content type, so the
            // view must report at least one.
            MediaType contentType = view.getSupportedMediaTypes().get(0);
            Map<String, Object> map = new HashMap<>();
            // 定义error变量 表示登陆失败后提示框
            map.put("error", true);
            // Only a BizException that is the immediate cause supplies its own code and message.
            // Any other cause, or none at all, falls to USER_LOGIN_ERROR.
            if (exception.getCause() instanceof BizException) {
                BizException bex = (BizException) exception.getCause();
                map.put("code", bex.resultCode.getCode());
                map.put("msg", bex.resultCode.getMsg());
            } else {
                ResultCode rc = ResultCode.USER_LOGIN_ERROR;
                map.put("code", rc.getCode());
                map.put("msg", rc.getMsg());
            }
            // 渲染登陆页面
            return view.render(map, contentType, exchange);
        });
    }
}

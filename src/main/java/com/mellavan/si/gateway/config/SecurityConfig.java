/*
 * Builds the gateway's single WebFlux security filter chain: a form-login filter for POST /login,
 * plus JWT bearer checking, while authorization permits every exchange. One authentication manager
 * is passed to both paths, so it receives both whatever the form converter produces and the bearer
 * tokens. The success and failure handlers decide what a login answers, and the resulting security
 * context is saved in the web session. CSRF is off, so form posts to /login need no CSRF token.
 */
package com.mellavan.si.gateway.config;

import com.mellavan.si.gateway.security.JwtAndUserPasswordReactiveAuthenticationManager;
import com.mellavan.si.gateway.security.SiServerFormLoginAuthenticationConverter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.context.WebSessionServerSecurityContextRepository;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;

/**
 * @Description: 安全配置：表单登录与令牌校验
 */
@Configuration
@EnableWebFluxSecurity
public class SecurityConfig {

    /**
     * Because of permitAll, a request with no token still reaches its route, but a bearer token
     * that fails verification gets 401, as the tests check with a forged signature.
     */
    @Bean
    public SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
                                                         SiServerFormLoginAuthenticationConverter converter,
                                                         JwtAndUserPasswordReactiveAuthenticationManager authenticationManager,
                                                         AuthenticationSuccessHandler successHandler,
                                                         AuthenticationFailureHandler failureHandler) {
        // 表单登录：POST /login 到认证服务换取令牌
        AuthenticationWebFilter loginFilter = new AuthenticationWebFilter(authenticationManager);
        // Only POST /login triggers this filter; GET /login passes through, which is how the tests
        // fetch the login page.
        loginFilter.setRequiresAuthenticationMatcher(ServerWebExchangeMatchers.pathMatchers(HttpMethod.POST, "/login"));
        // The converter turns the posted form into the authentication request that the manager
        // checks against the auth service.
        loginFilter.setServerAuthenticationConverter(converter);
        loginFilter.setAuthenticationSuccessHandler(successHandler);
        loginFilter.setAuthenticationFailureHandler(failureHandler);
        // Saving the context in the WebSession is what gives a successful login its SESSION
        // cookie, which the tests find stored in Redis.
        loginFilter.setSecurityContextRepository(new WebSessionServerSecurityContextRepository());
        // 请求一律放行，携带的令牌须校验通过
        return http.csrf().disable()
                .authorizeExchange().anyExchange().permitAll()
                .and()
                .addFilterAt(loginFilter, SecurityWebFiltersOrder.FORM_LOGIN)
                .oauth2ResourceServer().jwt().authenticationManager(authenticationManager)
                .and().and()
                .build();
    }
}

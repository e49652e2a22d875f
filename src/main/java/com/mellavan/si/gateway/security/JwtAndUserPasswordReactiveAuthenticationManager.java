/*
 * Reactive authentication manager that handles two kinds of login. A username/password token whose
 * principal is a SiPrincipal is exchanged by posting a password-grant form to the auth server
 * through a WebClient, and the server's Result becomes the details of an authenticated token. A
 * bearer token is decoded by the configured ReactiveJwtDecoder and turned into an authentication
 * by the JWT converter. Failures map to Spring Security authentication exceptions, and any other
 * token type yields an empty result.
 */
package com.mellavan.si.gateway.security;

import com.mellavan.si.common.core.exception.BizException;
import com.mellavan.si.common.core.result.IResultCode;
import com.mellavan.si.common.core.result.Result;
import com.mellavan.si.gateway.config.properties.GatewayConfigProperties;

import java.util.function.Function;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.jwt.BadJwtException;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtException;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoder;
import org.springframework.security.oauth2.server.resource.BearerTokenAuthenticationToken;
import org.springframework.security.oauth2.server.resource.InvalidBearerTokenException;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;
import org.springframework.security.oauth2.server.resource.authentication.ReactiveJwtAuthenticationConverterAdapter;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Reactive Authentication Manager that uses jwt to authenticate.
 *
 */
@Component
public class JwtAndUserPasswordReactiveAuthenticationManager implements ReactiveAuthenticationManager {
	@Resource
	private WebClient.Builder loadBalancedWebClientBuilder;
	@Autowired
	LoadBalancerClient loadBalancerClient;
	/**
	 * Set by the constructor, replaceable through setJwtDecoder, and used only for bearer tokens.
	 */
	private ReactiveJwtDecoder jwtDecoder;
	@Autowired
	private GatewayConfigProperties gatewayConfigProperties;

	/**
	 * Sets the {@link ReactiveJwtDecoder} to use.
	 * @param jwtDecoder
	 */
	public void setJwtDecoder(ReactiveJwtDecoder jwtDecoder) {
		this.jwtDecoder = jwtDecoder;
	}
	/**
	 * The {@link Converter} to use.
	 *
	 */
	private Converter<Jwt, ? extends Mono<? extends AbstractAuthenticationToken>> jwtAuthenticationConverter =
			new ReactiveJwtAuthenticationConverterAdapter(new JwtAuthenticationConverter());

	/**
	 * The decoder is mandatory; a null one fails at construction with IllegalArgumentException.
	 */
	public JwtAndUserPasswordReactiveAuthenticationManager(ReactiveJwtDecoder jwtDecoder) {
		Assert.notNull(jwtDecoder, "jwtDecoder cannot be null");
		this.jwtDecoder = jwtDecoder;
	}

	/**
	 * 校验各种类型的认证信息
	 * @param token
	 * @return
	 */
	Mono<Authentication> handleAuthenticate(Authentication token) {
		if(token instanceof UsernamePasswordAuthenticationToken) {
			//优先处理用户名和密码的认证
            UsernamePasswordAuthenticationToken upaToken = (UsernamePasswordAuthenticationToken) token;
			Mono<UsernamePasswordAuthenticationToken> mono = getRemoteBearerToken(upaToken);
			// An empty reply from the token call becomes an IllegalStateException. That, or any
			// Exception raised by the call or the code check, is wrapped as
			// AuthenticationServiceException.
			return mono.switchIfEmpty(Mono.defer(() -> Mono.error(new IllegalStateException("Can not access oauth-server"))))
					//这里不强制转换会报错
                    .cast(Authentication.class)
					.onErrorMap(Exception.class, this::onError);
		}else if(token instanceof BearerTokenAuthenticationToken) {
			//解析BearerToken
			BearerTokenAuthenticationToken btaToken = (BearerTokenAuthenticationToken) token;
            // The token string is decoded, verified by the decoder, and then converted; only
            // JwtExceptions are mapped, and a BadJwtException becomes InvalidBearerTokenException.
            return Mono.justOrEmpty(btaToken)
					.map(BearerTokenAuthenticationToken::getToken)
					.flatMap(this.jwtDecoder::decode)
					.flatMap(this.jwtAuthenticationConverter::convert)
					.cast(Authentication.class)
					.onErrorMap(JwtException.class, this::onError);
		}else {
			// Unsupported token types give an empty Mono rather than an error.
			return Mono.empty();
		}
	}
	@Override
	public Mono<Authentication> authenticate(Authentication authentication) {
        // A null authentication yields an empty Mono without calling handleAuthenticate.
        return Mono.justOrEmpty(authentication).flatMap(this::handleAuthenticate);
	}

	private Mono<UsernamePasswordAuthenticationToken> getRemoteBearerToken(UsernamePasswordAuthenticationToken token) {
        MultiValueMap<String, String> map = new LinkedMultiValueMap();
        // The principal must be a SiPrincipal, as the form-login converter creates; any other
        // principal throws ClassCastException here.
        SiPrincipal principal = (SiPrincipal)token.getPrincipal();
        map.add("username", principal.getUsername());
        map.add("password", (String) token.getCredentials());
        // Client credentials come from gateway configuration and are sent in the form body along
        // with the user's password.
        map.add("client_id",gatewayConfigProperties.getClientId());
        map.add("client_secret", gatewayConfigProperties.getClientSecret());
        map.add("grant_type", "password");


        String certDN = principal.getCertDN();
        String signName = principal.getSignName();
        String loginType = principal.getLoginType();
        // The extra login fields pass through as form parameters; redirect is not sent.
        map.add("certDN", certDN);
        map.add("signName",signName);
        map.add("loginType",loginType);

        //调用认证服务获取token
		Mono<Result> mono = loadBalancedWebClientBuilder.build().post()
				.uri(gatewayConfigProperties.getAuthServerTokenUrl())
		.contentType(MediaType.APPLICATION_FORM_URLENCODED)
		.body(BodyInserters.fromFormData(map)).retrieve()
		.bodyToMono(Result.class);

		// Only code "000000" counts as success. Any other code throws a BizException carrying the
		// auth server's code and message, which surfaces as an error signal.
		return mono.flatMap(
				new Function<Result, Mono<UsernamePasswordAuthenticationToken>>(){

					@Override
					public Mono<UsernamePasswordAuthenticationToken> apply(Result result) {
						String code = result.getCode();
						if(!"000000".equals(code))
							throw new BizException(new IResultCode() {
								@Override
								public String getCode() {
									return result.getCode();
								}
								@Override
								public String getMsg() {
									return result.getMsg();
								}
							});
						//principal, credentials, authorities
						UsernamePasswordAuthenticationToken rttk =
								new UsernamePasswordAuthenticationToken(token.getPrincipal(), token.getCredentials(), null);
						// The three-argument constructor marks the token authenticated, and the
						// whole auth-server Result is kept as its details.
						rttk.setDetails(result);
						return Mono.just(rttk);
					}
				});
	}
	/**
	 * Used on the username/password path, where overload resolution picks it for
	 * onErrorMap(Exception.class, ...).
	 */
	private AuthenticationException onError(Exception ex) {
		return new AuthenticationServiceException(ex.getMessage(), ex);
	}
	/**
	 * Use the given {@link Converter} to convert a {@link Jwt} into an
	 * {@link AbstractAuthenticationToken}.
	 *
	 * By default, uses a {@link JwtAuthenticationConverter}
	 *
	 */
	public void setJwtAuthenticationConverter(
			Converter<Jwt, ? extends Mono<? extends AbstractAuthenticationToken>> jwtAuthenticationConverter) {
		Assert.notNull(jwtAuthenticationConverter, "jwtAuthenticationConverter cannot be null");
		this.jwtAuthenticationConverter = jwtAuthenticationConverter;
	}
	/**
	 * Chosen on the bearer path because JwtException is the more specific parameter type.
	 */
	private AuthenticationException onError(JwtException ex) {
		if (ex instanceof BadJwtException) {
			return new InvalidBearerTokenException(ex.getMessage(), ex);
		}
		return new AuthenticationServiceException(ex.getMessage(), ex);
	}

}

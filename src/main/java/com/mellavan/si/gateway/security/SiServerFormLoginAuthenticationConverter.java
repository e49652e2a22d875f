/*
 * Reads the form body of a login request and builds an unauthenticated username/password token.
 * Its principal is a SiPrincipal that also carries the certificate, signature, login-type and
 * redirect fields, and the authentication manager later forwards the first three of these to the
 * auth server.
 */
package com.mellavan.si.gateway.security;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 默认的是将username和password转换的用于认证的token, 此处将登陆相关信息一并转换为认证token
 */
@Component
public class SiServerFormLoginAuthenticationConverter implements ServerAuthenticationConverter {

	private String usernameParameter = "username";

	private String passwordParameter = "password";

	private String certDNParameter = "certDN";

	private String signNameParameter = "signName";

	private String loginTypeParameter = "loginType";

	private String redirectParameter = "redirect";

	public SiServerFormLoginAuthenticationConverter() {
	}

	@Override
	public Mono<Authentication> convert(ServerWebExchange exchange) {
		// The form body is read reactively, and each field takes its first value, or null when the
		// field is absent.
		return exchange.getFormData().map(data -> createAuthentication(data));
	}

	private UsernamePasswordAuthenticationToken createAuthentication(MultiValueMap<String, String> data) {
		String username = data.getFirst(usernameParameter);
		String password = data.getFirst(passwordParameter);
		String certDN = data.getFirst(certDNParameter);
		String signName = data.getFirst(signNameParameter);
		String loginType = data.getFirst(loginTypeParameter);
		String redirect = data.getFirst(redirectParameter);
		// Argument order must match the SiPrincipal field order.
		SiPrincipal siPrincipal = new SiPrincipal(username,certDN,signName,loginType,redirect);
		// The two-argument constructor leaves the token unauthenticated, with the password carried
		// as credentials.
		return new UsernamePasswordAuthenticationToken(siPrincipal, password);

	}
}

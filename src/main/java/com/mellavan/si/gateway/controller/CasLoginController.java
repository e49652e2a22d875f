/*
 * Finishes a single sign-on login. Each handler posts the ticket or code it receives to the auth
 * server's internal token URL, reads the token from the returned Result, and answers with a 302
 * redirect to the default success URL carrying that token. zclLogin first sends callers without a
 * code to the SSO URL instead. Both handlers use the blocking RestTemplate that this class also
 * registers as a bean.
 */
package com.mellavan.si.gateway.controller;

import com.alibaba.fastjson.JSONObject;
import com.mellavan.si.common.core.result.Result;
import com.mellavan.si.gateway.config.properties.GatewayConfigProperties;
import com.mellavan.si.gateway.domain.Oauth2Token;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Resource;

import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@RestController
public class CasLoginController {
    @Resource
    private RestTemplate restTemplate;
    @Resource
    private GatewayConfigProperties gatewayConfigProperties;

    @GetMapping( "/casLogin")
    public Mono<Void> casLogin(String ticket, ServerWebExchange serverWebExchange) throws IOException {
        ServerHttpResponse response = serverWebExchange.getResponse();
        // ticket is passed as a URI variable so it gets encoded as a single query value
        String url=gatewayConfigProperties.getAuthServerTokenIpUrl()
                +"?grant_type=cas_ticket&client_id=your-client-id&client_secret=your-client-secret&ticket="
                +"{ticket}";
        // Sends an empty POST body, so every parameter travels in the query string, and the reply
        // is mapped to Result.
        Result result = restTemplate.postForObject(url,null,Result.class,ticket);
        // Result.getData() has no fixed type, so it is serialized back to JSON and parsed as
        // Oauth2Token to get typed fields.
        Oauth2Token token = JSONObject.parseObject(JSONObject.toJSONString(result.getData()), Oauth2Token.class);
        URI uri = URI.create(gatewayConfigProperties.getDefaultSucessRedirectUrl()+"?token="+token.getToken());
        response.setStatusCode(HttpStatus.FOUND);
        response.getHeaders().setLocation(uri);
        // setComplete ends the exchange with the 302 status and the Location header and sends no
        // body.
        return serverWebExchange.getResponse().setComplete();
    }

    @GetMapping("/zclLogin")
    public Mono<Void> zclLogin(String code,ServerWebExchange serverWebExchange) throws IOException{
        URI uri = null;
        // A null code and an empty string both count as missing, which sends the user to the SSO
        // page to get a code.
        if(StringUtils.isEmpty(code)) {
            uri = URI.create(gatewayConfigProperties.getSsoUrl());
        }else{
            String url=gatewayConfigProperties.getAuthServerTokenIpUrl()
                    +"?grant_type=cas_ticket&client_id=your-client-id&client_secret=your-client-secret&ticket="
                    +"{ticket}";
            Result result = restTemplate.postForObject(url,null,Result.class,code);
            Oauth2Token token = JSONObject.parseObject(JSONObject.toJSONString(result.getData()), Oauth2Token.class);
            uri = URI.create(gatewayConfigProperties.getDefaultSucessRedirectUrl()+"?token="+token.getToken());
        }
        ServerHttpResponse response = serverWebExchange.getResponse();
        response.setStatusCode(HttpStatus.FOUND);
        response.getHeaders().setLocation(uri);
        return serverWebExchange.getResponse().setComplete();
    }
    /**
     * Registers the RestTemplate that the field above receives.
     */
    @Bean
    RestTemplate restTemplate(){
        return new RestTemplate();
    }
}

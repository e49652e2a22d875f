/*
 * Gateway-wide filter for requests that carry an Authorization header. It verifies the JWT through
 * the reactive decoder, then reads the claims. It uses Redis to cache the token by jti on the
 * token path, refresh a five-minute online marker, and check a jti blacklist. A blacklisted token
 * gets a JSON failure body and the chain stops. Otherwise selected claims and the client's
 * X-Real-IP are copied into headers of a mutated request for downstream services.
 */
package com.mellavan.si.gateway.filter;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.nimbusds.jose.JWSObject;
import com.mellavan.si.common.core.result.Result;
import com.mellavan.si.common.core.result.ResultCode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.security.oauth2.jwt.ReactiveJwtDecoder;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 校验token是否存在和黑名单
 *
 */
@Component
public class AuthenticationFilter implements GlobalFilter, Ordered{
    private static final Logger log = LoggerFactory.getLogger(AuthenticationFilter.class);

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    @Resource
    private ReactiveJwtDecoder jwtDecoder;

    @Override
    @SneakyThrows
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        //一次请求只会执行一次
        try{
            // Only the first Authorization value is used, and a missing or blank one skips every
            // check below, so this filter never rejects a request for lacking a token.
            String token = exchange.getRequest().getHeaders().getFirst("Authorization");
            if (StrUtil.isBlank(token)) {
                //校验token为空
                return chain.filter(exchange);
            }
            String sourceIp = exchange.getRequest().getHeaders().getFirst("X-Real-IP");
            // Example: "Bearer abc.def.ghi" becomes "abc.def.ghi"; after splitting on spaces the
            // last piece is kept, so "Bearer x y" yields "y".
            token = token.replace("Bearer ", "");
            String[] temps = token.split(" ");
            String jwtToken = temps[temps.length - 1].trim();
            // 校验签名后再读取其中的用户信息
            return jwtDecoder.decode(jwtToken)
                    .flatMap(jwt -> forward(exchange, chain, jwtToken, sourceIp));
        }
        catch (Throwable e){
            throw e;
        }
    }

    /**
     * Runs only after the decoder has accepted the token; SneakyThrows lets the checked parse and
     * URL-encoding exceptions escape as unchecked.
     */
    @SneakyThrows
    private Mono<Void> forward(ServerWebExchange exchange, GatewayFilterChain chain, String token, String sourceIp) {
        {
            // Parses the compact token again without verification, only to get the raw payload
            // JSON; the claims below come from this string, not from the decoded Jwt.
            JWSObject jwsObject = JWSObject.parse(token);
            String payload = jwsObject.getPayload().toString();

            log.info(payload);

            JSONObject jsonObject = JSONUtil.parseObj(payload);
            // sourceIp goes into the claim set that is forwarded in the payload header, but not
            // into the payload string stored in Redis, which was captured before this.
            jsonObject.set("sourceIp", sourceIp);

            // 取出 jwt 中的 jti
            String jti = jsonObject.getStr("jti");

            // 取出 jwt 的过期时间
            Integer exp = jsonObject.getInt("exp");
            String path = exchange.getRequest().getPath().value();
            // 判断如果是/auth/oauth/token 就放入缓存中
            if("/auth/oauth/token".equals(path) ) {
                // TTL is exp minus the current epoch seconds, so a token that expires 3600 s from
                // now is cached for 3600 s under its bare jti.
                int expiresIn = exp;
                Date date = new Date();
                expiresIn -= date.getTime() / 1000;
                redisTemplate.opsForValue().set(jti, token, expiresIn, TimeUnit.SECONDS);
            }
            //记录在线状态, 5 分钟内未使用该token则该记录过期
            redisTemplate.opsForValue().set("ONLINE-" + jti, payload, 5, TimeUnit.MINUTES);
            // Fetches every key containing ONLINE just for the log line below.
            Set<String> set = redisTemplate.keys("*ONLINE*");

            log.info("set:" + com.alibaba.fastjson.JSONObject.toJSONString(set));

            // 取 redis 中是否有该 jti 判断是否存在
            Boolean isBlack = redisTemplate.hasKey("auth:token:blacklist:" + jti);
            if (isBlack) {
                // 该 jti 在黑名单中，通过 body 来返回错误结果
                ServerHttpResponse response = exchange.getResponse();
                // A revoked token still gets HTTP 200, and the failure shows only in the Result
                // code of the JSON body.
                response.setStatusCode(HttpStatus.OK);
                response.getHeaders().set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
                response.getHeaders().set("Access-Control-Allow-Origin", "*");
                response.getHeaders().set("Cache-Control", "no-cache");
                String body = JSONUtil.toJsonStr(Result
                        .failed(ResultCode.TOKEN_INVALID_OR_EXPIRED));
                DataBuffer buffer = response.bufferFactory().wrap(body.getBytes(StandardCharsets.UTF_8));
                return response.writeWith(Mono.just(buffer));
            }
            // 转发的请求会走这里
            ServerHttpRequest.Builder builder = exchange.getRequest().mutate();

            // 以下的header在转发请求的时候回携带上
            builder.header("user_name", jsonObject.getStr("user_name", ""));
            // URL-encoded as UTF-8, so a space becomes "+" and downstream services must decode the
            // value.
            builder.header("userName", URLEncoder.encode(jsonObject.getStr("userName", "")
                    , StandardCharsets.UTF_8.toString())); // 编码
            builder.header("userId", jsonObject.getStr("userId", ""));
            builder.header("userType", jsonObject.getStr("userType", ""));
            builder.header("exp", jsonObject.getStr("exp", ""));
            builder.header("jti", jsonObject.getStr("jti", ""));
            //将用户信息传递到后续服务去
            builder.header("payload", jsonObject.toString());

            // Reassigning the exchange is what makes the chain call below carry the new headers.
            exchange = exchange.mutate().request(builder.build()).build();
        }
        return chain.filter(exchange);
    }

    /**
     * At -100 this runs before IpBlackFilter (order 0), since lower orders run first.
     */
    @Override
    public int getOrder() {
        //值越小优先级越高
        return -100;
    }
}

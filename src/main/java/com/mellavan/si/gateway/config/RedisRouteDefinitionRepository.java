/*
 * Stores gateway route definitions in Redis so that several gateway instances can share them. It
 * is active only when route.config.loader-type is redis. Route ids live in the set
 * gateway_route_ids, and each definition is kept as FastJSON text under gateway_route_config_key_
 * plus its id. Reading walks the id set and parses each stored value, while save and delete update
 * the set and the value key together.
 */
package com.mellavan.si.gateway.config;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionRepository;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * @Description: 基于redis 实现的共享路由配置
 */
@Component
@ConditionalOnClass(RedisTemplate.class)
@ConditionalOnProperty(name = "route.config.loader-type", havingValue = "redis")
public class RedisRouteDefinitionRepository implements RouteDefinitionRepository {

    private static final Logger log = LoggerFactory.getLogger(RedisRouteDefinitionRepository.class);

    public static final String GATEWAY_ROUTE_IDS = "gateway_route_ids";

    /**
     * For example, route id user-service is stored at gateway_route_config_key_user-service.
     */
    public static final String GATEWAY_ROUTE_CONFIG_KEY_PREFIX = "gateway_route_config_key_";

    @Autowired
    private RedisTemplate redisTemplate;

    @Autowired
    private RouteDefinitionWriter routeDefinitionWriter;

    @Override
    public Flux<RouteDefinition> getRouteDefinitions() {
        List<RouteDefinition> definitions = new ArrayList<>();
        log.info("加载redis缓存中的路由配置-开始");
        // The Redis reads run at call time, and the full list is built before the Flux is
        // returned.
        redisTemplate.opsForSet().members(GATEWAY_ROUTE_IDS).stream().forEach(id -> {
            String confStr = (String) redisTemplate.opsForValue().get(GATEWAY_ROUTE_CONFIG_KEY_PREFIX + id);
            // 使用FastJson兼容序列化
            log.info("读取到配置信息：{}",confStr);
            // An id whose value is missing or empty is skipped, so a dangling id in the set yields
            // no route.
            if (!StringUtils.isEmpty(confStr)) {
                // Each parsed route is added to the result and also passed to
                // routeDefinitionWriter.save as a fire-and-forget subscription.
                RouteDefinition routeDefinition = JSON.parseObject(confStr, RouteDefinition.class);
                definitions.add(routeDefinition);
                //写入网关路由
                routeDefinitionWriter.save(Mono.just(routeDefinition)).subscribe();
            }
        });
        log.info("加载redis缓存中的路由配置-完成，共计【{}】条路由配置",definitions.size());
        return Flux.fromIterable(definitions);
    }

    @Override
    public Mono<Void> save(Mono<RouteDefinition> route) {
        return route.flatMap(r -> {
            // A definition without an id becomes an error signal, and nothing is written to Redis.
            if (StringUtils.isEmpty(r.getId())) {
                return Mono.error(new IllegalArgumentException("id may not be empty"));
            }
            // The set ignores a repeated id, so saving the same id again only overwrites its JSON
            // value.
            redisTemplate.opsForSet().add(GATEWAY_ROUTE_IDS, r.getId());
            redisTemplate.opsForValue().set(GATEWAY_ROUTE_CONFIG_KEY_PREFIX + r.getId(), JSON.toJSONString(r));
            return Mono.empty();
        });
    }

    @Override
    public Mono<Void> delete(Mono<String> routeId) {
        return routeId.flatMap(id -> {
            // Only ids present in the set are deleted, and the set member and the value key are
            // removed together.
            if (redisTemplate.opsForSet().isMember(GATEWAY_ROUTE_IDS, id)) {
                redisTemplate.opsForSet().remove(GATEWAY_ROUTE_IDS, id);
                redisTemplate.delete(GATEWAY_ROUTE_CONFIG_KEY_PREFIX + id);
                return Mono.empty();
            }
            // An unknown id produces a NotFoundException error signal, and Redis is left
            // untouched.
            return Mono.defer(() -> Mono.error(new NotFoundException("RouteDefinition not found: " + id)));
        });
    }

}

/*
 * Loads gateway route definitions from a Nacos config entry at startup and reloads them whenever
 * that entry changes. It writes them through the RouteDefinitionWriter, then publishes a
 * RefreshRoutesEvent so the gateway rebuilds its routes. If Nacos returns blank text, the
 * classpath file routeconf/<dataId>.json is read instead. Each load first deletes every route id
 * recorded by the previous load, then saves the new list and records its ids in the static
 * ROUTE_LIST. Connection settings are read from the static fields of GatewayConfig, which must
 * already be filled when the @PostConstruct method runs.
 */
package com.mellavan.si.gateway.config;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.util.CharsetUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * The bean is created when route.config.loader-type is nacos or absent. The value redis selects
 * the Redis-backed repository instead.
 */
@RefreshScope
@Component
@ConditionalOnProperty(name = "route.config.loader-type", havingValue = "nacos", matchIfMissing = true)
public class DynamicRouteConfig implements ApplicationEventPublisherAware {

    private static final Logger log = LoggerFactory.getLogger(DynamicRouteConfig.class);

    @Autowired
    private RouteDefinitionWriter routeDefinitionWriter;

    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * 已读取的路由
     */
    private final static List<String> ROUTE_LIST = new ArrayList<>();

    /**
     * 发布类型：初始化
     */
    private static final String PUBLISH_TYPE_INIT = "INIT";

    /**
     * 发布类型：更新
     */
    private static final String PUBLISH_TYPE_UPDATE = "UPDATE";

    /**
     * nacos客户端
     */
    private ConfigService configService;


    /**
     * Runs once after injection. It publishes the initial config as INIT, then registers a
     * listener so later changes arrive as UPDATE.
     */
    @PostConstruct
    public void dynamicRouteByNacosListener() {
        try {
            Properties properties = new Properties();
            properties.setProperty("namespace", GatewayConfig.NACOS_NAMESPACE);
            properties.setProperty("serverAddr", GatewayConfig.NACOS_SERVER_ADDR);
            configService = NacosFactory.createConfigService(properties);
            log.info("nacos serverAddr" + GatewayConfig.NACOS_SERVER_ADDR);
            log.info("nacos namespace" + GatewayConfig.NACOS_NAMESPACE);
            // Waits at most 5000 ms for Nacos to answer.
            String initConfigInfo = configService.getConfig(GatewayConfig.NACOS_ROUTE_DATA_ID, GatewayConfig.NACOS_ROUTE_GROUP, 5000L);
            // Trimming and then isBlank treat null, empty and whitespace-only text alike.
            if (StringUtils.isBlank(StringUtils.trim(initConfigInfo))) {
                // 尝试读取本地配置
                log.warn("nacos 未配置路由，尝试读取本地路由配置......");
                String path = "routeconf/" + GatewayConfig.NACOS_ROUTE_DATA_ID + ".json";
                ClassPathResource classPathResource = new ClassPathResource(path);
                // The classpath fallback is read as UTF-8.
                initConfigInfo = FileUtil.readString(classPathResource.getUrl(), CharsetUtil.charset("utf-8"));
                if (StringUtils.isBlank(StringUtils.trim(initConfigInfo))) {
                    log.warn("本地依然未配置路由......");
                }
            }
            // Even blank text reaches this call. addAndPublishBatchRoute turns blank into an empty
            // list, so startup then publishes with no routes.
            this.addAndPublishBatchRoute(initConfigInfo, PUBLISH_TYPE_INIT);
            // Each later change to the same dataId and group replaces the whole route set rather
            // than merging into it.
            configService.addListener(GatewayConfig.NACOS_ROUTE_DATA_ID, GatewayConfig.NACOS_ROUTE_GROUP, new Listener() {
                @Override
                public void receiveConfigInfo(String configInfo) {
                    addAndPublishBatchRoute(configInfo, PUBLISH_TYPE_UPDATE);
                }

                @Override
                public Executor getExecutor() {
                    // Returning null lets the Nacos client call receiveConfigInfo on its own
                    // notification thread.
                    return null;
                }
            });
        } catch (NacosException e) {
            // A Nacos failure is only logged, so the application still starts, though without a
            // listener, and possibly without routes.
            log.error("添加监听路由变化异常", e);
        }
    }

    /**
     * 发布路由刷新事件
     */
    private void publish() {
        // The event names the writer as its source. The gateway reacts by reloading its route
        // definitions.
        this.applicationEventPublisher.publishEvent(new RefreshRoutesEvent(this.routeDefinitionWriter));
    }

    /**
     * 刷新或关闭时释放nacos客户端
     */
    @PreDestroy
    public void shutDown() throws NacosException {
        if (configService != null) {
            configService.shutDown();
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * 更新路由
     *
     * @param configInfo
     * @param publishType
     */
    private void addAndPublishBatchRoute(String configInfo, String publishType) {
        // Logs the complete raw config text for both INIT and UPDATE.
        log.info("动态路由配置【{}】，内容：{}", publishType, configInfo);
        try {
            // 先解析，配置有误时保留现有路由；未配置视为无路由
            List<RouteDefinition> gatewayRouteDefinitions = JSONObject.parseArray(StringUtils.defaultIfBlank(configInfo, "[]"), RouteDefinition.class);
            // 清除内存中路由
            this.clearRoute();

            // Routes are saved in list order. An empty list leaves no routes from this source
            // after the clear above.
            for (RouteDefinition routeDefinition : gatewayRouteDefinitions) {
                this.addRoute(routeDefinition);
            }
            // Publishes once per batch, after every save has been subscribed.
            this.publish();
            log.info("Dynamic config gateway route finished. {}", JSON.toJSONString(gatewayRouteDefinitions));
        } catch (Exception e) {
            // Every failure is printed and swallowed, so neither startup nor the Nacos listener
            // sees an exception.
            e.printStackTrace();
        }
    }


    /**
     * 清理已生效的路由
     */
    private void clearRoute() {
        // Each delete is subscribed without waiting for its result. The ids are then forgotten
        // whatever the outcome.
        for (String id : ROUTE_LIST) {
            this.routeDefinitionWriter.delete(Mono.just(id)).subscribe();
        }
        ROUTE_LIST.clear();
    }

    /**
     * 添加路由
     *
     * @param definition
     */
    private void addRoute(RouteDefinition definition) {
        try {
            routeDefinitionWriter.save(Mono.just(definition)).subscribe();
            // The id is recorded only when save does not throw synchronously, so the next
            // clearRoute deletes just these ids.
            ROUTE_LIST.add(definition.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

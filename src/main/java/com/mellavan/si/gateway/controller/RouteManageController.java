/*
 * Lets clients add gateway routes at runtime over HTTP. A posted RouteDefinition is saved through
 * the RouteDefinitionWriter. A RefreshRoutesEvent is then published so the gateway reloads its
 * routes, and last a fixed confirmation message is returned.
 */
package com.mellavan.si.gateway.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionWriter;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/route")
public class RouteManageController implements ApplicationEventPublisherAware {

    private static final Logger log = LoggerFactory.getLogger(RouteManageController.class);

    @Autowired
    private RouteDefinitionWriter routeDefinitionWriter;
    private ApplicationEventPublisher publisher;

    @RequestMapping(value = "/add", method = RequestMethod.POST)
    public Mono<String> add(@RequestBody RouteDefinition routeDefinition) {
        log.info("新增路由配置，id：{}，配置内容：{}", routeDefinition.getId(), routeDefinition.toString());
        // The refresh fires only after the save completes without error; if the save fails, the
        // error propagates and neither the event nor the message is emitted.
        return routeDefinitionWriter.save(Mono.just(routeDefinition))
                .doOnSuccess(v -> this.notifyChanged())
                .then(Mono.create(mono -> mono.success("路由配置成功")));
    }

    private void notifyChanged() {
        this.publisher.publishEvent(new RefreshRoutesEvent(this));
    }

    /**
     * Spring calls this during bean setup, before any request arrives, so notifyChanged can rely
     * on the publisher being set.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;
    }

}

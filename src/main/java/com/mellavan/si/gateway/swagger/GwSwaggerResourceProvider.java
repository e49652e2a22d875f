/*
 * Supplies the Swagger resource list by turning each gateway route's Path predicate into a docs
 * location named after the route id. get rebuilds the list from the RouteDefinitionLocator on
 * every call, so routes added at runtime appear without a restart.
 */
package com.mellavan.si.gateway.swagger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.route.RouteDefinitionLocator;
import org.springframework.stereotype.Component;

import springfox.documentation.swagger.web.SwaggerResource;
import springfox.documentation.swagger.web.SwaggerResourcesProvider;

/**
 * @Description: 按网关路由汇总各服务的swagger文档
 */
@Component
public class GwSwaggerResourceProvider implements SwaggerResourcesProvider {

    private static final String API_URI = "/v2/api-docs";

    @Autowired
    private RouteDefinitionLocator routeDefinitionLocator;

    @Override
    public List<SwaggerResource> get() {
        List<SwaggerResource> resources = new ArrayList<>();
        // 每次调用都按当前路由重新生成
        routeDefinitionLocator.getRouteDefinitions().subscribe(route -> route.getPredicates().stream()
                .filter(predicate -> "Path".equalsIgnoreCase(predicate.getName()))
                .forEach(predicate -> {
                    SwaggerResource resource = new SwaggerResource();
                    resource.setName(route.getId());
                    resource.setLocation(predicate.getArgs().values().iterator().next().replace("/**", API_URI));
                    resource.setSwaggerVersion("2.0");
                    resources.add(resource);
                }));
        return resources;
    }
}

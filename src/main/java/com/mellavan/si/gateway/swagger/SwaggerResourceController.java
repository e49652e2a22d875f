/*
 * Serves the endpoints Swagger UI reads at startup under /swagger-resources, registered only when
 * the dev, test, loc or uat profile is active. The two configuration endpoints return builder
 * defaults, and the base path returns the list from the injected provider.
 */
package com.mellavan.si.gateway.swagger;

import springfox.documentation.swagger.web.SecurityConfiguration;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.swagger.web.SecurityConfigurationBuilder;
import springfox.documentation.swagger.web.SwaggerResource;
import springfox.documentation.swagger.web.UiConfiguration;
import springfox.documentation.swagger.web.UiConfigurationBuilder;

@RestController
@RequestMapping("/swagger-resources")
@Profile({"dev", "test", "loc", "uat"})
public class SwaggerResourceController {

	private final GwSwaggerResourceProvider swaggerResourceProvider ;
	
	@Autowired
	public SwaggerResourceController(GwSwaggerResourceProvider swaggerResourceProvider ) {
		this.swaggerResourceProvider = swaggerResourceProvider ;
	}
	
    @RequestMapping("/configuration/security")
    public ResponseEntity<SecurityConfiguration> securityConfiguration() {
        // The builder gets no settings, so the UI receives default security configuration values.
        return new ResponseEntity<SecurityConfiguration>(SecurityConfigurationBuilder.builder().build(), HttpStatus.OK);
    }
 
    @RequestMapping("/configuration/ui")
    public ResponseEntity<UiConfiguration> uiConfiguration() {
        return new ResponseEntity<UiConfiguration>(UiConfigurationBuilder.builder().build(), HttpStatus.OK);
    }
  
	// With no path of its own, this handler binds to the bare class-level path, and with no method
	// attribute it accepts any HTTP method.
	@RequestMapping
    public ResponseEntity<List<SwaggerResource>> swaggerResources() {
        // The list is fetched from the provider on each request, with nothing cached here.
        return new ResponseEntity<>(swaggerResourceProvider.get(), HttpStatus.OK);
    }
}

/*
 * Serves the login page: because this is a view controller rather than a REST controller, the
 * string it emits is taken as a view name, not as a response body.
 */
package com.mellavan.si.gateway.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;

import reactor.core.publisher.Mono;

@Controller
@CrossOrigin
public class GatewayController {

    @GetMapping(value = "/login")
    public Mono<String> index() {
        return Mono.create(monoSink -> {
            monoSink.success("login");
        });
    }

}

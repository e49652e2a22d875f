/*
 * Endpoint at path "fallback" that answers any HTTP method with a failed Result carrying the
 * system-degradation code, so routes that fall back here return one uniform body.
 */
package com.mellavan.si.gateway.hystrix;

import com.mellavan.si.common.core.result.Result;
import com.mellavan.si.common.core.result.ResultCode;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * fallback
*/
@RestController
public class FallbackController {
    @RequestMapping("fallback")
    public Result<Object> fallback() {
        ResultCode resultCode = ResultCode.SYSTEM_FUNCTION_DEGRADATION;
        return Result.failed(resultCode);
    }
}

/*
 * Enum of fixed code and message pairs behind IResultCode; the gateway tests expect A0230 when a
 * blacklisted token is refused and B0220 when a routed service is down.
 */
package com.mellavan.si.common.core.result;

/**
 * @Description: 响应码枚举
 */
public enum ResultCode implements IResultCode {

    USER_LOGIN_ERROR("A0200", "用户登录异常"),
    TOKEN_INVALID_OR_EXPIRED("A0230", "token无效或已过期"),
    SYSTEM_FUNCTION_DEGRADATION("B0220", "系统功能降级");

    private final String code;

    private final String msg;

    ResultCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMsg() {
        return msg;
    }
}

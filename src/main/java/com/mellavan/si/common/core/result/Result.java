/*
 * Response envelope of code, message and payload, with Lombok generating the accessors; failed
 * copies the code and message from an IResultCode and leaves data null.
 */
package com.mellavan.si.common.core.result;

import java.io.Serializable;

import lombok.Data;

/**
 * @Description: 统一响应结构
 */
@Data
public class Result<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;

    private String msg;

    private T data;

    public static <T> Result<T> failed(IResultCode resultCode) {
        Result<T> result = new Result<>();
        result.setCode(resultCode.getCode());
        result.setMsg(resultCode.getMsg());
        return result;
    }
}

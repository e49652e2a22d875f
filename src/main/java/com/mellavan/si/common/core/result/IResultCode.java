/*
 * Contract that pairs a response code string with its message; Result and BizException read both
 * through it.
 */
package com.mellavan.si.common.core.result;

/**
 * @Description: 响应码接口
 */
public interface IResultCode {

    String getCode();

    String getMsg();
}

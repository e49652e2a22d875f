/*
 * Unchecked exception that carries an IResultCode and takes that code's message as its own, so the
 * constructor needs a non-null code.
 */
package com.mellavan.si.common.core.exception;

import com.mellavan.si.common.core.result.IResultCode;

/**
 * @Description: 业务异常
 */
public class BizException extends RuntimeException {

    public IResultCode resultCode;

    public BizException(IResultCode resultCode) {
        super(resultCode.getMsg());
        this.resultCode = resultCode;
    }
}

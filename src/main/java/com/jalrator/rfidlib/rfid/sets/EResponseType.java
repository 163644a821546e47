/*
 * Classifies a reader reply as success, plain response, notification, warning or error.
 */
package com.jalrator.rfidlib.rfid.sets;

/**
 * 系统返回值
 */

public enum EResponseType {
    RESPONSE_TYPE_SUCCESS,                 ///成功
    RESPONSE_TYPE_RESPONSE,                ///响应
    RESPONSE_TYPE_NOTIFY,                  ///通知
    RESPONSE_TYPE_WARING,                  ///警告
    RESPONSE_TYPE_ERROR                    ///错误
}

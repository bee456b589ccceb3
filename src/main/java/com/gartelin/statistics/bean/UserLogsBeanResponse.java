/*
 * Gson maps the log server's JSON reply onto this class; only code is mapped, and other fields are
 * dropped.
 */
package com.gartelin.statistics.bean;

/**
 * 日志服务器的返回
 */

public class UserLogsBeanResponse {

    public int code;
}

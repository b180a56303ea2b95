/*
 * Holds fixed SDK settings: a reserved event ID, the collector URL, connect and read timeouts in
 * milliseconds, and a version string.
 */
package com.cytatro.statsdk;

public final class Constant {
    /**
     * 内置事件ID，enity中不能填此值
     */
    public static final String INNER_EVENT_ID = "__sdk_pv_ev_id_";

    public static final String URL = "http://collector.example/r";

    /**
     * 连接超时,60s
     */
    public static final int CONNECT_TIMEOUT = 60 * 1000;

    public static final int READ_TIMEOUT = 60 * 1000;


    /**
     * 版本号
     */
    public static final String VERSION = "0.4";
}

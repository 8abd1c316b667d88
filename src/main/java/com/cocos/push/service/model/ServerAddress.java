/*
 * Immutable host and port of a push server, set only through the constructor.
 */
package com.cocos.push.service.model;

/**
 * 推送服务器地址
 */
public final class ServerAddress {
    private String host;
    private int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}

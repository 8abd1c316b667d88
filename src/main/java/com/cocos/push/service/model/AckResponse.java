package com.cocos.push.service.model;

/**
 * 应用列表上报(2002)的应答
 */
public final class AckResponse {
}

package com.valnetec.push.analyse;

/** 与 http 包共用同一个日志实现 */
public class CCLog extends com.valnetec.push.android.http.CCLog {}

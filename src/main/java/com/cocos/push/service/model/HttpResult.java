/*
 * Plain holder for the outcome of an HTTP call: a success flag, the body text and an error code.
 * AppUploader reads isSuccess and content, and logs errorCode on failure. Unset values are false,
 * null and 0.
 */
package com.cocos.push.service.model;

/**
 * HTTP请求结果
 */
public final class HttpResult {
    private String content;
    private boolean success;
    private int errorCode;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}

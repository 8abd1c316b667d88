/*
 * Holds one integer result code, set by the constructor and read by getCode.
 */
package com.tellerio.push.status;

public final class ResultCode {
    private int code = 1000;

    public final int getCode() {
        return code;
    }

    public ResultCode(int code, String message){
        this.code = code;
    }
}

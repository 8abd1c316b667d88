/*
 * Records whether a push is done and its result code, read through getStatus.
 */
package com.tellerio.push.status;

public final class PushStatus {
    //是否已处理完成
    private boolean done = false;

    private ResultCode status;

    public final boolean isDone() {
        return done;
    }

    public final void markDone(boolean done) {
        this.done = done;
    }

    public final ResultCode getStatus() {
        // Before any setStatusCode call, a code-1000 result is created once and reused.
        if (status == null) {
            status = new ResultCode(1000,"unexception...");
        }
        return status;
    }

    public final void setStatusCode(int code) {
        status = new ResultCode(code,null);
    }
}

/*
 * Posts each task to the execute handler, so tasks run one after another on its thread.
 */
package com.valnetec.push.analyse;

/** 把任务投递到统计的执行线程 */
public final class EventDispatcher {

    public static void dispatch(Runnable task) {
        ExecuteHandlerHolder.getHandler().post(task);
    }
}

package com.valnetec.push.analyse;

/** coco 内部事件上报：规则同 EventReporter2，但事件 id 已自带 "cc_" 前缀 */
public final class EventReporter extends EventReporter2 {

    @Override
    String prefix() {
        return "";
    }
}

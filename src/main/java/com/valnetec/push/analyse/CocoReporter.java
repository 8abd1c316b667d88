package com.valnetec.push.analyse;

/** coco 内部事件上报：规则同 EventReporter，但事件 id 已自带 "cc_" 前缀 */
public final class CocoReporter extends EventReporter {

    @Override
    String prefix() {
        return "";
    }
}

/*
 * Enumerates message kinds with the fixed codes 1 to 3. fromValue maps a code back to its constant
 * and throws AssertionError for any other value, such as 0 or 4.
 */
package com.cocos;

/**
 * <p>消息类型</p>
 *
 */
public enum MessageType {
    /** 文本类型消息 **/
    TYPE_TEXT(1),
    /** 语音类型消息 **/
    TYPE_VOICE(2),
    /** 图片类型消息 **/
    TYPE_IMG(3);
    
    private int index;
    private MessageType(int index) {
        this.index = index;
    }
    
    public final int getIndex() {
        return index;
    }
    
    public static MessageType fromValue(int value) {
        switch(value) {
        case 1: 
            return MessageType.TYPE_TEXT;
        case 2:
            return MessageType.TYPE_VOICE;
        case 3:
            return MessageType.TYPE_IMG;
         default:
             throw new AssertionError("Message type is invalid. value:" + value);
        }
    }
}

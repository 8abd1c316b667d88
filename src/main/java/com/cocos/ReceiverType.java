/*
 * Enumerates receiver address kinds with the codes 2 and 3. fromValue reverses getIndex and throws
 * AssertionError for any other code, including 1.
 */
package com.cocos;

/**
 * <p>接收者地址类型</p>
 *
 */
public enum ReceiverType {
    /** 账号类型接收者 **/
    TYPE_ACCOUNT(2),
    /** 标签类型接收者 **/
    TYPE_TAG(3);
    
    private int index;
    private ReceiverType(int index) {
        this.index = index;
    }
    
    public final int getIndex() {
        return index;
    }
    
    public static ReceiverType fromValue(int value) {
        switch(value) {
        case 2:
            return TYPE_ACCOUNT;
        case 3:
            return TYPE_TAG;
         default:
             throw new AssertionError("Receiver type is invalid. value:" + value);
        }
    }
}

/*
 * Holds one protocol packet and serializes it with toBytes: the header ints written by
 * DataOutputStream, then the UTF-8 body. The setters only store values, and toBytes is the one
 * place that derives dataLength.
 */
package com.cocos.push.service;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 协议包: 24字节包头(6个大端int: 版本, 包体长度, 命令/msgId, 序号, 校验, 标志) + JSON包体
 */
public final class PushPackage {
    /**
     * Defaults to 1; the other header ints stay 0 unless they are set.
     */
    private int packVersion = 1;
    private int dataLength;
    private int msgId;
    private int seq;
    private int checksum;
    private int flag;
    private String data;

    public PushPackage() {
    }

    public PushPackage(int msgId, String data) {
        this.msgId = msgId;
        this.data = data;
    }

    public int getPackVersion() {
        return packVersion;
    }

    public void setPackVersion(int packVersion) {
        this.packVersion = packVersion;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public byte[] toBytes() {
        try {
            // A null body is sent as zero bytes, so the packet is just the 24-byte header.
            byte[] body = data == null ? new byte[0] : data.getBytes("UTF-8");
            // Counts UTF-8 bytes, not characters, and overwrites any value set earlier. For
            // example, a two-character body where one character is é gives 3.
            dataLength = body.length;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(24 + body.length);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(packVersion);
            out.writeInt(dataLength);
            out.writeInt(msgId);
            out.writeInt(seq);
            out.writeInt(checksum);
            out.writeInt(flag);
            out.write(body);
            return bytes.toByteArray();
        } catch (UnsupportedEncodingException e) {
            // Both checked exceptions are rethrown as IllegalStateException, so callers need no
            // try block.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

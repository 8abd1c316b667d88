/*
 * Runs one TCP connection on its own thread: open stores the endpoint and arms the loop, run
 * connects while state is 1 and reads while state is 2, and close tears everything down. The
 * stream is framed as a 24-byte header of six big-endian ints followed by a body whose length is
 * the second int. Bytes that do not yet form a whole frame are kept in pending and joined to the
 * next read. Outcomes are reported to PushManager callbacks, and writeBytes may be called from
 * other threads, which is why closed, active and state are volatile.
 */
package com.cocos.push.service;

import com.cocos.push.service.cache2.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Socket 连接, 包括创建连接, 接收数据, 发送数据, 关闭连接等方法
 */
public final class SocketTransport extends Thread {
    static {
        // The property is JVM-wide and set before any socket is created, so address lookups made
        // here prefer IPv6 results.
        System.setProperty("java.net.preferIPv6Addresses", "true");
    }

    /* socket 实例 */
    private Socket socket = null;
    /**
     * Once true, run ends and the thread finishes; nothing in this class clears it again, so a
     * closed transport cannot reconnect.
     */
    private volatile boolean closed = false;     //是否已经被关闭
    private String host;                //连接的服务器 ip
    private int port;                   //连接的服务器 port
    /**
     * Set by open and cleared by close; the inner loop works only while it is true.
     */
    private volatile boolean active;             //是否开启了连接任务
    private DataOutputStream output;    //socket输出流
    private DataInputStream input;      //socket输入流
    /**
     * 1 means the next loop pass connects; 2 means connected, receiving, and allowed to write.
     */
    private volatile byte state = 1;             //工作线程的状态
    /**
     * Tail of the previous read that did not yet hold a complete frame.
     */
    private byte[] pending = null;      //未被处理的字节流

    /**
     * constructor
     */
    protected SocketTransport() {
    }

    /**
     * open a socket task
     *
     * @param host ip
     * @param port port
     */
    protected void open(String host, int port) {
        this.host = host;
        this.port = port;
        state = 1;
        active = true;
    }

    /**
     * 创建连接和收发消息
     */
    @Override
    public void run() {
        // The outer loop keeps the thread alive between open calls until close sets closed.
        while (!closed) {
            while (active) {
                switch (state) {
                    case 1:
                        try {
                            InetSocketAddress dstAddr = new InetSocketAddress(host, port);
                            Logger.logRelease("connect ip:" + host + " port:" + port);
                            socket = new Socket();
                            // A zero timeout means reads block indefinitely, so a lost connection
                            // shows up only as end of stream or an exception.
                            socket.setSoTimeout(0);//读取不超时
                            socket.setTcpNoDelay(true);
                            // Throws after 10000 ms without a connection, which the catch turns
                            // into onConnectFailed.
                            socket.connect(dstAddr, 10000);//连接至指定的IP和端口，并指定连接的超时时间
                            output = new DataOutputStream(socket.getOutputStream());//建立输出流并获取引用
                            input = new DataInputStream(socket.getInputStream());//建立数据流并获取引用
                            // status state running
                            if (socket.isConnected()) {
                                // state becomes 2 before the success callback, so sends triggered
                                // by that event pass writeBytes' state check.
                                state = 2;
                                PushManager.onConnectSucceed();
                            } else {
                                close();
                                PushManager.onConnectFailed();
                            }
                        } catch (Exception e) {//socket创建失败，连接失败
                            Logger.logError("socket connect2Server connect exception. " + port);
                            // close sets closed, so after a failed attempt this thread ends and
                            // another try needs a new transport.
                            close();
                            PushManager.onConnectFailed();
                        }
                        break;
                    case 2:
                        // receiveLoop returns only when the stream ends or fails, and by then
                        // close has usually been called.
                        receiveLoop();//连接成功，接收数据
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 接收数据
     */
    private void receiveLoop() {
        try {
            byte[] ibuf = new byte[1024];
            int readSize;
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            // read returns -1 at end of stream, which ends the loop; each pass handles at most
            // 1024 bytes.
            while ((readSize = input.read(ibuf, 0, 1024)) > 0 && socket.isConnected() && !socket.isClosed()) {   //从buf的0位置开始写入, 最多写1024
                bufferStream.write(ibuf, 0, readSize);
                byte[] input = bufferStream.toByteArray();
                List<PushPackage> msgs = parseMessages(input);
                for (int i = 0; i < msgs.size(); i++) {
                    PushManager.onMessageReceived(msgs.get(i));
                }
                // The stream is emptied after each chunk, because partial frames are carried in
                // pending instead of here.
                bufferStream.reset();
            }
            Logger.logDebug("socket connect failed");
            // A close requested from outside has already cleared active, so only unexpected loss
            // triggers onConnectionLost and a reconnect.
            if (!closed && active) {
                close();
                PushManager.onConnectionLost();
            }
        } catch (Exception e) {
            Logger.logError("socket receive exception " + e.getMessage());
            if (!closed && active) {
                close();
                PushManager.onConnectionLost();
            }
        }
    }

    /**
     * 发送数据
     *
     * @param buffer 要发送的数据
     * @return true表示发送成功
     */
    protected boolean writeBytes(byte[] buffer) {
        boolean ret = false;
        try {
            // Writing is refused unless the socket is connected, has an open output and state is
            // 2; those cases return false.
            if (socket == null || !socket.isConnected() || output == null || socket.isOutputShutdown() || state != 2) {
                if (state != 2) {
                    Logger.logRelease("CCTransportManager.writeBuf state != running");
                } else {
                    ret = false;
                }
            } else {
                output.write(buffer);
                // Flushing pushes the whole packet out at once, which together with TCP no-delay
                // avoids buffering small packets.
                output.flush();
                ret = true;
            }
        } catch (IOException e) {
            Logger.logRelease("socket write buff exception " + e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * 关闭连接
     */
    public void close() {
        Logger.logRelease("socket close... ");
        // Flags change before the socket closes, so the exception this causes in the blocked read
        // sees closed and skips reconnecting.
        closed = true;
        active = false;
        state = 1;
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            // Any partial frame from this connection is discarded.
            pending = null;
        } catch (IOException e) {
            Logger.logRelease("socket close exception " + e.getMessage());
        }
    }

    /**
     * 解析收到的字节流
     *
     * @param buf payload
     * @return message packet
     */
    private List<PushPackage> parseMessages(byte[] buf) {
        List<PushPackage> msgs = new ArrayList<>();
        // Leftover bytes go in front of the new chunk so a frame split across reads is parsed
        // whole.
        if (pending != null && pending.length > 0) {
            byte[] tmp = new byte[buf.length + pending.length];
            System.arraycopy(pending, 0, tmp, 0, pending.length);
            System.arraycopy(buf, 0, tmp, pending.length, buf.length);
            buf = tmp;
            pending = null;
        }
        int ptr = 0;
        while (ptr < buf.length) {
            // Example: 30 bytes with a body length of 10 give 30 - 0 - 24 = 6, less than 10, so
            // all 30 bytes move to pending.
            if (buf.length - ptr >= 24) {//消息头包长24个字节
                byte[] tmp = new byte[4];
                int[] mark = new int[6];

                for (int i = 0; i < 6; i++) {
                    // i << 2 gives header offsets 0, 4, 8, 12, 16 and 20.
                    System.arraycopy(buf, ptr + (i << 2), tmp, 0, 4);
                    mark[i] = bytesToInt(tmp);
                }
                if (buf.length - ptr - 24 >= mark[1]) {//消息体长度
                    PushPackage pack = new PushPackage();
                    pack.setPackVersion(mark[0]);
                    pack.setDataLength(mark[1]);
                    pack.setMsgId(mark[2]);
                    pack.setSeq(mark[3]);
                    pack.setChecksum(mark[4]);
                    pack.setFlag(mark[5]);
                    byte[] bodybuf = new byte[mark[1]];
                    System.arraycopy(buf, ptr + 24, bodybuf, 0, mark[1]); //消息体内容
                    // The body is decoded with the platform default charset.
                    pack.setData(new String(bodybuf)); //消息体内容
                    msgs.add(pack);
                    // Example: a 10-byte body moves ptr forward by 34 to the next frame's header.
                    ptr += (24 + mark[1]);
                } else {
                    pending = new byte[buf.length - ptr];
                    System.arraycopy(buf, ptr, pending, 0, buf.length - ptr);
                    break;
                }
            } else {
                // Fewer than 24 bytes cannot hold a header, so they wait for the next read.
                pending = new byte[buf.length - ptr];
                System.arraycopy(buf, ptr, pending, 0, buf.length - ptr);
                break;
            }
        }
        return msgs;
    }

    /**
     * convert byte array to int value
     *
     * @param b buff
     * @return int value
     */
    private static int bytesToInt(byte[] b) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: b[0] is the most significant byte, so bytes 00 00 01 02 give 258.
            int shift = (4 - 1 - i) * 8;
            value += (b[i] & 0x000000FF) << shift;
        }
        return value;
    }
}

/*
 * Opens a TCP connection to the stored host and port with a timeout. It starts a non-blocking
 * connect and waits on a selector until the connect finishes, the deadline passes or disconnect
 * cancels it. On success the channel goes to the parent class through setConnectedSocketChannel,
 * and every failure path closes the selector and channel and throws CommException with code 1. The
 * selector and channel fields are shared with disconnect, which is not synchronized, so it can
 * interrupt a connect that is in progress.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

class CommTcpClient extends SocketChannelConnection implements ICommTcpClient {
    private static final String TAG = CommTcpClient.class.getSimpleName();

    private String host;
    private int port;
    private SocketChannel channel;
    private Context context;
    private ByteBuffer readBuffer = ByteBuffer.allocate(1024);

    /**
     * Set by disconnect, possibly from another thread, and read by the connect loop on each pass;
     * volatile makes that write visible to the loop. Each connect resets it to false.
     */
    private volatile boolean cancelled2 = false;

    Selector selector = null;   //connect时用的selector，需要提前设置给connect用的公共变量以便close()及时调用selector.close()使select()之后的操作立即抛出CloseSelectorException

    public CommTcpClient(Context context, String host, int port) {
        super(context);
        this.context = context;

        // The host is normalized once here, and connect resolves it again on every call.
        this.host = CommUtil.getInstance().formatIpAddress(host);
        this.port = port;
    }

    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.debug(TAG,">>>connect");
        try{
            SocketAddress socketAddress = PaxGLComm.resolveSocketAddress(host, port);
            GLCommDebug.debug(TAG,"host=" + host);
            GLCommDebug.debug(TAG,"port=" + port);
            GLCommDebug.debug(TAG,"connectTimeout=" + connectTimeout);

            // 使用非阻塞connect+select()来实现连接超时
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            selector = Selector.open();
            SelectionKey key = channel.register(selector, SelectionKey.OP_CONNECT);
            channel.connect(socketAddress);

            // Absolute deadline: with connectTimeout of 5000 ms started at time t, the loop runs
            // until t+5000.
            long time1TimeOut = System.currentTimeMillis() + this.connectTimeout;
            cancelled2 = false;

            while(!cancelled2 && System.currentTimeMillis()<time1TimeOut) {

                GLCommDebug.debug(TAG, "try select...");

                // Math.max keeps the wait at least 1 ms, because select(0) would block with no
                // timeout; with 1200 ms left it waits at most 1200 ms.
                int readyChannels = selector.select(Math.max(1, time1TimeOut-System.currentTimeMillis())); //需减去当前时间，才能准确控制超时

                // Zero ready channels means the wait timed out or was woken, and the while
                // condition then decides whether to try again.
                if(readyChannels == 0){
                    GLCommDebug.warn(TAG, "no channel ready!,trying...");
                    continue;
                }

                GLCommDebug.debug(TAG,"readyChannels=" +readyChannels);

                if (!key.isValid() || !key.isConnectable()) {
                    GLCommDebug.error(TAG, "key is not valid or is not connectable");
                    break;
                } else {
                    GLCommDebug.debug(TAG, "key valid and connectable");
                }


                try{
                    if(channel.finishConnect()){
                        if(channel.isConnected()){
                            GLCommDebug.debug(TAG, "clientChannel.isConnected==true");
                            key.cancel(); //连接成功，取消对连接事件的关注
                            // In non-blocking mode read returns 0 once nothing is waiting, or -1
                            // at end of stream, so this drops only bytes already received.
                            while (channel.read(readBuffer) > 0) {  //丢弃连接建立后通道中已有的数据
                                readBuffer.clear();
                            }
                            // The channel field still refers to the connected channel, so a later
                            // disconnect also closes it through closeResources.
                            setConnectedSocketChannel(channel);
                            GLCommDebug.debug(TAG,"tcp connected");
                            return;
                        }else{
                            //finishConnect()后，有可能出现isConnected()==false的情况，此时重新connect
                            GLCommDebug.warn(TAG, "clientChannel.isConnected==false,connect then try select...");
                            channel.connect(socketAddress);
                        }
                    }else{
                        GLCommDebug.warn(TAG, "clientChannel.finishConnect return false,try select...");
                    }
                }
                catch(IOException e){
                    GLCommDebug.warn(TAG, "finishConnect exception");
                    e.printStackTrace();
                    break;
                }
            }

            // Reached on timeout, cancellation, an invalid key or a finishConnect error.
            key.cancel();
            GLCommDebug.error(TAG, "Not connected!");
            closeResources();
            //超时时间内未能建立连接
            throw new CommException(1);
        }
        catch(Exception e){
            GLCommDebug.error(TAG, "tcp connect exception");
            e.printStackTrace();
            closeResources();
            throw new CommException(1);
        }
    }

    @Override
    public void disconnect() {
        GLCommDebug.debug(TAG,">>>disconnect");
        super.disconnect();

        // Closing the selector below ends a select that is still waiting, so a pending connect
        // stops without waiting out its timeout.
        cancelled2 = true;      //主动断连后，如果正在连接中则放弃连接

        closeResources();
    }

    /**
     * Closes the selector first and then the channel, each in its own try; nulling in finally
     * makes repeated calls harmless.
     */
    private void closeResources(){
        if(selector != null){
            try{
                selector.close();
            } catch(IOException e){
                e.printStackTrace();
            }
            finally{
                selector = null;
            }
        }
        if(channel != null){
            try{
                channel.close();
            } catch(IOException e){
                e.printStackTrace();
            }
            finally{
                channel = null;
            }
        }
    }
}

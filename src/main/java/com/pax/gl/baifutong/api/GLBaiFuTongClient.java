/*
 * Carries byte arrays over a caller-supplied IProtoListener as numbered, LRC-checked frames, each
 * acknowledged by the peer. send() first runs a sync exchange when the sizes are unknown, which
 * takes the package and frame size limits from the peer. It then splits the data into frames,
 * sends each one and waits for an ACK or NAK confirm frame, resending or resyncing as needed.
 * recv() reads frames, checks their numbering and LRC, ACKs each one and joins the payloads until
 * a frame ends with the last-frame marker. packSize, frameSize, packNum and frameNum are shared by
 * both paths, and each retry loop is bounded by maxRetries.
 */
package com.pax.gl.baifutong.api;

import android.os.SystemClock;

import com.pax.gl.baifutong.exception.GLBaiFuTongException;
import com.pax.gl.baifutong.proto.inf.IProtoListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 封装了百富通的通信协议，需要客户端实现通信方式
 */
public class GLBaiFuTongClient
{

    /**
     * 协议版本
     */
    private final byte protoVersion = 0x01; // 协议版本
    /**
     * 报文开始符
     */
    private final byte msgStx = 0x02; // 报文开始符
    /**
     * 报文最后一段
     */
    private final byte msgEtxEnd = 0x03; // 报文最后一段
    /**
     * 报文未结束符
     */
    private final byte msgEtxNext = 0x17; // 报文未结束符
    /**
     * Bounds the four retry loops (confirm read, frame send, frame receive, sync). Each `while
     * ((retryCount++) < maxRetries)` runs its body three times, with retryCount equal to 1, 2 and
     * 3 inside the body.
     */
    private final int maxRetries = 3;
    /**
     * Besides being a code value, this is what recvConfirmFrame returns to tell sendFrame that a
     * resync is needed.
     */
    private final byte ctrlNone = 0x00; // 无控制符
    /**
     * Written as the page number of the sync request. recvSyncResponse requires page number 1 in
     * the reply.
     */
    private final byte ctrlSync = 0x01; // 同步指令
    /**
     * recvConfirmFrame treats a received frame with page number 0x02 as out-of-step and answers it
     * with a sync.
     */
    private final byte ctrlOutOfStep = 0x02; // 步调不一致
    private final byte ack = 0x06;// 确认
    private final byte nak = 0x15;// 否定
    private IProtoListener listener = null;
    /**
     * Stays at -1 until a sync response sets it. sendPackage treats any value <= 0 as unsynced and
     * calls doSync first. It also bounds the length of data accepted by send.
     */
    private int packSize = -1; // 报文最大长度
    /**
     * Maximum payload bytes per frame; it is set together with packSize.
     */
    private int frameSize = -1; // 报文_单页最大尺寸
    /**
     * Starts at 1000 (0x3E8). Confirm frames carry page number 0 and control frames 1 or 2, so
     * recvConfirmFrame treats page numbers >= 0x3E8 as data frames. Only recvPackage increments
     * it, and a successful sync sets it back to 1000.
     */
    private short packNum = 1000; // 当前包的编号
    /**
     * Shared by the send and receive paths. Each package numbers its frames from 1, because both
     * loops increment this before each frame.
     */
    private int frameNum = 0; // 当前包的第几帧

    /**
     * Puts the fields back to their unsynced starting values.
     */
    private void resetState()
    {
        packSize = -1;

        frameSize = -1;

        packNum = 1000;

        frameNum = 0;
    }

    /**
     * 构造函数
     * 
     * @param protoListener 通信协议对象
     */
    public GLBaiFuTongClient(IProtoListener protoListener)
    {
        // No sync is done here; the first send performs it, because packSize starts at -1.
        listener = protoListener;
        GLBaiFuTongDebug.setDebugLevel(GLBaiFuTongDebug.EDebugLevel.DEBUG_LEVEL_W);
        resetState();
    }

    /**
     * 发送
     * 
     * @param data 需要发送的数据
     * @throws GLBaiFuTongException 失败
     */
    public synchronized void send(byte[] data) throws GLBaiFuTongException
    {
        // synchronized so that two calls on one client cannot interleave their frames or their
        // updates to the shared numbering fields.
        sendPackage(data);
    }

    /**
     * 接收
     * 
     * @return 接收的数据
     * @throws GLBaiFuTongException 失败
     */
    public synchronized byte[] recv() throws GLBaiFuTongException
    {
        return recvPackage();
    }

    /**
     * 判断是否已经连接
     * 
     * @return 是否已经连接
     */
    private boolean isConnected()
    {
        // Each I/O method calls this first and throws -100 when it returns false, which includes a
        // null listener.
        if (listener == null)
        {
            return false;
        }
        else
        {
            if (listener.isConnected())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * 计算校验值
     * 
     * @param data 数据
     * @param start 开始
     * @param len 长度
     * @return 校验值
     */
    private byte computeLrc(byte[] data, int start, int len)
    {
        // XOR of len bytes starting at start. XOR with a byte twice cancels it, which is why
        // receiveFrame's total over an intact frame comes out 0.
        byte lrc = 0;

        for (int i = 0; i < len; ++i)
        {
            lrc = (byte) (lrc ^ data[i + start]);
        }

        return lrc;
    }

    /**
     * Called before throwing on a bad header, bad end marker or LRC failure. It waits 500 ms and
     * then calls listener.onReset(). It does nothing when not connected.
     */
    private void clearGarbage()
    {
        if (!isConnected())
        {
            return;
        }

        GLBaiFuTongDebug.warn("GLBaiFuTongClient", "Clearing incoming garbage bytes...");
        SystemClock.sleep(500);
        listener.onReset();

    }

    /**
     * Reads one frame in three listener reads: the 8-byte header, then exactly the header's data
     * length, then a 2-byte tail (LRC, end marker). The send methods lay the header out as STX,
     * version, then page/package number, frame number and data length, each two bytes with the
     * high byte first. Throws -104 on a null or short read, -106 on a bad STX, version or end
     * marker, and -105 on an LRC mismatch. The caller's RawFrame is filled as reading proceeds, so
     * it can be partly filled when an exception is thrown.
     */
    private void receiveFrame(RawFrame rawFrame) throws GLBaiFuTongException
    {
        if (!isConnected())
        {
            GLBaiFuTongDebug.error("GLBaiFuTongClient", "protoListener==null");
            throw new GLBaiFuTongException(-100);
        }

        byte lrcCount = 0x00;

        int recvLen = -1;
        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "======================Recv Frame======================");
        rawFrame.header = listener.onRecv(8);

        recvLen = rawFrame.header == null ? -1 : rawFrame.header.length;

        if (rawFrame.header != null && recvLen == 8)
        {
            GLBaiFuTongDebug.debug("GLBaiFuTongClient",
                        "recv header:" + ByteUtils.bcd2Str(rawFrame.header));
            if (rawFrame.header[0] != msgStx || rawFrame.header[1] != protoVersion)
            {
                GLBaiFuTongDebug
                            .error("GLBaiFuTongClient", "recv first byte not MSG_STX");
                clearGarbage();
                throw new GLBaiFuTongException(-106);
            }

            // The sender's LRC is the XOR of header and data. XOR-ing header, data and the
            // received LRC byte therefore gives 0 for an intact frame, which is checked at the
            // end.
            lrcCount = (byte) (lrcCount ^ computeLrc(rawFrame.header, 0, 8));

            // Header bytes 6-7 hold the payload length; for a sync request this is 0.
            short lenOfData = ByteUtils.byteArray2Short(rawFrame.header, 6);
            GLBaiFuTongDebug.debug("GLBaiFuTongClient", "data len is " + lenOfData);
            rawFrame.data = listener.onRecv(lenOfData);

            if (rawFrame.data != null && rawFrame.data.length == lenOfData)
            {
                GLBaiFuTongDebug.debug("GLBaiFuTongClient",
                            "recv data:" + ByteUtils.bcd2Str(rawFrame.data));
                lrcCount = (byte) (lrcCount ^ computeLrc(rawFrame.data, 0, lenOfData));

                rawFrame.tail = listener.onRecv(2);

                if (rawFrame.tail != null && rawFrame.tail.length == 2)
                {
                    GLBaiFuTongDebug
                                .debug("GLBaiFuTongClient", "recv tail:" + ByteUtils.bcd2Str(rawFrame.tail));
                    // tail[0] is the LRC and tail[1] the end marker: 0x03 for the last frame, 0x17
                    // when more frames follow.
                    if (rawFrame.tail[1] != msgEtxEnd && rawFrame.tail[1] != msgEtxNext)
                    {
                        GLBaiFuTongDebug.error("GLBaiFuTongClient",
                                    "recv tail[0] not MSG_ETX_END or MSG_ETX_NEXT");
                        clearGarbage();
                        throw new GLBaiFuTongException(-106);
                    }
                    lrcCount = (byte) (lrcCount ^ rawFrame.tail[0]);
                    if (lrcCount != 0)
                    {
                        GLBaiFuTongDebug
                                    .error("GLBaiFuTongClient", "lrc check failed!" + lrcCount);
                        clearGarbage();
                        throw new GLBaiFuTongException(-105);
                    }
                }
                else
                {
                    GLBaiFuTongDebug.error("GLBaiFuTongClient", "recv tail  failed!");
                    throw new GLBaiFuTongException(-104);
                }
            }
            else
            {
                GLBaiFuTongDebug.error("GLBaiFuTongClient",
                            "recv data len " + lenOfData + "not enough");
                throw new GLBaiFuTongException(-104);
            }

        }
        else
        {
            GLBaiFuTongDebug.error("GLBaiFuTongClient", "recv 8 bytes header failed");
            throw new GLBaiFuTongException(-104);
        }
        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "=========================End=========================");

    }

    /**
     * 发送确认帧 ：如果请求应答恰当，（Data领域=0x06）；请求应答不恰当，（Data领域=0x15）；步调不一致，（Data
     * 领域=0x00）。
     * 
     * @param frameNum 帧序号
     * @param ctrlCode 确认码（Data领域）
     * @throws GLBaiFuTongException 失败
     */
    private void sendConfirmFrame(int frameNum, byte ctrlCode) throws GLBaiFuTongException
    {
        // Page number 0 in this frame marks it as a confirm. The frame number echoes the frame
        // being answered and the data length is 1, giving 8 header bytes, the code byte, the LRC
        // and ETX: 11 bytes in all.
        if (!isConnected())
        {
            GLBaiFuTongDebug.warn("GLBaiFuTongClient", "protoListener==null");
            throw new GLBaiFuTongException(-100);
        }

        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "send confirm frame: " + frameNum);

        byte[] frame = new byte[11];

        frame[0] = msgStx;
        frame[1] = protoVersion;
        frame[2] = 0x00;
        frame[3] = 0x00;
        frame[4] = (byte) (frameNum >> 8);
        frame[5] = (byte) frameNum;
        frame[6] = 0x00;
        frame[7] = 0x01;
        frame[8] = ctrlCode;

        // For frameNum 5 and ACK the bytes 02 01 00 00 00 05 00 01 06 XOR to 0x01.
        frame[9] = computeLrc(frame, 0, 9);

        frame[10] = msgEtxEnd;

        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "frame data: " + ByteUtils.bcd2Str(frame));

        listener.onSend(frame);
    }

    /**
     * 接收确认帧
     * 
     * @param frameNum 帧序号
     * @return 返回码可能是ACK/NAK/CTRL_NONE，失败返回-1
     * @throws GLBaiFuTongException 失败
     */
    private byte recvConfirmFrame(int frameNum) throws GLBaiFuTongException
    {

        // Reads up to three frames, looking for the confirm of frameNum. A page-0 frame for the
        // same number with one ACK or NAK byte returns that byte. A page-0 frame naming another
        // number, or a page-2 frame, returns ctrlNone so that the caller resyncs. Data frames,
        // sync frames and malformed confirms are skipped, but each one uses up a try. Exceptions
        // from receiveFrame pass straight to the caller.
        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "try to recv confirm frame: " + frameNum);

        // (byte) 0xff is the same byte as the -1 returned on failure, so "nothing found" and the
        // failure value coincide.
        byte ctrlCode = (byte) 0xff;

        boolean flag_retry = false;

        int retryCount = 0;

        RawFrame rawFrame = new RawFrame();

        while ((retryCount++) < maxRetries)
        {

            receiveFrame(rawFrame);

            int pageNum = ByteUtils.byteArray2Short(rawFrame.header, 2);
            int framNumRecved = ByteUtils.byteArray2Short(rawFrame.header, 4);

            if (pageNum >= 0x3E8)
            {
                GLBaiFuTongDebug.warn("GLBaiFuTongClient",
                            "frame is not confirme frame, retry to recv confirme frame");
                continue;
            }

            if (pageNum == 0)
            {
                if (frameNum == framNumRecved)
                {
                    if (rawFrame.data.length == 1 && (rawFrame.data[0] == ack || rawFrame.data[0] == nak))
                    {
                        ctrlCode = rawFrame.data[0];
                        break;
                    }
                    GLBaiFuTongDebug
                                .warn("GLBaiFuTongClient", "confirme frame data invalid, data is not 0x06 or 0x15");
                    continue;
                }
                else
                {
                    GLBaiFuTongDebug.warn("GLBaiFuTongClient", "frame number dose not match, do sync");
                    // 帧编号不一致，则外部进入sync处理
                    flag_retry = true;
                    break;
                }
            }
            else if (pageNum == 0x02)
            {
                GLBaiFuTongDebug.warn("GLBaiFuTongClient", "recv out step frame, do sync");
                // 控制帧两种，sync/out-of-step
                flag_retry = true;
                break;
            }
            else
            {
                GLBaiFuTongDebug
                            .warn("GLBaiFuTongClient", "other control frame, invalid, throw PROTO_RECV_CONFIRME_ERROR");
                continue;
            }
        }

        // When neither break fired, three reads gave no usable confirm and ctrlCode still holds
        // its starting value.
        if (flag_retry)
        {
            return ctrlNone;
        }
        else
        {
            if (ctrlCode == (byte) 0xff)
            {
                GLBaiFuTongDebug
                            .error("GLBaiFuTongClient", "recv confirme frame fail, return -1");
                return -1;
            }
            else
            {
                return ctrlCode;
            }
        }

    }

    /**
     * 发送同步请求帧
     * 
     * @throws GLBaiFuTongException 失败
     */
    private void sendSyncRequest() throws GLBaiFuTongException
    {
        // Sends a 10-byte frame: page number 1 (sync), frame number 1 and no data. The LRC over
        // the 8 header bytes 02 01 00 01 00 01 00 00 is 0x03.
        if (!isConnected())
        {
            GLBaiFuTongDebug.error("GLBaiFuTongClient", "protoListener==null");
            throw new GLBaiFuTongException(-100);
        }

        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "send sync req frame");

        byte[] frame = new byte[10];
        frame[0] = msgStx;
        frame[1] = protoVersion;
        frame[2] = 0x00;
        frame[3] = ctrlSync;
        frame[4] = 0x00;
        frame[5] = 0x01;
        frame[6] = 0x00;
        frame[7] = 0x00;
        frame[8] = computeLrc(frame, 0, 8);
        frame[9] = msgEtxEnd;

        GLBaiFuTongDebug
                    .debug("GLBaiFuTongClient", "sync frame data: " + ByteUtils.bcd2Str(frame));

        // sendFrame also calls onReset() before each send; the order is reset first, then send.
        listener.onReset();

        listener.onSend(frame);

    }

    /**
     * 接收同步响应帧
     * 
     * @throws GLBaiFuTongException 失败
     */
    private void recvSyncResponse() throws GLBaiFuTongException
    {
        // Accepts only a reply with exactly 8 data bytes and page number 1, checked in that order,
        // otherwise it throws -108. The data holds two big-endian ints: the package size, then the
        // frame size. On success packNum goes back to 1000.
        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "try to recv sync response");

        RawFrame rawFrame = new RawFrame();

        receiveFrame(rawFrame);

        if (rawFrame.data.length != 8)
        {
            GLBaiFuTongDebug.error("GLBaiFuTongClient", "sync resp data len must be 8 bytes");
            throw new GLBaiFuTongException(-108);
        }

        int peerPageNum = ByteUtils.byteArray2Short(rawFrame.header, 2);
        int peerFrameNum = ByteUtils.byteArray2Short(rawFrame.header, 4);

        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "peerPageNo = " + peerPageNum);
        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "peerFrameNo = " + peerFrameNum);

        if (peerPageNum == 1)
        {
            // Each byte is masked after the shift because Java bytes are signed; without the mask,
            // a byte 0x80 would sign-extend to 0xFFFFFF80 and overwrite the higher bytes. For
            // example, data 00 00 04 00 00 00 01 00 gives packSize 1024 and frameSize 256.
            int peerPackSize = (((rawFrame.data[0]) << 24) & 0xff000000)
                        | (((rawFrame.data[1]) << 16) & 0x00ff0000)
                        |

                        (((rawFrame.data[2]) << 8) & 0x0000ff00)
                        | ((rawFrame.data[3]) & 0x000000ff);
            int peerFrameSize = (((rawFrame.data[4]) << 24) & 0xff000000)
                        | (((rawFrame.data[5]) << 16) & 0x00ff0000)
                        |

                        (((rawFrame.data[6]) << 8) & 0x0000ff00)
                        | ((rawFrame.data[7]) & 0x000000ff);

            // A size whose top bit is set comes out negative here, so it is rejected along with
            // zero.
            if (peerPackSize <= 0 || peerFrameSize <= 0)
            {
                GLBaiFuTongDebug.error("GLBaiFuTongClient", "sync resp pack size or frame size invalid");
                throw new GLBaiFuTongException(-108);
            }

            GLBaiFuTongDebug.debug("GLBaiFuTongClient", "recv sync response sucess");
            packSize = peerPackSize;
            frameSize = peerFrameSize;

            packNum = 1000;
            GLBaiFuTongDebug.debug("GLBaiFuTongClient", "New Pack Size = " + packSize);
            GLBaiFuTongDebug.debug("GLBaiFuTongClient", "New Frame Size = " + frameSize);
        }
        else
        {
            GLBaiFuTongDebug.error("GLBaiFuTongClient", "frame is not sycn frame");
            throw new GLBaiFuTongException(-108);
        }
    }

    /**
     * 发送数据帧 ：返回=0，继续发送下一帧；返回=1：需要从同步开始重传 ；返回错误：需要抛出异常
     * 
     * @param data 需要发送的数据
     * @param isLastFrame 是否是分包最后一帧，是否是最后一个frame
     * @return 是否发送成功
     * @throws GLBaiFuTongException 失败
     */
    private int sendFrame(byte[] data, boolean isLastFrame) throws GLBaiFuTongException
    {

        // Builds header + payload + LRC + end marker, so the frame is 10 bytes longer than data,
        // then sends it up to three times. Returns 0 on ACK. Returns 1 after a resync, and the
        // caller then restarts the whole package. Throws -101 when all three tries fail or when a
        // sync fails.
        if (!isConnected())
        {
            GLBaiFuTongDebug.error("GLBaiFuTongClient", "protoListener==null");
            throw new GLBaiFuTongException(-100);
        }

        GLBaiFuTongDebug.debug("GLBaiFuTongClient",
                    "try to send package " + packNum + " frame " + frameNum);

        byte[] frame = new byte[10 + data.length];

        frame[0] = msgStx;
        frame[1] = protoVersion;
        frame[2] = (byte) (packNum >> 8);
        frame[3] = (byte) packNum;
        frame[4] = (byte) (frameNum >> 8);
        frame[5] = (byte) frameNum;
        frame[6] = (byte) (data.length >> 8);
        frame[7] = (byte) data.length;
        System.arraycopy(data, 0, frame, 8, data.length);
        // The LRC covers the 8 header bytes and the payload; the end marker is not included.
        frame[data.length + 8] = computeLrc(frame, 0, data.length + 8);

        if (isLastFrame)
        {
            frame[data.length + 9] = msgEtxEnd;
        }
        else
        {
            frame[data.length + 9] = msgEtxNext;
        }

        GLBaiFuTongDebug
                    .debug("GLBaiFuTongClient", "current frame data:" + ByteUtils.bcd2Str(frame));

        int retryCount = 0;

        while ((retryCount++) < maxRetries)
        {
            try
            {
                // Called before every attempt, including resends.
                this.listener.onReset();
                if (retryCount > 1)
                {
                    GLBaiFuTongDebug
                                .warn("GLBaiFuTongClient", "re-sending data... countdown: "
                                            + (retryCount + 1));
                }
                else
                {
                    GLBaiFuTongDebug.debug("GLBaiFuTongClient", "sending data...");
                }

                this.listener.onSend(frame);

                GLBaiFuTongDebug.debug("GLBaiFuTongClient", "waiting for resp ACK/NAK...");
                // 接收ack
                byte confirmCode = recvConfirmFrame(frameNum);
                // ACK ends the method. NAK and -1 (no usable confirm) both fall through, so the
                // same bytes are sent again on the next try. ctrlNone means the peer is out of
                // step.
                if (confirmCode == ack)
                {
                    GLBaiFuTongDebug.debug("GLBaiFuTongClient", "has recved ACK, send package: "
                                + packNum + " frame: " + frameNum + " sucess");
                    return 0;
                }
                else if (confirmCode == nak)
                {
                    GLBaiFuTongDebug.warn("GLBaiFuTongClient", "recved NAK, resend frame:"
                                + frameNum + ", continue...");
                }
                else if (confirmCode == ctrlNone)
                {
                    // 步调不一致
                    doSync();
                    // 回滚到第一帧
                    return 1;
                }

            } catch (GLBaiFuTongException e)
            {
                // -108 comes from a failed sync, including the doSync call above, and is turned
                // into -101 without another try, as is -110. Other codes, such as short reads or
                // LRC errors while reading the confirm, lead to a resend.
                if (e.getExceptionCode() == -110)
                {
                    throw new GLBaiFuTongException(-101);
                }
                else if (e.getExceptionCode() == -108)
                {
                    throw new GLBaiFuTongException(-101);
                }
                else
                {
                    GLBaiFuTongDebug.warn("GLBaiFuTongClient", "BaiFuTongException: "
                                + e.getLocalizedMessage());
                    e.printStackTrace();
                    GLBaiFuTongDebug
                                .warn("GLBaiFuTongClient", "recvMsg error (timeout(recv nothing,not enough data)"
                                            + ", data format error, lrc check error), try resend fram");
                    continue;
                }
            }
        }

        GLBaiFuTongDebug.error("GLBaiFuTongClient", "send frame reach max retry counts,send package: "
                    + frameNum + " frame: " + frameNum + " fail");

        throw new GLBaiFuTongException(-101);
    }

    /**
     * 接收数据帧
     * 
     * @param chunk 用于存放接收到的数据及是否还有后续帧
     * @throws GLBaiFuTongException 失败
     */
    private void recvFrame(PageChunk chunk) throws GLBaiFuTongException
    {
        // Reads until a frame carries the current packNum and frameNum. It then ACKs that frame
        // and stores its payload, plus whether the frame ended with 0x17 (more to follow). After
        // three tries without such a frame it throws -102.
        if (!isConnected())
        {
            GLBaiFuTongDebug.error("GLBaiFuTongClient", "protoListener==null");
            throw new GLBaiFuTongException(-100);
        }

        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "try to recv package: " + packNum + " frame: "
                    + frameNum);

        RawFrame rawFrame = new RawFrame();

        int retryCount = 0;
        while ((retryCount++) < maxRetries)
        {

            try
            {
                receiveFrame(rawFrame);

                // A frame numbered frameNum - 1 repeats the frame already acknowledged and is
                // allowed. Any other frame number, or any other package number, is treated as out
                // of step.
                int peerPackNum = ByteUtils.byteArray2Short(rawFrame.header, 2);
                int peerFrameNum = ByteUtils.byteArray2Short(rawFrame.header, 4);

                GLBaiFuTongDebug.debug("GLBaiFuTongClient", "peerPackNum = " + peerPackNum);
                GLBaiFuTongDebug.debug("GLBaiFuTongClient", "peerFrameNum = " + peerFrameNum);

                // 包号或帧号不一致时进行同步
                if (peerPackNum != packNum || (peerFrameNum != frameNum && peerFrameNum != frameNum - 1))
                {
                    GLBaiFuTongDebug
                                .warn("GLBaiFuTongClient", "outof step, request do sync, then terminate recv");
                    doSync();
                    // This -102 is caught by the catch below and rethrown, because only -105 and
                    // -106 are retried.
                    throw new GLBaiFuTongException(-102);
                }

                if (peerFrameNum == frameNum - 1)
                {
                    GLBaiFuTongDebug
                                .warn("GLBaiFuTongClient", "previous frame, discard, send ACK and continue to recv...");
                    // The repeat is ACKed again and dropped, then reading continues; this uses up
                    // one of the three tries.
                    sendConfirmFrame(peerFrameNum, ack);
                    continue;
                }

                GLBaiFuTongDebug.debug("GLBaiFuTongClient", "recv package: " + packNum + " frame: "
                            + frameNum + " sucess");
                // The ACK goes out before the payload is handed back, so the peer can move on to
                // the next frame.
                sendConfirmFrame(frameNum, ack);

                chunk.payload = rawFrame.data;

                if (rawFrame.tail[1] == msgEtxNext)
                {
                    GLBaiFuTongDebug
                                .debug("GLBaiFuTongClient", "has next frame, continue to recv next frame");
                    chunk.hasMoreFrames = true;
                }
                else
                {
                    chunk.hasMoreFrames = false;
                    GLBaiFuTongDebug.debug("GLBaiFuTongClient", "this is the end frame");
                }
                return;
            } catch (GLBaiFuTongException e)
            {

                // A bad STX, version, end marker or LRC is answered with a NAK for the expected
                // frame number, and the frame is read again. Short reads (-104) and sync failures
                // propagate at once.
                if (e.getExceptionCode() == -105
                            || e.getExceptionCode() == -106)
                {
                    GLBaiFuTongDebug
                                .warn("GLBaiFuTongClient", "LRC error, send NAK, continue recv...");
                    sendConfirmFrame(frameNum, nak);
                    continue;
                }
                else
                {
                    e.printStackTrace();

                    GLBaiFuTongDebug.error("GLBaiFuTongClient", "BaiFuTongException: "
                                + e.getMessage());
                    throw e;
                }
            }
        }

        GLBaiFuTongDebug.error("GLBaiFuTongClient", "retry recv frame fail");
        throw new GLBaiFuTongException(-102);

    }

    /**
     * 同步
     * 
     * @throws GLBaiFuTongException 失败
     */
    private void doSync() throws GLBaiFuTongException
    {
        // Makes up to three request/response exchanges, and any exception in either step counts as
        // a failed try. After the last failure, packSize and frameSize are set back to -1 so that
        // the next sendPackage syncs again, then -108 is thrown.
        if (!isConnected())
        {
            GLBaiFuTongDebug.error("GLBaiFuTongClient", "protoListener==null");
            throw new GLBaiFuTongException(-100);
        }

        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "try do sync...");

        int retryCount = 0;
        while ((retryCount++) < maxRetries)
        {

            try
            {
                sendSyncRequest();
                recvSyncResponse();
                return;
            } catch (GLBaiFuTongException e)
            {
                GLBaiFuTongDebug.warn("GLBaiFuTongClient", "BaiFuTongException: " + e.getMessage()
                            + "continue do sync...");
                e.printStackTrace();
                GLBaiFuTongDebug.warn("GLBaiFuTongClient", "第 " + retryCount + " 次同步");
            }
        }

        GLBaiFuTongDebug
                    .error("GLBaiFuTongClient", "reach max retry conuts, do sync fail throw PROTO_SYNC_FAIL");
        packSize = -1;
        frameSize = -1;
        throw new GLBaiFuTongException(-108);
    }

    /**
     * 发送一个数据包
     * 
     * @param data 需要发送的数据
     * @throws GLBaiFuTongException 失败
     */
    private void sendPackage(byte[] data) throws GLBaiFuTongException
    {

        // Syncs first when the sizes are unknown and rejects data longer than packSize with -103.
        // It then sends the data in frameSize chunks numbered from 1. An empty array sends
        // nothing, since the loop body never runs. packNum is not changed by sending.
        if (!isConnected())
        {
            GLBaiFuTongDebug.error("GLBaiFuTongClient", "protoListener==null");
            throw new GLBaiFuTongException(-100);
        }

        if (packSize <= 0 || frameSize <= 0)
        {
            doSync();
        }

        if (data.length > packSize)
        {
            throw new GLBaiFuTongException(-103);
        }

        frameNum = 0;

        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "begin send data...");

        // Used only for logging. For example, 250 bytes with frameSize 100 gives (250 + 99) / 100
        // = 3 frames.
        int frameTotalNum = (data.length + frameSize - 1) / frameSize;
        GLBaiFuTongDebug
                    .debug("GLBaiFuTongClient", "this package include : " + frameTotalNum + " frame");

        byte[] dataBuff = null;
        boolean isEnd = false;
        int ret = 0;

        // i advances inside the branches rather than in the for header, so that a resync can set
        // it back to 0.
        for (int i = 0; i < data.length;)
        {
            frameNum++;

            // The strict < makes a final full-size chunk the end frame. For 250 bytes and
            // frameSize 100 the chunks are 100, 100 and 50, with 0x03 on the third. For 200 bytes,
            // 100 + 100 < 200 is false at i = 100, so the second chunk carries 0x03.
            if (i + frameSize < data.length)
            {
                dataBuff = new byte[frameSize];
                System.arraycopy(data, i, dataBuff, 0, frameSize);
                i += frameSize;
                isEnd = false;
            }
            else
            {
                GLBaiFuTongDebug.debug("GLBaiFuTongClient", "last remain bytes = "
                            + (data.length - i));
                dataBuff = new byte[data.length - i];
                System.arraycopy(data, i, dataBuff, 0, data.length - i);
                i += (data.length - i);
                isEnd = true;
            }

            ret = sendFrame(dataBuff, isEnd);

            if (ret == 0)
            {
                if (isEnd)
                {
                    GLBaiFuTongDebug.debug("GLBaiFuTongClient", "send package: " + packNum
                                + " sucess");
                    return;
                }
                else
                {
                    continue;
                }
            }
            else if (ret == 1)
            {
                // After a resync the whole package is resent from frame 1, and the chunking uses
                // the frameSize that the sync just set.
                GLBaiFuTongDebug.warn("GLBaiFuTongClient", "try resend whole package");
                i = 0;
                frameNum = 0;
                continue;
            }
        }
    }

    /**
     * 主动连续接收一个数据包
     * 
     * @return 接收到的数据
     * @throws GLBaiFuTongException 失败
     */
    private byte[] recvPackage() throws GLBaiFuTongException
    {

        // Collects the frames of one package until a frame ends with 0x03, numbering them from 1
        // as sendPackage does, then increments packNum. It starts no sync itself, although
        // recvFrame may run doSync when the numbering does not match.
        if (!isConnected())
        {
            GLBaiFuTongDebug.error("GLBaiFuTongClient", "protoListener==null");
            throw new GLBaiFuTongException(-100);
        }

        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "begin to recv data");

        PageChunk chunk = new PageChunk();

        chunk.hasMoreFrames = true;

        frameNum = 0;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        while (chunk.hasMoreFrames)
        {
            frameNum++;
            recvFrame(chunk);
            try
            {
                // This is an in-memory write; the catch exists only because
                // OutputStream.write(byte[]) declares the checked IOException.
                bos.write(chunk.payload);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // packNum is a short, so after 32767 it overflows to negative values. Once the count comes
        // back round to 0, it is set back to 0x3E8 (1000).
        packNum++;

        if (packNum == 0)
        {
            GLBaiFuTongDebug.warn("GLBaiFuTongClient", "reset currentPageNum");
            packNum = 0x03E8;
        }

        byte[] realData = bos.toByteArray();

        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "++++++++++++++++++Recved Package++++++++++++++++++++");
        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "total len: " + realData.length);
        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "recved data : " + ByteUtils.bcd2Str(realData));
        GLBaiFuTongDebug.debug("GLBaiFuTongClient", "+++++++++++++++++++++++++++++++++++++++++++++++++++++");
        return realData;
    }

    /**
     * Filled by receiveFrame: an 8-byte header, data of the header's length, and a 2-byte tail
     * holding the LRC and the end marker.
     */
    private class RawFrame
    {
        public byte[] header;
        public byte[] data;
        public byte[] tail;
    }

    /**
     * Passes one frame's payload from recvFrame to recvPackage. hasMoreFrames is true when that
     * frame ended with 0x17.
     */
    private class PageChunk
    {
        byte[] payload;
        boolean hasMoreFrames;
    }

}

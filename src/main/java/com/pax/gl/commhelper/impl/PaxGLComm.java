/*
 * Single shared entry point that hands out communication objects: Bluetooth and BLE scanners,
 * clients and servers, TCP, SSL, HTTP and HTTPS clients, TCP servers, a USB host and a serial
 * port. Most of them are built around the Context held by the one instance. The create methods
 * construct a new object on every call, while the scanners and the Bluetooth and BLE servers come
 * from their own getInstance methods. The static resolveSocketAddress turns a host string and port
 * into a socket address, building IPv4 literals directly and resolving anything else through
 * InetAddress.getByName.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IBtServer;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.ITcpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class PaxGLComm {

    private static PaxGLComm instance;
    private Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The Context from the
     * first call is kept, and later arguments are ignored.
     */
    public static synchronized PaxGLComm getInstance(Context context) {
        if (instance == null) {
            instance = new PaxGLComm(context);
        }
        return instance;
    }

    public IBtScanner getBtScanner() {
        // The scanner is shared, and setContext runs again on every call with this instance's
        // Context.
        BluetoothScanner scanner = BluetoothScanner.getInstance();
        scanner.setContext(context);
        return scanner;
    }

    public IBtScanner getBleScanner() {
        BleScanner scanner = BleScanner.getInstance();
        scanner.setContext(context);
        return scanner;
    }

    public ICommBt createBt(String macAddr) {
        return new BaseComm(context, macAddr);
    }
    
    @Deprecated
    public ICommBt createBt(String address, boolean isConnectBle){
        // Falls back to the classic BaseComm client when BLE is not requested or when
        // isBleSupported returns false.
        if (isConnectBle && BluetoothLeClient.isBleSupported(context))
            return new BluetoothLeClient(context, address);
        else 
            return new BaseComm(context, address);
    }

    public ICommBt createBle(String macAddr) {
        return new BluetoothLeClient(context, macAddr);
    }

    public ICommBt createBle(String macAddr, ICommBt.IBleClientListener iBleClientListener) {
        return new BluetoothLeClient(context, macAddr, iBleClientListener);
    }

    public ISslKeyStore createSslKeyStore() {
        return new SslKeyStoreLoader(context);
    }

    public ICommSslClient createSslClient(String host, int port, ISslKeyStore sslKeyStore) {
        return new SslClient(context, host, port, sslKeyStore);
    }

    public ICommTcpClient createTcpClient(String host, int port) {
        return new CommTcpClient(context, host, port);
    }

    public IHttpClient createHttpClient() {
        return new CommHttpClient(context);
    }

    public IHttpsClient createHttpsClient(ISslKeyStore keyStore) {
        return new CommHttpsClient(context, keyStore);
    }

    @Deprecated
    public ITcpServer createTcpServer(int port, int backlog, ITcpServer.IListener listener) {
        return new TcpServer(context, port, backlog, listener);
    }

    public IServer createTcpServer(int port, int backlog, IServer.ITcpServerListener listener) {
        return new LegacyTcpServer(context, port, backlog, listener);
    }

    @Deprecated
    public IBtServer createBtServer(int channel, IBtServer.IListener listener) {
        return new BtSimpleServer(context, channel, listener);
    }

    /**
     * Unlike the create methods, this one and getBleServer obtain the server through getInstance
     * rather than constructing a new one on each call.
     */
    public IServer getBtServer(int channel, IServer.IBtServerListener listener) {
        return BtServer.getInstance(context, channel, listener);
    }
    
    public IServer getBleServer(int channel, IServer.IBleServerListener listener) {
        return CommBleServer.getInstance(context, channel, listener);
    }

    public ICommUsbHost createUsbHost() {
        return new UsbCommHost(context);
    }

    public ICommSerialPort createSerialPort(String portName, String portParameters) {
        // This is the one factory here that receives no Context.
        return new CommSerialPort(portName, portParameters);
    }

    /**
     * Returns null when isIpv4 rejects the string. Otherwise it writes one byte per dotted part,
     * narrowed from int: 192 is stored as -64, and InetAddress reads the same bit pattern back as
     * 192.
     */
    private static byte[] toIpBytes(String ipStr) {
        if (!CommUtil.getInstance().isIpv4(ipStr))
            return null;
        byte[] ret = new byte[4];

        String[] ipStrs = ipStr.split("\\.");
        for (int i = 0; i < ipStrs.length; i++) {
            //byte return -128 to 127
            int tmp = Integer.parseInt(ipStrs[i]);
            ret[i] = (byte) tmp;
        }
        return ret;
    }

    static SocketAddress resolveSocketAddress(String host, int port) throws UnknownHostException {
        InetAddress addr = null;
        // An IPv4 literal is turned into an address by getByAddress with no lookup, keeping the
        // string as the host name. Any other host goes to getByName, which throws
        // UnknownHostException when it cannot resolve.
        if (CommUtil.getInstance().isIpv4(host))
            addr = InetAddress.getByAddress(host, toIpBytes(host));
        else
            addr = InetAddress.getByName(host);
        return new InetSocketAddress(addr, port);
    }
}

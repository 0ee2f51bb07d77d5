/*
 * One client connection to the configured server, driven by a SocketParam. connect validates the
 * parameters and opens a TCP socket with a fixed 2-second connect timeout and the configured read
 * timeout. send writes a request and hands back the socket's input stream for the caller to read
 * the reply, and disConnect closes everything. For the udp type, send instead fires one datagram
 * and returns null. The pool's factory calls connect, isConnected and disConnect, and
 * CipherConnectionPool sets the socket's timeout directly through the public field.
 */
package cn.com.torbenia.utils.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;

import javax.net.SocketFactory;

/**
 * <p>
 * 服务器连接
 * </p>
 *
 */
public class SocketUtil {

    private SocketParam socketParam = null;

    private boolean isDebug = false;

    public Socket socket = null;

    /**
     * Both streams are rebuilt around the current socket on each send and again after a reconnect.
     */
    private DataInputStream input = null;

    private DataOutputStream output = null;

    private byte[] request = null;

    /**
     * <p>
     * 打印程序运行时操作过程信息
     * </p>
     *
     * @param isDebug
     *            在运行调试时为true，否则为false
     */
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * <p>
     * 构造方法
     * </p>
     *
     * @param param
     *            服务器连接信息
     */
    public SocketUtil(SocketParam param) {
        socketParam = param;
    }

    /**
     * <p>
     * 取连接服务器信息
     * </p>
     *
     * @return SocketParam 服务器连接信息
     */
    public SocketParam getSocketParam() {
        return socketParam;
    }

    /**
     * <p>
     * 设置连接服务器
     * </p>
     *
     * @param socketParam SocketParam
     */
    public void setSocketParam(SocketParam socketParam) {
        this.socketParam = socketParam;
    }

    /**
     * <p>
     *     连接服务器
     * </p>
     *
     * @throws Exception
     */
    public void connect() throws Exception {
        validate();
        String type = socketParam.getType();
        // Only "socket" opens a connection, and "ssl" throws. Any other type, such as "udp",
        // leaves socket untouched, and send's datagram path does not use it.
        if (type.equals(SocketConstant.SOCKET)) {
            // 建立socket连接
            if (socket != null && socket.isConnected()) {
                // An existing socket is closed before a new one replaces it, so calling connect on
                // a live object reconnects it.
                socket.close();
            }
            socketConnect();
        } else if (type.equals(SocketConstant.SSL)) {
            throw new Exception("Socket type is error!!!");
        }
    }

    /**
     * <p>
     * 检查是否已经连接
     * </p>
     *
     * @return boolean true;已经连接;false;未连接
     */
    public boolean isConnected() {
        if (socket == null) {
            return false;
        }
        return socket.isConnected() && !socket.isClosed();
    }

    /**
     * <p>
     * 断开与服务器的连接
     * </p>
     *
     * @throws Exception
     */
    public void disConnect() throws Exception {
        debug("to prepare disconnect to server ......");
        if (socket == null) {
            debug("disconnect to server OK.");
            return;
        }
        socket.close();
        if (input != null) {
            input.close();
        }
        if (output != null) {
            output.close();
        }
        debug("disconnect to server OK.");
    }

    /**
     * <p>
     * 发送消息,服务器连接成功后才可使用此方法
     * </p>
     *
     * @param bytes
     *            要发送的消息
     * @return DataInputStream
     * @throws Exception
     */
    public DataInputStream send(byte[] bytes) throws Exception {
        validate();
        if (bytes == null) {
            throw new Exception("要发送的消息不能为空!");
        }
        if (socketParam.getType().equals(SocketConstant.UDP)) {
            // 首先创建一个DatagramSocket对象
            try (DatagramSocket ds = new DatagramSocket()) {
                DatagramPacket dp = new DatagramPacket(bytes, bytes.length,
                        InetAddress.getByName(socketParam.getIp()), socketParam
                                .getPort());
                ds.send(dp);
            }
            return null;
        }

        // Needs a prior connect: with no socket this line throws NullPointerException.
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());

        output.write(bytes);
        output.flush();
        boolean timedOut = false;
        Date begin = new Date();
        // 等待响应，超时(秒)则重连后重发
        while (input.available() == 0) {
            Date end = new Date();
            if (end.getTime() - begin.getTime() > socketParam.getTimeout() * 1000L) {
                timedOut = true;
                break;
            }
        }
        // On timeout the connection is rebuilt and the request is sent once more, this time
        // without waiting. The caller's reads then rely on the socket read timeout.
        if (timedOut) {
            disConnect();
            connect();
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());

            output.write(bytes);
            output.flush();
        }
        return input;
    }

    private void socketConnect() throws Exception {
        String ip = socketParam.getIp();
        int port = socketParam.getPort();
        int timeout = socketParam.getTimeout();
        //这里开销较大
        socket = SocketFactory.getDefault().createSocket();
        SocketAddress remoteaddr = new InetSocketAddress(ip, port);
        //这里开销较大
        socket.connect(remoteaddr,2000);
        socket.setSoTimeout(timeout * 1000);
    }

    /**
     * <p>
     * 调试信息打印
     * </p>
     *
     * @param message
     *            要打印的信息
     */
    public void debug(String message) {
        if (isDebug) {
            System.out.println(message);
        }
    }

    /**
     * <p>
     * 验证对象Config的有效性
     * </p>
     *
     * @throws Exception
     */
    private void validate() throws Exception {
        // These checks run before any connect or send. The parameters must exist, with a non-blank
        // type and a non-empty IP; the port is not checked.
        if (socketParam == null) {
            throw new Exception("config对象不能为空！");
        }
        String type = socketParam.getType();
        if (type == null || type.trim().equals("")) {
            throw new Exception("连接类型不能为空!");
        }
        String ip = socketParam.getIp();
        if (ip == null || ip.equals("")) {
            throw new Exception("Server IP Must Not Be Null");
        }
    }
}

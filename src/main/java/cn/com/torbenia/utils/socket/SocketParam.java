/*
 * Connection settings of one server: SocketPoolFactory fills them from cacipher.ini and
 * SocketUtil reads them to connect and send. timeout is in seconds.
 */
package cn.com.torbenia.utils.socket;

/**
 * <p>
 * 服务器连接信息
 * </p>
 *
 */
public class SocketParam {

    private String ip = null;

    private int port = 0;

    private int timeout = 0;

    private String type = null;

    private boolean lastuse = false;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLastuse(boolean lastuse) {
        this.lastuse = lastuse;
    }
}

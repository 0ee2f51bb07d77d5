/*
 * SocketUtil over TCP and UDP against the test's own sockets on this machine.
 */
package cn.com.torbenia.utils.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SocketUtilTest {

    private static SocketParam param(String type, int port) {
        SocketParam p = new SocketParam();
        p.setIp("127.0.0.1");
        p.setPort(port);
        // A timeout of 1 second keeps the wait for the silent connection short.
        p.setTimeout(1);
        p.setType(type);
        return p;
    }

    @Test
    public void noReplyInTimeReconnectsAndSendsAgain() throws Exception {
        ServerSocket server = new ServerSocket(0);
        List<String> received = new ArrayList<>();
        // The first accepted connection reads the request and never answers, and the second
        // answers "ok". Any failure is added to the list, so the size check below reveals it.
        Thread hsm = new Thread(() -> {
            try {
                Socket silent = server.accept();
                byte[] b = new byte[3];
                new DataInputStream(silent.getInputStream()).readFully(b);
                received.add(new String(b));
                Socket answering = server.accept();
                new DataInputStream(answering.getInputStream()).readFully(b);
                received.add(new String(b));
                answering.getOutputStream().write("ok".getBytes());
            } catch (Exception e) {
                received.add(e.toString());
            }
        });
        hsm.start();

        SocketUtil s = new SocketUtil(param(SocketConstant.SOCKET, server.getLocalPort()));
        s.connect();
        // No reply arrives on the first connection within the timeout, so send reconnects, sends
        // the same bytes again and returns the new connection's stream, as the two "abc" entries
        // show.
        DataInputStream reply = s.send("abc".getBytes());
        byte[] ok = new byte[2];
        reply.readFully(ok);
        assertEquals("ok", new String(ok));
        // Joining before reading the list makes the thread's additions visible here.
        hsm.join();
        assertEquals(2, received.size());
        assertEquals("abc", received.get(0));
        assertEquals("abc", received.get(1));
        s.disConnect();
        assertFalse(s.isConnected());
        server.close();
    }

    @Test
    public void udpSendsOneDatagram() throws Exception {
        DatagramSocket receiver = new DatagramSocket(0);
        SocketUtil s = new SocketUtil(param(SocketConstant.UDP, receiver.getLocalPort()));
        s.connect();
        // Over UDP, send returns no reply stream; the datagram only goes out.
        assertNull(s.send("datagram".getBytes()));
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        // The receive timeout makes a lost datagram fail the test instead of hanging it.
        receiver.setSoTimeout(5000);
        receiver.receive(packet);
        assertEquals("datagram", new String(packet.getData(), 0, packet.getLength()));
        receiver.close();
    }

    @Test
    public void missingParametersThrow() {
        // A null parameter object or a null type fails at connect. A null ip fails at send, and so
        // does null data over UDP.
        assertThrows(Exception.class, () -> new SocketUtil(null).connect());
        assertThrows(Exception.class, () -> new SocketUtil(param(null, 1)).connect());
        SocketParam noIp = param(SocketConstant.SOCKET, 1);
        noIp.setIp(null);
        assertThrows(Exception.class, () -> new SocketUtil(noIp).send(new byte[1]));
        assertThrows(Exception.class,
                () -> new SocketUtil(param(SocketConstant.UDP, 1)).send(null));
    }
}

/*
 * The connection pool against a plain server socket of the test's, configured by a temporary
 * cacipher.ini.
 */
package cn.com.torbenia.utils.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CipherConnectionPoolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void poolIsCappedByMaxActiveAndCountsReferences() throws Exception {
        File ini = folder.newFile("cacipher.ini");
        // A file without a port is rejected, and the message names the file's absolute path.
        Files.write(ini.toPath(), "host=127.0.0.1\ntimeouts=1\n".getBytes());
        // The file path is static, so it stays set for every later getInstance call in this JVM.
        SocketConstant.setFilePath(ini.getPath());
        Exception e = assertThrows(Exception.class, CipherConnectionPool::getInstance);
        assertEquals("Parse config file failed.[" + ini.getAbsolutePath() + "]", e.getMessage());

        // Port 0 lets the system pick a free port.
        ServerSocket server = new ServerSocket(0);
        AtomicInteger accepted = new AtomicInteger();
        // The acceptor only counts connections and keeps none of them. Closing the server makes
        // accept throw, which ends the loop.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    server.accept();
                    accepted.incrementAndGet();
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        // As a daemon, the acceptor never keeps the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        // The same file is rewritten, now with a port; the failed attempt above left no instance
        // behind, so the next getInstance reads the file again.
        Files.write(ini.toPath(), ("host=127.0.0.1\nport=" + server.getLocalPort()
                + "\ntimeouts=1\nmaxActive=2\n").getBytes());

        // Each getInstance returns the same pool and adds one reference, which is why the count is
        // 2, and close gives one back.
        CipherConnectionPool pool = CipherConnectionPool.getInstance();
        assertSame(pool, CipherConnectionPool.getInstance());
        assertEquals(2, CipherConnectionPool.GetRefCount());
        pool.close();
        assertEquals(1, CipherConnectionPool.GetRefCount());
        waitFor(accepted, 2); // minIdle, cut to maxActive, opened up front

        SocketUtil first = pool.borrowObject();
        SocketUtil second = pool.borrowObject();
        // timeouts=1 is in seconds and becomes a socket read timeout of 1000 ms.
        assertEquals(1000, first.socket.getSoTimeout());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Both allowed connections are out, so the third borrow blocks on another thread. The 500
        // ms timeout shows it is still waiting, and returning first hands that same object to it.
        Future<SocketUtil> third = executor.submit(pool::borrowObject);
        assertThrows(TimeoutException.class, () -> third.get(500, TimeUnit.MILLISECONDS));
        pool.returnObject(first);
        assertSame(first, third.get(5, TimeUnit.SECONDS));

        // Invalidating closes the socket and frees its place, so the next borrow opens a new
        // connection and the accepted count reaches 3.
        pool.invalidateObject(second);
        assertTrue(second.socket.isClosed());
        pool.borrowObject();
        waitFor(accepted, 3);
        executor.shutdown();
        server.close();
    }

    private static void waitFor(AtomicInteger count, int expected) throws InterruptedException {
        // This polls for up to 100 × 50 ms = 5 s, then requires the exact count, so extra
        // connections fail the test as well.
        for (int i = 0; i < 100 && count.get() < expected; i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, count.get());
    }
}

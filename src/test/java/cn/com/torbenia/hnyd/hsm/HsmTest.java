/*
 * The HSM jobs against the stand-in (stubs/HsmStandIn.java), which this class starts as a child
 * process on the port in cacipher.ini: the check program, then Communicater's commands.
 */
package cn.com.torbenia.hnyd.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.torbenia.utils.socket.CipherConnectionPool;

/**
 * All tests share one HsmStandIn child process, started once for the class, and its keys live in
 * that process's memory. A key stored by one test, such as the one at index 30, is therefore still
 * there for the tests that run after it.
 */
public class HsmTest {
    private static Process hsm;

    @BeforeClass
    public static void startStandIn() throws Exception {
        Properties ini = new Properties();
        // The port is read from the cacipher.ini on the test class path, so the child process
        // listens on the port that configuration names.
        try (InputStream in = HsmTest.class.getClassLoader().getResourceAsStream("cacipher.ini")) {
            ini.load(in);
        }
        // This runs the running JVM's own java launcher on the source file. The relative path
        // works only when the working directory is the project folder. Merging stderr into stdout
        // means a compile error shows up as the first line read below.
        hsm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/HsmStandIn.java", ini.getProperty("port")).redirectErrorStream(true).start();
        // This blocks until the child prints its first line, which it does only after its server
        // socket is bound, so no test connects too early. If the child dies, readLine gives null
        // and the assert shows what was printed.
        String line = new BufferedReader(new InputStreamReader(hsm.getInputStream())).readLine();
        assertTrue("stand-in: " + line, line != null && line.contains("listening"));
    }

    @AfterClass
    public static void stopStandIn() {
        // Destroying the child also drops every key it kept in memory.
        hsm.destroy();
    }

    @Test
    public void checkProgramMakesImportsEncryptsAndDecrypts() throws Exception {
        String text = printed(() -> cn.com.torbenia.hnyd.test.Test.main(new String[0]));
        // 512 hex digits are 256 bytes.
        assertTrue(text, text.matches("(?s)PK: [0-9A-F]{512}\\R.*"));
        assertTrue(text, text.contains("updateCenterPK : 0"));
        // 342 base64 characters plus "==" encode 256 bytes: 85 full groups carry 255 bytes, and
        // the last byte needs a group padded with two '='.
        assertTrue(text, text.matches("(?s).*CipherText: [A-Za-z0-9+/]{342}==\\R.*"));
        assertTrue(text, text.contains("PlainText: 12345678"));
    }

    @Test
    public void keyPairAtIndexZeroIsReturnedAndUsedAsPassedKeys() throws Exception {
        Communicater c = new Communicater();
        // The test splits the reply into three parts: 270 bytes of public key, then 4 ASCII digits
        // giving the private key's length, then the private key. For a 2048-bit key with exponent
        // 65537, the DER is 270 bytes: 4 bytes of SEQUENCE header, 261 for the modulus INTEGER (a
        // 4-byte header plus 257 bytes with a leading zero), and 5 for the exponent.
        byte[] ret = c.generateRSAKeyPair(0, 2048, 65537);
        byte[] pk = Arrays.copyOf(ret, 270);
        int vkLength = Integer.parseInt(new String(ret, 270, 4));
        byte[] vk = Arrays.copyOfRange(ret, 274, ret.length);
        assertEquals(vkLength, vk.length);

        // The ciphertext comes back behind the 4-digit length "0256". Only the bytes after that
        // prefix are passed to decryption, which again answers with a length and the plaintext
        // ("0005hello").
        byte[] enc = c.encByRSAPubkey(0, pk, "hello".getBytes());
        assertEquals("0256", new String(enc, 0, 4));
        byte[] dec = c.decByRSAPrikey(0, vk, Arrays.copyOfRange(enc, 4, enc.length));
        assertEquals("0005hello", new String(dec));
    }

    @Test
    public void savedPublicKeyVerifiesSignatures() throws Exception {
        Communicater c = new Communicater();
        // derPublicKey assumes a 2048-bit key, so this test depends on the provider's default RSA
        // size.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        assertEquals(0, c.saveRSAPubkey(30, derPublicKey(pair)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("data".getBytes());
        byte[] sign = signer.sign();

        // The null key makes the call rely on the public key stored at index 30 just above.
        assertEquals(0, c.verifySignByRSAPubkey(30, null, "data".getBytes(), sign));
        // Flipping the lowest bit of the signature's last byte breaks it. The test expects the
        // result 1 back rather than an exception.
        sign[sign.length - 1] ^= 1;
        assertEquals(1, c.verifySignByRSAPubkey(30, null, "data".getBytes(), sign));
    }

    @Test
    public void hsmErrorCodeThrows() throws Exception {
        Communicater c = new Communicater();
        // The test expects no key at index 60 or 61, so each call fails and surfaces the device's
        // code as the exception message "errcode[20]".
        Exception e = assertThrows(Exception.class,
                () -> c.encByRSAPubkey(60, null, "data".getBytes()));
        assertEquals("errcode[20]", e.getMessage());
        e = assertThrows(Exception.class,
                () -> c.verifySignByRSAPubkey(61, null, "data".getBytes(), new byte[256]));
        assertEquals("errcode[20]", e.getMessage());
    }

    @Test
    public void badKeyPairParametersThrowBeforeSending() throws Exception {
        Communicater c = new Communicater();
        // Debug is on, yet the captured output must stay empty. Debug prints the replies it
        // receives (see the next test), so this shows that every bad index, size, exponent, key or
        // ciphertext length is rejected without a round trip.
        c.setDebug(true);
        assertEquals("", printed(() -> {
            assertThrows(Exception.class, () -> c.generateRSAKeyPair(65, 1024, 0));
            assertThrows(Exception.class, () -> c.generateRSAKeyPair(-1, 1024, 0));
            assertThrows(Exception.class, () -> c.generateRSAKeyPair(0, 1016, 0));
            assertThrows(Exception.class, () -> c.generateRSAKeyPair(0, 2056, 0));
            assertThrows(Exception.class, () -> c.generateRSAKeyPair(0, 1028, 0));
            assertThrows(Exception.class, () -> c.generateRSAKeyPair(0, 1024, 4));
            assertThrows(Exception.class, () -> c.generateRSAKeyPair(0, 1024, 65539));
            assertThrows(Exception.class, () -> c.saveRSAPubkey(0, new byte[270]));
            assertThrows(Exception.class, () -> c.decByRSAPrikey(1, null, new byte[127]));
        }));
    }

    @Test
    public void debugPrintsRepliesAndDeviceFinalGivesBackThePool() throws Exception {
        Communicater c = new Communicater();
        // The reference count is static and shared by everything in the JVM, so the test compares
        // against the value before the call, not a fixed number.
        int refs = CipherConnectionPool.GetRefCount();
        c.setDebug(true);
        String text = printed(() -> c.generateRSAKeyPair(0, 1024, 3));
        // the reply: "EJ", code "00", then the DER public key
        assertTrue(text, text.startsWith("\n45,4A,30,30,30,81,"));

        // DeviceFinal must release exactly one reference.
        c.DeviceFinal();
        assertEquals(refs - 1, CipherConnectionPool.GetRefCount());
    }

    /**
     * Runnable cannot throw checked exceptions, so the lambdas passed to printed need this
     * interface.
     */
    private interface Call {
        void run() throws Exception;
    }

    /** What the call prints on System.out. */
    private static String printed(Call call) throws Exception {
        // System.out is global, so it is restored in finally, even when the call throws, to keep
        // later output from being swallowed.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            call.run();
        } finally {
            System.setOut(out);
        }
        // The bytes are decoded with the platform charset, the same one PrintStream used to encode
        // them.
        return printed.toString();
    }

    /** The DER RSAPublicKey that ends a 2048-bit key's X.509 encoding. */
    private static byte[] derPublicKey(KeyPair pair) {
        byte[] x509 = pair.getPublic().getEncoded();
        // An X.509 SubjectPublicKeyInfo ends with the RSAPublicKey inside its BIT STRING, so the
        // last 270 bytes (see the count above) are exactly that sequence.
        return Arrays.copyOfRange(x509, x509.length - 270, x509.length);
    }
}

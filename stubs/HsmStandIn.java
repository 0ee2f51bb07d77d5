/*
 * Stand-in for the HSM device, for tries and tests on a machine without one: it answers the
 * commands that Communicater sends (EI, es, 3A, 3B, EY) with real RSA, keeping keys in memory at
 * indexes 1..64. Start it from the project folder with
 *     java stubs/HsmStandIn.java [port]
 * (default: the port in src/main/resources/cacipher.ini). Each message is a 2-byte length and
 * its bytes; a reply carries the command with its second character plus one, a 2-digit code
 * ("00" success, "01" a signature that does not hold, "20" no key at the index, "99" any other
 * failure) and the payload.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class HsmStandIn {
    private static final Map<Integer, PublicKey> publicKeys = new ConcurrentHashMap<>();
    private static final Map<Integer, PrivateKey> privateKeys = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            Properties ini = new Properties();
            try (FileInputStream in = new FileInputStream("src/main/resources/cacipher.ini")) {
                ini.load(in);
            }
            port = Integer.parseInt(ini.getProperty("port").trim());
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("HSM stand-in listening on port " + port);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    /** Answers the requests of one connection until the client closes it. */
    private static void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] request = new byte[in.readUnsignedShort()];
                in.readFully(request);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(request[0]);
                reply.write(request[1] + 1);
                try {
                    Request r = new Request(request);
                    byte[] payload = answer(new String(request, 0, 2, "ISO-8859-1"), r);
                    reply.write(payload == null ? "01".getBytes() : "00".getBytes());
                    if (payload != null) {
                        reply.write(payload);
                    }
                } catch (NoKey e) {
                    reply.write("20".getBytes());
                } catch (Exception e) {
                    reply.write("99".getBytes());
                }
                out.writeShort(reply.size());
                reply.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Carries out one command; null means a signature that does not hold. */
    private static byte[] answer(String cmd, Request r) throws Exception {
        switch (cmd) {
            case "EI": {
                r.expect("2");
                int bits = r.number();
                r.expect("01");
                BigInteger exponent = RSAKeyGenParameterSpec.F4;
                if (r.more() && r.peek() != 'K') {
                    exponent = new BigInteger(1, r.bytes(r.number()));
                }
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(new RSAKeyGenParameterSpec(bits, exponent));
                KeyPair pair = generator.generateKeyPair();
                if (r.more()) {
                    int index = r.index();
                    r.expect("00");
                    publicKeys.put(index, pair.getPublic());
                    privateKeys.put(index, pair.getPrivate());
                }
                byte[] vk = pair.getPrivate().getEncoded();
                return join(der((RSAPublicKey) pair.getPublic()), lengthOf(vk), vk);
            }
            case "es": {
                r.expect("01");
                PublicKey pk = r.publicKey();
                int index = r.index();
                r.expect("00");
                publicKeys.put(index, pk);
                return new byte[0];
            }
            case "3A": {
                byte[] data = r.block();
                return withLength(crypt(Cipher.ENCRYPT_MODE, r.keyOf(publicKeys), data));
            }
            case "3B": {
                byte[] data = r.block();
                return withLength(crypt(Cipher.DECRYPT_MODE, r.keyOf(privateKeys), data));
            }
            case "EY": {
                byte[] sign = r.block();
                byte[] data = r.bytes(r.number());
                r.expect(";");
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify((PublicKey) r.keyOf(publicKeys));
                verifier.update(data);
                return verifier.verify(sign) ? new byte[0] : null;
            }
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    private static byte[] crypt(int mode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static byte[] withLength(byte[] b) throws IOException {
        return join(lengthOf(b), b);
    }

    private static byte[] lengthOf(byte[] b) {
        return String.format("%04d", b.length).getBytes();
    }

    private static byte[] join(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    /** DER RSAPublicKey: SEQUENCE { INTEGER modulus, INTEGER publicExponent }. */
    private static byte[] der(RSAPublicKey pk) throws IOException {
        return tlv(0x30, join(tlv(0x02, pk.getModulus().toByteArray()),
                tlv(0x02, pk.getPublicExponent().toByteArray())));
    }

    private static byte[] tlv(int tag, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = content.length;
        if (n < 0x80) {
            out.write(n);
        } else if (n < 0x100) {
            out.write(0x81);
            out.write(n);
        } else {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n);
        }
        out.write(content);
        return out.toByteArray();
    }

    /** No key is kept at the index that a request names. */
    private static class NoKey extends Exception {
    }

    /** Reads the fields of one request, after its 2-character command. */
    private static class Request {
        private final byte[] buf;
        private int pos = 2;

        Request(byte[] buf) {
            this.buf = buf;
        }

        boolean more() {
            return pos < buf.length;
        }

        char peek() {
            return (char) buf[pos];
        }

        byte[] bytes(int n) {
            if (n < 0 || pos + n > buf.length) {
                throw new IllegalArgumentException("request too short");
            }
            pos += n;
            return Arrays.copyOfRange(buf, pos - n, pos);
        }

        void expect(String text) {
            if (!new String(bytes(text.length())).equals(text)) {
                throw new IllegalArgumentException("expected " + text);
            }
        }

        int number() {
            return Integer.parseInt(new String(bytes(4)));
        }

        /** "K" and a 4-digit index. */
        int index() {
            expect("K");
            return number();
        }

        /** "01", "01", a 4-digit length, that many bytes and ";", as 3A, 3B and EY begin. */
        byte[] block() {
            expect("0101");
            byte[] b = bytes(number());
            expect(";");
            return b;
        }

        /** The key at "K" + index, or after "K9999" the key itself. */
        Key keyOf(Map<Integer, ? extends Key> keys) throws Exception {
            int index = index();
            if (index == 9999) {
                // the key itself follows: a DER public key, or a length and a PKCS#8 private key
                return keys == publicKeys ? publicKey() : KeyFactory.getInstance("RSA")
                        .generatePrivate(new PKCS8EncodedKeySpec(bytes(number())));
            }
            Key key = keys.get(index);
            if (key == null) {
                throw new NoKey();
            }
            return key;
        }

        /** A DER RSAPublicKey. */
        PublicKey publicKey() throws Exception {
            expectTag(0x30);
            BigInteger modulus = new BigInteger(integer());
            BigInteger exponent = new BigInteger(integer());
            return KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(modulus, exponent));
        }

        private byte[] integer() {
            return bytes(expectTag(0x02));
        }

        /** Reads a tag and its length, and returns the length. */
        private int expectTag(int tag) {
            if ((bytes(1)[0] & 0xff) != tag) {
                throw new IllegalArgumentException("bad DER");
            }
            int n = bytes(1)[0] & 0xff;
            if (n > 0x80) {
                byte[] len = bytes(n - 0x80);
                n = 0;
                for (byte b : len) {
                    n = n << 8 | (b & 0xff);
                }
            }
            return n;
        }
    }
}

/*
 * Starts a ProxyServer on a free local port on a daemon thread before each test and talks to it
 * through raw sockets, reading until it closes the connection. The tests cover how it answers
 * update-check POSTs depending on saleinfo and PackageType, the fixed text a GET of the check URL
 * gets, how it rewrites a request it forwards to another host, that large binary bodies pass
 * unchanged, and that it listens only on loopback. upstream() builds one-request servers that play
 * the forwarded-to host and record what arrives.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.proxyserver;

import com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the in-app proxy rests on: ProxyServer's answers and RequestHandler's forwarding. */
@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {
    /**
     * CHECK is the update-check URL the proxy answers itself; LINK and NAME describe the firmware
     * given to its constructor, and LINK's folder v150733 becomes versionID 150733 in its answers.
     */
    private static final String CHECK = "http://query.hicloud.com/sp_ard_common/v2/Check.action?latest=true";
    private static final String LINK = "http://update.hicloud.com/TDS/data/files/p3/s15/G2251/g1699/v150733/f1/full/changelog.xml";
    private static final String NAME = "ALP-L29 9.0.0.108(C432E4R1P9)";

    private ProxyServer proxy;
    private int port;

    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    @Before
    public void startProxy() throws Exception {
        // Port 0 picks a free port; the socket is closed again so the proxy can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        proxy = new ProxyServer(port, LINK, NAME, "FullOTA-MF-PV");
        // accept() blocks, so it runs on a daemon thread that does not keep the JVM alive;
        // stopProxy ends it after each test.
        Thread thread = new Thread(() -> proxy.accept());
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopProxy() {
        proxy.stop();
    }

    @Test
    public void checkAnswerFollowsSaleinfoAndPackageType() throws Exception {
        // saleinfo EmotionUI_5.1.3 with PackageType increment gets the proxy's own answer with
        // name, versionID and pointVersion "1".
        JSONObject emui5 = component(check("{\"rules\":{\"saleinfo\":\"EmotionUI_5.1.3\",\"PackageType\":\"increment\"}}"));
        assertEquals(NAME, emui5.getString("name"));
        assertEquals("150733", emui5.getString("versionID"));
        assertEquals("1", emui5.getString("pointVersion"));

        // a newer saleinfo gets the EMUI 4.1 kind of answer
        JSONObject other = component(check("{\"rules\":{\"saleinfo\":\"EmotionUI_9.0.1\",\"PackageType\":\"full\"}}"));
        // The url is LINK cut back to its "f1/" folder, without "full/changelog.xml".
        assertEquals("http://update.hicloud.com/TDS/data/files/p3/s15/G2251/g1699/v150733/f1/", other.getString("url"));
        assertFalse(other.has("pointVersion"));

        // another package type: the check service's own answer
        String upstream = check("{\"rules\":{\"saleinfo\":\"EmotionUI_8.0.0\",\"PackageType\":\"patch\"}}");
        assertEquals(0, new JSONObject(upstream).getJSONArray("components").length());
    }

    @Test
    public void queryWithoutRulesGetsTheServiceAnswerAndGetShowsProxyWorks() throws Exception {
        // A body without "rules" is also passed on to the check service.
        assertEquals(0, new JSONObject(check("{\"deviceId\":\"1\"}")).getJSONArray("components").length());
        // A GET of the check URL gets the fixed text instead of being forwarded.
        assertEquals("Proxy work fine", body(exchange("GET " + CHECK + " HTTP/1.1\r\nHost: query.hicloud.com\r\n\r\n")));
    }

    @Test
    public void requestGoesUpstreamWithParsedHeaders() throws Exception {
        StringBuilder received = new StringBuilder();
        // The reply carries Content-Length 2 so its body "ok" is complete.
        ServerSocket upstream = upstream("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nok", received);
        String host = "127.0.0.1:" + upstream.getLocalPort();
        // An absolute-form request line, headers the proxy must drop or keep, and a 7-byte body
        // that matches its Content-Length.
        String answer = exchange("POST http://" + host + "/form?a=1 HTTP/1.1\r\nHost: " + host
                + "\r\nUser-Agent: updater\r\nReferer: http://x.example/\r\nProxy-Connection: keep-alive\r\nConnection: keep-alive"
                + "\r\nX-Time: 12:30\r\nContent-Length: 7\r\n\r\nv=1&w=2");
        // exchange() returned only after the proxy closed, so the upstream has already served its
        // one request.
        upstream.close();

        assertEquals("ok", body(answer));
        String request;
        // The upstream thread appends to received; the shared lock also makes its writes visible
        // here.
        synchronized (received) {
            request = received.toString();
        }
        String head = request.substring(0, request.indexOf("\r\n\r\n")).toLowerCase();
        // Lower-cased so header case does not matter: the request line is sent in origin form as
        // HTTP/1.0, Host and unknown headers such as X-Time are kept with their colon values
        // intact, and User-Agent, Referer and both connection headers are dropped.
        assertTrue(head, head.startsWith("post /form?a=1 http/1.0\r\n"));
        assertTrue(head, head.contains("\r\nhost: " + host) && head.contains("\r\nx-time: 12:30"));
        assertFalse(head, head.contains("user-agent") || head.contains("referer") || head.contains("connection"));
        // The body is forwarded byte for byte.
        assertEquals("v=1&w=2", body(request));
    }

    @Test
    public void largeOrBinaryBodiesPassUnchanged() throws Exception {
        String png = "http://server.example/projects/hwff/android_json/img/preview1.png";
        // The PNG fetched directly must equal what the proxy relays; ISO-8859-1 maps each byte to
        // one char, so binary data compares exactly.
        assertEquals(read(new URL(png).openStream()), body(exchange("GET " + png + " HTTP/1.1\r\nHost: server.example\r\n\r\n")));

        // 1,500,000 random bytes with seed 7, the same each run, so the body has to cross many
        // reads and writes.
        byte[] large = new byte[1500000];
        new Random(7).nextBytes(large);
        String bytes = new String(large, StandardCharsets.ISO_8859_1);
        ServerSocket upstream = upstream("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                + large.length + "\r\n\r\n" + bytes, new StringBuilder());
        String host = "127.0.0.1:" + upstream.getLocalPort();
        // assertTrue with equals keeps a failure from printing two 1.5 MB strings, as assertEquals
        // would.
        assertTrue(bytes.equals(body(exchange("GET http://" + host + "/big HTTP/1.1\r\nHost: " + host + "\r\n\r\n"))));
        upstream.close();
    }

    @Test
    public void listensOnLoopbackAndATakenPortThrows() {
        // The listening socket is bound to a loopback address, so only local processes can
        // connect.
        assertTrue(proxy.server.getInetAddress().isLoopbackAddress());
        try {
            // Binding a port already in use must throw IOException from the constructor.
            new ProxyServer(port, LINK, NAME, "FullOTA-MF-PV");
            fail("a second proxy bound the same port");
        } catch (IOException expected) {
            // the caller learns that the proxy can't run
        }
    }

    private String check(String json) throws IOException {
        // json.length() equals the byte count only because the JSON is ASCII.
        return body(exchange("POST " + CHECK + " HTTP/1.1\r\nHost: query.hicloud.com\r\nContent-Type: application/json\r\nContent-Length: "
                + json.length() + "\r\n\r\n" + json));
    }

    private static JSONObject component(String answer) throws Exception {
        // The first element of the answer's components array.
        return new JSONObject(answer).getJSONArray("components").getJSONObject(0);
    }

    /** What the proxy answers to the raw request, until it closes the connection; one char a byte. */
    private String exchange(String request) throws IOException {
        // The 15 s read timeout makes a proxy that neither answers nor closes fail the test with
        // an exception instead of hanging it.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(15000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return read(socket.getInputStream());
        }
    }

    private static String body(String message) {
        // The headers end at the first blank line and the rest is the body, so "HTTP/1.1 200
        // OK\r\n...\r\n\r\nok" gives "ok".
        int end = message.indexOf("\r\n\r\n");
        assertTrue("no complete message: " + message, end >= 0);
        return message.substring(end + 4);
    }

    private static String read(InputStream in) throws IOException {
        return new String(AppTestSupport.bytes(in), StandardCharsets.ISO_8859_1);
    }

    /** A one-request server on 127.0.0.1: keeps the request it gets and sends response. */
    private static ServerSocket upstream(final String response, final StringBuilder received) throws IOException {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                InputStream in = socket.getInputStream();
                StringBuilder request = new StringBuilder();
                int b;
                // Reads byte by byte up to the end of the headers so no body byte is read ahead.
                while (request.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0)
                    request.append((char) b);
                // Content-Length is matched case-insensitively and that many more bytes are read,
                // 0 when it is absent; Content-Length 7 adds "v=1&w=2".
                Matcher length = Pattern.compile("(?i)content-length:\\s*(\\d+)").matcher(request);
                for (int i = length.find() ? Integer.parseInt(length.group(1)) : 0; i > 0; i--)
                    request.append((char) in.read());
                synchronized (received) {
                    received.append(request);
                }
                // The response is written only after the whole request was read; closing the
                // socket then ends the message for the proxy.
                socket.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // the test sees what is missing
            }
        });
        // A daemon thread, so a server that never gets a request does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }
}

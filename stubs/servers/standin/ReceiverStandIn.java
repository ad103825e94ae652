/*
 * A plain stand-in for the receiver device, for runs and tests on this machine. It announces
 * `_http._tcp.local.` with its name by mDNS (JmDNS) on its address; port 5455 takes POST /add
 * (form time, ip) and /remove (ip), and while a phone is registered it sends it RTP packets
 * (12-byte header, 320 bytes of 16-bit PCM of a 1 kHz tone at 8 kHz) to UDP port 5454 every 20 ms;
 * port 8080 takes POST /data/checkpassword (Basic admin:admin, JSON {"password"}) and
 * /data/savesettings (form fields). Settings: system properties receiver.address (default
 * 127.0.0.1), receiver.name, receiver.password.
 */
package standin;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

public class ReceiverStandIn {

    private static final String AUTH = "Basic " + Base64.getEncoder()
            .encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

    private final String mAddress;
    private volatile String mName;
    private volatile String mPassword;
    private volatile String mRegisteredIp;
    private volatile Map<String, String> mSavedSettings;

    private HttpServer mStreamServer;
    private HttpServer mDataServer;
    private JmDNS mJmDNS;
    private ScheduledExecutorService mSender;
    private DatagramSocket mSocket;

    public ReceiverStandIn(String name, String address, String password) {
        mName = name;
        mAddress = address;
        mPassword = password;
    }

    public static void main(String[] args) throws Exception {
        ReceiverStandIn receiver = new ReceiverStandIn(
                System.getProperty("receiver.name", "CloviFi"),
                System.getProperty("receiver.address", "127.0.0.1"),
                System.getProperty("receiver.password", "12345678"));
        receiver.start();
        System.out.println("Receiver stand-in '" + receiver.getName() + "' on " + receiver.mAddress
                + " (5455, 8080, mDNS _http._tcp.local.)");
        Thread.currentThread().join();
    }

    /** HTTP on 5455 and 8080, then the mDNS announce; returns once the service is announced. */
    public void start() throws IOException {
        startHttp();
        mJmDNS = JmDNS.create(InetAddress.getByName(mAddress), "receiver");
        ServiceInfo info = ServiceInfo.create("_http._tcp.local.", mName, 5455, "");
        mJmDNS.registerService(info);
        // JmDNS answers queries for the service only once it is announced (about 4 s)
        ((ServiceInfoImpl) info).waitForAnnounced(10000);
    }

    /** Only the two HTTP ports, without mDNS. */
    public void startHttp() throws IOException {
        mStreamServer = HttpServer.create(new InetSocketAddress(mAddress, 5455), 0);
        mStreamServer.createContext("/add", ex -> {
            Map<String, String> form = readForm(ex);
            startStream(form.get("ip"));
            answer(ex, 200, true);
        });
        mStreamServer.createContext("/remove", ex -> {
            readForm(ex);
            stopStream();
            answer(ex, 200, true);
        });
        mStreamServer.start();

        mDataServer = HttpServer.create(new InetSocketAddress(mAddress, 8080), 0);
        mDataServer.createContext("/data/checkpassword", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                answer(ex, 401, false);
                return;
            }
            String password = new JsonParser().parse(body).getAsJsonObject().get("password").getAsString();
            answer(ex, 200, password.equals(mPassword));
        });
        mDataServer.createContext("/data/savesettings", ex -> {
            Map<String, String> form = readForm(ex);
            mSavedSettings = form;
            if (!isEmpty(form.get("devicePassword"))) mPassword = form.get("devicePassword");
            if (!isEmpty(form.get("deviceName"))) mName = form.get("deviceName");
            answer(ex, 200, true);
        });
        mDataServer.start();
    }

    public void stop() {
        stopStream();
        if (mStreamServer != null) mStreamServer.stop(0);
        if (mDataServer != null) mDataServer.stop(0);
        if (mJmDNS != null) {
            JmDNS jmdns = mJmDNS;
            mJmDNS = null;
            jmdns.unregisterAllServices();
            // closing JmDNS takes seconds; the next start may announce meanwhile
            Thread closer = new Thread(() -> {
                try {
                    jmdns.close();
                } catch (IOException ignored) {
                }
            });
            closer.setDaemon(true);
            closer.start();
        }
    }

    public Map<String, String> getSavedSettings() {
        return mSavedSettings;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getName() {
        return mName;
    }

    public String getRegisteredIp() {
        return mRegisteredIp;
    }

    private synchronized void startStream(String ip) {
        mRegisteredIp = ip;
        if (mSender != null) return;
        try {
            mSocket = new DatagramSocket();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        DatagramSocket socket = mSocket;
        mSender = Executors.newSingleThreadScheduledExecutor();
        int[] sequence = {0};
        mSender.scheduleAtFixedRate(() -> {
            String target = mRegisteredIp;
            if (target == null) return;
            ByteBuffer packet = ByteBuffer.allocate(12 + 320);
            int n = sequence[0]++;
            // RTP header: version 2, payload type 96, sequence, timestamp (samples), SSRC
            packet.put((byte) 0x80).put((byte) 96).putShort((short) n).putInt(n * 160).putInt(0x5EC0);
            packet.order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 160; i++) {
                packet.putShort((short) (16000 * Math.sin(2 * Math.PI * 1000 * (n * 160 + i) / 8000.0)));
            }
            try {
                socket.send(new DatagramPacket(packet.array(), packet.capacity(),
                        InetAddress.getByName(target), 5454));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }, 0, 20, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopStream() {
        mRegisteredIp = null;
        if (mSender != null) {
            mSender.shutdownNow();
            mSender = null;
            mSocket.close();
        }
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange ex, int code, boolean success) throws IOException {
        byte[] body = ("{\"success\":" + success + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

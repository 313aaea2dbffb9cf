/*
 * Runs MQClient against an embedded Moquette broker on a free loopback port. The broker's
 * authenticator checks the client id, user name and signed password, and records each attempt as
 * accepted or refused. An interceptor records unsubscribes and disconnects. The client's listener
 * records its events in a separate queue. Each test drives the client and then compares the queued
 * strings in order, waiting up to ten seconds for each.
 */
package cn.renrador.pen.Aliyun;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import java.net.ServerSocket;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** MQClient against a real MQTT broker on loopback that checks the signed sign-in. */
public class MQClientTest {
    private static final String NAME = "pen01", SECRET = "s3cret", PRODUCT = "pk42";
    /**
     * Redirect topic "pk42/pen01/redirect/sub": publish sends to it, and the shutdown test expects
     * the client to unsubscribe from it.
     */
    private static final String TOPIC = PRODUCT + "/" + NAME + "/redirect/sub";
    /**
     * events holds MQClient's listener calls and broker holds what the broker saw; keeping them
     * apart lets each test check the order within one side.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>(), broker = new LinkedBlockingQueue<>();
    private final Server server = new Server();
    private MQClient client;

    @Before
    public void startBroker() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed before the broker binds that
        // port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "localhost");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("persistence_enabled", "false");
        // Anonymous clients are refused, so every connection goes through the authenticator below.
        p.setProperty("allow_anonymous", "false");
        p.setProperty("telemetry_enabled", "false");
        // Matches "pen01|securemode=3,signmethod=hmacsha1,timestamp=<digits>|" exactly; group 1 is
        // the timestamp, which is reused when checking the password.
        Pattern id = Pattern.compile(
                Pattern.quote(NAME + "|securemode=3,signmethod=hmacsha1,timestamp=") + "(\\d+)\\|");
        server.startServer(new MemoryConfig(p), List.of(new AbstractInterceptHandler() {
            public String getID() { return "test"; }
            public void onSessionLoopError(Throwable t) { }
            public void onUnsubscribe(InterceptUnsubscribeMessage m) { broker.add("unsub " + m.getTopicFilter()); }
            public void onDisconnect(InterceptDisconnectMessage m) { broker.add("disconnect"); }
        }), null, (clientId, user, password) -> {
            Matcher m = id.matcher(clientId);
            // Sign-in succeeds only when the client id matches, the user is "pen01&pk42" and the
            // password is the lowercase hex HMAC-SHA1, under SECRET, of
            // "clientIdpen01deviceNamepen01productKeypk42timestamp" followed by that timestamp.
            // m.group(1) is read only after matches() has succeeded, because && and the ternary
            // skip it otherwise.
            boolean ok = m.matches() && (NAME + "&" + PRODUCT).equals(user)
                    && sign("clientId" + NAME + "deviceName" + NAME + "productKey" + PRODUCT
                    + "timestamp" + m.group(1)).equals(new String(password, UTF_8));
            broker.add(ok ? "accepted " + m.group(1) : "refused");
            return ok;
        }, new PermitAllAuthorizatorPolicy());
        // Set before each test and cleared after it, so each test's clients are given this
        // broker's address.
        System.setProperty("renrador.mqtt.broker", "tcp://localhost:" + port);
    }

    @After
    public void stopBroker() {
        // client is the last one built by client(...), so every test must create one before this
        // runs.
        client.shutdown();
        server.stopServer();
        System.clearProperty("renrador.mqtt.broker");
    }

    private static String sign(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET.getBytes(UTF_8), "HmacSHA1"));
            return HexFormat.of().formatHex(mac.doFinal(content.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private MQClient client(String secret) {
        client = new MQClient(NAME, secret, PRODUCT);
        client.setOnTrailEventListener(new TrailEventListener() {
            public void onTrailConnectionLost() { events.add("lost"); }
            public void onTrailConnectState(boolean c) { events.add("connected " + c); }
            public void onSendMessage(String message) { events.add("message " + message); }
            public void onTrailDisconnected() { events.add("disconnected"); }
        });
        return client;
    }

    private static String next(BlockingQueue<String> q) throws Exception {
        // Returns null after ten seconds, so a missing event fails the assertion instead of
        // hanging the test.
        return q.poll(10, TimeUnit.SECONDS);
    }

    private void publish(String text) {
        // Sent at QoS 0 and not retained, straight through the broker as if from a client named
        // "test".
        server.internalPublish(MqttMessageBuilders.publish().topicName(TOPIC).qos(MqttQoS.AT_MOST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(text, UTF_8)).build(), "test");
    }

    @Test
    public void signsInAndHandsOnRedirectMessagesInOrder() throws Exception {
        client(SECRET).init();
        assertEquals("connected true", next(events));
        // The broker records the timestamp it parsed from the client id, and that timestamp must
        // equal client.getSession().
        assertEquals("accepted " + client.getSession(), next(broker));
        publish("first");
        publish("second");
        assertEquals("message first", next(events));
        assertEquals("message second", next(events));
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        client("wrong").init();
        // The broker's refusal comes first, and then the client reports that it did not connect.
        assertEquals("refused", next(broker));
        assertEquals("connected false", next(events));
    }

    @Test
    public void brokerStopGivesLostThenFailedReconnect() throws Exception {
        client(SECRET).init();
        assertEquals("connected true", next(events));
        server.stopServer();
        // Stopping the broker mid-session must give a lost event before the reconnect attempt
        // reports false.
        assertEquals("lost", next(events));
        assertEquals("connected false", next(events));
    }

    @Test
    public void shutdownUnsubscribesAndDisconnectsAndDisposeDisconnects() throws Exception {
        client(SECRET).init();
        assertEquals("connected true", next(events));
        // Drops the "accepted" entry so that the next entries are the ones shutdown causes.
        broker.clear();
        client.shutdown();
        assertEquals("disconnected", next(events));
        assertEquals("unsub " + TOPIC, next(broker));
        assertEquals("disconnect", next(broker));

        client(SECRET).shutdown(); // no connection ever existed
        assertEquals("disconnected", next(events));

        client(SECRET).init();
        assertEquals("connected true", next(events));
        broker.clear();
        // dispose is expected to disconnect with no unsubscribe entry before the disconnect.
        client.dispose();
        assertEquals("disconnect", next(broker));
    }
}

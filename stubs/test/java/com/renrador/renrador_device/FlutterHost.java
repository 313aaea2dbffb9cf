// Stand-in for the Flutter side of the plug-in's channels (the engine's BinaryMessenger and the
// Dart code behind it): it records every message Flutter receives and sends host-API calls the
// way the Dart side does. Runs under Robolectric.
package com.renrador.renrador_device;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterHost implements BinaryMessenger {
    private static final String HOST_API = "dev.flutter.pigeon.FlutterRenrador.";
    private static final String FLUTTER_API = "dev.flutter.pigeon.FlutterRenradorCallback.";
    private static final StandardMessageCodec CODEC = StandardMessageCodec.INSTANCE;

    /** One message Flutter received: the FlutterRenradorCallback method and its arguments. */
    public record Message(String method, List<Object> args) {
    }

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    /** Every message Flutter received, in order. */
    public final List<Message> received = new ArrayList<>();
    /** When set, every received message and every reply is printed here as well. */
    public PrintStream echo;

    /**
     * Calls a host-API method with the given arguments, lets the main looper run (so that posted
     * work and asynchronous replies complete), and returns the decoded reply: {"result": value} or
     * {"error": {...}}, or null if no reply has come.
     */
    public Object call(String method, Object... args) {
        Object[] reply = new Object[1];
        handlers.get(HOST_API + method).onMessage(CODEC.encodeMessage(new ArrayList<>(Arrays.asList(args))),
                answer -> reply[0] = CODEC.decodeMessage(answer));
        idle();
        if (echo != null)
            echo.println("Flutter -> " + method + Arrays.toString(args) + " replied " + reply[0]);
        return reply[0];
    }

    /** The arguments of every message Flutter received for one method, in order. */
    public List<List<Object>> received(String method) {
        List<List<Object>> args = new ArrayList<>();
        for (Message message : received)
            if (message.method().equals(method))
                args.add(message.args());
        return args;
    }

    /** Runs what is posted to the main looper (where the plug-in talks to Flutter). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        if (channel.startsWith(FLUTTER_API)) {
            Message received = new Message(channel.substring(FLUTTER_API.length()), (List<Object>) CODEC.decodeMessage(message));
            this.received.add(received);
            if (echo != null)
                echo.println("Flutter <- " + received.method() + received.args());
        }
        if (callback != null)
            callback.reply(CODEC.encodeMessage(null));
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        handlers.put(channel, handler);
    }
}

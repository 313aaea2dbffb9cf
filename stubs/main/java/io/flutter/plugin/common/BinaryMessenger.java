// Stand-in for the Flutter engine API (io.flutter.plugin.common.BinaryMessenger); only the members
// this project calls. The real interface comes with the Flutter embedding.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Carries encoded messages between the platform side and Flutter, one channel name per route. */
public interface BinaryMessenger {

    /** Sends a message to Flutter; the callback, if any, receives Flutter's encoded reply. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Installs the handler for messages that Flutter sends on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}

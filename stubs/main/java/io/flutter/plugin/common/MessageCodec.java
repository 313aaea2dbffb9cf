// Stand-in for the Flutter engine API (io.flutter.plugin.common.MessageCodec); only the members
// this project calls. The real interface comes with the Flutter embedding.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {

    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}

// Stand-in for the Flutter engine API (io.flutter.plugin.common.BasicMessageChannel); only the
// members this project calls. The real class comes with the Flutter embedding.
package io.flutter.plugin.common;

/** A named channel that encodes and decodes its messages with one codec. */
public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message, Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message),
                reply -> callback.reply(codec.decodeMessage(reply)));
    }

    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setMessageHandler(name, (message, reply) ->
                handler.onMessage(codec.decodeMessage(message), answer -> reply.reply(codec.encodeMessage(answer))));
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}

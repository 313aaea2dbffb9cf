package cn.renrador.pen.Aliyun;

/**
 * Hears MQClient's connection state and the messages of the redirect topic.
 */
public interface TrailEventListener {

    /** The connection dropped; a reconnect follows. */
    void onTrailConnectionLost();

    /** Result of each connect attempt. */
    void onTrailConnectState(boolean isConnected);

    /** One message of the redirect topic, as text. */
    void onSendMessage(String message);

    /** shutdown() finished. */
    void onTrailDisconnected();
}

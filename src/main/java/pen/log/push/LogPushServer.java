package pen.log.push;

/**
 * Receives the log lines that LogCatHelper catches when it runs as LOG_TYPE_AIDL.
 */
public interface LogPushServer {
    void push(String log);
}

/*
 * Keeps one MQTT connection for a device. It signs the login with the device secret, subscribes to
 * the device's redirect topic and hands each arrived payload to a TrailEventListener as text. init
 * builds and connects the client, and connectionLost rebuilds it through the same path. Connect
 * state, loss and disconnect are reported to the listener, so it should be set before init.
 * shutdown unsubscribes and disconnects, and dispose also drops the client so a later init starts
 * from scratch.
 */
package cn.renrador.pen.Aliyun;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MQClient implements MqttCallback {
    private static final String TAG = "MQClient";
    private static final String TAG_NOTICE = "notice";
    private static final String TAG_P2P = "p2p";
    private String mGroupId;
    private MqttClient mMQClient;
    private long mSession;
    protected long mUserId = 100190;
    /**
     * Topics subscribed on the last connect; this stays null until subscribeMsg runs, and shutdown
     * unsubscribes only when it is set.
     */
    private String[] mTopicFilters = null;
    private boolean isSubscribe = true;
    private final String ONS_MQTT_BROKER_URL = ".iot-as-mqtt.cn-shanghai.aliyuncs.com:1883";

    private String deviceName;
    private String deviceSecret;
    private String productKey;
    private TrailEventListener onTrailEventListener = null;

    public MQClient() {
    }

    public MQClient(String deviceName, String deviceSecret, String productKey) {
        this.deviceName = deviceName;
        this.deviceSecret = deviceSecret;
        this.productKey = productKey;
    }

    @Override
    public void connectionLost(Throwable throwable) {
        if (onTrailEventListener != null)
            onTrailEventListener.onTrailConnectionLost();

        // Reconnects once through initMqttClient; if that attempt fails, the listener only gets
        // false and this method makes no further attempt.
        if (mMQClient != null && !mMQClient.isConnected()) {
            initMqttClient();
        }
    }

    public void dispose() {
        if (mMQClient != null) {
            try {
                if (mMQClient.isConnected()) {
                    mMQClient.disconnect();
                }
                mMQClient.close();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            // Nulling the client makes isConnected return false and lets the next init build a new
            // client.
            mMQClient = null;
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    public long getSession() {
        return mSession;
    }

    private void initMqttClient() {
        // A client that is already connected is kept, so repeated init calls or callbacks do not
        // open a second connection.
        if (mMQClient != null && mMQClient.isConnected()) {
            return;
        }
        // The same timestamp goes into both the client id and the signed content, and it replaces
        // any value given to setSession.
        mSession = System.currentTimeMillis();
        // Client id carries the signing parameters expected by the IoT broker
        String clientId = deviceName + "|securemode=3,signmethod=hmacsha1,timestamp=" + mSession + "|";

        MemoryPersistence persistence = new MemoryPersistence();

        // The system property renrador.mqtt.broker (e.g. tcp://localhost:1883) replaces the address.
        String brokerUrl = System.getProperty("renrador.mqtt.broker",
                "tcp://" + productKey + this.ONS_MQTT_BROKER_URL);

        try {
            // The old client is closed before it is replaced; it cannot be connected here, because
            // the check above would have returned early.
            if (mMQClient != null) {
                mMQClient.close();
            }
            mMQClient = new MqttClient(brokerUrl, clientId, persistence);

            // For deviceName "d1", productKey "pk" and session 1000, the signed text is
            // clientIdd1deviceNamed1productKeypktimestamp1000 and the username is d1&pk.
            String content = "clientId" + deviceName + "deviceName" + deviceName
                    + "productKey" + productKey
                    + "timestamp" + mSession;
            String password = MacSignature.macSignature(content, deviceSecret);
            String username = deviceName + "&" + productKey;
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setUserName(username);
            mqttConnectOptions.setServerURIs(new String[]{brokerUrl});
            mqttConnectOptions.setPassword(password.toCharArray());
            // A clean session keeps no subscriptions on the broker, which is why the topic is
            // subscribed again on every connect.
            mqttConnectOptions.setCleanSession(true);
            mqttConnectOptions.setKeepAliveInterval(30);
            mMQClient.setCallback(this);
            mMQClient.connect(mqttConnectOptions);
            if (isSubscribe) {
                subscribeMsg();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener gets the state even after an exception, so a failed connect is reported as
        // false.
        boolean isConnected = isConnected();
        if (onTrailEventListener != null) {
            onTrailEventListener.onTrailConnectState(isConnected);
        }
    }

    private void subscribeMsg() {
        // For product "pk" and device "d1", the only topic is pk/d1/redirect/sub.
        mTopicFilters = new String[]{productKey + "/" + deviceName + "/redirect/sub"};
        try {
            mMQClient.subscribe(mTopicFilters);
        } catch (MqttException e1) {
            e1.printStackTrace();
        }
    }

    public void init() {
        initMqttClient();
    }

    public boolean isConnected() {
        if (mMQClient != null) {
            return mMQClient.isConnected();
        }
        return false;
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        if (mqttMessage != null) {
            if (onTrailEventListener != null) {
                // Exceptions from the listener are caught here so they do not escape this
                // callback.
                try {
                    String data = mqttMessage.toString();
                    onTrailEventListener.onSendMessage(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setGroupId(String mGroupId) {
        this.mGroupId = mGroupId;
    }

    public void setOnTrailEventListener(TrailEventListener onTrailEventListener) {
        this.onTrailEventListener = onTrailEventListener;
    }

    public void setSession(long mSession) {
        this.mSession = mSession;
    }

    public void setUserId(long mUserId) {
        this.mUserId = mUserId;
    }

    public void shutdown() {
        // Only a connected client is unsubscribed and closed; the listener hears of the disconnect
        // whenever the client is not connected afterwards, including when it never connected.
        if (mMQClient != null && mMQClient.isConnected()) {

            try {
                if (mTopicFilters != null) {
                    mMQClient.unsubscribe(mTopicFilters);
                }
                mMQClient.disconnect();
                mMQClient.close();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        if (!isConnected() && onTrailEventListener != null) {
            onTrailEventListener.onTrailDisconnected();
        }

    }
}

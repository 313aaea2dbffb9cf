package cn.renrador.pen.Aliyun;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the MQTT sign-in content for the IoT broker (signmethod=hmacsha1).
 */
public class MacSignature {

    /**
     * HmacSHA1 of content keyed with secret, as lower-case hex.
     */
    public static String macSignature(String content, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(content.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}

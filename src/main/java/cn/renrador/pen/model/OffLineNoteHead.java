/*
 * Holds the head fields of one offline note and renders them as a JSON string. The constructor
 * fixes the time, device version and data length; note number, use count, subject and topic are
 * set afterwards and stay 0 if never set.
 */
package cn.renrador.pen.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线笔记头信息
 */
public class OffLineNoteHead {
    private int time;
    private int deviceVersion;
    private int dataCount;
    private int noteNumber;
    private int useTimes;
    private int subject;
    private int topic;

    /**
     * @param timeSeconds 笔记时间（秒）
     * @param deviceVersion 设备类型
     * @param dataCount 数据长度
     */
    public OffLineNoteHead(int timeSeconds, int deviceVersion, int dataCount) {
        this.time = timeSeconds;
        this.deviceVersion = deviceVersion;
        this.dataCount = dataCount;
    }

    public void setNoteNumber(int noteNumber) {
        this.noteNumber = noteNumber;
    }

    public void setUseTimes(int useTimes) {
        this.useTimes = useTimes;
    }

    public void setSubject(int subject) {
        this.subject = subject;
    }

    public void setTopic(int topic) {
        this.topic = topic;
    }

    public int getDataCount() {
        return dataCount;
    }

    /**
     * Every key is written, with 0 for fields whose setter was not called. On a JSONException the
     * keys already put are kept and the partial object is returned.
     */
    public String jsonStr() {
        JSONObject json = new JSONObject();
        try {
            json.put("time", time);
            json.put("deviceVersion", deviceVersion);
            json.put("dataCount", dataCount);
            json.put("noteNumber", noteNumber);
            json.put("useTimes", useTimes);
            json.put("subject", subject);
            json.put("topic", topic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

package cn.renrador.model;

import org.json.JSONObject;

/**
 * Settings of the Bezier smoothing. Compile-level for now: a later issue gives it its values.
 */
public class RbtBezierSetting {

    public RbtBezierSetting() {
    }

    /**
     * Takes the values present in the JSON object. Not written yet.
     */
    public void updateValue(JSONObject jsonObject) {
    }
}

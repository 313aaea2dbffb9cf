package cn.renrador.model;

import org.json.JSONObject;

/**
 * Settings of the Bezier smoothing: how a point's width is found between the end width and the
 * pen width. The JSON keys are the field names.
 */
public class RbtBezierSetting {
    /** Share of the width range that pressure sets, 0..1; slowness sets the rest. */
    private double pressureWeight = 0.7;
    /** Speed, in point units a second, at and above which slowness adds nothing. */
    private double maxSpeed = 20000;
    /** Weight of a new width against the last one, 0..1; 1 follows each point at once. */
    private double widthFilter = 0.5;

    public RbtBezierSetting() {
    }

    /**
     * Takes the values present in the JSON object, e.g. {"pressureWeight":1} sets width by
     * pressure alone; absent keys keep their values.
     */
    public void updateValue(JSONObject jsonObject) {
        pressureWeight = jsonObject.optDouble("pressureWeight", pressureWeight);
        maxSpeed = jsonObject.optDouble("maxSpeed", maxSpeed);
        widthFilter = jsonObject.optDouble("widthFilter", widthFilter);
    }

    public double getPressureWeight() {
        return pressureWeight;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getWidthFilter() {
        return widthFilter;
    }
}

/*
 * Four doubles describing a transform that can be carried in a Parcel. x, y and angle have
 * setters, but zoom does not. The Parcel constructor reads x, y, angle, zoom in the exact order
 * writeToParcel writes them, so both sides must change together.
 */
package cn.renrador.pen.model.matrix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Offset from one coordinate frame to another: translation, rotation angle in degrees, zoom.
 * libRobotPoint_lib builds it through the four-value constructor.
 */
public class OffsetInfo implements Parcelable {
    private double offset_x;
    private double offset_y;
    private double offset_angle;
    /**
     * Zoom can only be set through a constructor; HardwareOffset passes 1.
     */
    private double offset_zoom;

    public OffsetInfo(double offset_x, double offset_y, double offset_angle, double offset_zoom) {
        this.offset_x = offset_x;
        this.offset_y = offset_y;
        this.offset_angle = offset_angle;
        this.offset_zoom = offset_zoom;
    }

    /**
     * Delegates to the public constructor. Java's left-to-right argument evaluation is what keeps
     * the read order x, y, angle, zoom.
     */
    protected OffsetInfo(Parcel in) {
        this(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
    }

    /**
     * Android looks up this public static CREATOR field when it unparcels an OffsetInfo.
     */
    public static final Creator<OffsetInfo> CREATOR = new Creator<OffsetInfo>() {
        @Override
        public OffsetInfo createFromParcel(Parcel in) {
            return new OffsetInfo(in);
        }

        @Override
        public OffsetInfo[] newArray(int size) {
            return new OffsetInfo[size];
        }
    };

    public double getOffset_x() {
        return offset_x;
    }

    /**
     * A setter replaces the value in place, so every holder of this instance sees the change.
     */
    public void setOffset_x(double offset_x) {
        this.offset_x = offset_x;
    }

    public double getOffset_y() {
        return offset_y;
    }

    public void setOffset_y(double offset_y) {
        this.offset_y = offset_y;
    }

    public double getOffset_angle() {
        return offset_angle;
    }

    public void setOffset_angle(double offset_angle) {
        this.offset_angle = offset_angle;
    }

    public double getOffset_zoom() {
        return offset_zoom;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in the Parcel constructor.
        dest.writeDouble(offset_x);
        dest.writeDouble(offset_y);
        dest.writeDouble(offset_angle);
        dest.writeDouble(offset_zoom);
    }
}

/*
 * A mutable 2D position stored as doubles that can be written to and read from an Android Parcel.
 * The empty constructor leaves it at (0, 0) until setX and setY fill it.
 */
package cn.renrador.pen.model.matrix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A position (x, y); libRobotPoint_lib reads and builds it through the fields x and y.
 */
public class OriginalPosition implements Parcelable {
    private double x;
    private double y;

    /**
     * A no-argument constructor. HardwareOffset uses it and then sets both coordinates from packet
     * bytes.
     */
    public OriginalPosition() {
    }

    /**
     * Reads x and then y, matching the order in writeToParcel.
     */
    protected OriginalPosition(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
    }

    public static final Creator<OriginalPosition> CREATOR = new Creator<OriginalPosition>() {
        @Override
        public OriginalPosition createFromParcel(Parcel in) {
            return new OriginalPosition(in);
        }

        @Override
        public OriginalPosition[] newArray(int size) {
            return new OriginalPosition[size];
        }
    };

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must stay in step with the Parcel constructor.
        dest.writeDouble(x);
        dest.writeDouble(y);
    }
}

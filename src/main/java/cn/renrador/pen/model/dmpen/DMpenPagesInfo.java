/*
 * An immutable custom page layout that can be carried in an Android Parcel. writeToParcel writes
 * the four doubles in field order, and the Parcel constructor reads them back in that same order.
 */
package cn.renrador.pen.model.dmpen;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 自定义页布局（矩阵码单位）：第一页的原点与每页的宽高
 */
public class DMpenPagesInfo implements Parcelable {
    private double originX;
    private double originY;
    private double pageWidth;
    private double pageHeight;

    public DMpenPagesInfo(double originX, double originY, double pageWidth, double pageHeight) {
        this.originX = originX;
        this.originY = originY;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    /**
     * Java evaluates arguments left to right, so this reads originX, originY, pageWidth,
     * pageHeight in the order writeToParcel writes them. All four are doubles, so reordering
     * either side would swap values silently.
     */
    protected DMpenPagesInfo(Parcel in) {
        this(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
    }

    /**
     * CREATOR is the public static field that Android uses to rebuild the object from a Parcel.
     */
    public static final Creator<DMpenPagesInfo> CREATOR = new Creator<DMpenPagesInfo>() {
        @Override
        public DMpenPagesInfo createFromParcel(Parcel in) {
            return new DMpenPagesInfo(in);
        }

        @Override
        public DMpenPagesInfo[] newArray(int size) {
            return new DMpenPagesInfo[size];
        }
    };

    public double getOriginX() {
        return originX;
    }

    public double getOriginY() {
        return originY;
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(originX);
        dest.writeDouble(originY);
        dest.writeDouble(pageWidth);
        dest.writeDouble(pageHeight);
    }
}

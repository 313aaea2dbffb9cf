/*
 * Pairs a paper type with optional custom page info and sends both through a Parcel. The type
 * travels as its enum name and the page info as a nested Parcelable.
 */
package cn.renrador.pen.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.matrix.MatrixPaperType;

/**
 * 点阵笔翻页逻辑：纸张类型，CUSTOM 时带自定义页信息
 */
public class MatrixPenPageLogic implements Parcelable {
    private MatrixPaperType paperType;
    /**
     * Only the Parcel constructor sets this field. An object built from a paper type alone holds
     * null here, and null is written and read back as the nested Parcelable.
     */
    private DMpenPagesInfo pagesInfo;

    public MatrixPenPageLogic(MatrixPaperType paperType) {
        this.paperType = paperType;
    }

    protected MatrixPenPageLogic(Parcel in) {
        // valueOf throws if the string names no constant, so the name written must match a
        // constant on the reading side.
        paperType = MatrixPaperType.valueOf(in.readString());
        pagesInfo = in.readParcelable(DMpenPagesInfo.class.getClassLoader());
    }

    public static final Creator<MatrixPenPageLogic> CREATOR = new Creator<MatrixPenPageLogic>() {
        @Override
        public MatrixPenPageLogic createFromParcel(Parcel in) {
            return new MatrixPenPageLogic(in);
        }

        @Override
        public MatrixPenPageLogic[] newArray(int size) {
            return new MatrixPenPageLogic[size];
        }
    };

    public MatrixPaperType getPaperType() {
        return paperType;
    }

    public DMpenPagesInfo getPagesInfo() {
        return pagesInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paperType.name());
        dest.writeParcelable(pagesInfo, flags);
    }
}

package cn.renrador.pen.utils;

import android.util.Pair;

import cn.renrador.pen.model.dmpen.DMPenPagePointData;
import cn.renrador.pen.model.dmpen.DMpenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.dmpen.DMpenPaper;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.MatrixDecodeType;

/**
 * Dot-matrix pen math: unit conversion and paging. Compile-level for now: points pass through
 * unchanged on page 0 of a custom paper; a later issue gives it the paper sizes and the paging.
 */
public class DotMatrixPenCalcUtil {
    private static DotMatrixPenCalcUtil instance;

    public static synchronized DotMatrixPenCalcUtil getInstance() {
        if (instance == null) {
            instance = new DotMatrixPenCalcUtil();
        }
        return instance;
    }

    public Pair<Double, Double> convertPointUnits(double x, double y, MatrixDecodeType decodeType, DMpenValueUnits from, DMpenValueUnits to) {
        return new Pair<>(x, y);
    }

    public DMPenPagePointData parseMatrixCustomPage(double x, double y, DMpenPagesInfo pagesInfo) {
        return new DMPenPagePointData(x, y, 0, DMpenPaper.CUSTOM);
    }

    public DMPenPagePointData parseMatrixPage(double x, double y, DMpenPageLogic pageLogic, MatrixDecodeType decodeType) {
        return new DMPenPagePointData(x, y, 0, DMpenPaper.CUSTOM);
    }

    public void setParseRbtA5(boolean parseRbtA5) {
    }
}

package cn.renrador.pen.utils;

import android.util.Pair;

import cn.renrador.pen.model.dmpen.DMPenPagePointData;
import cn.renrador.pen.model.dmpen.DMpenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.dmpen.DMpenPaper;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.MatrixDecodeType;

import java.util.Arrays;
import java.util.List;

/**
 * Dot-matrix pen math. MATRIX units are code cells (a raw coordinate / 128); PHYSICS units are
 * 0.01 mm, the unit of the other pens. A cell is 1.5 mm for TypeA codes (also when the decode
 * type is not known) and 1.2 mm for TypeB.
 * <p>
 * Pages lie in a grid of 100 pages a row, counted from 0 row by row, each page as large as its
 * paper (portrait). With DMpenPageLogic.PRESET the code space is cut along y into bands of 65536
 * cells printed with A4, A5, B5 and A3 in turn, each band with its own grid; points beyond the
 * last band are CUSTOM points on page 0 and keep their coordinates. Another logic reads the whole
 * space as one paper.
 */
public class DotMatrixPenCalcUtil {
    private static final double CELL_TYPE_A = 150;
    private static final double CELL_TYPE_B = 120;
    private static final int PAGES_PER_ROW = 100;
    private static final double BAND_HEIGHT = 65536;
    private static final List<DMpenPaper> PRESET_PAPERS = Arrays.asList(DMpenPaper.A4, DMpenPaper.A5, DMpenPaper.B5, DMpenPaper.A3);
    private static DotMatrixPenCalcUtil instance;
    private boolean parseRbtA5 = false;

    public static synchronized DotMatrixPenCalcUtil getInstance() {
        if (instance == null) {
            instance = new DotMatrixPenCalcUtil();
        }
        return instance;
    }

    /**
     * Width and height of a paper, portrait, in PHYSICS units. RBT_A5 is A5; other papers give null.
     */
    private static double[] getPaperSize(DMpenPaper paper) {
        switch (paper) {
            case A3:
                return new double[]{29700, 42000};
            case A4:
                return new double[]{21000, 29700};
            case A5:
            case RBT_A5:
                return new double[]{14800, 21000};
            case B5:
                return new double[]{17600, 25000};
            default:
                return null;
        }
    }

    public Pair<Double, Double> convertPointUnits(double x, double y, MatrixDecodeType decodeType, DMpenValueUnits from, DMpenValueUnits to) {
        if (from == to) {
            return new Pair<>(x, y);
        }
        double cell = decodeType == MatrixDecodeType.TypeB ? CELL_TYPE_B : CELL_TYPE_A;
        if (to == DMpenValueUnits.PHYSICS) {
            return new Pair<>(x * cell, y * cell);
        }
        return new Pair<>(x / cell, y / cell);
    }

    /**
     * The page of a point (MATRIX units) in the grid of pagesInfo, which starts at its origin.
     * The paper is CUSTOM.
     */
    public DMPenPagePointData parseMatrixCustomPage(double x, double y, DMpenPagesInfo pagesInfo) {
        return inGrid(x - pagesInfo.getOriginX(), y - pagesInfo.getOriginY(),
                pagesInfo.getPageWidth(), pagesInfo.getPageHeight(), DMpenPaper.CUSTOM);
    }

    /**
     * The page of a point (MATRIX units) by the page logic, with the point in page coordinates.
     * The PRESET A5 band reads as RBT_A5 pages while setParseRbtA5(true).
     */
    public DMPenPagePointData parseMatrixPage(double x, double y, DMpenPageLogic pageLogic, MatrixDecodeType decodeType) {
        DMpenPaper paper;
        double top = 0;
        switch (pageLogic) {
            case A3:
                paper = DMpenPaper.A3;
                break;
            case A4:
                paper = DMpenPaper.A4;
                break;
            case A5:
                paper = DMpenPaper.A5;
                break;
            case B5:
                paper = DMpenPaper.B5;
                break;
            case PRESET:
                int band = (int) Math.floor(y / BAND_HEIGHT);
                if (band < 0 || band >= PRESET_PAPERS.size()) {
                    return new DMPenPagePointData(x, y, 0, DMpenPaper.CUSTOM);
                }
                paper = PRESET_PAPERS.get(band);
                if (paper == DMpenPaper.A5 && parseRbtA5) {
                    paper = DMpenPaper.RBT_A5;
                }
                top = band * BAND_HEIGHT;
                break;
            default:
                return new DMPenPagePointData(x, y, 0, DMpenPaper.CUSTOM);
        }
        double[] size = getPaperSize(paper);
        Pair<Double, Double> cells = convertPointUnits(size[0], size[1], decodeType, DMpenValueUnits.PHYSICS, DMpenValueUnits.MATRIX);
        return inGrid(x, y - top, cells.first, cells.second, paper);
    }

    /**
     * The inverse of parseMatrixPage with PRESET logic: where a point of a page of a preset paper
     * (PHYSICS units in the page) lies in the code space (MATRIX units). Pens use it to write.
     */
    public Pair<Double, Double> toPresetPoint(double x, double y, long page, DMpenPaper paper, MatrixDecodeType decodeType) {
        int band = PRESET_PAPERS.indexOf(paper == DMpenPaper.RBT_A5 ? DMpenPaper.A5 : paper);
        double[] size = getPaperSize(paper);
        Pair<Double, Double> cells = convertPointUnits(size[0] * (page % PAGES_PER_ROW) + x, size[1] * (page / PAGES_PER_ROW) + y,
                decodeType, DMpenValueUnits.PHYSICS, DMpenValueUnits.MATRIX);
        return new Pair<>(cells.first, band * BAND_HEIGHT + cells.second);
    }

    public void setParseRbtA5(boolean parseRbtA5) {
        this.parseRbtA5 = parseRbtA5;
    }

    private DMPenPagePointData inGrid(double x, double y, double width, double height, DMpenPaper paper) {
        double column = Math.floor(x / width);
        double row = Math.floor(y / height);
        return new DMPenPagePointData(x - column * width, y - row * height, (long) (row * PAGES_PER_ROW + column), paper);
    }
}

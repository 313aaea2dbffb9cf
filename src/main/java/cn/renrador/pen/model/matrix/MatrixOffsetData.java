/*
 * Pairs a paper type with an integer x/y shift. All three values are fixed in the constructor,
 * since there are no setters.
 */
package cn.renrador.pen.model.matrix;

/**
 * 点偏移：按纸张类型加到相机笔的点上
 */
public class MatrixOffsetData {
    private MatrixPaperType type;
    private int x;
    private int y;

    public MatrixOffsetData(MatrixPaperType type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public MatrixPaperType getType() {
        return type;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}

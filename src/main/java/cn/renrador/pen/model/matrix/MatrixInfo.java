package cn.renrador.pen.model.matrix;

/**
 * Paper type, page and position read from a camera position; libRobotPoint_lib builds it in
 * GetMatrixInfo with a native paper code, which TransformDataUtil maps to MatrixPaperType.
 */
public class MatrixInfo {
    private int paperType;
    private long page;
    private PositionInfo positionInfo;

    public MatrixInfo(int paperType, long page, PositionInfo positionInfo) {
        this.paperType = paperType;
        this.page = page;
        this.positionInfo = positionInfo;
    }

    public int getPaperType() {
        return paperType;
    }

    public void setPaperType(int paperType) {
        this.paperType = paperType;
    }

    public long getPage() {
        return page;
    }

    public PositionInfo getPositionInfo() {
        return positionInfo;
    }
}

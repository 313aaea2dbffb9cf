package cn.renrador.pen.model.matrix;

/**
 * Where a camera pen's two cameras see the page, and the offset applied on top.
 * libRobotPoint_lib builds it in GetMatrixInfo.
 */
public class PositionInfo {
    private OriginalPosition leftPos;
    private OriginalPosition rightPos;
    private OffsetInfo offsetInfo;

    public PositionInfo(OriginalPosition leftPos, OriginalPosition rightPos, OffsetInfo offsetInfo) {
        this.leftPos = leftPos;
        this.rightPos = rightPos;
        this.offsetInfo = offsetInfo;
    }

    public OriginalPosition getLeftPos() {
        return leftPos;
    }

    public OriginalPosition getRightPos() {
        return rightPos;
    }

    public OffsetInfo getOffsetInfo() {
        return offsetInfo;
    }
}

/*
 * A mutable bean for the summary of stored offline data, filled through setters. It has no logic,
 * and every field is 0 until set.
 */
package cn.renrador.pen.model.matrix;

/**
 * 脱机数据信息：块数目/数据长度/第一块块号/数据导出状态
 */
public class MatrixOfflineInfo {
    private int blockCount;
    private int dataLen;
    /**
     * A block number, as opposed to blockCount, which is a count of blocks.
     */
    private int firstBlockNum;
    private int dataUse;

    public int getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public int getFirstBlockNum() {
        return firstBlockNum;
    }

    public void setFirstBlockNum(int firstBlockNum) {
        this.firstBlockNum = firstBlockNum;
    }

    public int getDataUse() {
        return dataUse;
    }

    public void setDataUse(int dataUse) {
        this.dataUse = dataUse;
    }
}

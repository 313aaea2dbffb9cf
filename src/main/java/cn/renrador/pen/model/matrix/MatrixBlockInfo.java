/*
 * A mutable holder for one offline data block's header values plus a running checksum. Setters
 * fill it in, and toString prints every field for logging.
 */
package cn.renrador.pen.model.matrix;

import java.util.Date;

/**
 * 脱机数据块信息：块号/记录长度/块长度/校验和/日期
 */
public class MatrixBlockInfo {
    /**
     * All int fields start at 0 and date starts as null until their setters are called.
     */
    private int blockNum;
    /** Length of one record in the block. */
    private int dataLen;
    private int blockLen;
    private int checksum;
    /** Sum of the received data, compared with checksum when the block ends. */
    private int currChecksum;
    /**
     * The Date is stored and returned by reference, so a caller that changes it also changes this
     * object's date.
     */
    private Date date;

    public int getBlockNum() {
        return blockNum;
    }

    public void setBlockNum(int blockNum) {
        this.blockNum = blockNum;
    }

    public int getDataLen() {
        return dataLen;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public int getBlockLen() {
        return blockLen;
    }

    public void setBlockLen(int blockLen) {
        this.blockLen = blockLen;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public int getCurrChecksum() {
        return currChecksum;
    }

    public void setCurrChecksum(int currChecksum) {
        this.currChecksum = currChecksum;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // The date is printed with Date.toString(), or as the text null when it is unset.
        return "MatrixBlockInfo{blockNum=" + blockNum + ", dataLen=" + dataLen + ", blockLen=" + blockLen
                + ", checksum=" + checksum + ", currChecksum=" + currChecksum + ", date=" + date + "}";
    }
}

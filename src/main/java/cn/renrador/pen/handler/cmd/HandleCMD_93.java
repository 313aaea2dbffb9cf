/*
 * Decodes dot-matrix board offline info frames (0x93) into a MatrixOfflineInfo and hands it to
 * reportMatrixOfflineInfo. Other command bytes are forwarded down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.model.matrix.MatrixOfflineInfo;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.BytesHelper;

/**
 * 0x93 点阵板离线信息
 */

public class HandleCMD_93 extends RobotHandler<byte[]> {

    public HandleCMD_93(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    /**
     * 数据格式：块数目/数据长度/第一块块号/数据导出状态
     */
    private void handleMatrixOfflineInfo(byte[] data) {
        if (servicePresenter == null) {
            return;
        }
        if (data.length <= 2) {
            return;
        }
        // The length byte must announce at least 9 payload bytes, and the array must reach index
        // 15, the last byte read.
        if (data[2] < 9) {
            return;
        }
        if (data.length <= 15) {
            return;
        }
        MatrixOfflineInfo info = new MatrixOfflineInfo();
        // Each four-byte field passes its highest index first. Block count comes from indices 3-6,
        // data length from 7-10 and first block number from 11-14. Index 15 is a single-byte
        // export state.
        info.setBlockCount(BytesHelper.bytesToInteger(data[6], data[5], data[4], data[3]));
        info.setDataLen(BytesHelper.bytesToInteger(data[10], data[9], data[8], data[7]));
        info.setFirstBlockNum(BytesHelper.bytesToInteger(data[14], data[13], data[12], data[11]));
        info.setDataUse(BytesHelper.bytesToInteger(data[15]));

        servicePresenter.reportMatrixOfflineInfo(info);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x93) {
            handleMatrixOfflineInfo(data);
        } else {
            nextHandler.handle(data);
        }
    }

}

/*
 * Reports the end of an offline data sync (0xB9) with the four-byte block number from indices 3-6,
 * highest index first. Other frames go to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.BytesHelper;

public class HandleCMD_B9 extends RobotHandler<byte[]> {

    public HandleCMD_B9(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    private void handleMatrixOfflineEnd(byte[] data) {
        if (servicePresenter == null) {
            return;
        }
        if (data.length <= 2) {
            return;
        }
        // Needs a positive length byte and at least seven bytes. Any other frame is consumed
        // without a report.
        if (data[2] > 0 && data.length > 6) {
            int blockNum = BytesHelper.bytesToInteger(data[6], data[5], data[4], data[3]);
            servicePresenter.reportMatrixDataSyncFinished(blockNum);
        }
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0xB9) {
            handleMatrixOfflineEnd(data);
        } else {
            nextHandler.handle(data);
        }
    }

}

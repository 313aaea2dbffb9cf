/*
 * Handles 0xA5, the end of an offline note sync: it updates the count of notes on the device, then
 * reports the sync finished; other packets go to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.BytesHelper;

/**
 * 0xA5 离线笔记结束
 */
public class HandleCMD_A5 extends RobotHandler<byte[]> {

    public HandleCMD_A5(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0xA5) {
            // The notes left come from indexes 3 and 4, low byte first.
            if (data.length > 4) {
                // The count is updated first and then the finish is reported; a packet under five
                // bytes does neither.
                servicePresenter.updateDeviceOfflineNote(BytesHelper.bytesToInteger(data[4], data[3]));
                servicePresenter.reportOffLineNoteSyncFinished();
            }
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

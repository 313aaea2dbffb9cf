/*
 * Turns an offline data delete reply (0xBA) into a boolean result. Other frames go to the next
 * handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

public class HandleCMD_BA extends RobotHandler<byte[]> {

    public HandleCMD_BA(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    private void handleMatrixOfflineDel(byte[] data) {
        if (servicePresenter == null) {
            return;
        }
        if (data.length <= 2) {
            return;
        }
        if (data[2] > 0 && data.length > 3){
            // Only a status byte of 0x00 counts as success, so any other value, including 0x01,
            // reports false. Frames with a non-positive length byte or no index 3 are consumed
            // silently.
            boolean res = (data[3] == 0x00);
            servicePresenter.reportMatrixDataDelFinished(res);
        }
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0xBA) {
            handleMatrixOfflineDel(data);
        } else {
            nextHandler.handle(data);
        }
    }

}

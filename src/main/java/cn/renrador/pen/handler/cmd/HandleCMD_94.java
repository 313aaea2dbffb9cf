/*
 * Reports camera coordinates from 0x94 frames and forwards any other frame to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 0x94  相机坐标
 */

public class HandleCMD_94 extends RobotHandler<byte[]> {

    public HandleCMD_94(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x94) {
            if (data.length <= 6)
                return;
            byte len = data[2];
            if (len < 4)
                return;
            // A fifth payload byte at index 7 is used only when the length byte exceeds 4 and the
            // array holds it; otherwise 0 is passed. Arguments are not in wire order: index 5,
            // then extra, then 3, 4 and 6.
            byte extra = (len > 4 && data.length > 7) ? data[7] : (byte) 0;
            servicePresenter.reportMatrixCameraInfo(data[5], extra, data[3], data[4], data[6]);
        } else {
            nextHandler.handle(data);
        }
    }
}

/*
 * Turns 0x88 packets into camera matrix info through the shared TransformDataUtil instance and
 * reports it; packets with another command byte move down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.TransformDataUtil;

/**
 * 0x88 相机坐标 of the camera pens
 */
public class HandleCMD_88 extends RobotHandler<byte[]> {

    public HandleCMD_88(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x88) {
            // TransformDataUtil reads 14 bytes from index 3.
            if (data.length >= 17) {
                // The length 17 is the 3 header bytes plus the 14 read, so a shorter 0x88 packet
                // is dropped without being passed on.
                servicePresenter.reportCameraMatrix(TransformDataUtil.getInstance().getMatrixInfo(data, 3, 0));
            }
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

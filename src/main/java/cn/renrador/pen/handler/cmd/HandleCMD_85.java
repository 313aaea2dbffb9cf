/*
 * Takes packets whose command byte, at index 1, is 0x85 and passes their state byte to the
 * presenter; any other packet goes on down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 0x85 设备状态
 */
public class HandleCMD_85 extends RobotHandler<byte[]> {

    public HandleCMD_85(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x85) {
            // The state byte is at index 3.
            if (data.length > 3) {
                // A 0x85 packet of three bytes or fewer is ignored here and is not passed on.
                servicePresenter.updateDeviceState(data[3]);
            }
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

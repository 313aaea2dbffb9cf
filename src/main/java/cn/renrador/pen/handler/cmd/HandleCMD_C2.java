/*
 * Passes the result byte of a 0xC2 packet, the answer to a clean-device-data request, to the
 * presenter; any other command byte is handed on.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 0xC2 清除设备数据的结果 (0..3)
 */
public class HandleCMD_C2 extends RobotHandler<byte[]> {

    public HandleCMD_C2(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0xC2) {
            // The result byte is at index 3.
            if (data.length > 3) {
                // The byte is signed, so a value over 127 would arrive negative; the listed
                // results 0 to 3 are unaffected.
                servicePresenter.cleanDeviceDataWithTypeCallback(data[3]);
            }
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

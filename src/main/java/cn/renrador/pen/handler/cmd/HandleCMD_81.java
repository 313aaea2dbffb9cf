package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

import java.util.Arrays;

/**
 * 0x81 笔坐标: 5-byte records
 */
public class HandleCMD_81 extends RobotHandler<byte[]> {

    public HandleCMD_81(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x81) {
            // The payload is len bytes from index 3. A shorter packet is dropped.
            int len = data[2] & 0xff;
            if (data.length < len + 3) {
                return;
            }
            servicePresenter.reportPenPositionNew(Arrays.copyOfRange(data, 3, len + 3));
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

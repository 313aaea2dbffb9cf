package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

import java.util.Arrays;

/**
 * 0x82 点阵笔坐标: 15-byte OID4 records, without a time stamp
 */
public class HandleCMD_82 extends RobotHandler<byte[]> {

    public HandleCMD_82(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x82) {
            // The payload is len bytes from index 3. A shorter packet is dropped.
            int len = data[2] & 0xff;
            if (data.length < len + 3) {
                return;
            }
            servicePresenter.reportOid4Position(Arrays.copyOfRange(data, 3, len + 3), null);
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

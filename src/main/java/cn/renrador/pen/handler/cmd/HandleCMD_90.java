/*
 * Parses hardware-offset frames (second byte 0x90) into a HardwareOffset built from the payload
 * starting at index 3 and reports it. Other frames go to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.model.matrix.HardwareOffset;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 上报硬件偏移
 */
public class HandleCMD_90 extends RobotHandler<byte[]> {

    public HandleCMD_90(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    private void handleHardwareOffset(byte[] data) {
        if (data.length > 3) {
            // data[2] is the declared length, and the frame must hold at least that many bytes
            // plus two. Only an exact 14-byte frame is reported, so a length byte of 12 passes (14
            // >= 14) but 13 does not.
            byte len = data[2];
            if (data.length >= len + 2) {
                if (data.length == 14){
                    servicePresenter.reportOffsetData(new HardwareOffset(data, 3));
                }
            }
        }
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x90) {
            handleHardwareOffset(data);
        } else {
            nextHandler.handle(data);
        }
    }

}

/*
 * Copies the len-byte payload of 0x8A packets and reports it as read-pen positions; other packets
 * are handed to the next handler, if any.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

import java.util.Arrays;

/**
 * 0x8A 点读笔坐标: 11-byte records
 */
public class HandleCMD_8A extends RobotHandler<byte[]> {

    public HandleCMD_8A(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x8A) {
            // The payload is len bytes from index 3. A shorter packet is dropped.
            int len = data[2] & 0xff;
            // The mask reads the length as unsigned, so 0xFF means 255, not -1. With len 22, which
            // is two 11-byte records, the packet needs at least 25 bytes.
            if (data.length < len + 3) {
                return;
            }
            servicePresenter.reportD7ReadPosition(Arrays.copyOfRange(data, 3, len + 3));
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

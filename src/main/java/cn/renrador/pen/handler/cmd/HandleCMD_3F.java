/*
 * Handles frames whose second byte is 0x3F by turning the value at index 4 into a key event
 * report. Any other frame is passed to the next handler, if one is set.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 频率
 */

public class HandleCMD_3F extends RobotHandler<byte[]> {

    public HandleCMD_3F(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    /**
     * Maps data[4] values 0x00, 0x01 and 0x02 to key events 110, 111 and 112. Other values, and
     * frames of five bytes or fewer, report nothing.
     */
    public void frequency(byte[] data) {
        if (data.length > 4) {
            if (data[4] == (byte) 0x00) {
                servicePresenter.reportKeyEvent(110);
            } else if (data[4] == (byte) 0x01) {
                servicePresenter.reportKeyEvent(111);
            } else if (data[4] == (byte) 0x02) {
                servicePresenter.reportKeyEvent(112);
            }
        }
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x3F) {
            frequency(data);
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

/*
 * Reads the page number and category from 0x87 packets and reports them to the presenter; packets
 * with any other command byte go to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.BytesHelper;

/**
 * 0x87 页码
 */
public class HandleCMD_87 extends RobotHandler<byte[]> {

    public HandleCMD_87(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x87) {
            // Page from indexes 3 to 6 (unsigned), category at index 7.
            if (data.length > 7) {
                // Index 3 is taken as the low byte, as in the other multi-byte reads. The mask
                // reads the int as unsigned, so a value of -1 becomes 4294967295.
                long page = BytesHelper.bytesToInteger(data[6], data[5], data[4], data[3]) & 0xffffffffL;
                servicePresenter.reportPageNumberAndOther(page, data[7] & 0xff);
            }
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

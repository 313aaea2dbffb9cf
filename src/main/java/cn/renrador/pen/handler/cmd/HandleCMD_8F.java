/*
 * Reports storage memory size from 0x8F frames by combining indices 4 and 3, higher index first,
 * into one value for memorySizeCallBack. Other frames go to the next handler, if present.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.BytesHelper;

/**
 * 上报存储内存大小
 */

public class HandleCMD_8F extends RobotHandler<byte[]> {

    public HandleCMD_8F(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x8F) {
            // Index 4 is read, so at least five bytes are needed. Shorter 0x8F frames are consumed
            // silently and not forwarded.
            if (data.length > 4) {
                servicePresenter.memorySizeCallBack(BytesHelper.bytesToInteger(data[4], data[3]));
            }
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

/*
 * Reports the sleep time carried by 0x8C packets to the presenter; every other command byte is
 * passed on down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.BytesHelper;

/**
 * 0x8C 休眠时间
 */
public class HandleCMD_8C extends RobotHandler<byte[]> {

    public HandleCMD_8C(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x8C) {
            // The time comes from indexes 3 and 4, low byte first.
            if (data.length > 4) {
                // This needs at least five bytes; a shorter 0x8C packet is dropped without
                // reaching the next handler.
                servicePresenter.seelpTimeCallBack(BytesHelper.bytesToInteger(data[4], data[3]));
            }
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

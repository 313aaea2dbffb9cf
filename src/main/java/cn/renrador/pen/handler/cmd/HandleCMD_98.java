/*
 * Reports effective and invalid point counts from 0x98 frames. Other frames go to the next
 * handler, if set.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 上报无效点
 */
public class HandleCMD_98 extends RobotHandler<byte[]> {

    public HandleCMD_98(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data){
        if(data[1] == (byte)0x98) {
            if (data.length <= 6 || data[2] < 4)
                return;
            // Both counts are 16-bit little-endian, and each byte is masked to stay unsigned. For
            // example, bytes 0x10 and 0x01 give 0x10 | 0x100 = 272.
            int effCount = (data[3] & 0xff) | ((data[4] & 0xff) << 8);
            int invCount = (data[5] & 0xff) | ((data[6] & 0xff) << 8);
            servicePresenter.reportInvalidPointCount(effCount, invCount);
        }else{
            if(nextHandler != null){
                nextHandler.handle(data);
            }
        }
    }
}

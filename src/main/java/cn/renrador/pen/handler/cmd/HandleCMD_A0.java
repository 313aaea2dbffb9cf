package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 0xA0 离线笔记头, the answer to 0xA0; its layout depends on the device family
 */
public class HandleCMD_A0 extends RobotHandler<byte[]> {

    public HandleCMD_A0(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0xA0) {
            // The presenter takes the whole packet.
            servicePresenter.handleOfflineNoteHeadInfo(data);
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

/*
 * Handles two command bytes in one link: 0xC0 answers a request to open data reporting and 0xC1
 * answers one to close it, each giving its result byte to the matching presenter callback.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 0xC0 / 0xC1 打开 / 关闭数据上报的结果
 */
public class HandleCMD_C0 extends RobotHandler<byte[]> {

    public HandleCMD_C0(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0xC0 || data[1] == (byte) 0xC1) {
            // The result byte is at index 3.
            if (data.length <= 3) {
                // A packet too short for the result byte is dropped for both commands and is not
                // passed on.
                return;
            }
            if (data[1] == (byte) 0xC0) {
                servicePresenter.opneReportedDataCallback(data[3]);
            } else {
                servicePresenter.closeReportedDataCallback(data[3]);
            }
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

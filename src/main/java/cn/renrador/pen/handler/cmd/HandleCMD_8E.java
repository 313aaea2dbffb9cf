/*
 * Reads a device-parameter frame (second byte 0x8E) into the connected device record and reports
 * width and height from the same bytes. For three device types it then sends command 0x90, the
 * command byte that HandleCMD_90 parses. Frames with other command bytes go to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.BytesHelper;

/**
 * 上报设备参数
 */
public class HandleCMD_8E extends RobotHandler<byte[]> {

    public HandleCMD_8E(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    public void handleDeviceState(byte[] data) {
        // At least 11 bytes are needed because index 10 is the last byte read. Shorter frames are
        // dropped before the device is touched.
        if (data.length <= 10) {
            return;
        }
        servicePresenter.getConnectedDevice().setOfflineRatio(BytesHelper.bytesToInteger(data[3]));
        servicePresenter.getConnectedDevice().setOriginalY(BytesHelper.bytesToInteger(data[5], data[4]));
        servicePresenter.getConnectedDevice().setOriginalX(BytesHelper.bytesToInteger(data[7], data[6]));
        servicePresenter.getConnectedDevice().setLpi(BytesHelper.bytesToInteger(data[9], data[8]));
        servicePresenter.getConnectedDevice().setPageDigit(BytesHelper.bytesToInteger(data[10]));

        //TODO 是否需要去除
        servicePresenter.reportWidthAndHeight(BytesHelper.bytesToInteger(data[7], data[6]), BytesHelper.bytesToInteger(data[5], data[4]));

        // Only X10_B, T8X and T8Pro devices get the follow-up 0x90 command.
        if ((servicePresenter.getConnectedDevice().getDeviceVersion() == DeviceType.X10_B.getValue())
                || (servicePresenter.getConnectedDevice().getDeviceVersion() == DeviceType.T8X.getValue())
                || (servicePresenter.getConnectedDevice().getDeviceVersion() == DeviceType.T8Pro.getValue())) {
            servicePresenter.execCommand((byte)0x90);
        }
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x8E) {
            handleDeviceState(data);
        } else
            nextHandler.handle(data);
    }

}

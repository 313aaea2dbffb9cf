package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.BytesHelper;

import java.util.Arrays;

/**
 * 0x84 设备信息, the answer to the request sent once notifications are on
 */
public class HandleCMD_84 extends RobotHandler<byte[]> {

    public HandleCMD_84(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    /**
     * 数据格式：type/bleVer(2)/mcuVer(2)/hwVer(2)/battery/noteCount(2)/state, from index 3 to 13
     */
    private void handleDeviceInfo(byte[] data) {
        if (data.length < 14) {
            return;
        }
        servicePresenter.updateDeviceType(BytesHelper.bytesToInteger(data[3]));
        // bleVer then mcuVer, main version first in each.
        servicePresenter.updateConnectedDeviceFirmwareVersion(Arrays.copyOfRange(data, 4, 8));
        servicePresenter.updateConnectedDeviceHardwareVersion(Arrays.copyOfRange(data, 8, 10));
        servicePresenter.updateDeviceBattery(data[10]);
        servicePresenter.updateDeviceOfflineNote(BytesHelper.bytesToInteger(data[12], data[11]));
        servicePresenter.updateDeviceState(data[13]);
        // Type 0 makes the presenter drop the connection, so the link is ready only with a device.
        RobotDevice device = servicePresenter.getConnectedDevice();
        if (device != null) {
            servicePresenter.reportState(6, device.getAddress());
        }
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0x84) {
            handleDeviceInfo(data);
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

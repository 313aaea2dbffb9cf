package cn.renrador.pen.model;

import cn.renrador.model.symbol.DeviceType;

/**
 * Firmware upgrade families.
 */
public class RobotDeviceType {

    /**
     * @return 0: the upgrade header holds the data length only; 3: it holds the firmware
     * versions and the data length (matrix pens)
     */
    public static int getUpgradeType(int deviceVersion) {
        if (DeviceType.isMatrixPen(deviceVersion)) {
            return 3;
        }
        return 0;
    }
}

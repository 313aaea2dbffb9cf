package cn.renrador.pen.scan;

import android.bluetooth.BluetoothDevice;

import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.pen.model.DeviceDescriptor;

import java.util.List;

/**
 * Receives what RobotScannerCompat finds. Every method has an empty default, so a subclass
 * overrides only what it needs.
 */
public abstract class RobotScanCallback {

    /** A pen was found: its Bluetooth device, its type and whether it is a safe (paired) pen. */
    public void onResult(BluetoothDevice device, int deviceType, boolean isSafe) {
    }

    /** The scan could not start or stopped with an error. */
    public void onFailed(int errorCode) {
    }

    /** A pen was found, described as a DeviceEntity. */
    public void onScanDevice(DeviceEntity deviceEntity) {
    }

    /** The paired devices the scanner compares results with; null when there are none. */
    public List<DeviceDescriptor> getPairedDeviceList() {
        return null;
    }
}

/*
 * Routes USB intents to the presenter as one link of a handler chain. An intent with a device
 * extra and either the attach action or a granted permission connects that device, a detach action
 * disconnects, and any other intent goes to the next handler if one is set.
 */
package cn.renrador.pen.handler.action;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * Handles USB intents: a pen attached, or permission granted for it, connects it; a pen
 * detached disconnects it.
 */
public class USBActionHandler extends RobotHandler<Intent> {

    public USBActionHandler(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    @Override
    public void handle(Intent data) {
        String action = data.getAction();
        // The device is read before the action is tested, so a permission intent without this
        // extra falls through to the detach test and then down the chain.
        UsbDevice device = data.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device != null && (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
                || data.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))) {
            servicePresenter.connectUsbDevice(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            servicePresenter.disconnectDevice(true);
        } else if (nextHandler != null) {
            nextHandler.handle(data);
        }
    }
}

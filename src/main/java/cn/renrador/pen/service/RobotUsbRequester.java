package cn.renrador.pen.service;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.renrador.pen.utils.BytesHelper;

import java.util.Arrays;

/**
 * Talks to a pen over USB: bulk packets in the BLE packet format [0xAA, cmd, len, payload...].
 * run() reads the IN endpoint and hands each packet to the presenter as if it came over BLE.
 */
public class RobotUsbRequester extends Thread {
    private static final int TIMEOUT = 1000;
    // Firmware bytes per packet, as in the BLE upgrade.
    private static final int FIRMWARE_PACKET = 16;

    private final UsbDevice usbDevice;
    private final UsbManager usbManager;
    private final RobotServiceContract.ServicePresenter servicePresenter;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private volatile boolean running = true;

    public RobotUsbRequester(UsbDevice usbDevice, UsbManager usbManager, RobotServiceContract.ServicePresenter servicePresenter) {
        this.usbDevice = usbDevice;
        this.usbManager = usbManager;
        this.servicePresenter = servicePresenter;
    }

    @Override
    public void run() {
        if (!open()) {
            close();
            servicePresenter.reportError("USB open failed");
            return;
        }
        byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
        while (running && !isInterrupted()) {
            int len = connection.bulkTransfer(inEndpoint, buffer, buffer.length, TIMEOUT);
            if (len > 0) {
                servicePresenter.injectBleData(Arrays.copyOf(buffer, len));
            }
        }
        close();
    }

    /**
     * Writes [0xAA, cmd, len, extra...] to the OUT endpoint; extra may be null.
     */
    public boolean sendUSBMessage(byte cmd, byte[] extra) {
        if (connection == null || outEndpoint == null) {
            return false;
        }
        int len = extra == null ? 0 : extra.length;
        byte[] packet = new byte[3 + len];
        packet[0] = (byte) 0xAA;
        packet[1] = cmd;
        packet[2] = (byte) len;
        if (len > 0) {
            System.arraycopy(extra, 0, packet, 3, len);
        }
        return connection.bulkTransfer(outEndpoint, packet, packet.length, TIMEOUT) == packet.length;
    }

    /**
     * Sends the firmware as the BLE upgrade does: 0xB1 with version (4 bytes) and length (4 bytes,
     * little-endian), numbered 0xB2 packets of 16 bytes, then 0xB3 with the byte sum.
     */
    public void upgradeMcuFirmware(byte[] data, byte[] versionBytes) {
        byte[] head = new byte[8];
        System.arraycopy(versionBytes, 0, head, 0, 4);
        System.arraycopy(BytesHelper.integerTobytes(data.length), 0, head, 4, 4);
        sendUSBMessage((byte) 0xB1, head);
        int checksum = 0;
        byte number = 0;
        for (int pos = 0; pos < data.length; pos += FIRMWARE_PACKET) {
            int size = Math.min(FIRMWARE_PACKET, data.length - pos);
            byte[] packet = new byte[size + 1];
            packet[0] = number++;
            System.arraycopy(data, pos, packet, 1, size);
            for (int i = 1; i <= size; i++) {
                checksum += packet[i] & 0xff;
            }
            sendUSBMessage((byte) 0xB2, packet);
        }
        sendUSBMessage((byte) 0xB3, BytesHelper.integerTobytes(checksum));
    }

    /**
     * Ends the read loop; run() then closes the connection.
     */
    public void quit() {
        running = false;
    }

    private boolean open() {
        connection = usbManager.openDevice(usbDevice);
        if (connection == null || usbDevice.getInterfaceCount() == 0) {
            return false;
        }
        usbInterface = usbDevice.getInterface(0);
        connection.claimInterface(usbInterface, true);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            } else {
                outEndpoint = endpoint;
            }
        }
        return inEndpoint != null && outEndpoint != null;
    }

    private void close() {
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
            connection = null;
        }
    }
}

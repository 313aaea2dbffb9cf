package cn.renrador.pen.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import cn.renrador.pen.handler.RobotHandlerManager;
import cn.renrador.pen.handler.cmd.HandleCMD_3F;
import cn.renrador.pen.handler.cmd.HandleCMD_81;
import cn.renrador.pen.handler.cmd.HandleCMD_82;
import cn.renrador.pen.handler.cmd.HandleCMD_84;
import cn.renrador.pen.handler.cmd.HandleCMD_85;
import cn.renrador.pen.handler.cmd.HandleCMD_87;
import cn.renrador.pen.handler.cmd.HandleCMD_88;
import cn.renrador.pen.handler.cmd.HandleCMD_8A;
import cn.renrador.pen.handler.cmd.HandleCMD_8C;
import cn.renrador.pen.handler.cmd.HandleCMD_8E;
import cn.renrador.pen.handler.cmd.HandleCMD_8F;
import cn.renrador.pen.handler.cmd.HandleCMD_90;
import cn.renrador.pen.handler.cmd.HandleCMD_93;
import cn.renrador.pen.handler.cmd.HandleCMD_94;
import cn.renrador.pen.handler.cmd.HandleCMD_98;
import cn.renrador.pen.handler.cmd.HandleCMD_A0;
import cn.renrador.pen.handler.cmd.HandleCMD_A4;
import cn.renrador.pen.handler.cmd.HandleCMD_A5;
import cn.renrador.pen.handler.cmd.HandleCMD_B7;
import cn.renrador.pen.handler.cmd.HandleCMD_B8;
import cn.renrador.pen.handler.cmd.HandleCMD_B9;
import cn.renrador.pen.handler.cmd.HandleCMD_BA;
import cn.renrador.pen.handler.cmd.HandleCMD_C0;
import cn.renrador.pen.handler.cmd.HandleCMD_C2;
import cn.renrador.pen.handler.cmd.HandleCMD_C5;
import cn.renrador.pen.handler.cmd.HandleCMD_C6;
import cn.renrador.pen.handler.cmd.HandleCMD_Result;
import cn.renrador.pen.model.RobotDevice;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * BLE link to the pen: connects, discovers the pen service, enables its notifications, writes
 * commands one at a time and hands every notification to the command handlers.
 * <p>
 * Wire protocol, both ways: one packet per write or notification, [0xAA, cmd, len, payload(len)];
 * multi-byte values little-endian.
 * App to pen: 0x84 get device info, 0x89 camera page, 0x8C sleep time ([1,lo,hi] set, [0] get),
 * 0x8D heartbeat, 0x8F memory, 0x90 hardware offset, 0x93 matrix info, 0x94 camera info,
 * 0xA0 start note sync, 0xA2 request data in state 10, 0xA3 ready for note data, 0xA6 stop note
 * sync, 0xB7 first matrix block, 0xB8 send block, 0xBA delete block, 0xC0/0xC1 open/close point
 * reporting, 0xC2 clean data [type], 0xC6 speed test data, and the codes sendCommand allows.
 * Pen to app (HandleCMD_xx): 0x3F key mode, 0x81 points (5-byte records), 0x82 matrix points
 * (15-byte OID4 records), 0x84 device info (type, bleVer(2), mcuVer(2), hwVer(2), battery,
 * noteCount(2), state), 0x85 state, 0x87 page(4) and category, 0x88 camera position (14),
 * 0x8A reading-pen points (11-byte records), 0x8C sleep time(2), 0x8E device parameters,
 * 0x8F memory(2), 0x90 hardware offset (11), 0x93 matrix info, 0x94 camera info, 0x98 invalid
 * points, 0xA0 note head, 0xA4 note data, 0xA5 note end (notes left(2)), 0xB7/0xB8/0xB9/0xBA
 * matrix blocks, 0xC0/0xC1/0xC2 result, 0xC5 speed test mode, 0xC6 speed test data, and the
 * results of sendCommand's codes (HandleCMD_Result).
 * States given to reportState: 1 connecting, 2 GATT connected, 7 services discovered, 6 device
 * info read (ready), 3 connect failed, 0 disconnected.
 */
public class RobotGattCallback extends BluetoothGattCallback {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final RobotServiceContract.ServicePresenter servicePresenter;
    private final RobotHandlerManager<byte[]> handlerManager;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean autoConnect = false;
    private boolean skipDiscovered = false;
    public boolean sIsWriting = false;
    public Queue<byte[]> queue = new LinkedList<>();

    public RobotGattCallback(RobotServiceContract.ServicePresenter servicePresenter) {
        this.servicePresenter = servicePresenter;
        // The answers to 0x98 and 0xC5 reach HandleCMD_98 and HandleCMD_C5 first. The last link
        // null-checks nextHandler.
        handlerManager = new RobotHandlerManager.HandlersBuilder<byte[]>()
                .addHandler(new HandleCMD_81(servicePresenter))
                .addHandler(new HandleCMD_82(servicePresenter))
                .addHandler(new HandleCMD_8A(servicePresenter))
                .addHandler(new HandleCMD_84(servicePresenter))
                .addHandler(new HandleCMD_85(servicePresenter))
                .addHandler(new HandleCMD_87(servicePresenter))
                .addHandler(new HandleCMD_88(servicePresenter))
                .addHandler(new HandleCMD_8C(servicePresenter))
                .addHandler(new HandleCMD_3F(servicePresenter))
                .addHandler(new HandleCMD_8E(servicePresenter))
                .addHandler(new HandleCMD_8F(servicePresenter))
                .addHandler(new HandleCMD_90(servicePresenter))
                .addHandler(new HandleCMD_93(servicePresenter))
                .addHandler(new HandleCMD_94(servicePresenter))
                .addHandler(new HandleCMD_98(servicePresenter))
                .addHandler(new HandleCMD_A0(servicePresenter))
                .addHandler(new HandleCMD_A4(servicePresenter))
                .addHandler(new HandleCMD_A5(servicePresenter))
                .addHandler(new HandleCMD_B7(servicePresenter))
                .addHandler(new HandleCMD_B8(servicePresenter))
                .addHandler(new HandleCMD_B9(servicePresenter))
                .addHandler(new HandleCMD_BA(servicePresenter))
                .addHandler(new HandleCMD_C0(servicePresenter))
                .addHandler(new HandleCMD_C2(servicePresenter))
                .addHandler(new HandleCMD_C5(servicePresenter))
                .addHandler(new HandleCMD_C6(servicePresenter))
                .addHandler(new HandleCMD_Result((byte) 0x97, servicePresenter))
                .addHandler(new HandleCMD_Result((byte) 0x98, servicePresenter))
                .addHandler(new HandleCMD_Result((byte) 0xBC, servicePresenter))
                .addHandler(new HandleCMD_Result((byte) 0xBD, servicePresenter))
                .addHandler(new HandleCMD_Result((byte) 0xC3, servicePresenter))
                .addHandler(new HandleCMD_Result((byte) 0xC5, servicePresenter))
                .addHandler(new HandleCMD_Result((byte) 0xC7, servicePresenter))
                .addHandler(new HandleCMD_Result((byte) 0xDA, servicePresenter))
                .build();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTING) {
            servicePresenter.reportState(1, address);
        } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // A connection that arrives after the connect was given up is dropped.
            if (skipDiscovered) {
                gatt.disconnect();
                gatt.close();
                return;
            }
            bluetoothGatt = gatt;
            servicePresenter.onDeviceChanged(new RobotDevice(gatt.getDevice().getName(), address, 0));
            servicePresenter.reportState(2, address);
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            gatt.close();
            cleanMessageSyc();
            writeCharacteristic = null;
            // Without a connection before, the connect failed; an auto connect is tried again.
            if (bluetoothGatt == null) {
                if (autoConnect) {
                    servicePresenter.autoConnectFailed(address);
                } else {
                    servicePresenter.reportState(3, address);
                }
            } else {
                bluetoothGatt = null;
                servicePresenter.onDeviceChanged(null);
                servicePresenter.reportState(0, address);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            gatt.disconnect();
            return;
        }
        servicePresenter.reportState(7, gatt.getDevice().getAddress());
        writeCharacteristic = service.getCharacteristic(WRITE_UUID);
        BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
        gatt.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor descriptor = notify.getDescriptor(CCC_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Notifications are on: ask for the device info (0x84), whose answer makes the link ready.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        sendMessage((byte) 0x84, null);
    }

    @Override
    public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] next = queue.poll();
        if (next == null) {
            sIsWriting = false;
        } else {
            write(next);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        handleBleData(characteristic.getValue());
    }

    /**
     * Writes [0xAA, cmd, len, extra...] (extra may be null), or queues it while a write is on.
     */
    public synchronized boolean sendMessage(byte cmd, byte[] extra) {
        if (writeCharacteristic == null) {
            return false;
        }
        int len = extra == null ? 0 : extra.length;
        byte[] packet = new byte[len + 3];
        packet[0] = (byte) 0xAA;
        packet[1] = cmd;
        packet[2] = (byte) len;
        if (len > 0) {
            System.arraycopy(extra, 0, packet, 3, len);
        }
        if (sIsWriting) {
            return queue.add(packet);
        }
        return write(packet);
    }

    private boolean write(byte[] packet) {
        sIsWriting = true;
        writeCharacteristic.setValue(packet);
        if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
            sIsWriting = false;
            return false;
        }
        return true;
    }

    /**
     * One packet from the pen, to the handler chain.
     */
    public void handleBleData(byte[] data) {
        if (data.length < 3 || data[0] != (byte) 0xAA) {
            return;
        }
        handlerManager.handle(data);
    }

    /**
     * Writes the next queued packet now, e.g. when a write never completed.
     */
    public synchronized void sendMessageSyc() {
        byte[] next = queue.poll();
        if (next != null && writeCharacteristic != null) {
            write(next);
        }
    }

    /**
     * Drops every queued packet.
     */
    public synchronized void cleanMessageSyc() {
        queue.clear();
        sIsWriting = false;
    }

    /**
     * When set, a failed connect is passed to autoConnectFailed, which tries again.
     */
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /**
     * When set, a connection that still arrives is closed without discovering services.
     */
    public void setSkipDiscovered(boolean skipDiscovered) {
        this.skipDiscovered = skipDiscovered;
    }
}

package cn.renrador.pen.service;

import android.bluetooth.BluetoothGattCallback;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The BLE link to the pen. Compile-level for now: a later issue gives it the GATT callbacks,
 * the write queue and the command handler chain.
 */
public class RobotGattCallback extends BluetoothGattCallback {
    public boolean sIsWriting;
    public Queue<byte[]> queue = new LinkedList<>();
    private final RobotServiceContract.ServicePresenter servicePresenter;

    public RobotGattCallback(RobotServiceContract.ServicePresenter servicePresenter) {
        this.servicePresenter = servicePresenter;
    }

    /**
     * Queues [0xAA, cmd, len, extra...] for the pen; extra may be null. Not written yet.
     */
    public boolean sendMessage(byte cmd, byte[] extra) {
        return false;
    }

    /**
     * Hands one packet from the pen to the command handlers. Not written yet.
     */
    public void handleBleData(byte[] data) {
    }

    public void sendMessageSyc() {
    }

    public void cleanMessageSyc() {
    }

    public void setAutoConnect(boolean autoConnect) {
    }

    public void setSkipDiscovered(boolean skipDiscovered) {
    }
}

/*
 * Wraps the platform Bluetooth LE scanner. startScan filters on the pen service UUID, and each
 * result passes through leScanCallback. That callback builds a DeviceEntity, marks it paired when
 * its address matches a descriptor's MAC, and reports it through onResult and then onScanDevice.
 * The scanner field is shared state: startScan sets it, and stopScan uses it and clears it.
 */
package cn.renrador.pen.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.symbol.DevicePairType;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.model.DeviceDescriptor;
import cn.renrador.pen.service.RobotGattCallback;
import cn.renrador.pen.utils.BytesHelper;

import java.util.Collections;
import java.util.List;

/**
 * Scans for pens over Bluetooth LE and reports them to a RobotScanCallback. A pen advertises the
 * pen service UUID (RobotGattCallback.SERVICE_UUID) and manufacturer data under MANUFACTURER_ID:
 * [device type, firmware main version, firmware sub version].
 */
public class RobotScannerCompat {
    /**
     * The key passed to ScanRecord.getManufacturerSpecificData to pick out the pen's data section.
     */
    public static final int MANUFACTURER_ID = 0x5244;

    private final RobotScanCallback scanCallback;
    /**
     * Non-null only between a successful startScan and the next stopScan.
     */
    private BluetoothLeScanner scanner;

    /**
     * A single instance is kept so that stopScan passes the same callback object that startScan
     * registered, which is how Android identifies the scan to stop.
     */
    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // RbtBleManager may start a scan before any callback is set
            if (scanCallback == null)
                return;
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            DeviceEntity entity = new DeviceEntity();
            entity.setAddress(device.getAddress());
            entity.setName(device.getName());
            entity.setRssi(result.getRssi());
            // This is null when the advertisement has no data under MANUFACTURER_ID; then both
            // setters below are skipped.
            byte[] data = record.getManufacturerSpecificData(MANUFACTURER_ID);
            if (data != null) {
                // The & 0xFF mask reads the byte as unsigned, so byte -1 becomes 255 rather than
                // -1.
                entity.setDeviceType(DeviceType.toDeviceType(data[0] & 0xFF));
                // Main and sub version go in the argument order HardwareOffset uses for high then
                // low byte. For example, 2 and 5 give 0x0205.
                entity.setFirmwareVer(BytesHelper.bytesToInteger(data[1], data[2]));
            }
            boolean paired = false;
            // The list is fetched again for every result, so changes to the paired list apply to
            // the next advertisement.
            List<DeviceDescriptor> pairedList = scanCallback.getPairedDeviceList();
            if (pairedList != null) {
                for (DeviceDescriptor descriptor : pairedList) {
                    // Exact String.equals on MAC text, so the case of the letters must match on
                    // both sides.
                    if (entity.getAddress().equals(descriptor.getMac())) {
                        paired = true;
                        break;
                    }
                }
            }
            entity.setPairType(paired ? DevicePairType.PAIRED : DevicePairType.NO_PAIR);
            // There is no de-duplication here, so every advertisement received produces both
            // calls, even for a device already reported.
            scanCallback.onResult(device, entity.getDeviceType().getValue(), paired);
            scanCallback.onScanDevice(entity);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Null-checked for the same reason as in onScanResult.
            if (scanCallback != null)
                scanCallback.onFailed(errorCode);
        }
    };

    /** The callback may be null (RbtBleManager builds a scanner before one is set). */
    public RobotScannerCompat(RobotScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    /**
     * Starts an LE scan for pens. Without a scanner (Bluetooth off) the callback gets
     * SCAN_FAILED_INTERNAL_ERROR.
     */
    public void startScan() {
        // Fetched on each call rather than cached, so a fresh scanner is obtained after Bluetooth
        // has been switched off and on.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            // Routed through leScanCallback so that its null-callback check still applies.
            leScanCallback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        // Only advertisements carrying the pen service UUID reach onScanResult.
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(RobotGattCallback.SERVICE_UUID)).build();
        // Low-latency mode scans continuously, giving the fastest discovery at the highest power
        // cost.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(filter), settings, leScanCallback);
    }

    public void stopScan() {
        // With no scan started, or after startScan found no scanner, this does nothing. Clearing
        // the field makes a second call do nothing as well.
        if (scanner != null) {
            scanner.stopScan(leScanCallback);
            scanner = null;
        }
    }
}

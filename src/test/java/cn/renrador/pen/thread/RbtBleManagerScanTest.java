/*
 * Exercises RbtBleManager's scanning and pairing bookkeeping as an app would. It queries before
 * init, scans two PenStandIn pens of different types, connects each found device, then cancels
 * pairings one by one and all at once. Scan results flow into the found list through the
 * RobotScanCallback, whose paired-device query is answered by the manager itself. advertise turns
 * each round of results into comparable strings whose pair type shows whether connecting recorded
 * the pen as paired.
 */
package cn.renrador.pen.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.model.DeviceDescriptor;
import cn.renrador.pen.scan.RobotScanCallback;
import cn.renrador.pen.stand.PenStandIn;
import cn.renrador.pen.utils.BytesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RbtBleManager's scanning and paired devices, called as an app calls them, with stand-in pens. */
@RunWith(RobolectricTestRunner.class)
public class RbtBleManagerScanTest {
    private final RbtBleManager manager = new RbtBleManager();
    /**
     * Filled by onScanDevice; advertise clears it before each round, so it holds only the latest
     * advertisements.
     */
    private final List<DeviceEntity> found = new ArrayList<>();

    @Test
    public void scannedPensCarryTheirPairTypeAndConnectsPairThem() {
        // Before init the paired-device queries answer null, and cancelling by address or all at
        // once does not throw.
        assertNull(manager.getPairedDeviceList());
        assertNull(manager.getLastPairedDevice());
        manager.cancelPairedDevice("C0:11:22:33:0C:01");
        manager.cancelAllPairedDevices();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        manager.setScanResultCallback(new RobotScanCallback() {
            @Override
            public void onScanDevice(DeviceEntity deviceEntity) {
                found.add(deviceEntity);
            }

            @Override
            public List<DeviceDescriptor> getPairedDeviceList() {
                return manager.getPairedDeviceList();
            }
        });
        manager.init(RuntimeEnvironment.getApplication());
        PenStandIn a = new PenStandIn(DeviceType.T9A);
        PenStandIn b = new PenStandIn(DeviceType.D7);
        manager.startScanBle();
        assertEquals(Set.of(entity(a, "NO_PAIR"), entity(b, "NO_PAIR")), advertise(a, b));

        // Iterates a copy, so the loop is unaffected if scan results change found while
        // connecting.
        for (DeviceEntity entity : new ArrayList<>(found)) {
            manager.connectBle(entity);
            shadowOf(Looper.getMainLooper()).idle();
            manager.disConnectBle();
        }
        String last = found.get(1).getAddress();
        String first = found.get(0).getAddress();
        // Paired devices are listed most recent first, and the last paired device is the one
        // connected last.
        assertEquals(List.of(last, first), macs(manager.getPairedDeviceList()));
        assertEquals(last, manager.getLastPairedDevice().getMac());
        assertEquals(Set.of(entity(a, "PAIRED"), entity(b, "PAIRED")), advertise(a, b));

        manager.cancelPairedDevice(last);
        assertEquals(List.of(first), macs(manager.getPairedDeviceList()));
        assertEquals(first, manager.getLastPairedDevice().getMac());
        manager.cancelAllPairedDevices();
        // After cancelling all, the list is empty rather than null, unlike before init.
        assertTrue(manager.getPairedDeviceList().isEmpty());
        assertNull(manager.getLastPairedDevice());

        manager.stopScanBle();
        // Stopping the scan leaves no callback registered with the shadow LE scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    private Set<String> advertise(PenStandIn... pens) {
        found.clear();
        for (PenStandIn pen : pens)
            pen.advertise();
        // Collected into a set, so the order in which pens advertise does not matter.
        return found.stream().map(e -> e.getAddress() + " " + e.getName() + " " + e.getDeviceType() + " "
                + e.getFirmwareVer() + " " + e.getPairType()).collect(Collectors.toSet());
    }

    /** Type and firmware come from the advertised manufacturer data. */
    private static String entity(PenStandIn pen, String pairType) {
        return pen.address + " " + pen.name + " " + pen.type + " " + BytesHelper.bytesToInteger(pen.bleVersion) + " " + pairType;
    }

    private static List<String> macs(List<DeviceDescriptor> devices) {
        return devices.stream().map(DeviceDescriptor::getMac).collect(Collectors.toList());
    }
}

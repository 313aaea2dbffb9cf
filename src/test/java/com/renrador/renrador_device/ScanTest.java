/*
 * Runs the scan methods through channel messages while PenStandIn pens advertise. It checks the
 * discoverDevice and disappearDevice messages, the scan callbacks left on the LE scanner's shadow,
 * and the toasts shown when a scan cannot start. Location permissions are granted before every
 * test. The two seen helpers build the expected device maps and cut received ones down to the same
 * six fields. Both collect into sets, so arrival order and repeated sightings do not matter.
 */
package com.renrador.renrador_device;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.stand.PenStandIn;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Scan job through channel messages, with stand-in pens advertising. */
public class ScanTest extends PenTestBase {
    /**
     * The default adapter: its shadow switches Bluetooth off and exposes the callbacks registered
     * on the LE scanner.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void allowScanning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    @Test
    public void scanAllDevicesFindsEachPenUntilItFallsSilent() throws InterruptedException {
        PenStandIn[] pens = {new PenStandIn(DeviceType.T9A), new PenStandIn(DeviceType.D7), new PenStandIn(DeviceType.T9W_B)};
        flutter.call("scanAllDevices");
        for (PenStandIn pen : pens)
            pen.advertise();
        FlutterHost.idle();
        // None of the pens is paired, so pairType is 0; the coordinate systems are 2, 1 and 3 for
        // T9A, D7 and T9W_B.
        Set<Map<String, Object>> expected = Set.of(seen(pens[0], 2L, 0L), seen(pens[1], 1L, 0L), seen(pens[2], 3L, 0L));
        assertEquals(expected, seen(flutter.received("discoverDevice")));

        flutter.call("stopScan");
        // Once stopScan returns, no scan callback may remain registered.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // scanning again, the silent pens are reported gone once, 10 s after their last sighting
        // (the check runs every 10 s, so up to 20 s); waits 30 s at most
        flutter.call("scanAllDevices");
        // A wall-clock deadline; each round sleeps 100 ms and lets queued work run.
        long end = System.currentTimeMillis() + 30000;
        while (flutter.received("disappearDevice").size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            FlutterHost.idle();
        }
        // Each of the three pens must be reported gone, with the same fields it had when
        // discovered.
        assertEquals(expected, seen(flutter.received("disappearDevice")));
    }

    @Test
    public void scanDevicesLeavesUnpairedPensOut() {
        PenStandIn paired = new PenStandIn(DeviceType.T9A);
        PenStandIn other = new PenStandIn(DeviceType.D7);
        flutter.call("scanAllDevices");
        paired.advertise();
        other.advertise();
        // a connect through the scanned pen pairs it
        flutter.call("connectDevice", Collections.singletonMap("mac", paired.address));
        // Disconnects and stops the scan, then clears the messages, so only the second scan's
        // discoveries are checked.
        flutter.call("disconnectDevice");
        flutter.call("stopScan");
        flutter.received.clear();

        // scanDevices, unlike scanAllDevices, is expected to report paired pens only.
        flutter.call("scanDevices");
        paired.advertise();
        other.advertise();
        FlutterHost.idle();
        // Only the paired pen is reported, now with pairType 1; the D7 also advertises but is left
        // out.
        assertEquals(Set.of(seen(paired, 2L, 1L)), seen(flutter.received("discoverDevice")));
    }

    @Test
    public void withBluetoothOffOrNoLocationPermissionNoScanStartsAndAToastSaysSo() {
        shadowOf(adapter).setEnabled(false);
        flutter.call("scanAllDevices");
        // With Bluetooth off, scanAllDevices shows this toast instead of starting a scan.
        assertEquals("请开启蓝牙功能", ShadowToast.getTextOfLatestToast());
        // Bluetooth is enabled again before the scanner is read, and the check confirms that the
        // earlier call registered no callback.
        shadowOf(adapter).setEnabled(true);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The reply is still a null result, with no error, even though no scan starts.
        assertEquals(Collections.singletonMap("result", null), flutter.call("scanAllDevices"));
        assertEquals("因为蓝牙功能包含位置信息，所以请开启位置权限后才可以使用", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** What Flutter is told of a pen: the fields the Scan job names; the type is the address's fifth octet. */
    private static Map<String, Object> seen(PenStandIn pen, long coordinateSystem, long pairType) {
        // The fifth colon-separated field is parsed as hex: a field "0A" would give type value 10.
        DeviceType type = DeviceType.toDeviceType(Integer.parseInt(pen.address.split(":")[4], 16));
        Map<String, Object> device = new HashMap<>();
        device.put("mac", pen.address);
        device.put("name", pen.name);
        device.put("type", (long) type.getValue());
        device.put("size", Map.of("width", (double) DevicePoint.getWidth(type, false), "height", (double) DevicePoint.getHeight(type, false)));
        device.put("coordinateSystem", coordinateSystem);
        device.put("pairType", pairType);
        return device;
    }

    @SuppressWarnings("unchecked")
    private static Set<Map<String, Object>> seen(List<List<Object>> messages) {
        Set<Map<String, Object>> devices = new HashSet<>();
        for (List<Object> args : messages) {
            // Copies the map so that retainAll leaves the received message unchanged; keeping six
            // keys drops any other fields the message carries.
            Map<String, Object> device = new HashMap<>((Map<String, Object>) args.get(0));
            device.keySet().retainAll(Set.of("mac", "name", "type", "size", "coordinateSystem", "pairType"));
            // A pen seen several times with equal fields collapses to a single set entry.
            devices.add(device);
        }
        return devices;
    }
}

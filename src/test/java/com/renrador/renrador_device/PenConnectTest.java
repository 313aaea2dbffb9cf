/*
 * Drives connecting through Flutter channel calls and checks what comes back on getDeviceState and
 * connectedDevice. A PenStandIn is connected, disconnected, left unanswered, or paired through a
 * scan and then reconnected. The statuses helper turns every getDeviceState message received so
 * far into its status number, in arrival order. Tests read either the tail of that list or the
 * whole sequence. Tests that scan first grant the location permissions, because scanning is
 * refused without them.
 */
package com.renrador.renrador_device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.stand.PenStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Connect: connectDevice, connectedDevice, disconnectDevice, autoConnectPairedDevice with the stand-in pen. */
public class PenConnectTest extends PenTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void connectReportsConnectingThenTheReadyDevice() {
        PenStandIn pen = new PenStandIn(DeviceType.T9W_B);
        // Set before connecting, so the device map's noteCount carries the value the pen reports:
        // 7.
        pen.noteCount = 7;
        connect(pen);
        // Two 1 statuses and then a 4; only the last message carries the filled device map read
        // below.
        assertEquals(List.of(1L, 1L, 4L), statuses());

        // The device map sits under "device" in the last getDeviceState message; the same map must
        // later come back from connectedDevice.
        Map<String, Object> device = (Map<String, Object>) ((Map<String, Object>) last("getDeviceState")).get("device");
        assertEquals(pen.name, device.get("name"));
        assertEquals(pen.address, device.get("mac"));
        assertEquals((long) DeviceType.T9W_B.getValue(), device.get("type"));
        assertEquals("3.4.1.2", device.get("version")); // mcu.ble
        assertEquals(80L, device.get("battery")); // raw 100
        assertEquals(7L, device.get("noteCount"));
        assertEquals(Map.of("width", (double) DevicePoint.getWidth(DeviceType.T9W_B, false),
                "height", (double) DevicePoint.getHeight(DeviceType.T9W_B, false)), device.get("size"));
        assertEquals(3L, device.get("coordinateSystem")); // elite pen
        assertEquals(0L, device.get("matrixDecodeType"));
        // connectedDevice answers with exactly the map the last state message carried, so both
        // paths must build the device the same way.
        assertEquals(Collections.singletonMap("result", device), flutter.call("connectedDevice"));
    }

    @Test
    public void malformedAddressFailsAndDisconnectEnds() {
        // An address of only three octets is rejected at once, so the last status is 2 without any
        // wait.
        flutter.call("connectDevice", Collections.singletonMap("mac", "C0:11:22"));
        assertEquals(2L, statuses().get(statuses().size() - 1).longValue());

        connect(new PenStandIn(DeviceType.T9A));
        flutter.call("disconnectDevice");
        assertEquals(3L, statuses().get(statuses().size() - 1).longValue());
        // Once disconnected, no device is held, so the reply's result is null.
        assertEquals(Collections.singletonMap("result", null), flutter.call("connectedDevice"));
    }

    @Test
    public void connectToAnAddressNoPenAnswersFailsAfterTheTimeOut() throws InterruptedException {
        // A well-formed address that no pen advertises.
        flutter.call("connectDevice", Collections.singletonMap("mac", "C0:11:22:33:44:55"));
        // Nothing is reported straight away; the only status comes from the time-out.
        assertEquals(List.of(), statuses());
        // 200 rounds of 50 ms give the 10 s ceiling, and each round lets queued work run through
        // FlutterHost.idle.
        for (int i = 0; i < 200 && statuses().isEmpty(); i++) { // the time-out is 6 s; waits 10 s at most
            Thread.sleep(50);
            FlutterHost.idle();
        }
        // Exactly one status, 2, and still no connected device.
        assertEquals(List.of(2L), statuses());
        assertEquals(Collections.singletonMap("result", null), flutter.call("connectedDevice"));
    }

    @Test
    public void autoConnectReconnectsTheLastPairedPen() {
        PenStandIn pen = new PenStandIn(DeviceType.T9A);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        flutter.call("scanAllDevices");
        pen.advertise();
        flutter.call("connectDevice", Collections.singletonMap("mac", pen.address)); // a scanned pen gets paired
        flutter.call("disconnectDevice");
        int before = statuses().size();

        // With false, no connect is tried, so the status count stays where it was.
        flutter.call("autoConnectPairedDevice", false);
        assertEquals(before, statuses().size());
        // With true, the pen paired above is connected again and the last status is 4.
        flutter.call("autoConnectPairedDevice", true);
        assertEquals(4L, statuses().get(statuses().size() - 1).longValue());
        assertEquals(pen.address, ((Map<?, ?>) ((Map<?, ?>) flutter.call("connectedDevice")).get("result")).get("mac"));
    }

    /**
     * Each status is cast to Long, so a message whose status is not a Long fails the test with a
     * ClassCastException.
     */
    private List<Long> statuses() {
        List<Long> statuses = new ArrayList<>();
        for (List<Object> args : flutter.received("getDeviceState"))
            statuses.add((Long) ((Map<?, ?>) args.get(0)).get("status"));
        return statuses;
    }
}

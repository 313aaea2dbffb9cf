/*
 * Sends pen commands from Flutter to a connected PenStandIn. Each test checks what the pen
 * received, by command count or packet field, and what Flutter was told back. Covered are the
 * sleep-time round trip, the range of clean-data types, switching point reporting off and on, when
 * a heartbeat goes out at once, and the decode type taken from camera info.
 */
package com.renrador.renrador_device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.stand.PenStandIn;

import java.util.Map;

import org.junit.Test;

/** The app's commands to the pen, from Flutter: sleep time, clean data, point reporting, heartbeat, camera info. */
public class PenCommandsTest extends PenTestBase {

    @Test
    public void sleepTimeSetIsTheSleepTimeRead() {
        PenStandIn pen = connect(new PenStandIn(DeviceType.T9A));
        flutter.call("setSleepTime", 300);
        assertEquals(300, pen.sleepTime);
        flutter.call("getSleepTime");
        assertEquals(300L, last("onGetSleepTime"));
    }

    @Test
    public void cleanDataSendsTypesZeroToTwoOnly() {
        PenStandIn pen = connect(new PenStandIn(DeviceType.T9A));
        for (int type = 0; type < 4; type++) {
            // The pen answers each clean with the type asked for, so the state reported back
            // identifies the last command sent.
            pen.cleanResult = type;
            flutter.call("cleanDeviceData", type);
        }
        // Type 3 is never sent: there are three 0xC2 commands, the last carrying 2 in byte 3, and
        // three state reports ending with 2.
        assertEquals(3, pen.count(0xC2));
        assertEquals(2, pen.received.get(pen.received.size() - 1)[3]);
        assertEquals(2L, last("getDeviceCleanDataState"));
        assertEquals(3, flutter.received("getDeviceCleanDataState").size());
    }

    @Test
    public void pointReportingIsSwitchedAtThePen() {
        PenStandIn pen = connect(new PenStandIn(DeviceType.T9A));
        flutter.call("reportOriginalPoint", true);
        flutter.call("closeReportData");
        pen.writeStroke(new int[]{100, 200, 500});
        FlutterHost.idle();
        assertTrue(flutter.received("getDevicePoint").isEmpty());
        flutter.call("openReportData");
        pen.writeStroke(new int[]{100, 200, 500});
        FlutterHost.idle();
        assertFalse(flutter.received("getDevicePoint").isEmpty());
    }

    @Test
    public void heartbeatGoesAtOnceOnlyToAMatrixPenWithoutItsTimer() {
        PenStandIn plain = connect(new PenStandIn(DeviceType.T9A));
        flutter.call("allowDeviceHeartbeatSend", true);
        assertEquals(0, plain.count(0x8D));
        flutter.call("disconnectDevice");

        PenStandIn matrix = connect(new PenStandIn(DeviceType.D7));
        flutter.call("allowDeviceHeartbeatSend", true); // its 40 s timer already runs since connecting
        assertEquals(0, matrix.count(0x8D));
        flutter.call("allowDeviceHeartbeatSend", false);
        flutter.call("allowDeviceHeartbeatSend", true);
        // Only re-enabling after a disable, once the timer is stopped, sends one heartbeat at
        // once.
        assertEquals(1, matrix.count(0x8D));
        flutter.call("allowDeviceHeartbeatSend", false);
    }

    @Test
    public void cameraInfoSetsTheDecodeType() {
        PenStandIn pen = new PenStandIn(DeviceType.D7);
        pen.cameraInfo[2] = 3;
        connect(pen);
        flutter.call("queryMatrixCameraInfo");
        // The camera info's third byte, 3, shows up as matrixDecodeType in the connected device's
        // result map.
        assertEquals(3L, ((Map<?, ?>) ((Map<?, ?>) flutter.call("connectedDevice")).get("result")).get("matrixDecodeType"));
    }
}

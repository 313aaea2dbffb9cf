/*
 * Connects a T9A PenStandIn, then has the pen send key presses, a page, a hardware state, a
 * battery level and a reading point of its own accord. Each of these must arrive on its Flutter
 * method once FlutterHost.idle has run.
 */
package com.renrador.renrador_device;

import static org.junit.Assert.assertEquals;

import cn.renrador.pen.model.DeviceHardwareState;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.stand.PenStandIn;

import java.util.List;

import org.junit.Test;

/** Device events: what the pen sends by itself reaches Flutter. */
public class PenEventsTest extends PenTestBase {

    @Test
    public void penEventsReachFlutter() {
        PenStandIn pen = connect(new PenStandIn(DeviceType.T9A));
        // Modes 0 to 2 must give the getDeviceEvent codes 110, 111 and 112, in that order.
        for (int mode = 0; mode < 4; mode++)
            pen.pressKey(mode); // mode 3 is no event
        // 0x89ABCDEF exceeds Integer.MAX_VALUE, so the expected long also checks that the page is
        // not sign-extended to a negative number.
        pen.sendPage(0x89ABCDEFL, 3);
        pen.sendState(DeviceHardwareState.LOW_POWER.getValue());
        pen.sendBattery(60);
        pen.sendReadingPoint(0, 123456, 80);
        FlutterHost.idle();

        assertEquals(List.of(List.of(110L), List.of(111L), List.of(112L)), flutter.received("getDeviceEvent"));
        assertEquals(0x89ABCDEFL, last("getDevicePageNumber"));
        assertEquals(2L, last("getDevicePenState"));
        assertEquals(2L, last("onGetDeviceHardwareState"));
        assertEquals(40L, last("getDeviceBattery")); // raw 60
        assertEquals(123456L, last("onGetBookId"));
    }
}

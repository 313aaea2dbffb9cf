package com.renrador.renrador_device;

import static org.junit.Assert.assertEquals;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.model.matrix.MatrixPaperType;
import cn.renrador.pen.stand.PenStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Offset calibration and camera-pen correction, through the native library, with the stand-in pen. */
public class CalibrationTest extends PenTestBase {

    @Test
    public void offsetCalibrationCarriesThePenOntoItsTargets() {
        PenStandIn pen = connect(new PenStandIn(DeviceType.T9A));
        flutter.call("reportOriginalPoint", true);
        flutter.call("startOffsetAdjust", Map.of("point1X", 3000.0, "point1Y", 4000.0,
                "point2X", 9000.0, "point2Y", 12000.0, "samplesCount", 3L));
        write(pen, 3030, 4000, 2);
        flutter.call("sampleNextOffsetAdjustPointData"); // the first set is not full: nothing
        write(pen, 3030, 4000, 2); // the 3rd sample fills set 0, the 4th touch announces it
        flutter.call("sampleNextOffsetAdjustPointData");
        write(pen, 9030, 12000, 4);
        assertEquals(List.of("0 0.3333333333333333", "0 0.6666666666666666", "0 1.0",
                "1 0.3333333333333333", "1 0.6666666666666666", "1 1.0"), samplings());
        assertEquals(List.of(List.of(0L), List.of(1L)), flutter.received("offsetAdjustDidSampled"));
        assertEquals(List.of(1L, 3L), states());

        assertEquals(List.of(3000.0, 4000.0), written(pen, 3030, 4000));
        assertEquals(List.of(9000.0, 12000.0), written(pen, 9030, 12000));
        flutter.call("startOffsetAdjust", Map.of("point1X", 1.0, "point1Y", 1.0,
                "point2X", 2.0, "point2Y", 2.0, "samplesCount", 3L));
        flutter.call("cancelOffsetAdjust");
        assertEquals(List.of(1L, 3L, 1L, 2L), states());
        assertEquals(List.of(3000.0, 4000.0), written(pen, 3030, 4000));
        flutter.call("removeOffsetAdjustInfo");
        assertEquals(List.of(3030.0, 4000.0), written(pen, 3030, 4000));
    }

    @Test
    public void cameraPenPointsArriveCorrectedOnTheirPage() {
        int page = 3;
        for (DeviceType type : new DeviceType[]{DeviceType.A10, DeviceType.T8X, DeviceType.X10_B, DeviceType.T8Pro}) {
            PenStandIn pen = connect(new PenStandIn(type));
            pen.hardwareOffset = new int[]{100, 200, 3, -4, 0};
            pen.sendDeviceParameters(); // the app then asks the T8X, X10_B and T8Pro for 0x90
            if (type == DeviceType.A10)
                pen.sendHardwareOffset(); // the app does not ask the A10
            pen.sendCameraPosition(++page, MatrixPaperType.A4, 1000, 2000, 1100, 2000); // the cameras in a row
            write(pen, 5000, 6000, 1);
            // Hardware position (100, 200) and offset (3, -4) off, x flipped on the A4 height, into
            // the page at (1000, 2000), back to the pen's axes: x = 29700 - (2000 + 29700 - 4900 + 4),
            // y = 1000 + 5800 - 3.
            List<List<Object>> points = flutter.received("getDeviceOptimizedPoint");
            Map<?, ?> down = (Map<?, ?>) points.get(points.size() - 2).get(0);
            assertEquals(List.of(2896.0, 6797.0, (long) page, (long) type.getValue(), 17L),
                    List.of(down.get("x"), down.get("y"), down.get("page"), down.get("deviceType"), down.get("s")));
            flutter.call("disconnectDevice");
        }
    }

    /** One stroke at (x, y): n pen-down points, then the pen lifts there. */
    private static void write(PenStandIn pen, int x, int y, int n) {
        int[][] points = new int[n][];
        Arrays.fill(points, new int[]{x, y, 512});
        pen.writeStroke(points);
        FlutterHost.idle();
    }

    /** Where one pen-down point at (x, y) reaches Flutter. */
    private List<Object> written(PenStandIn pen, int x, int y) {
        write(pen, x, y, 1);
        List<List<Object>> points = flutter.received("getDevicePoint");
        Map<?, ?> down = (Map<?, ?>) points.get(points.size() - 2).get(0);
        return List.of(down.get("x"), down.get("y"));
    }

    private List<String> samplings() {
        List<String> all = new ArrayList<>();
        for (List<Object> args : flutter.received("offsetAdjustSampling"))
            all.add(((Map<?, ?>) args.get(0)).get("index") + " " + ((Map<?, ?>) args.get(0)).get("progress"));
        return all;
    }

    private List<Long> states() {
        List<Long> all = new ArrayList<>();
        for (List<Object> args : flutter.received("offsetAdjustStateChanged"))
            all.add((Long) args.get(0));
        return all;
    }
}

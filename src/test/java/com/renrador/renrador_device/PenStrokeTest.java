/*
 * Checks the point messages Flutter gets when a connected PenStandIn writes strokes. Raw points
 * arrive on getDevicePoint after reportOriginalPoint; interpolated points, with widths taken from
 * pressure, arrive on getDeviceOptimizedPoint after reportOptimizePoint. For the matrix D7 pen,
 * the tests also check the page and position that each setCalcPageLogic choice gives. Every test
 * calls FlutterHost.idle before reading, so queued messages are delivered. The points helper
 * reduces each message of a method to the listed fields, and every stroke ends with a lift point
 * of pressure 0 and state 16 at the last position.
 */
package com.renrador.renrador_device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.DeadObjectException;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.IRemoteRobotServiceCallback;
import cn.renrador.pen.model.dmpen.DMpenPaper;
import cn.renrador.pen.stand.PenStandIn;
import cn.renrador.pen.thread.RbtBleManager;

import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Strokes the stand-in pen writes reach Flutter as raw or optimised points. */
public class PenStrokeTest extends PenTestBase {
    /**
     * Five {x, y, pressure} points. The second and third share a position with rising pressure,
     * and pressure rises through the whole stroke, which the width checks rely on.
     */
    private static final int[][] STROKE = {{1000, 2000, 512}, {1100, 2050, 640}, {1100, 2050, 704}, {1250, 2150, 800}, {1400, 2400, 960}};

    @Test
    public void rawPointsArriveOnceWithPressureAndState() {
        PenStandIn pen = connect(new PenStandIn(DeviceType.T9A));
        flutter.call("reportOriginalPoint", true);
        pen.writeStroke(STROKE);
        FlutterHost.idle();

        List<List<Object>> expected = new ArrayList<>();
        // Raw points keep x, y and pressure as written, with state 17 and width 0.0, and both
        // points at 1100,2050 are kept.
        for (int[] p : STROKE)
            expected.add(List.of((double) p[0], (double) p[1], (long) p[2], 17L, 0.0));
        expected.add(List.of(1400.0, 2400.0, 0L, 16L, 0.0)); // the pen lifts
        assertEquals(expected, points("getDevicePoint", "x", "y", "p", "s", "w"));
        // Optimised reporting was never switched on here, so nothing may arrive on it.
        assertTrue(flutter.received("getDeviceOptimizedPoint").isEmpty());
    }

    @Test
    public void optimisedPointsFollowTheStrokeWithWidthFromPressure() {
        flutter.call("setStrokeWidth", 40.0);
        // Width and optimise setting are set before connecting; the second half shows that a width
        // change made while connected also applies.
        flutter.call("setPointOptimizeSetting", "{\"pressureWeight\":1}"); // width by pressure alone
        PenStandIn pen = connect(new PenStandIn(DeviceType.T9A));
        flutter.call("reportOptimizePoint", true);
        pen.writeStroke(STROKE);
        FlutterHost.idle();
        assertOptimisedStroke(40);
        // Only the optimised channel was switched on, so no raw points may arrive.
        assertTrue(flutter.received("getDevicePoint").isEmpty());

        flutter.call("setStrokeWidth", 10.0); // while connected
        // Drops the first stroke's messages, so assertOptimisedStroke sees only the second one.
        flutter.received.clear();
        pen.writeStroke(STROKE);
        FlutterHost.idle();
        assertOptimisedStroke(10);
    }

    /** The stroke's optimised points, each once, with widths rising with pressure from half the width to it. */
    private void assertOptimisedStroke(double width) {
        List<List<Object>> got = points("getDeviceOptimizedPoint", "x", "y", "p", "s", "w");
        // Removes the lift point, leaving only the drawn points for the checks below.
        assertEquals(List.of(1400.0, 2400.0, 0L, 16L, 0.0), got.remove(got.size() - 1));
        assertEquals(List.of(1000.0, 2000.0), got.get(0).subList(0, 2));
        assertEquals(List.of(1400.0, 2400.0), got.get(got.size() - 1).subList(0, 2));
        // More points than the five written, because the optimiser adds points between them.
        assertTrue(got.size() > STROKE.length);
        // Starts at half the width, so the strict comparison puts every width above it: for width
        // 40, each width must lie in (20, 40] and rise from one point to the next.
        double lastWidth = width / 2; // the end width, half the pen width
        for (int i = 0; i < got.size(); i++) {
            double x = (Double) got.get(i).get(0), y = (Double) got.get(i).get(1), w = (Double) got.get(i).get(4);
            assertTrue(got.get(i).toString(), x >= 1000 && x <= 1400 && y >= 2000 && y <= 2400);
            // Optimised points report pressure 0 and state 17, whatever pressure the pen wrote.
            assertEquals(List.of(0L, 17L), got.get(i).subList(2, 4));
            assertTrue(got.get(i).toString(), w > lastWidth && w <= width); // pressure rises
            lastWidth = w;
            // Neighbours must differ in position, so the repeated 1100,2050 is not sent twice.
            if (i > 0)
                assertNotEquals(got.get(i - 1).subList(0, 2), got.get(i).subList(0, 2)); // each once
        }
    }

    @Test
    public void matrixPenPointsCarryThePageOfThePaperChosen() {
        PenStandIn pen = connect(new PenStandIn(DeviceType.D7));
        flutter.call("reportOriginalPoint", true);
        // Element 0 is the page, followed by x, y and pressure.
        double[] point = {3, 1000, 2000, 512}; // on A4 page 3, the paper the pen's code is printed for
        double[][] stroke = {point, point, point, point, point, point}; // six, as a new page needs
        // {calc page logic, page, lattice type, x}; the page is read in a row of pages as wide as the paper
        long[][] cases = {{0, 3, 1, 1000}, {2, 3, 1, 1000}, {3, 4, 2, 4800}, {6, 3, 7, 11200}, {7, 2, 8, 4600}};
        // Each case sets the logic, clears old messages and writes the same six points, so only
        // that case's output is read.
        for (long[] c : cases) {
            flutter.call("setCalcPageLogic", c[0]);
            flutter.received.clear();
            pen.writeMatrixStroke(DMpenPaper.A4, stroke);
            FlutterHost.idle();
            List<List<Object>> got = points("getDevicePoint", "page", "latticeType", "x", "y", "p", "s");
            // Six points plus the lift point.
            assertEquals(7, got.size());
            assertEquals(List.of(c[1], c[2]), got.get(0).subList(0, 2));
            // x is compared to within 1, so rounding in the page conversion still passes.
            assertEquals(c[3], (Double) got.get(0).get(2), 1);
            assertEquals(2000, (Double) got.get(0).get(3), 1);
            assertEquals(List.of(512L, 17L), got.get(0).subList(4, 6));
        }
        flutter.call("reportOptimizePoint", true);
        flutter.received.clear();
        pen.writeMatrixStroke(DMpenPaper.A4, stroke); // five repeats dropped
        FlutterHost.idle();
        // One point plus the lift; page 2 and lattice 8 come from logic 7, which is still set from
        // the last case.
        assertEquals(List.of(List.of(2L, 8L, 0L, 17L), List.of(2L, 8L, 0L, 16L)), points("getDeviceOptimizedPoint", "page", "latticeType", "p", "s"));
        assertTrue(flutter.received("getDevicePoint").isEmpty());

        flutter.call("reportOriginalPoint", true);
        // With paging off, the point keeps its code position: page 0, lattice 6, and x with three
        // page widths of 21000 added to 1000, which gives 64000.
        flutter.call("setMatrixPointToPaged", false);
        flutter.received.clear();
        pen.writeMatrixStroke(DMpenPaper.A4, stroke);
        FlutterHost.idle();
        List<Object> got = points("getDevicePoint", "page", "latticeType", "x").get(0);
        assertEquals(List.of(0L, 6L), got.subList(0, 2)); // unpaged: the original code position
        assertEquals(3 * 21000 + 1000, (Double) got.get(2), 1);
    }

    @Test
    public void fewerThanSixPointsOnAnotherPageAreDroppedAndSixSwitchThePage() {
        PenStandIn pen = connect(new PenStandIn(DeviceType.D7));
        flutter.call("reportOriginalPoint", true);
        double[][] stroke = new double[10][], next = new double[6][];
        // Points 0–2 and 8–9 lie on page 3 and points 3–7 on page 4, so only five points fall on
        // the other page.
        for (int i = 0; i < 10; i++)
            stroke[i] = new double[]{i < 3 || i > 7 ? 3 : 4, 1000 + i * 100, 2000, 512};
        for (int i = 0; i < 6; i++)
            next[i] = new double[]{4, 1000 + i * 100, 2000, 512};
        pen.writeMatrixStroke(DMpenPaper.A4, stroke);
        pen.writeMatrixStroke(DMpenPaper.A4, next);
        FlutterHost.idle();

        List<Object> pages = new ArrayList<>();
        for (List<Object> p : points("getDevicePoint", "page"))
            pages.add(p.get(0));
        // In the first stroke the five page-4 points are dropped, leaving five page-3 points plus
        // the lift; in the second, six page-4 points switch the page, giving seven 4s with the
        // lift.
        assertEquals(List.of(3L, 3L, 3L, 3L, 3L, 3L, 4L, 4L, 4L, 4L, 4L, 4L, 4L), pages);
        assertTrue(flutter.received("getDeviceOptimizedPoint").isEmpty());
    }

    @Test
    public void aClientWhoseCallbacksThrowStopsNoLaterBroadcast() {
        // The proxy returns this binder for asBinder and throws DeadObjectException from every
        // other callback method.
        Binder binder = new Binder();
        RbtBleManager.getInstance().getServiceBinder().registCallback((IRemoteRobotServiceCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IRemoteRobotServiceCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder"))
                        return binder;
                    throw new DeadObjectException(); // the client's process has died
                }));
        double[] point = {3, 1000, 2000, 512};
        // Covers both an ordinary pen and a matrix pen, since their points go through different
        // paths.
        for (DeviceType type : new DeviceType[]{DeviceType.T9A, DeviceType.D7}) {
            PenStandIn pen = connect(new PenStandIn(type));
            flutter.call("reportOptimizePoint", true);
            if (type == DeviceType.T9A)
                pen.writeStroke(STROKE);
            else
                pen.writeMatrixStroke(DMpenPaper.A4, point, point, point, point, point, point);
            // Page 40 plus the type value differs per pen, so a value left over from the previous
            // round cannot pass the check.
            pen.sendPage(40 + type.getValue(), 1);
            FlutterHost.idle();
            // The page arriving after the strokes shows that the throwing client did not stop
            // later broadcasts to Flutter.
            assertEquals(type.name(), 40L + type.getValue(), last("getDevicePageNumber"));
            // Disconnects, so the next round's connect starts from no connected pen.
            flutter.call("disconnectDevice");
        }
    }

    /** The named fields of each point Flutter received for the method. */
    private List<List<Object>> points(String method, String... fields) {
        List<List<Object>> points = new ArrayList<>();
        for (List<Object> args : flutter.received(method)) {
            List<Object> point = new ArrayList<>();
            // Fields are read from the first argument map; a field the message lacks becomes null
            // instead of failing here.
            for (String field : fields)
                point.add(((Map<?, ?>) args.get(0)).get(field));
            points.add(point);
        }
        return points;
    }
}

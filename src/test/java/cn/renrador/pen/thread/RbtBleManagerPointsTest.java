/*
 * Drives RbtBleManager against a PenStandIn pen under Robolectric. The manager is initialised with
 * the adapter enabled, connected by address, and fed one three-point stroke twice. A dynamic proxy
 * records the argument arrays of two data-callback methods, so the test can see which stream each
 * stroke reached. The main looper is idled after each step because the callbacks are delivered
 * through it.
 */
package cn.renrador.pen.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.IRbtDataCallback;
import cn.renrador.pen.stand.PenStandIn;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RbtBleManager's data callback gets the pen's strokes, optimised or raw as setEnableOptimalFilter says. */
@RunWith(RobolectricTestRunner.class)
public class RbtBleManagerPointsTest {

    @Test
    public void dataCallbackGetsOptimisedOrRawStrokes() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RbtBleManager manager = new RbtBleManager();
        manager.init(RuntimeEnvironment.getApplication());
        List<Object[]> optimal = new ArrayList<>(), raw = new ArrayList<>();
        manager.setDataCallback((IRbtDataCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRbtDataCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRemoteOptimalPoint"))
                        optimal.add(args);
                    if (method.getName().equals("onPenPositionChanged"))
                        raw.add(args);
                    return null;
                }));
        PenStandIn pen = new PenStandIn(DeviceType.T9A);
        manager.connectBleAuto(pen.address);
        idle();
        int[][] stroke = {{500, 600, 320}, {560, 640, 320}, {640, 700, 320}};

        pen.writeStroke(stroke); // optimised points by default
        idle();
        assertTrue(raw.isEmpty());
        Object[] first = optimal.get(0), last = optimal.get(optimal.size() - 1); // {type, x, y, width, speed, state, ...}
        // Boxed types matter here: coordinates arrive as Float and the state as Integer. The first
        // point must carry state 17, and the last point state 16 with width 0.
        assertEquals(List.of(500f, 600f, 17), List.of(first[1], first[2], first[5]));
        assertEquals(List.of(640f, 700f, 0f, 16), List.of(last[1], last[2], last[3], last[5]));

        optimal.clear();
        manager.setEnableOptimalFilter(false);
        pen.writeStroke(stroke);
        idle();
        assertTrue(optimal.isEmpty());
        List<String> got = new ArrayList<>();
        for (Object[] p : raw)
            got.add(p[1] + "," + p[2] + "," + p[3] + "," + p[4]);
        // With the filter off, each raw call carries x, y, pressure and state. The three stroke
        // points come with pressure 320 and state 17, then a fourth at the last position with
        // pressure 0 and state 16, where the pen lifts.
        assertEquals(List.of("500,600,320,17", "560,640,320,17", "640,700,320,17", "640,700,0,16"), got);
        manager.disConnectBle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

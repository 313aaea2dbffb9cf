/*
 * Checks RbtBleManager's connection lifecycle under Robolectric. Each call is first made before
 * init without effect. Then one PenStandIn pen is connected from a DeviceEntity holding only its
 * address, disconnected, and reconnected by address alone. A proxy callback logs state changes and
 * battery reports as the method name plus its argument list. The main looper is idled after each
 * connect so the posted callbacks are delivered before the asserts.
 */
package cn.renrador.pen.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.IRbtDataCallback;
import cn.renrador.pen.stand.PenStandIn;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RbtBleManager's connection calls as a plain app makes them, with the stand-in pen (scanning: RbtBleManagerScanTest). */
@RunWith(RobolectricTestRunner.class)
public class RbtBleManagerTest {
    private final RbtBleManager manager = new RbtBleManager();

    @Test
    public void beforeInitEachAnswersNullOrFalse() {
        // None of these calls throws before init; the queries answer null or false, and the SDK
        // version is fixed.
        manager.connectBleAuto("C0:11:22:33:0C:01");
        manager.disConnectBle();
        manager.setDataCallback(null);
        assertNull(manager.getConnectedDevice());
        assertFalse(manager.startSyncOffLineNote());
        assertFalse(manager.stopSyncOffLineNote());
        assertEquals("1.5.3", manager.getRbtSdkVersion());
    }

    @Test
    public void connectsDisconnectsAndReconnects() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager.init(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        manager.setDataCallback((IRbtDataCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRbtDataCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRbtStateChanged") || method.getName().equals("onBatteryInfoChanged"))
                        events.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
        PenStandIn pen = new PenStandIn(DeviceType.T9A);
        DeviceEntity entity = new DeviceEntity();
        entity.setAddress(pen.address);

        manager.connectBle(entity);
        idle();
        // Arrays.toString renders the callback arguments as [state, address], so each expected
        // state event ends with this suffix.
        String at = ", " + pen.address + "]";
        // A full connect reports states 1, 2 and 7, then battery 80, then state 6, each state with
        // the pen's address.
        assertEquals(List.of("onRbtStateChanged[1" + at, "onRbtStateChanged[2" + at, "onRbtStateChanged[7" + at,
                "onBatteryInfoChanged[80]", "onRbtStateChanged[6" + at), events);
        assertEquals(pen.name, manager.getConnectedDevice().getName());

        manager.disConnectBle();
        // State 0 is checked without idling the looper, so disconnecting reports it synchronously.
        assertEquals("onRbtStateChanged[0" + at, events.get(events.size() - 1));
        assertNull(manager.getConnectedDevice());

        manager.connectBleAuto(pen.address);
        idle();
        // Reconnecting by address alone ends in the same state 6.
        assertEquals("onRbtStateChanged[6" + at, events.get(events.size() - 1));
        assertEquals(pen.address, manager.getConnectedDevice().getAddress());
        manager.disConnectBle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

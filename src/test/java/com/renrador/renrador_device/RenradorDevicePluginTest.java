/*
 * Exercises the plug-in's setup and query methods through channel messages. It covers the initSDK
 * replies, detaching without init, Bluetooth on/off reporting on getBLEIsOpen and getBLEOpen, and
 * the size and coordinate system returned for each device type. Successes come back as a map under
 * "result", and errors as a map under "error" with message, code and details. Where a test needs a
 * plug-in in a fresh state, it attaches a second RenradorDevicePlugin on its own FlutterHost and
 * leaves the shared one untouched.
 */
package com.renrador.renrador_device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The plug-in's first jobs, each driven from its start through channel messages. */
public class RenradorDevicePluginTest extends PenTestBase {

    @Test
    public void initSdkSucceedsOnceTheServiceBindsAndFailsOnASecondCallOrARefusedBind() {
        // initSdkReply holds the answer to the first initSDK call, which is a null result.
        assertEquals(Collections.singletonMap("result", null), initSdkReply);

        Map<String, Object> error = new HashMap<>();
        // The message is the throwable's toString form and the code its simple class name, with
        // details null; the SecurityException case below has the same shape.
        error.put("message", "java.lang.Throwable: Do not call the \"initSDK\" function repeatedly");
        error.put("code", "Throwable");
        error.put("details", null);
        assertEquals(Collections.singletonMap("error", error), flutter.call("initSDK"));

        Application app = RuntimeEnvironment.getApplication();
        // Makes bindService throw, so the new plug-in's initSDK fails with that exception instead
        // of binding.
        shadowOf(app).setThrowInBindService(new SecurityException("not allowed to bind"));
        FlutterHost other = new FlutterHost();
        // A fresh plug-in is needed, because the shared one has already run initSDK and would
        // report a repeated call.
        new RenradorDevicePlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, other));
        error.put("message", "java.lang.SecurityException: not allowed to bind");
        error.put("code", "SecurityException");
        assertEquals(Collections.singletonMap("error", error), other.call("initSDK"));
    }

    @Test
    public void detachingWithoutInitSdkReleasesQuietly() {
        RenradorDevicePlugin other = new RenradorDevicePlugin();
        other.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), new FlutterHost()));
        // No assertion: the test passes as long as onDetachedFromEngine throws nothing.
        other.onDetachedFromEngine(null);
    }

    @Test
    public void bluetoothStateReachesFlutter() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter starts enabled, so the first query reads true.
        assertEquals(Collections.singletonMap("result", true), flutter.call("getBLEIsOpen"));

        shadowOf(adapter).setEnabled(false);
        // The query reads the adapter's current state without waiting for any broadcast.
        assertEquals(Collections.singletonMap("result", false), flutter.call("getBLEIsOpen"));
        // A switch off and on broadcasts every step; only STATE_ON counts as open.
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF,
                BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON})
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Delivers the four broadcasts, so the receiver's messages reach the host before they are
        // read.
        FlutterHost.idle();

        List<Object> no = Collections.singletonList(false);
        // One getBLEOpen message per broadcast, in order: three false and a final true.
        assertEquals(Arrays.asList(no, no, no, Collections.singletonList(true)), flutter.received("getBLEOpen"));
    }

    @Test
    public void sizeAndCoordinateSystemFollowTheDeviceType() {
        for (Object none : new Object[]{null, 0}) {
            // Both a null and a zero type give a null size and coordinate system 0.
            assertEquals(Collections.singletonMap("result", null), flutter.call("getDeviceSize", none));
            assertEquals(Collections.singletonMap("result", 0L), flutter.call("getDeviceCoordinateSystem", none));
        }
        // matrix pen 1; elite pen not reversed 3; a reversed elite pen and any other type 2
        Object[][] cases = {{DeviceType.D7, 1L}, {DeviceType.T9W_B, 3L}, {DeviceType.T9W_B_KZ, 2L}, {DeviceType.J0_A4, 2L}};
        for (Object[] c : cases) {
            DeviceType type = (DeviceType) c[0];
            Map<String, Object> size = new HashMap<>();
            // The expected size uses DevicePoint's width and height with false, as doubles, as the
            // reply carries them.
            size.put("width", (double) DevicePoint.getWidth(type, false));
            size.put("height", (double) DevicePoint.getHeight(type, false));
            // The type name is the assertion message, so a failure names the case.
            assertEquals(type.name(), Collections.singletonMap("result", size), flutter.call("getDeviceSize", type.getValue()));
            assertEquals(type.name(), Collections.singletonMap("result", c[1]), flutter.call("getDeviceCoordinateSystem", type.getValue()));
        }
    }
}

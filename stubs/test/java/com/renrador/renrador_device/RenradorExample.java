// The example: the Android host and the Flutter side played under Robolectric. It registers the
// pen service for binding, attaches the plug-in, sends a few Flutter calls as channel messages
// (finding and connecting the stand-in pen among them), has the pen write one stroke, switches
// Bluetooth off and on, and prints every reply and every message Flutter receives.
// Run: mvn -q test -Dtest=RenradorExample -Dsurefire.failIfNoSpecifiedTests=false
package com.renrador.renrador_device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.service.RobotRemotePenService;
import cn.renrador.pen.stand.PenStandIn;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenradorExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // bindService gets the pen service's binder (Robolectric creates no service by itself)
        RobotRemotePenService service = Robolectric.setupService(RobotRemotePenService.class);
        Intent intent = new Intent(app, RobotRemotePenService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RobotRemotePenService.class), service.onBind(intent));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        FlutterHost flutter = new FlutterHost();
        flutter.echo = System.out;
        new RenradorDevicePlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, flutter));

        flutter.call("initSDK");
        flutter.call("getBLEIsOpen");
        for (DeviceType type : new DeviceType[]{DeviceType.T9A, DeviceType.D7, DeviceType.T9W_B}) {
            flutter.call("getDeviceSize", type.getValue());
            flutter.call("getDeviceCoordinateSystem", type.getValue());
        }

        // a stand-in pen advertises; it is found, connected and described
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PenStandIn pen = new PenStandIn(DeviceType.T9W_B);
        flutter.call("scanAllDevices");
        pen.advertise();
        flutter.call("stopScan");
        flutter.call("connectDevice", Collections.singletonMap("mac", pen.address));
        flutter.call("connectedDevice");

        // the pen writes one stroke; its optimised points reach Flutter
        pen.writeStroke(new int[]{1000, 2000, 512}, new int[]{1100, 2050, 640}, new int[]{1250, 2150, 800});
        FlutterHost.idle();

        shadowOf(adapter).setEnabled(false);
        bluetoothStateChanged(app, BluetoothAdapter.STATE_OFF);
        flutter.call("getBLEIsOpen");
        shadowOf(adapter).setEnabled(true);
        bluetoothStateChanged(app, BluetoothAdapter.STATE_ON);
        flutter.call("getBLEIsOpen");
    }

    /** The system broadcast that follows a Bluetooth switch. */
    private static void bluetoothStateChanged(Application app, int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        FlutterHost.idle();
    }
}

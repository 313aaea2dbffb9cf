// The example: the Android host and the Flutter side played under Robolectric. It registers the
// pen service for binding, attaches the plug-in, sends a few Flutter calls as channel messages,
// switches Bluetooth off and on, and prints every reply and every message Flutter receives.
// Run: mvn -q test -Dtest=RenradorExample -Dsurefire.failIfNoSpecifiedTests=false
package com.renrador.renrador_device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.service.RobotRemotePenService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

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

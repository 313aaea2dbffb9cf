package com.renrador.renrador_device;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * The class the Flutter engine starts: attaching creates the RenradorManage that serves the
 * Flutter API on the engine's messenger.
 */
public class RenradorDevicePlugin implements FlutterPlugin {
    private RenradorManage renradorManage;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        renradorManage = new RenradorManage(binding);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        renradorManage.release();
        renradorManage = null;
    }
}

package cn.renrador.pen.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.renrador.pen.thread.RbtBleManager;

/**
 * The pen service that RenraDorAdapter binds: it starts the in-process pen service and hands out
 * its binder.
 */
public class RobotRemotePenService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        RbtBleManager.getInstance().init(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return RbtBleManager.getInstance().getServiceBinder();
    }
}

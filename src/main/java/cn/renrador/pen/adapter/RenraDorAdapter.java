/*
 * Connects a subclass and its listener to the pen service. init binds the service.
 * onServiceConnected then registers the service callback and the data callback, and tells the
 * listener the service is up; release undoes all of this. Events then arrive through either
 * callback path and go on to mListener, some through hooks a subclass can override. The binder
 * reference is set only in onServiceConnected and cleared in onServiceDisconnected and release, so
 * callers must check getRobotServiceBinder for null.
 */
package cn.renrador.pen.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.pen.IRbtDataCallback;
import cn.renrador.pen.IRemoteRobotService;
import cn.renrador.pen.IRemoteRobotServiceCallback;
import cn.renrador.pen.model.DeviceHardwareState;
import cn.renrador.pen.service.RobotRemotePenService;
import cn.renrador.pen.thread.RbtBleManager;

import java.util.List;

/**
 * Binds RobotRemotePenService and hands its events to an OnPenConnectListener. Events come two
 * ways: the service's callback list (IRemoteRobotServiceCallback) and the presenter's data
 * callback (IRbtDataCallback, set through RbtBleManager). Each event reaches the listener, or one
 * of the hooks below, once. Raw points and optimised points come through the data callback, so
 * the callback stub answers getIsReport() with false and ignores the copies it would get.
 * Subclasses override the hooks and call super.
 */
public abstract class RenraDorAdapter<T extends OnPenConnectListener<K>, K> implements ServiceConnection, IRbtDataCallback {
    private final Context mContext;
    private final T mListener;
    private IRemoteRobotService robotServiceBinder;
    /**
     * A single stub instance is kept, so release unregisters the same object that
     * onServiceConnected registered.
     */
    private final ServiceCallback serviceCallback = new ServiceCallback();

    public RenraDorAdapter(Context context, T listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * Binds the pen service; onServiceConnected follows on the main thread.
     *
     * @param key not used by the in-process service (RenradorManage passes null)
     */
    public RenraDorAdapter<T, K> init(K key) {
        // BIND_AUTO_CREATE creates the service if it is not running, so the bind alone brings it
        // up.
        mContext.bindService(new Intent(mContext, RobotRemotePenService.class), this, Context.BIND_AUTO_CREATE);
        return this;
    }

    /** The bound service, or null before onServiceConnected and after release. */
    public IRemoteRobotService getRobotServiceBinder() {
        return robotServiceBinder;
    }

    /** Unregisters both callbacks and unbinds the service. */
    public void release() {
        // Skipped when the service never connected or has already disconnected. The data callback
        // is still cleared and unbindService still runs.
        if (robotServiceBinder != null) {
            try {
                // A failure to unregister is only printed; the reference is dropped either way.
                robotServiceBinder.unregistCallback(serviceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            robotServiceBinder = null;
        }
        // Passing null clears the data callback that onServiceConnected set on the shared
        // RbtBleManager.
        RbtBleManager.getInstance().setDataCallback(null);
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // release should come once after init.
        mContext.unbindService(this);
    }

    /**
     * Asks the pen to clean its data of the given type (command 0xC2 [type]); the answer comes to
     * cleanDeviceDataWithTypeCallBack.
     */
    public void cleanDeviceDataWithType(int type) {
        // Goes straight to the shared RbtBleManager rather than the bound service, so it does not
        // depend on getRobotServiceBinder.
        RbtBleManager.getInstance().cleanDeviceDataWithType(type);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface returns the local object for an in-process service and a proxy otherwise.
        robotServiceBinder = IRemoteRobotService.Stub.asInterface(service);
        try {
            robotServiceBinder.registCallback(serviceCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        RbtBleManager.getInstance().setDataCallback(this);
        // The listener hears of the service only after both callbacks are in place, so calls made
        // from onPenServiceStarted already have their events routed back.
        mListener.onPenServiceStarted();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service connection is lost. Callbacks are not unregistered
        // here, and the data callback stays set.
        robotServiceBinder = null;
    }

    /** Connection state: 0 disconnected, 1 connecting, 2 connected, 3 failed, 6 ready, 7 services found. */
    public abstract void onStateChanged(int state, String desc);

    /** Battery level 0..100. */
    public void onUpdateBattery(int power) {
        mListener.onRemainBattery(power);
    }

    public void onPageNumberAndCategory(long pageNumver, int category) {
        mListener.onReportPageNumberAndOther(pageNumver, category);
    }

    public void onPageNumberOnly(long pageNumver) {
        mListener.onReportPageNumberOnly(pageNumver);
    }

    /**
     * Does nothing by default; ServiceCallback routes page info here, with maxPage arriving as
     * category.
     */
    public void onPageInfo(int page, int category) {
    }

    /** Result 0..3 of cleanDeviceDataWithType. */
    public void cleanDeviceDataWithTypeCallBack(int result) {
        mListener.onCleanDataCallback(result);
    }

    /** A reading-pen point: type is the pressure, bookId the code read, position the point state. */
    public void onD7ReadPoint(int type, int bookId, byte position) {
    }

    public void requetSleepTimeCallBack(int sleepTime) {
    }

    // IRbtDataCallback

    @Override
    public void onPenPositionChanged(int deviceType, int x, int y, int pressure, byte state) {
        // The service sends no timestamp, so the time of arrival is used. Arguments are reordered:
        // pressure becomes touch, state becomes service, and deviceType goes last.
        mListener.onReceiveDot(System.currentTimeMillis(), x, y, pressure, state, deviceType);
    }

    @Override
    public void onRemoteOptimalPoint(int deviceType, float x, float y, float width, float speed, int state, int angle, int timeDiff, int latticeType, long page, String timeStamp) {
        // Arguments pass by position, so width lands in p, speed in angle, and state in action.
        // The service's angle, timeDiff and latticeType land in the listener's trailId, pressure
        // and pageMode.
        mListener.onRemoteOptimalPoint(deviceType, x, y, width, speed, state, angle, timeDiff, latticeType, page, timeStamp);
    }

    @Override
    public void onMatrixDataSyncStart(int blockNum) {
        mListener.onMatrixDataSyncStart(blockNum);
    }

    @Override
    public void onMatrixDataSyncFinished(int blockNum, List<BlockEntity> blocks, boolean isBezier) {
        mListener.onMatrixDataSyncFinished(blockNum, blocks, isBezier);
    }

    @Override
    public void onMatrixDataSyncFailed(int blockNum) {
        mListener.onMatrixDataSyncFailed(blockNum);
    }

    @Override
    public void onMatrixDataDelFinished(int blockNum) {
        mListener.onMatrixDataDelFinished(blockNum);
    }

    @Override
    public void onMatrixOfflineInfo(int blockCount, int dataLen, int firstBlockNum, int dataUse) {
        mListener.onMatrixOfflineInfo(blockCount, dataLen, firstBlockNum, dataUse);
    }

    @Override
    public void onRbtStateChanged(int state, String address) {
        // The subclass sees every state first, and only states 6, 3 and 0 then reach the listener.
        // For example, state 3 with address A calls onStateChanged(3, A) and then
        // onConnectFailedAdr(3, A), while states 1, 2 and 7 stop at the subclass.
        onStateChanged(state, address);
        if (state == 6) {
            mListener.onConnected(state);
        } else if (state == 3) {
            mListener.onConnectFailedAdr(state, address);
        } else if (state == 0) {
            mListener.onDisconnected();
        }
    }

    @Override
    public void onBatteryInfoChanged(int level) {
        // Goes through the overridable hook, so a subclass sees the level before the listener
        // does. Raw values 0xFE and 0xFF pass through unchanged.
        onUpdateBattery(level);
    }

    @Override
    public void onRbtPenError(String message) {
        mListener.onPenServiceErrorLog(message);
    }

    @Override
    public void onDeviceStateChanged(byte state, DeviceHardwareState hardwareState) {
        mListener.onGetDeviceHardwareState(hardwareState);
        // Masking with 0xFF turns the signed byte into 0..255; for example, byte -1 becomes 255.
        // The hardware state is reported first.
        mListener.onRenraDorState(state & 0xFF);
    }

    /** Registered in the service's callback list. */
    private class ServiceCallback extends IRemoteRobotServiceCallback.Stub {

        @Override
        public boolean getIsReport() {
            // False keeps the points the data callback already carries from also arriving here, so
            // each point reaches the listener once.
            return false;
        }

        /** Sent only while getIsReport() is true; the data callback carries these points. */
        @Override
        public void onRemoteOptimalPoint(int deviceVersion, float x, float y, float width, float speed, int state, int angle, int timeDiff, int latticeType, long page, String timeStamp) {
            mListener.onRemoteOptimalPoint(deviceVersion, x, y, width, speed, state, angle, timeDiff, latticeType, page, timeStamp);
        }

        @Override
        public void onPenPointPaperType(int deviceVersion, int x, int y, int pressure, byte state, long page, int angle, int latticeType, int timeDiff, String timeStamp) {
            // Arguments pass by position: the service's angle, latticeType and timeDiff land in
            // the listener's trailId, pageMode and pressure, and pressure lands in touch.
            mListener.onPenPointPaperType(deviceVersion, x, y, pressure, state, page, angle, latticeType, timeDiff, timeStamp);
        }

        @Override
        public void onRemoteMatrixCustomPoint(int deviceVersion, double x, double y, int pressure, byte state, int angle, int timeDiff, int latticeType, String timeStamp) {
            // Arguments pass by position: pressure and state land in touch and service. Angle,
            // timeDiff and latticeType land in trailId, pressure and pageMode.
            mListener.onMatrixCustomPoint(deviceVersion, x, y, pressure, state, angle, timeDiff, latticeType, timeStamp);
        }

        /** Sent only while getIsReport() is true; the data callback carries these points. */
        @Override
        public void onRemoteOptimalMatrixCustomPoint(int deviceVersion, double x, double y, double width, double speed, byte state, int angle, int timeDiff, int latticeType, String timeStamp) {
            // By position, width and speed land in p and angle, and state in action. The service's
            // angle, timeDiff and latticeType fill trailId, pressure and pageMode.
            mListener.onOptimalMatrixCustomPoint(deviceVersion, x, y, width, speed, state, angle, timeDiff, latticeType, timeStamp);
        }

        /** The same points reach onPenPositionChanged of the data callback. */
        @Override
        public void onRemotePenPositionChanged(int deviceType, int x, int y, int pressure, byte state) {
        }

        /** The same points reach onPenPositionChanged of the data callback. */
        @Override
        public void onRemotePenPointPositionChanged(int deviceVersion, float x, float y, int pressure, byte state, int time) {
        }

        @Override
        public void onRemoteD7ReadPoint(byte state, int exPointValue, int press) {
            // The hook takes the arguments in a different order: press goes first as type,
            // exPointValue as bookId, and state as position.
            onD7ReadPoint(press, exPointValue, state);
        }

        @Override
        public void onRemoteRobotKeyEvent(int key) {
            mListener.onRobotKeyEvent(key);
        }

        @Override
        public void onPageInfo(int page, int maxPage) {
            // Qualified with RenraDorAdapter.this to reach the outer hook rather than this
            // override.
            RenraDorAdapter.this.onPageInfo(page, maxPage);
        }

        @Override
        public void onPageNumberAndCategory(long page, int category) {
            RenraDorAdapter.this.onPageNumberAndCategory(page, category);
        }

        @Override
        public void onPageNumberOnly(long page) {
            RenraDorAdapter.this.onPageNumberOnly(page);
        }

        /**
         * Width and height reports are dropped.
         */
        @Override
        public void onWidthAndHeight(int width, int height) {
        }

        @Override
        public void onRemoteWritingDistance(float cm) {
            mListener.onWritingDistanceChanged(cm);
        }

        @Override
        public void onSetMatrixDecodeType(boolean ok) {
            mListener.onSetMatrixDecodeType(ok);
        }

        @Override
        public void onTestRemoteDataSpeed(int bytesPerSecond) {
            mListener.onTestRemoteDataSpeed(bytesPerSecond);
        }

        /**
         * Firmware and module update events are not forwarded to the listener.
         */
        @Override
        public void onRemoteUpdateFirmwareFinished() {
        }

        @Override
        public void onRemoteUpdateOneFirmwareFinished(String name) {
        }

        @Override
        public void onRemoteUpdateFirmwareProgress(int position, int total, String type) {
        }

        @Override
        public void onRemoteUpdateModuleFinished() {
        }

        /** The data callback reports the same start. */
        @Override
        public void onMatrixDataSyncStart(int blockNum) {
        }

        @Override
        public void onRemoteOffLineNoteHeadReceived(String json) {
            // The arrival of a note head marks the start of an offline sync for the listener.
            mListener.onOfflineSyncStart(json);
        }

        @Override
        public void onRemoteSyncProgress(String address, int total, int progress) {
            // Forwarded unchanged; the listener method is spelled onOfflienSyncProgress.
            mListener.onOfflienSyncProgress(address, total, progress);
        }

        @Override
        public void onRemoteOffLineNoteSyncFinished(String headJson, byte[] data) {
            mListener.onOffLineNoteSyncFinished(headJson, data);
        }

        @Override
        public void onReceiveCommand(byte cmd, byte[] data) {
            mListener.onReceiveCommand(cmd, data);
        }

        @Override
        public void onReportInvalidPointCount(int eff, int inv) {
            mListener.onReportInvalidPointCount(eff, inv);
        }

        @Override
        public void onReportPointAnalyse(long in, long out, long outRepeated) {
            mListener.onReportPointAnalyse(in, out, outRepeated);
        }

        @Override
        public void onMemorySizeCallBack(int size) {
            // The reported memory size reaches the listener as its fill level.
            mListener.onMemoryFillLevel(size);
        }

        @Override
        public void onSleeptimeCallBack(int time) {
            // The sleep time goes to the overridable hook, which does nothing by default.
            requetSleepTimeCallBack(time);
        }

        @Override
        public void onSetSyncPassWordWithOldPassWord(int result) {
            mListener.onSetSyncPwdCallback(result);
        }

        @Override
        public void onStartSyncNoteWithPassWord(int result) {
            mListener.onStartSyncNoteWithPassWord(result);
        }

        @Override
        public void onCleanDeviceDataWithType(int result) {
            // Passes through the hook, so a subclass can see the result of cleanDeviceDataWithType
            // before the listener does.
            cleanDeviceDataWithTypeCallBack(result);
        }

        @Override
        public void onOpneReportedData(int result) {
            // The results of opening and closing reported data map to the listener's upload start
            // and close callbacks.
            mListener.onStartUploadDataCallback(result);
        }

        @Override
        public void onCloseReportedData(int result) {
            mListener.onCloseUploadDataCallBack(result);
        }

        /**
         * Pressure check results, pressure check progress and protect info end here without
         * reaching the listener.
         */
        @Override
        public void checkPenPressureFinish(byte[] data) {
        }

        @Override
        public void checkPenPressusering() {
        }

        @Override
        public void reportProtectInfo(String data) {
        }
    }
}

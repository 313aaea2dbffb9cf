/*
 * Links Flutter's Renrador channel to the RenraDor pen SDK in both directions. Flutter calls
 * arrive in the FlutterRenrador methods, which mostly check that the adapter and its service
 * binder exist and then pass the request to the binder. Events from the SDK, the scanner and the
 * Bluetooth receiver come back through the listener and adapter overrides, are copied into
 * Renrador message objects and sent on through FlutterRenradorCallback. The constructor registers
 * the channel, initSDK must run next because it creates the receiver, scanner and adapter, and
 * release tears them down again. Scanning, the stale-device timer and connection events share
 * deviceMap, keyed by MAC address. Offset calibration shares samplesCount and two sample lists
 * between Flutter calls and incoming points, and offline sync switches the binder's pen width
 * between optimizeWidth and offlineWidth.
 */
package com.renrador.renrador_device;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DevicePairType;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.adapter.OnPenConnectListener;
import cn.renrador.pen.adapter.RenraDorAdapter;
import cn.renrador.pen.model.DeviceDescriptor;
import cn.renrador.pen.model.DeviceHardwareState;
import cn.renrador.pen.model.MatrixPenPageLogic;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.matrix.MatrixPaperType;
import cn.renrador.pen.model.matrix.OffsetInfo;
import cn.renrador.pen.model.matrix.OriginalPosition;
import cn.renrador.pen.scan.RobotScanCallback;
import cn.renrador.pen.scan.RobotScannerCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class bridges the RenraDor SDK and the Renrador Flutter interfaces. SDK and scanner
 * callbacks can arrive off the main thread, so every call into Flutter is posted to the main
 * looper.
 */
public class RenradorManage implements Renrador.FlutterRenrador,
        OnPenConnectListener<String> {

    /**
     * Application context from the plug-in binding, final for the object's life; used to register
     * the Bluetooth receiver, check location settings and permissions, and build toasts.
     */
    private final Context context;
    /**
     * Used by the constructor for channel setup and for the callback; release only drops this
     * reference.
     */
    private BinaryMessenger binaryMessenger;
    /**
     * Outgoing Flutter API. Most event handlers return early when it is null, which is how they go
     * quiet once release clears it.
     */
    private Renrador.FlutterRenradorCallback callback;

    /**
     * Besides holding the Bluetooth state action, a non-null value marks that bleReceiver is
     * registered, and release checks it before unregistering.
     */
    private IntentFilter bleFilter;

    /**
     * Set by the first init and checked on each later call, so a repeat is rejected with an error
     * instead of registering the receiver and binding the service a second time.
     */
    private boolean isInited = false;
    /**
     * Scanner wrapper built around robotScanCallback; created by init, or lazily by startScan, and
     * set to null by release.
     */
    private RobotScannerCompat robotScannerCompat;
    private MyRobotScanCallback robotScanCallback;
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    private RenraDorAdapter<RenradorManage, String> renraDorAdapter;
    /**
     * Sent to the binder by startSyncNote before an offline sync begins; setStrokeWidth seeds it
     * while it is still 0, and setSyncNoteStrokeWidth overwrites it.
     */
    private float offlineWidth; //离线笔迹宽度
    /**
     * Set by setStrokeWidth and put back on the binder by stopSyncNote, and by
     * onOffLineNoteSyncFinished once no offline notes remain.
     */
    private float optimizeWidth; //在线笔迹宽度

    /**
     * Read by onScanDevice for each result: false hides devices whose pair type is NO_PAIR, true
     * reports them as well.
     */
    private boolean isScanAll = true;
    /**
     * True between startScanDevice and stopScanDevice; stopScanDevice cancels the cleanup timer
     * only while it is true.
     */
    private boolean isScaning = false;
    /**
     * Runs the task from startCleanDeviceTimer on the Timer's own thread, reporting devices that
     * have not been seen for 10 seconds.
     */
    private Timer cleanDeviceTimer;
    /**
     * Flutter device records keyed by MAC address, filled by scan results and by connection
     * updates, so later updates keep fields such as RSSI and pair type. Writes happen inside
     * synchronized blocks because the scan callback, the cleanup timer thread and SDK callbacks
     * all write to it.
     */
    private Map<String, Renrador.RBTFDevice> deviceMap = new HashMap<>();
    /**
     * Holds the scanner's DeviceEntity for each address, so connectDevice can connect with the
     * full entity instead of the MAC string alone.
     */
    private Map<String, DeviceEntity> deviceEntityMap = new HashMap<>();//连接蓝牙的deviceEntity
    /**
     * Time each address was last reported by the scanner. It is a ConcurrentHashMap because the
     * timer thread iterates it while scan results keep updating it.
     */
    private Map<String, Date> deviceFoundDateMap = new ConcurrentHashMap<>();

    /**
     * Offset computed at the end of a two-set calibration; cancelOffsetAdjust applies it to the
     * binder and removeOffsetAdjustInfo discards it.
     */
    private OffsetInfo mOffsetInfo; //偏移校准
    /**
     * Number of points each calibration set must collect, taken from the Flutter parameters; it is
     * 0 while no calibration is running.
     */
    private Long samplesCount = 0L;
    /**
     * First calibration sample set. While it is null no sampling takes place, because
     * onReceiveDotUpload adds points only when it exists.
     */
    private List<OriginalPosition> calibrationOneList = null;
    /**
     * Second sample set; it stays null until sampleNextOffsetAdjustPointData creates it after the
     * first set is full.
     */
    private List<OriginalPosition> calibrationTwoList = null;

    /**
     * Result of the initSDK call that is still waiting, or null when none is pending.
     */
    private Renrador.Result<Void> initSDKCb = null;
    /**
     * One static toast reused by showShortToastInner, so a new message replaces the visible one
     * instead of queueing another toast.
     */
    private static Toast mToast;

    /**
     * Fine and coarse location; startScan checks both on Android 6.0 and later before it scans.
     */
    private final String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };


    /**
     * Registers this object as the handler for calls from Flutter and creates the callback used
     * for every event going back.
     */
    public RenradorManage(FlutterPlugin.FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        binaryMessenger = binding.getBinaryMessenger();
        // Both steps are skipped when the binding has no messenger; callback then stays null and
        // the event handlers send nothing.
        if (binaryMessenger != null)
            Renrador.FlutterRenrador.setup(binaryMessenger, this);
        if (callback == null && binaryMessenger != null)
            callback = new Renrador.FlutterRenradorCallback(binaryMessenger);
    }


    /**
     * Rejects a second call through the result's error path; otherwise it starts the service bind,
     * and the result is completed later by the pen service callbacks, not when this returns.
     */
    public void init(Renrador.Result<Void> initSDKCb) {
        if (isInited) {
            initSDKCb.error(new Throwable("Do not call the \"initSDK\" function repeatedly"));
            return;
        }
        // The result is held until the service reports back. onPenServiceStarted completes it with
        // success, or onConnected completes it with an error, and the one that runs first clears
        // it so it completes only once. A refused bind completes it with that error at once.
        this.initSDKCb = initSDKCb;
        // The flag is set before the adapter is created, so even when the bind is refused a
        // further initSDK is still rejected.
        isInited = true;
        if (bleFilter == null)
            bleFilter = new IntentFilter();

        // Only Bluetooth on/off changes are listened for; bleReceiver turns them into getBLEOpen
        // events.
        bleFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bleReceiver, bleFilter);

        // A new scan callback and scanner are made on every successful init; startScan can also
        // rebuild them if they are missing.
        robotScanCallback = new MyRobotScanCallback();
        robotScannerCompat = new RobotScannerCompat(robotScanCallback);

        // Creates and binds the pen adapter, whose callbacks may complete initSDKCb.
        initPenAdapter();

        // Fresh maps, so no device entries from earlier remain.
        deviceMap = new HashMap<>();
        deviceFoundDateMap = new ConcurrentHashMap<>();
    }

    /**
     * The Bluetooth receiver is unregistered only if init registered it (bleFilter is set then).
     */
    public void release() {
        if (bleFilter != null) {
            bleFilter = null;
            context.unregisterReceiver(bleReceiver);
        }

        // stopScanDevice runs while the scanner still exists, so the scan stops and the cleanup
        // timer is cancelled before the reference is dropped.
        if (robotScannerCompat != null) {
            stopScanDevice();
            robotScannerCompat = null;
        }
        if (robotScanCallback != null) robotScanCallback = null;

        // After this the binder-guarded Flutter methods return early, because renraDorAdapter is
        // null.
        if (renraDorAdapter != null) {
            renraDorAdapter.release();
            renraDorAdapter = null;
        }
        if (callback != null) callback = null;
        if (binaryMessenger != null) binaryMessenger = null;
        if (deviceMap != null) {
            deviceMap.clear();
            deviceMap = null;
        }
        if (deviceFoundDateMap != null) {
            deviceFoundDateMap.clear();
            deviceFoundDateMap = null;
        }

        // Queued lambdas read the callback field only when they run, and it is now null, so
        // pending posts are removed rather than left to run.
        uiThreadHandler.removeCallbacksAndMessages(null);

        // Only a request to the runtime to collect garbage; nothing that follows depends on it.
        System.gc();

    }

    /**
     * Receives the adapter state broadcasts that init registers for and tells Flutter whether
     * Bluetooth is on.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (callback == null)
                return;
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The extra defaults to 0 when missing. Any state other than STATE_ON, including
                // STATE_TURNING_ON and STATE_TURNING_OFF, leaves isOpen false, so STATE_TURNING_ON
                // is reported as false.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                Boolean isOpen = false;
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        isOpen = false;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        isOpen = true;
                        break;
                }
                // The copy is needed because the lambda may only capture effectively final locals.
                Boolean finalIsOpen = isOpen;
                uiThreadHandler.post(() -> callback.getBLEOpen(finalIsOpen, result -> {
                }));
            }

        }
    };

    /**
     * Builds the SDK adapter as an anonymous subclass whose overrides mostly run the base handling
     * first and then send the value to Flutter. init(null) starts it, and a SecurityException from
     * that start fails the pending initSDK.
     */
    private void initPenAdapter() {
        try {
            renraDorAdapter = new RenraDorAdapter<RenradorManage, String>(context, this) {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    super.onServiceConnected(name, service);
                    try {
                        // Turns on the binder's setRobotA5PagedPoint option as soon as the service
                        // connects; a RemoteException is only printed and the connection goes on.
                        getRobotServiceBinder().setRobotA5PagedPoint(true);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onUpdateBattery(int power) {
                    super.onUpdateBattery(power);
                    if (callback == null)
                        return;
                    // The battery level is widened to long, the integer type the Flutter messages
                    // take.
                    uiThreadHandler.post(() -> callback.getDeviceBattery((long) power, result -> {
                    }));
                }

                @Override
                public void onPageNumberAndCategory(long pageNumver, int category) {
                    super.onPageNumberAndCategory(pageNumver, category);
                    if (callback == null)
                        return;
                    uiThreadHandler.post(() -> callback.getDevicePageNumber(pageNumver, result -> {
                    }));
                }

                @Override
                public void onPageNumberOnly(long pageNumver) {
                    super.onPageNumberOnly(pageNumver);

                    if (callback == null)
                        return;
                    uiThreadHandler.post(() -> callback.getDevicePageNumber(pageNumver, result -> {
                    }));
                }

                @Override
                public void onPageInfo(int page, int category) {
                    super.onPageInfo(page, category);

                    if (callback == null)
                        return;
                    // The int page is widened to long, so Flutter gets the same kind of value as
                    // from the two callbacks above.
                    uiThreadHandler.post(() -> callback.getDevicePageNumber((long) page, result -> {
                    }));
                }

                @Override
                public void cleanDeviceDataWithTypeCallBack(int result) {
                    super.cleanDeviceDataWithTypeCallBack(result);
                    if (callback == null)
                        return;
                    // Only results 0 to 3 are sent on; any other value reaches the base class but
                    // not Flutter.
                    if (result >= 0 && result <= 3)
                        uiThreadHandler.post(() -> callback.getDeviceCleanDataState((long) result, results -> {
                        }));

                }

                @Override
                public void onD7ReadPoint(int type, int bookId, byte position) {
                    super.onD7ReadPoint(type, bookId, position);
                    if (callback == null)
                        return;
                    // Only the book id reaches Flutter; type and position are dropped.
                    uiThreadHandler.post(() -> callback.onGetBookId((long) bookId, result -> {
                    }));
                }

                // Turns SDK connection states into Flutter status codes: 0 gives 3, 1 and 2 give
                // 1, 3 gives 2, and 6 gives 4 with the full device record.
                @Override
                public void onStateChanged(int state, String desc) {
                    if (callback == null)
                        return;
                    // States missing from the switch, such as 4 or 5, never call setStatus, and
                    // the check after the switch sends nothing when that leaves the status null or
                    // 0.
                    Renrador.RBTFDeviceState deviceState = new Renrador.RBTFDeviceState();
                    switch (state) {
                        case 0:
                            deviceState.setStatus(3L);
                            deviceState.setDevice(null);
                            break;
                        case 1:
                        case 2:
                            deviceState.setStatus(1L);
                            deviceState.setDevice(null);
                            break;
                        case 3:
                            deviceState.setStatus(2L);
                            deviceState.setDevice(null);

                            try {
                                // When the binder already reports that it is ready to calibrate,
                                // Flutter also gets calibration state 0 along with status 2.
                                if (renraDorAdapter.getRobotServiceBinder().isReadyCalibrat())
                                    uiThreadHandler.post(() -> callback.offsetAdjustStateChanged(0L, result -> {
                                    }));
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 6:
                            try {
                                // Reuses the scan record when one exists, so its RSSI and pair
                                // type carry over, then refreshes every field read from the
                                // connected device.
                                RobotDevice device = renraDorAdapter.getRobotServiceBinder().getConnectedDevice();
                                Renrador.RBTFDevice rbtfDevice = deviceMap.get(device.getAddress());
                                if (rbtfDevice == null) {
                                    rbtfDevice = new Renrador.RBTFDevice();
                                    rbtfDevice.setUuid(device.getAddress());
                                }
                                // The device version becomes the Flutter type, and it also picks
                                // the size and the coordinate system below.
                                rbtfDevice.setType((long) device.getDeviceVersion());
                                rbtfDevice.setName(device.getName());
                                rbtfDevice.setMac(device.getAddress());
                                // The version string joins the MCU and BLE firmware versions with
                                // a dot.
                                rbtfDevice.setVersion(device.getMcuFirmwareVerStr() + "." + device.getBleFirmwareVerStr());
                                // Masking with 0xFF keeps the low 8 bits as an unsigned value, so
                                // a raw byte of -1 becomes 255.
                                rbtfDevice.setBattery(device.getBattery() & 0xFFL);
                                rbtfDevice.setNoteCount((long) device.getOfflineNoteNum());

                                Map<String, Object> map = new HashMap<>();
                                // The width and height for the device type travel in a map under
                                // the keys width and height, which RBTFSize.fromMap reads.
                                map.put("width", (double) DevicePoint.getWidth(DeviceType.toDeviceType(device.getDeviceVersion()), false));
                                map.put("height", (double) DevicePoint.getHeight(DeviceType.toDeviceType(device.getDeviceVersion()), false));
                                rbtfDevice.setSize(Renrador.RBTFSize.fromMap(map));

                                // Coordinate system code: 0 for version 0, 1 for matrix pens, 3
                                // for elite types that are not reverse, 2 for all others.
                                // connectedDevice, getDeviceCoordinateSystem and onScanDevice
                                // follow the same order of checks.
                                if (device.getDeviceVersion() == 0) {
                                    rbtfDevice.setCoordinateSystem(0L);
                                } else if (DeviceType.isMatrixPen(device.getDeviceVersion())) {
                                    rbtfDevice.setCoordinateSystem(1L);
                                } else if (DeviceType.toDeviceType(device.getDeviceVersion()).isElite() && !DeviceType.toDeviceType(device.getDeviceVersion()).isReverse()) {
                                    rbtfDevice.setCoordinateSystem(3L);
                                } else {
                                    rbtfDevice.setCoordinateSystem(2L);
                                }

                                rbtfDevice.setMatrixDecodeType((long) device.getMatrixDecodeType());
                                // The connected record replaces any scan entry for the same MAC,
                                // so the stale-device timer and connectedDevice see the refreshed
                                // data.
                                synchronized (deviceMap) {
                                    deviceMap.put(rbtfDevice.getMac(), rbtfDevice);
                                }
                                deviceState.setStatus(4L);
                                deviceState.setDevice(rbtfDevice);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 7:
                            // State 7 produces no event at all.
                            deviceState = null;
                            break;
                    }
                    // A status of 0 and a missing status are both treated as nothing to report.
                    if (deviceState != null && deviceState.getStatus() != null && deviceState.getStatus() != 0) {
                        // Every state sent from here carries a device object; when none was filled
                        // in, an empty one with a default size and coordinate system 0 stands in.
                        if (deviceState.getDevice() == null) {
                            Renrador.RBTFDevice device = new Renrador.RBTFDevice();
                            device.setSize(new Renrador.RBTFSize());
                            device.setCoordinateSystem(0L);
                            deviceState.setDevice(device);
                        }
                        Renrador.RBTFDeviceState finalDeviceState = deviceState;
                        uiThreadHandler.post(() -> callback.getDeviceState(finalDeviceState, result -> {
                        }));
                    }
                }

                @Override
                public void requetSleepTimeCallBack(int sleepTime) {
                    super.requetSleepTimeCallBack(sleepTime);

                    // Sends on the value that getSleepTime asked the binder for.
                    uiThreadHandler.post(() -> callback.onGetSleepTime((long) sleepTime, result -> {
                    }));
                }
            }.init(null);
        } catch (SecurityException e) {
            e.printStackTrace();
            initSDKCb.error(e);
            initSDKCb = null;
        }
    }


    /**
     * 笔服务启动回调
     */
    @Override
    public void onPenServiceStarted() {
        if (initSDKCb != null) {
            initSDKCb.success(null);
            initSDKCb = null;
        }
    }

    /**
     * 连接笔返回
     *
     * @param connectState
     */
    @Override
    public void onConnected(int connectState) {
        if (initSDKCb != null) {
            initSDKCb.error(new Throwable("SDK init failed."));
            initSDKCb = null;
        }
    }

    @Override
    public void onConnectFailed(int result) {

    }

    @Override
    public void onConnectFailedAdr(int result, String adr) {

    }

    @Override
    public void onDisconnected() {
    }

    /**
     * 离线数据
     *
     * @param syncMode
     */
    @Override
    public void onOfflineSyncStart(String syncMode) {
        if (callback == null)
            return;
        // State 1 marks a sync as started, the same code startSyncNote posts. The other sync state
        // codes used in this class are 2 when stopped by stopSyncNote, 3 when a batch finished and
        // 4 when no notes remain.
        uiThreadHandler.post(() -> callback.getSyncNoteState(1L, result -> {
        }));
    }

    /**
     * 点阵传过来的单个点数据
     */
    @Override
    public void onReceiveDot(long timestamp, int x, int y, int touch, int service, int type) {
        // Points from matrix pen types are dropped here. Other pens go on with page 0 and lattice
        // type 0, and the timestamp is not used.
        if (DeviceType.isMatrixPen(type)) return;
        onReceiveDotUpload(x, y, touch, service, type, 0, 0);
    }

    @Override
    public void onReceiveDotTimeStamp(long timestamp, int x, int y, int touch, int service, int index, String timer) {
        // The device type comes from the connected device's version instead of a parameter; any
        // exception, including a missing binder, is printed and the point is lost.
        try {
            if (renraDorAdapter.getRobotServiceBinder().getConnectedDevice() != null) {
                onReceiveDotUpload(x, y, touch, service, renraDorAdapter.getRobotServiceBinder().getConnectedDevice().getDeviceVersion(), 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared path for raw points. It first feeds offset calibration when the binder is ready for
     * it, then sends the point to Flutter through getDevicePoint.
     */
    private void onReceiveDotUpload(double x, double y, int pressure, int state, int type, int page, int latticeType) {
        if (callback == null)
            return;
        try {
            //偏移校准
            if (renraDorAdapter.getRobotServiceBinder().isReadyCalibrat()) {
                // Calibration samples are taken only from touching points whose state is
                // 0x11. Other points skip sampling and are still forwarded below.
                if ((pressure > 0) && (state == 0x11)) {
                    OriginalPosition originalPosition = new OriginalPosition();
                    originalPosition.setX(x);
                    originalPosition.setY(y);
                    if (calibrationOneList != null) {
                        // samplesCount is unboxed for the comparison. Example with 3 samples: the
                        // first three qualifying points go into set one and report progress 1/3,
                        // 2/3 and 1.0.
                        if (calibrationOneList.size() < samplesCount) {
                            calibrationOneList.add(originalPosition);
                            Renrador.RBTFOffsetAdjustSampling sampling = new Renrador.RBTFOffsetAdjustSampling();
                            sampling.setIndex(0L);
                            // Progress is a fraction from 0 to 1 computed in double, with index 0
                            // naming the first set.
                            sampling.setProgress(((double) calibrationOneList.size()) / (samplesCount));
                            uiThreadHandler.post(() -> callback.offsetAdjustSampling(sampling, result -> {
                            }));
                        } else {
                            // Set one is full but Flutter has not asked for the next set yet, so
                            // each further qualifying point repeats offsetAdjustDidSampled(0).
                            if (calibrationTwoList == null) {
                                uiThreadHandler.post(() -> callback.offsetAdjustDidSampled(0L, result -> {
                                }));
                            } else if (calibrationTwoList.size() < samplesCount)   //设置点的为第二个点集合
                            {
                                calibrationTwoList.add(originalPosition);
                                Renrador.RBTFOffsetAdjustSampling sampling = new Renrador.RBTFOffsetAdjustSampling();
                                // Index 1 marks progress for the second set.
                                sampling.setIndex(1L);
                                sampling.setProgress(((double) calibrationTwoList.size()) / (samplesCount));
                                uiThreadHandler.post(() -> callback.offsetAdjustSampling(sampling, result -> {
                                }));
                            } else {
                                // With both sets full, each qualifying point reports set 1 as
                                // done, and the offset is computed only once the binder no longer
                                // reports that it is calibrating.
                                uiThreadHandler.post(() -> callback.offsetAdjustDidSampled(1L, result -> {
                                }));
                                if (!renraDorAdapter.getRobotServiceBinder().isCalibrating()) {
                                    // The computed offset is only stored here; cancelOffsetAdjust
                                    // is where it is applied to the binder.
                                    mOffsetInfo = renraDorAdapter.getRobotServiceBinder().getCalibrationOffset(calibrationOneList, calibrationTwoList);
                                    uiThreadHandler.post(() -> callback.offsetAdjustStateChanged(3L, result -> {
                                    }));
                                    // Clearing the sets ends sampling, because a null first set
                                    // makes later points skip the sampling block.
                                    samplesCount = 0L;
                                    calibrationOneList = null;
                                    calibrationTwoList = null;
                                }
                            }
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The point is sent whether or not it was used for calibration; raw points carry width 0
        // and the pressure in p.
        Renrador.RBTFDevicePoint point = new Renrador.RBTFDevicePoint();
        point.setX(x);
        point.setY(y);
        point.setP((long) pressure);
        point.setS((long) state);
        point.setW(0.0);
        point.setDeviceType((long) type);
        point.setPage((long) page);
        point.setLatticeType((long) latticeType);
        uiThreadHandler.post(() -> callback.getDevicePoint(point, result -> {
        }));
    }

    /**
     * Optimized points put the SDK's p value in the width field and 0 in p, and action becomes the
     * state. Angle, trailId, pressure and createTime are not sent on.
     */
    @Override
    public void onRemoteOptimalPoint(int type, float x, float y, float p, float angle, int action, int trailId, int pressure, int pageMode, long page, String createTime) {
        if (callback == null)
            return;
        Renrador.RBTFDevicePoint point = new Renrador.RBTFDevicePoint();
        point.setX((double) x);
        point.setY((double) y);
        point.setP(0L);
        point.setS((long) action);
        point.setW((double) p);
        point.setDeviceType((long) type);
        point.setPage(page);
        point.setLatticeType((long) pageMode);
        uiThreadHandler.post(() -> callback.getDeviceOptimizedPoint(point, result -> {
        }));
    }

    @Override
    public void onPenPointPaperType(int type, int x, int y, int touch, byte service, long page, int trailId, int pageMode, int pressure, String createTime) {
        try {
            if (renraDorAdapter.getRobotServiceBinder().getConnectedDevice() != null) {
                // Same path as onReceiveDotTimeStamp, but page and paper mode are passed along;
                // page is narrowed to int on the way.
                onReceiveDotUpload(x, y, touch, service, renraDorAdapter.getRobotServiceBinder().getConnectedDevice().getDeviceVersion(), (int) page, pageMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMatrixCustomPoint(int type, double x, double y, int touch, int service, int trailId, int pressure, int pageMode, String createTime) {
        try {
            if (renraDorAdapter.getRobotServiceBinder().getConnectedDevice() != null) {
                // Matrix custom points keep their double coordinates and are sent with page 0.
                onReceiveDotUpload(x, y, touch, service, renraDorAdapter.getRobotServiceBinder().getConnectedDevice().getDeviceVersion(), 0, pageMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOptimalMatrixCustomPoint(int type, double x, double y, double p, double angle, int action, int trailId, int pressure, int pageMode, String createTime) {
        // Same mapping as onRemoteOptimalPoint, except that the page is fixed at 0.
        if (callback == null)
            return;

        Renrador.RBTFDevicePoint point = new Renrador.RBTFDevicePoint();
        point.setX(x);
        point.setY(y);
        point.setP(0L);
        point.setS((long) action);
        point.setW(p);
        point.setDeviceType((long) type);
        point.setPage(0L);
        point.setLatticeType((long) pageMode);
        uiThreadHandler.post(() -> callback.getDeviceOptimizedPoint(point, result -> {
        }));
    }

    /**
     * 写字距离改变回调
     *
     * @param delta
     */
    @Override
    public void onWritingDistanceChanged(float delta) {

    }

    /**
     * 收到离线数据
     */
    @Override
    public void onOfflineDataReceived(byte[] bytes, boolean isChinese) {

    }

    /**
     * 设备触发的事件
     *
     * @param event
     */
    @Override
    public void onRobotKeyEvent(int event) {
        if (callback == null)
            return;
        // Key events are sent on unchanged as long values.
        uiThreadHandler.post(() -> callback.getDeviceEvent((long) event, result -> {
        }));
    }

    /**
     * 笔的状态回调
     *
     * @param status
     */
    @Override
    public void onRenraDorState(int status) {
        if (callback == null)
            return;
        // The pen state code is sent on unchanged.
        uiThreadHandler.post(() -> callback.getDevicePenState((long) status, result -> {
        }));
    }

    @Override
    public void onPenServiceErrorLog(String s) {

    }

    @Override
    public void onOffLineNoteSyncFinished(String syncMode, byte[] offlineData) {
        // Turns a finished block of offline bytes into JSON points, then tells Flutter how many
        // notes remain and that the block is done. A block with no valid packets still reports the
        // count and state 3.
        if (callback == null) return;
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null) return;
        RobotDevice info = null;
        try {
            // A RemoteException leaves info null, which ends the method without any Flutter event.
            info = renraDorAdapter.getRobotServiceBinder().getConnectedDevice();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (info == null) return;
        // parseOfflineData returns null when no packet header is valid; TextUtils.isEmpty covers
        // that, so no trail event is sent for such a block.
        String notes = parseOfflineData(offlineData, DeviceType.toDeviceType(info.getDeviceVersion()), info.getBleFirmwareVerStr());
        if (!TextUtils.isEmpty(notes)) {
            uiThreadHandler.post(() -> callback.getSyncNoteTrail(notes, result -> {
            }));
        }

        try {
            // The connected device is read again to get the number of notes left after this block.
            int noteCount = renraDorAdapter.getRobotServiceBinder().getConnectedDevice().getOfflineNoteNum();
            uiThreadHandler.post(() -> {
                callback.getNoteCount((long) noteCount, result -> {
                });
                callback.getSyncNoteState(3L, result -> {
                });
            });
            // With no notes left the sync is over, so the online width replaces the offline one
            // that startSyncNote set, and Flutter gets state 4.
            if (noteCount == 0) {
                renraDorAdapter.getRobotServiceBinder().setPenPointWidth(optimizeWidth);
                uiThreadHandler.post(() -> callback.getSyncNoteState(4L, result -> {
                }));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLargeOffLineNoteSyncFinished(String s, String s1) {

    }

    @Override
    public void onRemainBattery(int level) {

    }

    @Override
    public void onTestRemoteDataSpeed(int bytesPerSecond) {

    }

    @Override
    public void onOfflienSyncProgress(String address, int total, int progress) {

    }

    @Override
    public void onSetSyncPwdCallback(int result) {

    }

    @Override
    public void onStartSyncNoteWithPassWord(int result) {

    }

    @Override
    public void onCleanDataCallback(int result) {

    }

    @Override
    public void onReceiveCommand(byte cmd, byte[] data) {

    }

    @Override
    public void onReportPointAnalyse(long inCount, long outCount, long outRepeatedCount) {

    }

    @Override
    public void onReportInvalidPointCount(int effCount, int invCount) {

    }

    @Override
    public void onReportPageNumberAndOther(long page, int category) {

    }

    @Override
    public void onReportPageNumberOnly(long page) {

    }

    @Override
    public void onStartUploadDataCallback(int result) {

    }

    @Override
    public void onCloseUploadDataCallBack(int result) {

    }

    @Override
    public void onMatrixOfflineInfo(int totalTrailCount, int onlineID, int nextID, int capacity) {
        // 点阵笔离线数据信息反馈
        if (callback == null)
            return;
        // The next block id, total trail count and capacity go into the record, length is fixed at
        // 0 and onlineID is not used; the total is also sent as the note count.
        Renrador.RBTFMatrixOfflineTrailInfo offlineTrailInfo = new Renrador.RBTFMatrixOfflineTrailInfo();
        offlineTrailInfo.setBlockId((long) nextID);
        offlineTrailInfo.setCount((long) totalTrailCount);
        offlineTrailInfo.setLength(0L);
        offlineTrailInfo.setOccupiedDisk((long) capacity);
        uiThreadHandler.post(() -> {
            callback.getNoteCount((long) totalTrailCount, result -> {
            });
            callback.renraDorMatrixOfflineTrailInfo(offlineTrailInfo, result -> {
            });
        });
    }

    @Override
    public void onMatrixDataSyncStart(int blockNum) {

    }

    @Override
    public void onMatrixDataSyncFinished(int lastDataId, List<BlockEntity> data, boolean isBezier) {
        // Serializes one synced batch of matrix blocks into a JSON array with one object per trail
        // and sends it with the last block's creation time.
        if (callback == null)
            return;
        try {
            // An empty batch still sends an event, carrying "[]", the current time and the failure
            // flag false.
            if (data.isEmpty()) {
                Date dateTime = new Date();
                uiThreadHandler.post(() -> callback.renraDorMatrixOfflineTrail((long) lastDataId, isBezier, dateTime.getTime(), false, "[]", result -> {
                }));
            } else {
                RobotDevice deviceInfo = renraDorAdapter.getRobotServiceBinder().getConnectedDevice();
                // Without a connected device nothing is sent for a non-empty batch.
                if (deviceInfo == null) return;
                Long timeStamp = null;
                StringBuilder builder = new StringBuilder();
                builder.append("[");
                for (BlockEntity itemData : data) {
                    // Overwritten for each block, so the time sent belongs to the last block.
                    timeStamp = itemData.getCreateTime();
                    for (TrailsEntity trailsEntity : itemData.getTrails()) {
                        builder.append("{");
                        // Example for one trail of two points without Bezier data:
                        // [{"type":0,"isOptimized":false,"page":P,"latticeType":N,"deviceType":D,"points":[{"x":1.0,"y":2.0,"s":S,"p":W},{...}]}].
                        builder.append("\"type\":").append(0).append(",");
                        // Bezier-smoothed data is marked as optimized and puts the point width under "w".
                        // Other data puts the same width under "p".
                        if (isBezier) {
                            builder.append("\"isOptimized\":").append(true).append(",");
                        } else {
                            builder.append("\"isOptimized\":").append(false).append(",");
                        }

                        builder.append("\"page\":").append(itemData.getPageNumber()).append(",");
                        // The lattice type field is filled from the block's getNextBlock value.
                        builder.append("\"latticeType\":").append(itemData.getNextBlock()).append(",");
                        builder.append("\"deviceType\":").append(deviceInfo.getDeviceVersion()).append(",");

                        builder.append("\"points\":").append("[");

                        for (PointEntity point : trailsEntity.getTrails()) {
                            double x = point.getX();
                            double y = point.getY();
                            // Both branches write the point's width; only the key differs.
                            if (isBezier) {
                                float width = point.getWidth();
                                builder.append("{");
                                builder.append("\"x\":").append(x).append(",");
                                builder.append("\"y\":").append(y).append(",");
                                builder.append("\"s\":").append(point.getState()).append(",");
                                builder.append("\"w\":").append(width);
                                builder.append("}").append(",");
                            } else {
                                float width = point.getWidth();
                                builder.append("{");
                                builder.append("\"x\":").append(x).append(",");
                                builder.append("\"y\":").append(y).append(",");
                                builder.append("\"s\":").append(point.getState()).append(",");
                                builder.append("\"p\":").append(width);
                                builder.append("}").append(",");
                            }
                        }

                        // Removes the comma after the last point. A trail with no points ends in
                        // '[' instead, so nothing is removed and it gets "points":[].
                        if (builder.charAt(builder.length() - 1) == ',') {
                            builder.deleteCharAt(builder.length() - 1);
                        }

                        builder.append("]").append("}").append(",");

                    }
                }
                // If no block had any trail, the last character is the opening '[', nothing is
                // removed, and "[]" is sent with the last block's time.
                if (builder.charAt(builder.length() - 1) == ',') {
                    builder.deleteCharAt(builder.length() - 1);
                }
                builder.append("]");
                String json = builder.toString();
                // A null creation time falls back to the current time.
                Long finalTimeStamp = timeStamp == null ? (new Date().getTime()) : timeStamp;
                uiThreadHandler.post(() -> callback.renraDorMatrixOfflineTrail((long) lastDataId, isBezier, finalTimeStamp, false, json, result -> {
                }));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMatrixDataSyncFailed(int blockNum) {
        // A failed block uses the same trail event, with the failure flag true, timestamp 0,
        // Bezier false and an empty string instead of JSON.
        uiThreadHandler.post(() -> callback.renraDorMatrixOfflineTrail((long) blockNum, false, 0L, true, "", result -> {
        }));
    }

    @Override
    public void onMatrixDataDelFinished(int blockNum) {
        if (callback == null)
            return;
        // Deletion is reported with the success flag fixed at true.
        uiThreadHandler.post(() -> callback.renraDorMatrixOfflineTrailDelete((long) blockNum, true, result -> {
        }));
    }

    @Override
    public void onMemoryFillLevel(int level) {

    }

    @Override
    public void onSetMatrixDecodeType(boolean resultCode) {

    }

    @Override
    public void onGetMatrixCameraInfo(int maxDpi, int minDpi, int maxOffsetAngle, int newHogDataHead, int usbEnabled) {
        if (callback == null)
            return;
        // usbEnabled is not passed on.
        uiThreadHandler.post(() -> callback.onGetMatrixCameraInfo((long) maxDpi, (long) minDpi, (long) maxOffsetAngle, (long) newHogDataHead, result -> {
        }));
    }

    @Override
    public void onGetDeviceHardwareState(DeviceHardwareState hardwareStateType) {
        if (callback == null)
            return;
        // The hardware state is sent as its numeric value.
        uiThreadHandler.post(() -> callback.onGetDeviceHardwareState((long) hardwareStateType.getValue(), result -> {
        }));
    }

    /**
     * 通用接口
     */
    @Override
    public void initSDK(Renrador.Result<Void> result) {
        // Completion comes later, through the pen service callbacks that init prepares.
        init(result);
    }

    @Override
    public Boolean getBLEIsOpen() {
        // Returns null when the phone has no Bluetooth adapter, so Flutter can tell on, off and
        // unsupported apart.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        } else {
            return adapter.isEnabled();
        }
    }

    /**
     * 扫描设备
     */
    @Override
    public void scanDevices() {
        // The mode flag is set before the scan starts. onScanDevice reads it for every result to
        // decide whether unpaired devices are shown.
        isScanAll = false;
        startScan();
    }

    /**
     * 扫描所有设备，包括未绑定设备
     */
    @Override
    public void scanAllDevices() {
        // Same as scanDevices except that onScanDevice also reports devices whose pair type is
        // NO_PAIR.
        isScanAll = true;
        startScan();
    }

    /**
     * 终止扫描
     */
    @Override
    public void stopScan() {
        // Stops the scanner and, while a scan is marked active, the stale-device timer.
        stopScanDevice();
    }

    /**
     * 连接设备
     */
    @Override
    public void connectDevice(Renrador.RBTFDevice device) {
        // Only an immediate refusal or a RemoteException is reported here, as status 2 with a null
        // device; other progress is left to the state callbacks.
        if (device == null || TextUtils.isEmpty(device.getMac())) return;

        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;

        try {
            String mac = device.getMac();
            // A device seen by this scanner is connected with its stored DeviceEntity; a MAC the
            // scanner never reported is connected by address alone.
            if (deviceEntityMap.containsKey(mac)) {//是否存DeviceEntity
                if (!renraDorAdapter.getRobotServiceBinder().connectDeviceEntity(deviceEntityMap.get(mac))) {  //连接设备
                    Renrador.RBTFDeviceState state = new Renrador.RBTFDeviceState();
                    state.setStatus(2L);
                    state.setDevice(null);
                    uiThreadHandler.post(() -> callback.getDeviceState(state, result -> {
                    }));
                }
            } else {
                if (!renraDorAdapter.getRobotServiceBinder().connectDevice(device.getMac())) {  //连接设备
                    Renrador.RBTFDeviceState state = new Renrador.RBTFDeviceState();
                    state.setStatus(2L);
                    state.setDevice(null);
                    uiThreadHandler.post(() -> callback.getDeviceState(state, result -> {
                    }));
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            Renrador.RBTFDeviceState state = new Renrador.RBTFDeviceState();
            state.setStatus(2L);
            state.setDevice(null);
            uiThreadHandler.post(() -> callback.getDeviceState(state, result -> {
            }));
        }
    }

    /**
     * 自动连接历史连接设备
     */
    @Override
    public void autoConnectPairedDevice(Boolean isServer) {
        // Does nothing unless isServer is true; then it reconnects with connectDeviceAuto to the
        // binder's last paired device, if that device has a non-empty MAC.
        if (isServer) {
            if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
                return;
            try {
                DeviceDescriptor pairedDevice = renraDorAdapter.getRobotServiceBinder().getLastPairedDevice();
                if (pairedDevice != null && !TextUtils.isEmpty(pairedDevice.getMac())) {
                    renraDorAdapter.getRobotServiceBinder().connectDeviceAuto(pairedDevice.getMac(), true);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 断开设备连接
     */
    @Override
    public void disconnectDevice() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().disconnectDevice();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接设备信息
     *
     * @return Renrador.RBTFDevice
     */
    @Override
    public Renrador.RBTFDevice connectedDevice() {
        // Rebuilds the Flutter record of the connected device the same way onStateChanged does for
        // state 6 and stores it in deviceMap; returns null when there is no binder, device or
        // address.
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return null;
        Renrador.RBTFDevice rbtfDevice = null;
        RobotDevice device = null;
        try {
            device = renraDorAdapter.getRobotServiceBinder().getConnectedDevice();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // A RemoteException above leaves device null, so that case also returns null.
        if (device == null || TextUtils.isEmpty(device.getAddress()))
            return null;

        rbtfDevice = deviceMap.get(device.getAddress());
        if (rbtfDevice == null) {
            rbtfDevice = new Renrador.RBTFDevice();
            rbtfDevice.setUuid(device.getAddress());
        }
        rbtfDevice.setType((long) device.getDeviceVersion());
        rbtfDevice.setName(device.getName());
        rbtfDevice.setMac(device.getAddress());
        rbtfDevice.setVersion(device.getMcuFirmwareVerStr() + "." + device.getBleFirmwareVerStr());
        rbtfDevice.setBattery(device.getBattery() & 0xFFL);
        // The offline note count is read at call time, so each call reports the device's current
        // value.
        rbtfDevice.setNoteCount((long) device.getOfflineNoteNum());

        Map<String, Object> map = new HashMap<>();
        map.put("width", (double) DevicePoint.getWidth(DeviceType.toDeviceType(device.getDeviceVersion()), false));
        map.put("height", (double) DevicePoint.getHeight(DeviceType.toDeviceType(device.getDeviceVersion()), false));
        rbtfDevice.setSize(Renrador.RBTFSize.fromMap(map));
        rbtfDevice.setMatrixDecodeType((long) device.getMatrixDecodeType());

        if (device.getDeviceVersion() == 0) {
            rbtfDevice.setCoordinateSystem(0L);
        } else if (DeviceType.isMatrixPen(device.getDeviceVersion())) {
            rbtfDevice.setCoordinateSystem(1L);
        } else if (DeviceType.toDeviceType(device.getDeviceVersion()).isElite() && !DeviceType.toDeviceType(device.getDeviceVersion()).isReverse()) {
            rbtfDevice.setCoordinateSystem(3L);
        } else {
            rbtfDevice.setCoordinateSystem(2L);
        }

        synchronized (deviceMap) {
            deviceMap.put(rbtfDevice.getMac(), rbtfDevice);
        }
        return rbtfDevice;
    }

    //是否上报最原始点
    @Override
    public void reportOriginalPoint(Boolean isEnabled) {
        // Original and optimized reporting share one binder switch: enabling original points turns
        // optimized points off, so reportOriginalPoint(true) has the same effect as
        // reportOptimizePoint(false).
        if (isEnabled == null) return;

        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().changeReportOptimalPoint(!isEnabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //是否上报优化点
    @Override
    public void reportOptimizePoint(Boolean isEnabled) {
        if (isEnabled == null) return;

        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Passes the flag through unchanged, the opposite of reportOriginalPoint.
            renraDorAdapter.getRobotServiceBinder().changeReportOptimalPoint(isEnabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //设置优化笔迹宽度
    @Override
    public void setStrokeWidth(Double width) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Example: with no sync width set yet, setStrokeWidth(2.5) makes both widths 2.5, and
            // a later setSyncNoteStrokeWidth(1.0) changes only the offline width.
            optimizeWidth = width.floatValue();
            if (offlineWidth == 0.0) offlineWidth = optimizeWidth;
            // The new online width goes to the binder at once.
            renraDorAdapter.getRobotServiceBinder().setPenPointWidth(optimizeWidth);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //设置接离线数据宽度
    @Override
    public void setSyncNoteStrokeWidth(Double strokeWidth) {
        // A width of 0 is ignored, so the offline width cannot be set to 0 here; the value is only
        // stored and reaches the binder when startSyncNote runs.
        if (strokeWidth == 0.0)
            return;
        offlineWidth = strokeWidth.floatValue();
    }

    //打开数据上报
    @Override
    public void openReportData() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().opneReportedData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //关闭数据上报
    @Override
    public void closeReportData() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().closeReportedData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //清除设备缓存信息
    @Override
    public void cleanDeviceData(Long deviceCleanDataType) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        // Only clean types 0 to 2 are sent, through the adapter rather than the binder;
        // cleanDeviceDataWithTypeCallBack is the override that sends outcome codes 0 to 3 back to
        // Flutter.
        switch (deviceCleanDataType.intValue()) {
            case 0:
            case 1:
            case 2:
                renraDorAdapter.cleanDeviceDataWithType(deviceCleanDataType.intValue());
                break;
        }
    }

    //开始同步离线笔迹
    @Override
    public void startSyncNote() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // The offline width goes to the binder before the sync starts; stopSyncNote and
            // onOffLineNoteSyncFinished put optimizeWidth back.
            renraDorAdapter.getRobotServiceBinder().setPenPointWidth(offlineWidth);
            renraDorAdapter.getRobotServiceBinder().startSyncOffLineNote();
            if (callback != null) {
                uiThreadHandler.post(() -> callback.getSyncNoteState(1L, result -> {
                }));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //停止同步离线笔迹
    @Override
    public void stopSyncNote() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Puts the online width back and calls enterSyncMode, then reports sync state 2.
            renraDorAdapter.getRobotServiceBinder().setPenPointWidth(optimizeWidth);
            renraDorAdapter.getRobotServiceBinder().enterSyncMode();
            if (callback != null) {
                uiThreadHandler.post(() -> callback.getSyncNoteState(2L, result -> {
                }));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //获取当前笔大小
    @Override
    public Renrador.RBTFSize getDeviceSize(Long deviceType) {
        // Type 0 or null gives null instead of a size.
        if (deviceType == null || deviceType.intValue() == 0)
            return null;
        Map<String, Object> map = new HashMap<>();
        map.put("width", (double) DevicePoint.getWidth(DeviceType.toDeviceType(deviceType.intValue()), false));
        map.put("height", (double) DevicePoint.getHeight(DeviceType.toDeviceType(deviceType.intValue()), false));
        return Renrador.RBTFSize.fromMap(map);
    }

    //获取当前笔坐标系
    @Override
    public Long getDeviceCoordinateSystem(Long deviceType) {
        // Same coordinate rule as for connected and scanned devices, with null treated like type
        // 0.
        if (deviceType == null || deviceType.intValue() == 0)
            return 0L;
        if (DeviceType.toDeviceType(deviceType.intValue()).isMatrixPen()) {
            return 1L;
        } else {
            if (DeviceType.toDeviceType(deviceType.intValue()).isElite() && !DeviceType.toDeviceType(deviceType.intValue()).isReverse()) {
                return 3L;
            } else {
                return 2L;
            }
        }
    }

    //开始进行偏移校准
    @Override
    public void startOffsetAdjust(Renrador.RBTFOffsetAdjustParam offsetAdjustParam) {
        try {
            // Starts a two-point calibration for the connected device: both Flutter points are
            // converted to original device coordinates, the binder is started with them, and
            // sampling of the first set begins.
            if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null || offsetAdjustParam == null)
                return;

            if (renraDorAdapter.getRobotServiceBinder().getConnectedDevice() == null) return;
            DevicePoint devicePoint = new DevicePoint();
            // One DevicePoint, set to the connected device type and not horizontal, converts both
            // points; init runs again for the second point, so point1's values are copied out
            // first.
            devicePoint.setDeviceType(renraDorAdapter.getRobotServiceBinder().getConnectedDevice().getDeviceVersion());
            devicePoint.setIsHorizontal(false);

            OriginalPosition point1 = new OriginalPosition();
            devicePoint.init(offsetAdjustParam.getPoint1X().intValue(), offsetAdjustParam.getPoint1Y().intValue(), devicePoint.getWidth(), devicePoint.getHeight());
            point1.setX(devicePoint.getOriginalX());
            point1.setY(devicePoint.getOriginalY());

            OriginalPosition point2 = new OriginalPosition();
            devicePoint.init(offsetAdjustParam.getPoint2X().intValue(), offsetAdjustParam.getPoint2Y().intValue(), devicePoint.getWidth(), devicePoint.getHeight());
            point2.setX(devicePoint.getOriginalX());
            point2.setY(devicePoint.getOriginalY());

            renraDorAdapter.getRobotServiceBinder().startCalibration(point1, point2);
            // The binder takes the height before the width.
            renraDorAdapter.getRobotServiceBinder().setCalibrationSize((int) devicePoint.getHeight(), (int) devicePoint.getWidth());
            // The sample target and the first set are set up only after both binder calls succeed.
            samplesCount = offsetAdjustParam.getSamplesCount();
            calibrationOneList = new ArrayList<>();
            if (callback != null) {
                // Calibration state codes used in this class are 0 when the binder is ready, 1
                // when started, 2 when cancelled or ended, and 3 when an offset was computed.
                uiThreadHandler.post(() -> callback.offsetAdjustStateChanged(1L, result -> {
                }));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //取消或者结束偏移校准
    @Override
    public void cancelOffsetAdjust() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        // Ends sampling and turns calibration off, then applies any stored offset. This is also
        // how a finished calibration takes effect, since this is the only setCalibrationOffset
        // call in the class.
        try {
            samplesCount = 0L;
            calibrationOneList = null;
            calibrationTwoList = null;
            renraDorAdapter.getRobotServiceBinder().turnOffCalibration();
            if (mOffsetInfo != null) {
                renraDorAdapter.getRobotServiceBinder().setCalibrationOffset(mOffsetInfo);
            }
            if (callback != null) {
                uiThreadHandler.post(() -> callback.offsetAdjustStateChanged(2L, result -> {
                }));
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //采集下一个偏移数据
    @Override
    public void sampleNextOffsetAdjustPointData() {
        // Example with samplesCount 5: a call while set one is missing creates it, and once set
        // one holds 5 points the next call creates set two; any other call changes nothing. The
        // int size is compared with the unboxed Long.
        if (calibrationOneList == null) calibrationOneList = new ArrayList<>();
        else if (calibrationOneList.size() == samplesCount && calibrationTwoList == null) {
            calibrationTwoList = new ArrayList<>();
        }
    }

    //清除保存偏移校准数据
    @Override
    public void removeOffsetAdjustInfo() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Clearing the stored offset keeps a later cancelOffsetAdjust from applying it again.
            if (mOffsetInfo != null) mOffsetInfo = null;
            renraDorAdapter.getRobotServiceBinder().turnOffCalibration();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //查询点阵离线信息
    @Override
    public void queryMatrixOfflineTrailInfo() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // onMatrixOfflineInfo is the override that sends the reply on to Flutter.
            renraDorAdapter.getRobotServiceBinder().getMatrixOfflineInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //开始同步第一笔离线笔迹
    @Override
    public void startSyncMatrixOfflineTrail() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // onMatrixDataSyncFinished and onMatrixDataSyncFailed are the overrides that send the
            // outcome on to Flutter.
            renraDorAdapter.getRobotServiceBinder().syncFirstMatrixData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //删除第一笔离线笔迹
    @Override
    public void deleteMatrixOfflineTrail() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // onMatrixDataDelFinished is the override that reports the deletion to Flutter.
            renraDorAdapter.getRobotServiceBinder().deleteFirstMatrixData();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //允许设备心跳线程发送
    @Override
    public void allowDeviceHeartbeatSend(Boolean isAllow) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().allowDeviceHeartbeatSend(isAllow);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //设置点阵点是否按页上报
    @Override
    public void setMatrixPointToPaged(Boolean isPage) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            renraDorAdapter.getRobotServiceBinder().setMatrixPointToPaged(isPage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //设置自动休眠时间
    @Override
    public void setSleepTime(Long autoSleepTime) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // The Long time is narrowed to int for the binder.
            renraDorAdapter.getRobotServiceBinder().setSeepTime(autoSleepTime.intValue());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //获取自动休眠时间
    @Override
    public void getSleepTime() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Nothing is returned here; requetSleepTimeCallBack sends the value to Flutter as
            // onGetSleepTime.
            renraDorAdapter.getRobotServiceBinder().getSleepTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //查询点阵笔相机信息
    @Override
    public void queryMatrixCameraInfo() {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // onGetMatrixCameraInfo is the override that sends the reply on to Flutter.
            renraDorAdapter.getRobotServiceBinder().queryMatrixCameraInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //设置点优化的算法参数
    @Override
    public void setPointOptimizeSetting(String jsonString) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // The JSON text is passed to the binder unchanged.
            renraDorAdapter.getRobotServiceBinder().changeBezierSetting(jsonString);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //设置点阵笔坐标转换逻辑
    @Override
    public void setCalcPageLogic(Long pageLogic) {
        if (renraDorAdapter == null || renraDorAdapter.getRobotServiceBinder() == null)
            return;
        try {
            // Codes 0 to 8 and 11 pick a paper type, and 9, 10 or any other code keep the UNKNOW
            // default. Example: 11 gives ROBOT_A5, 9 gives UNKNOW.
            MatrixPaperType matrixPaperType = MatrixPaperType.UNKNOW;
            switch (pageLogic.intValue()) {
                case 0:
                    matrixPaperType = MatrixPaperType.UNKNOW;
                    break;
                case 1:
                    matrixPaperType = MatrixPaperType.ORIGINAL;
                    break;
                case 2:
                    matrixPaperType = MatrixPaperType.A4;
                    break;
                case 3:
                    matrixPaperType = MatrixPaperType.A5;
                    break;
                case 4:
                    matrixPaperType = MatrixPaperType.CUSTOM;
                    break;
                case 5:
                    matrixPaperType = MatrixPaperType.DCAMERA;
                    break;
                case 6:
                    matrixPaperType = MatrixPaperType.B5;
                    break;
                case 7:
                    matrixPaperType = MatrixPaperType.A3;
                    break;
                case 8:
                    matrixPaperType = MatrixPaperType.SCAMERA;
                    break;
                case 11:
                    matrixPaperType = MatrixPaperType.ROBOT_A5;
                    break;
            }
            MatrixPenPageLogic logic = new MatrixPenPageLogic(matrixPaperType);
            renraDorAdapter.getRobotServiceBinder().setCalcPageLogic(logic);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /************************************        private method       *************************************/

    private void startScan() {
        // Checks, in this order, Bluetooth support, Bluetooth being on, location services and
        // location permissions, and the first failure shows a toast with no scan started. It also
        // rebuilds the scan callback and scanner when release has cleared them.
        if (context == null)
            return;
        if (robotScanCallback == null) {
            robotScanCallback = new MyRobotScanCallback();
        }
        if (robotScannerCompat == null) {
            robotScannerCompat = new RobotScannerCompat(robotScanCallback);
        }

        BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();

        if (blueadapter == null) {
            showShortToast("对不起，您的设备不支持蓝牙功能");
            return;
        } else if (!blueadapter.isEnabled()) {
            showShortToast("请开启蓝牙功能");
            return;
        }

        if (!isLocationEnabled(context)) {
            showShortToast("因为蓝牙功能包含位置信息，所以请开启位置信息功能");
            return;
        }

        // Runtime permission checks exist only from Android 6.0; older versions scan straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, PERMISSIONS_LOCATION[0]) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, PERMISSIONS_LOCATION[1]) != PackageManager.PERMISSION_GRANTED) {
                // Only an Activity can be asked for permissions; the plug-in's application context
                // is not. The request code is a random value from 0 to 999, and no permission
                // result is handled in this class.
                if (context instanceof Activity)
                    ActivityCompat.requestPermissions((Activity) context, PERMISSIONS_LOCATION, new Random().nextInt(1000));
                // This toast is shown even when a permission request was made.
                showShortToast("因为蓝牙功能包含位置信息，所以请开启位置权限后才可以使用");
            } else {
                startScanDevice();
            }
        } else {
            startScanDevice();
        }
    }


    /**
     * 开始扫描设备
     */
    private void startScanDevice() {
        if (robotScannerCompat == null)
            return;
        // Starting again also restarts the cleanup timer, since startCleanDeviceTimer cancels any
        // earlier one.
        robotScannerCompat.startScan();
        isScaning = true;
        startCleanDeviceTimer();
    }

    /**
     * 停止扫描设备
     */
    private void stopScanDevice() {
        // The timer is cancelled only while isScaning is set; the scanner itself is stopped
        // whenever it exists.
        if (isScaning) {
            isScaning = false;
            stopCleanDeviceTimer();
        }

        if (robotScannerCompat == null)
            return;
        robotScannerCompat.stopScan();
    }

    /**
     * 开始定时器检测设备脱离
     */
    private void startCleanDeviceTimer() {
        // Cancelling first keeps repeated scans from running several timers at once.
        if (cleanDeviceTimer != null) {
            cleanDeviceTimer.cancel();
            cleanDeviceTimer = null;
        }

        cleanDeviceTimer = new Timer();
        TimerTask cleanDeviceTask = new TimerTask() {
            @Override
            public void run() {
                if (callback == null)
                    return;
                Date nowDate = new Date();
                // The concurrent map can be iterated here while scan results keep updating it.
                for (Map.Entry<String, Date> entry : deviceFoundDateMap.entrySet()) {
                    Date foundDate = entry.getValue();
                    // The threshold of 10000 ms means 10 seconds since the last sighting.
                    long elapsedMillis = nowDate.getTime() - foundDate.getTime();
                    if (elapsedMillis >= 10000) {
                        String key = entry.getKey();
                        Renrador.RBTFDevice rbtfDevice = deviceMap.get(key);
                        // Entries stay in deviceFoundDateMap after removal, but once the device is
                        // gone from deviceMap this check stops disappearDevice from repeating on
                        // each tick.
                        if (rbtfDevice != null) {
                            synchronized (deviceMap) {
                                deviceMap.remove(key);
                            }
                            uiThreadHandler.post(() -> callback.disappearDevice(rbtfDevice, result -> {
                            }));
                        }
                    }
                }
            }
        };
        // The first run is immediate, then every 10 seconds, so a device last seen 3 s after the
        // timer started is removed at the 20 s tick, 17 s after its last sighting.
        cleanDeviceTimer.schedule(cleanDeviceTask, 0, 10000);
    }

    /**
     * 停止清除设备定时器
     */
    private void stopCleanDeviceTimer() {
        if (cleanDeviceTimer == null)
            return;
        cleanDeviceTimer.cancel();
        cleanDeviceTimer = null;
    }

    /**
     * 获取定位是否开启
     */
    public static boolean isLocationEnabled(Context context) {
        // From Android 9 a single location switch is read; before that, location counts as on when
        // either the GPS or the network provider is enabled.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        } else {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            return gpsEnabled || networkEnabled;
        }

    }

    /**
     * 对扫描到的设备信息进行分发
     */
    class MyRobotScanCallback extends RobotScanCallback {

        /**
         * Raw results and scan failures are ignored; only onScanDevice produces Flutter events.
         */
        @Override
        public void onResult(BluetoothDevice device, int deviceType, boolean isSafe) {
        }

        @Override
        public void onFailed(int errorCode) {
        }

        @Override
        public void onScanDevice(DeviceEntity deviceEntity) {
            if (callback == null)
                return;

            // Unless scanAllDevices started the scan, devices whose pair type is NO_PAIR are not
            // reported.
            if (!isScanAll && deviceEntity.getPairType() == DevicePairType.NO_PAIR)
                return;

            // The fifth colon-separated octet of the address is read as hex and used as the device
            // type. For example, "AA:BB:CC:DD:1E:FF" gives addressParts[4] = "1E", which is type 30.
            // Addresses with fewer than five parts keep the type the scanner reported.
            String[] addressParts = deviceEntity.getAddress().split(":");
            if (addressParts.length > 4) {
                // A fifth part that is not hex makes parseInt throw NumberFormatException.
                int type = Integer.parseInt(addressParts[4], 16);
                deviceEntity.setDeviceType(DeviceType.toDeviceType(type));
            }

            Renrador.RBTFDevice rbtfDevice = deviceMap.get(deviceEntity.getAddress());
            // An existing record only gets its name, RSSI and pair type refreshed; its type, size
            // and coordinate system stay as first set, even if the address now gives another type.
            if (rbtfDevice != null) {
                rbtfDevice.setName(deviceEntity.getName());
                rbtfDevice.setRssi((long) deviceEntity.getRssi());
                rbtfDevice.setPairType((long) deviceEntity.getPairType().getValue());
            } else {
                rbtfDevice = new Renrador.RBTFDevice();
                // New records take the type as set from the address above, with battery and note
                // count 0 until a connection fills them.
                rbtfDevice.setType((long) deviceEntity.getDeviceType().getValue());
                rbtfDevice.setName(deviceEntity.getName());
                rbtfDevice.setMac(deviceEntity.getAddress());
                rbtfDevice.setVersion(String.valueOf(deviceEntity.getFirmwareVer()));
                rbtfDevice.setBattery(0L);
                rbtfDevice.setNoteCount(0L);
                rbtfDevice.setRssi((long) deviceEntity.getRssi());
                rbtfDevice.setPairType((long) deviceEntity.getPairType().getValue());

                Map<String, Object> map = new HashMap<>();
                map.put("width", (double) DevicePoint.getWidth(DeviceType.toDeviceType(deviceEntity.getDeviceType().getValue()), false));
                map.put("height", (double) DevicePoint.getHeight(DeviceType.toDeviceType(deviceEntity.getDeviceType().getValue()), false));
                rbtfDevice.setSize(Renrador.RBTFSize.fromMap(map));

                if (deviceEntity.getDeviceType().getValue() == 0) {
                    rbtfDevice.setCoordinateSystem(0L);
                } else if (deviceEntity.getDeviceType().isMatrixPen()) {
                    rbtfDevice.setCoordinateSystem(1L);
                } else if (DeviceType.toDeviceType(deviceEntity.getDeviceType().getValue()).isElite() && !DeviceType.toDeviceType(deviceEntity.getDeviceType().getValue()).isReverse()) {
                    rbtfDevice.setCoordinateSystem(3L);
                } else {
                    rbtfDevice.setCoordinateSystem(2L);
                }

                // The address doubles as the record's uuid.
                rbtfDevice.setUuid(deviceEntity.getAddress());
            }
            // Kept for connectDevice, which connects with the entity whenever one is stored.
            deviceEntityMap.put(deviceEntity.getAddress(), deviceEntity);
            synchronized (deviceMap) {
                deviceMap.put(deviceEntity.getAddress(), rbtfDevice);
            }

            // Refreshing the time keeps the device off the timer's removal list for another 10
            // seconds.
            deviceFoundDateMap.put(deviceEntity.getAddress(), new Date());
            Renrador.RBTFDevice finalRbtfDevice = rbtfDevice;
            // Each sighting posts discoverDevice again, including repeats of known devices.
            uiThreadHandler.post(() -> callback.discoverDevice(finalRbtfDevice, result -> {
            }));
        }

        @Override
        public List<DeviceDescriptor> getPairedDeviceList() {
            // Gives the scanner the binder's paired list; a RemoteException returns null.
            List<DeviceDescriptor> pairedDevices = null;
            try {
                pairedDevices = renraDorAdapter.getRobotServiceBinder().getPairedDeviceList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return pairedDevices;
        }

    }

    public void showShortToast(String message) {
        // Toasts are shown on the main thread, and calls from other threads are posted there.
        if (isOnMainThread()) {
            showShortToastInner(message);
        } else {
            uiThreadHandler.post(() -> showShortToastInner(message));
        }
    }

    public void showShortToastInner(String message) {
        try {
            if (context != null) {
                // Gravity is set only when the toast is first created; later calls change its text
                // and duration and show it again.
                if (mToast == null) {
                    mToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                } else {
                    mToast.setText(message);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                }
                mToast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isOnMainThread() {
        // Compares the current thread with the main looper's thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * 解析离线笔迹数据
     */
    private String parseOfflineData(byte[] trailsBytes, DeviceType deviceType, String version) {
        // Walks the bytes as 5-byte packets, decoding each packet whose header byte passes
        // isValidOfflineHeader into a point, and joins the points' JSON into an array; returns
        // null when no packet is valid.
        List<OffLineData> offLineData = new ArrayList<>();
        for (int i = 0; i < trailsBytes.length; i += 5) {
            // Example: with a stray byte at 0 and a packet at 1, the check at 0 fails and moves on
            // to 1, the packet at 1 is read, and the next check is at 6.
            if (isValidOfflineHeader(trailsBytes[i], deviceType, version)) {
                DevicePoint point = new DevicePoint(deviceType, trailsBytes, i, version);
                OffLineData data = new OffLineData();
                data.setX(point.getOriginalX());
                data.setY(point.getOriginalY());
                data.setP(point.getPressureValue());
                data.setS(point.getStateValue());
                // Offline points carry width 0.
                data.setW(0.0);
                offLineData.add(data);
            } else {
                // 包头不合法时只前进一个字节
                i -= 4;
            }
        }
        if (offLineData.size() == 0) return null;
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < offLineData.size(); i++) {
            if (i != 0) json.append(",");
            json.append(offLineData.get(i).toJsonString());
        }
        json.append("]");
        return json.toString();
    }

    /**
     * 验证离线数据包头的合法性
     */
    private boolean isValidOfflineHeader(byte header, DeviceType deviceType, String bleVer) {
        // Picks the header rule for the device type; true means a packet starts at this byte.
        switch (deviceType) {
            case T9A:
            case T9W_B_KZ:
            case T9W_WX:
            case T9A_EN:
            case T9W:
            case T9W_TW:
            case X9:
            case T9W_TY:
            case T9W_H:
            case T9W_H_TAL:
            case T9W_ZHL:
            case T9W_TAL:
            case X9_TAL:
            case T9W_A_TY:
            case T9W_A_XF:
            case W9_XF:
            case T9W_B:
            case T9B_ZXB:
            case T9W_YJ:
            case T9W_QX:
            case T9E:
            case J0_T9:
            case J0_A4_P:
            case T9B_YD:
            case T9B_YD2:
            case T8B:
            case W7: {
                // Only the top two bits count: 0xC5 has bits 11 and passes, 0x85 has 10 and fails.
                // Sign extension of the byte does not change these two bits.
                int t = header >> 6 & 0x03;
                if (t != 0x03) return false;
                break;
            }
            case T8A:
            {
                // A version string that is not a number makes parseFloat throw
                // NumberFormatException. Example: "0.002" gives 0.2, which takes the first rule.
                float version = (Float.parseFloat(bleVer.trim())) * 100;
                if (version <= 0.22f) {
                    // Same test as the default case below.
                    int content = (header & 0xF0);
                    int leadCode = (header >> 5 & 0x07);
                    if (content != 0xF0 && leadCode != 0x07) return false;
                } else {
                    // Above 0.22 the same two-bit rule as the group above applies.
                    int t = header >> 6 & 0x03;
                    if (t != 0x03) return false;
                }
                break;
            }
            default: {
                // A byte is rejected only when its high nibble is not 0xF and its top three bits
                // are not 111. A high nibble of 0xF already has those bits set, so exactly 0xE0 to
                // 0xFF pass, such as 0xE3, while 0xD0 fails.
                int content = (header & 0xF0);
                int leadCode = (header >> 5 & 0x07);
                if (content != 0xF0 && leadCode != 0x07) return false;
                break;
            }
        }
        return true;
    }

}

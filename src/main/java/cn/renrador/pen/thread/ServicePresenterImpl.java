/*
 * Sits between the pen transports and the listeners. The GATT callback and the USB requester call
 * the report* and update* methods here, which decode pen packets into points. Points pass through
 * calibration, the Bezier adapter and the matrix page calculators, then go out to the remote
 * clients in callbackList and to the in-process dataCallback. Outgoing commands go through
 * execCommand, and each GATT connect attempt is guarded by a Timer running ConnectTimeoutTask.
 * Firmware upgrades are a sequence of steps: startUpdateFirmware stores images and version bytes,
 * enterOtaMode announces the length, buildFirmwarePacket serves 16-byte chunks while summing a
 * checksum, and the finish reports reset the state. Offline note sync, matrix block sync and
 * packet building all share dataBuffer, and most other state sits in plain fields read by
 * transport threads, timers and binder calls.
 */
package cn.renrador.pen.thread;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.Toast;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.RbtBezierSetting;
import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.model.symbol.RenraDorCoordinateSystem;
import cn.renrador.model.symbol.RenraDorDeviceRotationAngle;
import cn.renrador.model.symbol.RenraDorPointScaleMode;
import cn.renrador.pen.IRbtDataCallback;
import cn.renrador.pen.IRemoteRobotInterceptCallback;
import cn.renrador.pen.IRemoteRobotServiceCallback;
import cn.renrador.pen.handler.RobotHandlerManager;
import cn.renrador.pen.handler.SmoothMatrixDataTask;
import cn.renrador.pen.handler.action.NotificationActionHandler;
import cn.renrador.pen.handler.action.USBActionHandler;
import cn.renrador.pen.model.DeviceDescriptor;
import cn.renrador.pen.model.DeviceHardwareState;
import cn.renrador.pen.model.MatrixPenPageLogic;
import cn.renrador.pen.model.OffLineNoteHead;
import cn.renrador.pen.model.PerformAction;
import cn.renrador.pen.model.RobotDMPoint;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.RobotDeviceType;
import cn.renrador.pen.model.dmpen.DMpenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.HardwareOffset;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.model.matrix.MatrixInfo;
import cn.renrador.pen.model.matrix.MatrixOfflineInfo;
import cn.renrador.pen.model.matrix.MatrixOffsetData;
import cn.renrador.pen.model.matrix.MatrixPaperType;
import cn.renrador.pen.model.matrix.OffsetInfo;
import cn.renrador.pen.model.matrix.OriginalPosition;
import cn.renrador.pen.model.matrix.PointResult;
import cn.renrador.pen.service.LogToFile;
import cn.renrador.pen.service.RobotGattCallback;
import cn.renrador.pen.service.RobotServiceBinder;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.service.RobotUsbRequester;
import cn.renrador.pen.utils.BytesHelper;
import cn.renrador.pen.utils.CalcMatrixPageUtil;
import cn.renrador.pen.utils.DotMatrixPenCalcUtil;
import cn.renrador.pen.utils.Global;
import cn.renrador.pen.utils.MyLog;
import cn.renrador.pen.utils.PairedRecoder;
import cn.renrador.pen.utils.RobotResoureAdapter;
import cn.renrador.pen.utils.TransformDataUtil;
import cn.renrador.pen.utils.Utils;
import cn.renrador.utils.StringUtil;
import cn.renrador.utils.SystemUtil;
import cn.renrador.views.adapter.BezierPointCallback;
import cn.renrador.views.adapter.RbtBezierAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class ServicePresenterImpl implements RobotServiceContract.ServicePresenter, BezierPointCallback, SmoothMatrixDataTask.SmoothMatrixDataCallback {
    public final  static  String  DISCONNECT_ACTION  ="cn.renrador.app.remoteservice.disconnect.action";
    public final  static  String  EXIT_ACTION  ="cn.renrador.app.remoteservice.exit.action";
    public final  static  String EXIT_ACTION_NAME="cn.renrador.app.remoteservice.exit";
    public static final String LOG_TAG = "ServicePresenterImpl";
    private static final String LABEL = "前台服务";
    /**
     * Pen point state codes. STATE_UP (0x10) marks a lifted pen and STATE_DOWN (0x11) a touching
     * pen. The decoders below rewrite device-specific state values into these before dispatching,
     * and the gear logic, calibration and page tracking test for them.
     */
    public static final byte NO_STATE = 0x00;
    public static final byte STATE_UP = 0x10;
    public static final byte STATE_DOWN = 0x11;

    private Context  context;
    DeviceType  deviceType;
    private IRemoteRobotInterceptCallback interceptCallback;
    /**
     * Single in-process data listener, set through setDataCallback. Most uses test it for null
     * first, since it may never be set.
     */
    private IRbtDataCallback dataCallback;
    /**
     * Registered remote clients. RemoteCallbackList allows only one broadcast at a time, so every
     * beginBroadcast here is wrapped in synchronized(callbackList) and paired with
     * finishBroadcast.
     */
    private RemoteCallbackList<IRemoteRobotServiceCallback> callbackList;
    /**
     * Device of the current connection. onDeviceChanged sets it, and disconnectGatt and
     * releaseConnection clear it. Timers and worker threads also read it, which is why much of the
     * code tests it for null before use.
     */
    private RobotDevice connectedDevice;
    private RobotUsbRequester usbRequester;
    private RobotGattCallback gattCallback;
    private BluetoothManager bluetoothManager;
    /**
     * Address of the last GATT connect attempt. connectBle reconnects to it once and then clears
     * it, and disConnectBle also clears it.
     */
    private String pendingConnectAddress;
    private BluetoothGatt bluetoothGatt;
    private RobotServiceBinder serviceBinder;
    private PairedRecoder pairedRecorder;
    private BluetoothStateReceiver  bluetoothStateReceiver;
    private IntentFilter  bluetoothIntentFilter;
    private BytesHelper bytesHelper;
    /**
     * Shared byte buffer reused by three flows: offline note sync, matrix block sync and firmware
     * packet building. Each of them resets it around its own use.
     */
    private ByteArrayOutputStream dataBuffer;
    /**
     * Header of the offline note being synced. The parseNoteHead* methods build it,
     * reportOffLineNoteSyncProgress reads its expected data count, and the sync-finished report
     * sends its JSON and then clears it.
     */
    private OffLineNoteHead offlineNoteHead;
    /**
     * Chain of Intent action handlers, built once in initComponents with a notification handler
     * and a USB handler.
     */
    private RobotHandlerManager<Intent> actionHandlerManager;
    private final String packageNameExtraKey = "EXTR_RUNDING_SERVICE_PACKAGE_NAME";
    /**
     * The timer and its task for the pending connect timeout. Each new connect attempt replaces
     * both, and cancelConnectTimeout tears both down.
     */
    private Timer  connectTimer;
    private ConnectTimeoutTask connectTask;

    private int busyCount = 0;
    /**
     * Last hardware state byte reported by updateDeviceState.
     */
    private byte deviceState = 0;
    /**
     * Device type code of the current pen, -1 until updateDeviceType sets it. The decoders and the
     * output paths branch on it, and mapToPaperCoordinates transforms points only while it is
     * positive.
     */
    private int deviceVersion = -1;
    /**
     * Holds only the most recent firmware packet, keyed by its unsigned packet number. A repeat
     * request for that packet gets the same bytes back, and the position and checksum do not
     * advance.
     */
    private final SparseArray<byte[]> sentCache = new SparseArray<>();
    /**
     * Next byte index into currentFirmwareData. buildFirmwarePacket advances it by up to 16 per
     * new packet.
     */
    private int firmwarePosition = 0;
    /**
     * Running sum of the unsigned bytes sent so far. responseFirmwareDataFingerprinter and
     * responseModuleDataFingerprinter send it to the device for comparison.
     */
    private int firmwareChecksum = 0;
    private byte[] bleFirmwareData;
    private byte[] mcuFirmwareData;
    private byte[] moduleFirmwareData;
    /**
     * Points at whichever image is being transferred. Comparing this reference with
     * bleFirmwareData is how progress and finish reports choose the label "BLE" rather than "MCU".
     */
    private byte[] currentFirmwareData;
    /**
     * Version header sent with the image length in the 8-byte OTA announcement.
     * storeFirmwareVersions builds it with four bytes for some upgrade types and zero bytes for
     * others.
     */
    private byte[] firmwareVersionBytes;
    /**
     * The version strings and USB image copies of the last startUpdateFirmware call.
     * reStartUpdateFirmware repeats that call from them, and isUpdateFinish returns true while any
     * of the four is non-null.
     */
    private String bleFirmwareVersion;
    private String mcuFirmwareVersion;
    private byte[] usbBleFirmwareData;
    private byte[] usbMcuFirmwareData;
    /**
     * Fires 15 s after one image finishes in two-image mode and reports OTA error -1 if the same
     * pen has not reconnected by then.
     */
    private Timer otaTimeoutTimer;
    /**
     * Set by deleteFirstMatrixData. The next block-start report then deletes that block instead of
     * syncing it.
     */
    private boolean deleteMatrixPending = false;
    /**
     * Block number being deleted, remembered so reportMatrixDataDelFinished can name it to
     * dataCallback.
     */
    private int deleteBlockNum = 0;
    /**
     * Block currently being synced, or null when none is. Its expected checksum is compared with
     * the sum of the received bytes when the sync finishes, and chunks that arrive while it is
     * null are dropped.
     */
    private MatrixBlockInfo matrixBlockInfo;
    private boolean newDataFlag = true;
    private boolean largeFileMode = false;
    private int largeFileIndex = 0;
    private boolean offLineFlag = false;
    private boolean newCharacteristic = false;
    private boolean retryConnect = true;
    /**
     * State byte of the last decoded 8-byte pen record. reportPenPosition drops device-originated
     * buffers unless this is STATE_DOWN.
     */
    private int lastPenState = -1;
    /**
     * Counts repeated right-button states in dispatchPoint; on the eleventh one in a row it resets
     * to 0 and calls ignoreNotification.
     */
    private int stateCounter = 0;
    /**
     * Flips on each state-0 record in the timestamped decoders. On every other such record the
     * timing value is forced to 1, and the flip carries over between packets.
     */
    private boolean penToggle = true;
    /**
     * Angle, timing value, paper type, page and packet timestamp of the latest point. These are
     * attached to points sent out later, including points from the Bezier adapter callbacks.
     */
    private int lastAngle;
    private int lastRtc;
    private int lastPaperType;
    private long lastPage;
    /**
     * Page and paper type of the last pen-down point from the optimal page calculator, kept apart
     * from the raw ones above.
     */
    private int lastOptimalPaperType;
    private long lastOptimalPage;
    private byte[] lastTimeStamp;
    /**
     * Periodic keep-alive timer for matrix pens. Non-null means a heartbeat is already scheduled,
     * which stops startHeartbeat from creating a second one.
     */
    private Timer heartbeatTimer;
    /**
     * Stroke width given to the Bezier adapter and to offline SmoothMatrixDataTask runs. The
     * adapter's end width is half of it.
     */
    private float penPointWidth = 30.0F;
    private boolean heartbeatEnabled = true;
    private boolean debugMode = false;
    private String debugLogName = null;
    /**
     * When true, matrix points skip the Bezier adapter and go straight to dispatchOriginPoint, and
     * sendRawPoint does not feed the adapter.
     */
    private boolean skipOptimal = false;
    /**
     * Selects smoothed (true) or raw (false) point reporting. It decides whether onOutputPoint
     * sends matrix points and whether sendRawPoint feeds the adapter.
     */
    private boolean optimalPointReport = true;
    /**
     * When true, matrix points of a non-custom lattice are mapped to output coordinates and sent
     * with their page. Otherwise they go out in raw matrix units.
     */
    private boolean pointToPaged = true;
    /**
     * Calibration kind set by getCalibrationOffset: 0 means none, 1 means one reference list was
     * supplied, 2 means both were. Correction applies only while calibrating is also true.
     */
    private int calibratedType = 0;
    /**
     * calibrating is true once an offset has been installed. readyCalibrating is true between
     * startCalibration and that moment.
     */
    private boolean calibrating = false;
    private boolean readyCalibrating = false;
    /**
     * Camera matrix info last reported by the device, with the hardware offset already subtracted.
     * sendRawPoint uses it for the pens that need position correction.
     */
    private MatrixInfo matrixInfo = null;
    private HardwareOffset hardOffset;
    /**
     * Page layout used by both page calculators and by offline block smoothing. customPagesInfo is
     * non-null only when the logic is CUSTOM.
     */
    private DMpenPageLogic pageLogic = DMpenPageLogic.PRESET;
    private DMpenPagesInfo customPagesInfo = null;
    /**
     * Entity whose paired key is applied once onDeviceChanged reports the new device. The
     * address-only connect overloads clear it.
     */
    private DeviceEntity pendingDeviceEntity = null;
    /**
     * Pair of (block number, retry count) for the matrix block being synced; (-1, 0) means none. A
     * block whose checksum fails is requested again up to five times.
     */
    private Pair<Integer,Integer> blockSyncRetry = new Pair<>(-1,0);
    /**
     * True during a Bluetooth upgrade that carries both a BLE image and an MCU image. After one
     * image finishes, this mode keeps the images and waits for the pen to reconnect instead of
     * resetting everything.
     */
    private boolean  oneFirmwareMode = false;
    private boolean firmwareUpdating = false;
    /**
     * Address of the pen expected to reboot during an upgrade. onDeviceChanged reconnects to it
     * when it drops, and reportState(6) restarts the upgrade when it comes back.
     */
    private String otaAddress = null;
    /**
     * Separate page calculators for raw (origin) and smoothed (optimal) matrix points, so the two
     * streams keep separate state. Every setting is applied to both.
     */
    private CalcMatrixPageUtil originPageCalc = new CalcMatrixPageUtil();
    private CalcMatrixPageUtil optimalPageCalc = new CalcMatrixPageUtil();
    /**
     * Decode type of the matrix pattern. It feeds unit conversion and the page calculators, and
     * reportMatrixDecodeType keeps all three in step.
     */
    private MatrixDecodeType decodeType = MatrixDecodeType.TypeA;
    /**
     * Point held back by pointGear thinning in handlePenPosition8, together with its state.
     * sequenceIndex is the step within the current thinning cycle.
     */
    private int pendingX;
    private int pendingY;
    private int sequenceIndex = 0;
    private byte pendingState = 0;
    /**
     * Output mapping settings from setOuputPointParameter. scaleX and scaleY are computed on the
     * first mapped point and reset to 0 whenever the settings change, so they are computed again.
     */
    private RenraDorCoordinateSystem coordinateSystem = RenraDorCoordinateSystem.NULL;
    private RenraDorDeviceRotationAngle rotationAngle = RenraDorDeviceRotationAngle.ANGLE_0;
    private int outputWidth = 0;
    private int outputHeight = 0;
    private RenraDorPointScaleMode scaleMode = RenraDorPointScaleMode.FIT_CENTER;
    private double scaleX = 0.0;
    private double scaleY = 0.0;
    private double scale = 0.0;
    /**
     * Point analysis counters: pen-down points entering the smoother, points leaving it, and
     * repeated points it reported. Active only while pointAnalyseEnabled is true.
     */
    private boolean  pointAnalyseEnabled = false;
    private long  inPointCount;
    private long  outPointCount;
    private long  outRepeatedPointCount;
    /**
     * Running absolute position for the A9 record format. Relative records add to it, and they are
     * skipped while it is null: before the first absolute record and again after reportState(0).
     */
    private Integer   accumulatedX = null;
    private Integer   accumulatedY = null;
    private RbtBezierAdapter bezierAdapter;
    /**
     * Thinning level for the 8-byte pen format. 0 passes every point, 1 to 12 pass a growing share
     * of each cycle, and any other value passes none.
     */
    public int pointGear = 0;
    private Double pointSimilarDensity = null;
    /**
     * Last page reported to clients. The page callbacks fire only when a new page differs from it.
     */
    long  currentPage = 0L;
    long  totalPage = 0L;
    /**
     * Extra offsets per paper type, keyed by the MatrixOffsetData type value, that sendRawPoint
     * adds after removing the hardware offset.
     */
    HashMap<Integer, MatrixOffsetData> pointOffsets = null;
    /**
     * Reused rotation and coordinate-system converter. mapToPaperCoordinates reconfigures it only
     * when a setting differs from its current one.
     */
    DevicePoint devicePoint = new DevicePoint();

    /**
     * Builds all collaborators at construction, including registering the Bluetooth state receiver
     * on the given context.
     */
    public ServicePresenterImpl(Context context) {
        this.context = context;
        initComponents();
    }

    /**
     * Runs when a connect attempt has not finished in time. For an automatic attempt it starts the
     * connect again, which schedules a fresh task; otherwise it disconnects and closes the GATT
     * and reports state 3 for the address.
     */
    class ConnectTimeoutTask extends TimerTask {
        final String address;
        final boolean autoConnect;

        ConnectTimeoutTask(String address, boolean autoConnect) {
            this.address = address;
            this.autoConnect = autoConnect;
        }
        /**
         * TimerTask.cancel cannot stop a run already under way. cancelConnectTimeout therefore
         * also sets this flag, which run checks before doing anything.
         */
        private boolean  cancelled = false;
        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
        @Override
        public void run() {
            if (cancelled) return;
            if (autoConnect) {
                startBleConnect(address, true);
            } else if (bluetoothGatt != null) {
                try {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                bluetoothGatt = null;
                reportState(3, address);
            }
        }
    }

    /**
     * Forgets every firmware image, the transfer position, the checksum and the cached packet. The
     * version strings and USB copies stay, so reStartUpdateFirmware still has its inputs.
     */
    private void resetUpdateState() {
        try {
            firmwarePosition = 0;
            firmwareChecksum = 0;
            bleFirmwareData = null;
            mcuFirmwareData = null;
            moduleFirmwareData = null;
            currentFirmwareData = null;
            sentCache.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the keep-alive timer and clears the field, so a later startHeartbeat can create a new
     * timer.
     */
    private void cancelHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    /**
     * Enabling sends one heartbeat right away and schedules the rest. startHeartbeat returns early
     * when no matrix pen is connected or a timer already runs.
     */
    @Override
    public void allowDeviceHeartbeatSend(boolean allow) {
        heartbeatEnabled = allow;
        if (heartbeatEnabled) {
            startHeartbeat(true);
        } else {
            cancelHeartbeat();
        }
    }

    /**
     * Schedules another automatic connect after 5 s through ConnectTimeoutTask with autoConnect
     * true, replacing any pending timeout.
     */
    @Override
    public void autoConnectFailed(String addr) {
        cancelConnectTimeout();
        connectTimer = new Timer();
        connectTask = new ConnectTimeoutTask(addr, true);
        connectTimer.schedule(connectTask,5000L);
    }
    @Override
    public void cancelAllPairedDevices() {
        pairedRecorder.clear();
    }
    @Override
    public void cancelPairedDevice(String address) {
        pairedRecorder.remove(address);
    }
    /**
     * Replaces the smoothing settings entirely. It starts from a new RbtBezierSetting and applies
     * the JSON on top, so empty or unparsable input leaves the defaults installed.
     */
    @Override
    public void changeBezierSetting(String settings) {
        if(this.bezierAdapter != null) {
            RbtBezierSetting rbtBezierSetting = new RbtBezierSetting();
            if(!TextUtils.isEmpty(settings)){
                try {
                    JSONObject jsonObject = new JSONObject(settings);
                    rbtBezierSetting.updateValue(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            this.bezierAdapter.setBezierSetting(rbtBezierSetting);
        }
    }
    /**
     * The adapter's origin-point callback opens exactly when smoothed reporting is off, which
     * routes raw points to onOutputOriginPoint instead.
     */
    @Override
    public void changeReportOptimalPoint(boolean optimal) {
        optimalPointReport = optimal;
        bezierAdapter.openOriginPointCallback(!optimal);
        MyLog.v(LOG_TAG, "changeReportOptimalPoint:" + optimal);

    }
    /**
     * Broadcasts from the highest index down with a try inside the loop, so one failing client
     * does not stop the others. finishBroadcast closes the broadcast inside the same lock.
     */
    @Override
    public void checkPenPressFinish(byte[] data) {
        int i;
        synchronized(callbackList){
            for(i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).checkPenPressureFinish(data);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    @Override
    public void checkPenPressing() {
        int i;
        synchronized(callbackList){
            for(i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).checkPenPressusering();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    @Override
    public void cleanDeviceDataWithTypeCallback(int result) {
        int i;
        synchronized(callbackList){
            for(i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onCleanDeviceDataWithType(result);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    /**
     * Restores the output mapping defaults. With width and height at 0, mapToPaperCoordinates
     * applies rotation and coordinate system but no scaling.
     */
    @Override
    public void cleanOuputPointParameter() {
        coordinateSystem = RenraDorCoordinateSystem.NULL;
        rotationAngle = RenraDorDeviceRotationAngle.ANGLE_0;
        outputWidth = 0;
        outputHeight = 0;
        scaleMode = RenraDorPointScaleMode.FIT_CENTER;
        scaleX = 0.0d;
        scaleY = 0.0d;
        scale = 0.0d;
    }
    @Override
    public void cleanSYC() {
        gattCallback.cleanMessageSyc();
    }
    /**
     * Clearing these makes isUpdateFinish false and turns reStartUpdateFirmware into a no-op.
     */
    @Override
    public void cleanUpdateData() {
        bleFirmwareVersion = null;
        usbBleFirmwareData = null;
        mcuFirmwareVersion = null;
        usbMcuFirmwareData = null;
    }
    @Override
    public void closeReportedDataCallback(int result) {
        int i;
        synchronized(callbackList){
            for(i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onCloseReportedData(result);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    /**
     * Reconnects once to the address of the last attempt. startBleConnect stores the address
     * again, but it is cleared right after, so a second call does nothing.
     */
    @Override
    public void connectBle() {
        if(pendingConnectAddress==null) return;
        connectBlutoothDevice(pendingConnectAddress);
        pendingConnectAddress = null;
    }
    /**
     * Address-only connect: clears any pending DeviceEntity so no paired key is applied when the
     * device arrives.
     */
    @Override
    public  boolean connectBlutoothDevice(String address) {
        pendingDeviceEntity = null;
        return startBleConnect(address,false);
    }

    /**
     * Starts this package's pen service with an intent flagged usb_auto "1" and receiver_intent
     * true. No connection is made directly here.
     */
    @Override
    public void connectUSBDevice(){
        Intent intent = new Intent("cn.renrador.app.penservice.RobotRemotePenService");
        intent.setAction("cn.renrador.app.penservice.RobotRemotePenService");
        intent.setPackage(context.getPackageName());
        intent.putExtra("data", "");
        intent.putExtra("usb_action", "");
        intent.putExtra("usb_auto", "1");
        intent.putExtra("receiver_intent",true);
        intent.putExtra("permission","");
        context.startService(intent);
    }
    /**
     * Requires USB permission to be granted already. A requester thread that is not interrupted
     * counts as a live connection, so state 6 is reported instead of starting a second one; an
     * interrupted requester is replaced.
     */
    @Override
    public boolean connectUsbDevice(UsbDevice usbDevice) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if(!usbManager.hasPermission(usbDevice)) {
            reportError("无USB连接权限");
            return false;
        }
        if (usbRequester != null) {
            if(!usbRequester.isInterrupted()){
                reportState(6, null);
                return true;
            }else {
                usbRequester=null;
            }
        }
        usbRequester = new RobotUsbRequester(usbDevice, usbManager, this);
        usbRequester.start();
        return true;
    }
    /**
     * Deleting takes two steps. The flag makes the next reportMatrixDataSyncStart send the delete
     * command for the block the device names, instead of requesting its data.
     */
    @Override
    public void deleteFirstMatrixData() {
        deleteMatrixPending = true;
        execCommand((byte) -73);
    }
    /**
     * Clears only local bookkeeping (buffer, heartbeat, pending address). The GATT is left as it
     * is.
     */
    @Override
    public void disConnectBle() {
        dataBuffer.reset();
        cancelHeartbeat();
        pendingConnectAddress = null;
    }
    /**
     * With no device connected it only resets stateCounter. Otherwise it stops USB, drops the GATT
     * and destroys the calibration transform singleton. clear decides whether a USB disconnect
     * reports state 0.
     */
    @Override
    public void disconnectDevice(boolean clear) {
        if(connectedDevice!=null) {
            releaseConnection(clear);
            disconnectGatt();
            TransformDataUtil.getInstance().destroyInstance();
        }
        stateCounter=0;
    }
    /**
     * Announces an upgrade image to the device: command -79, or -47 for module type 5. It selects
     * currentFirmwareData and restarts position, checksum and packet cache at zero. The payload is
     * either the 4-byte image length or 8 bytes (four version bytes, then the length). Types 0, 3
     * and 4 send four zero bytes and keep the current image. The selected image must be present,
     * and 8-byte payloads need at least four firmwareVersionBytes.
     */
    @Override
    public void enterOtaMode(int type) {
        byte[] data;
        sentCache.clear();
        firmwarePosition = 0;
        firmwareChecksum = 0;
        switch (type) {
            case 0:
                data = new byte[4];
                break;
            case 1:
                // Devices of upgrade type 0 get only the image length; other upgrade types get the
                // version bytes followed by the length.
                if(RobotDeviceType.getUpgradeType(connectedDevice.getDeviceVersion()) != 0) {
                    data = new byte[8];
                    currentFirmwareData = mcuFirmwareData;
                    byte[] dataLen = BytesHelper.integerTobytes(mcuFirmwareData.length);
                    data[0] = firmwareVersionBytes[0];
                    data[1] = firmwareVersionBytes[1];
                    data[2] = firmwareVersionBytes[2];
                    data[3] = firmwareVersionBytes[3];
                    data[4] = dataLen[0];
                    data[5] = dataLen[1];
                    data[6] = dataLen[2];
                    data[7] = dataLen[3];
                    dataBuffer.reset();
                }else {
                    data = new byte[4];
                    System.arraycopy(BytesHelper.integerTobytes(mcuFirmwareData.length),0,data,0,4);
                    currentFirmwareData = mcuFirmwareData;
                }
                break;
            case 2:
                if(RobotDeviceType.getUpgradeType(connectedDevice.getDeviceVersion()) != 0) {
                    data = new byte[8];
                    currentFirmwareData = bleFirmwareData;
                    byte[] dataLen = BytesHelper.integerTobytes(bleFirmwareData.length);
                    data[0] = firmwareVersionBytes[0];
                    data[1] = firmwareVersionBytes[1];
                    data[2] = firmwareVersionBytes[2];
                    data[3] = firmwareVersionBytes[3];
                    data[4] = dataLen[0];
                    data[5] = dataLen[1];
                    data[6] = dataLen[2];
                    data[7] = dataLen[3];
                    dataBuffer.reset();
                }else {
                    data = new byte[4];
                    System.arraycopy(BytesHelper.integerTobytes(bleFirmwareData.length),0,data,0,4);
                    currentFirmwareData = bleFirmwareData;
                }
                break;
            case 3:
            case 4:
                data = new byte[4];
                break;
            case 5:
                data = new byte[4];
                System.arraycopy(BytesHelper.integerTobytes(moduleFirmwareData.length),0,data,0,4);
                currentFirmwareData = moduleFirmwareData;
                break;
            // Any other type announces the BLE image with the version header, as upgrade types
            // other than 0 do for case 2.
            default:
                currentFirmwareData = bleFirmwareData;
                byte[] dataLen = BytesHelper.integerTobytes(bleFirmwareData.length);
                data = new byte[8];
                data[0] = firmwareVersionBytes[0];
                data[1] = firmwareVersionBytes[1];
                data[2] = firmwareVersionBytes[2];
                data[3] = firmwareVersionBytes[3];
                data[4] = dataLen[0];
                data[5] = dataLen[1];
                data[6] = dataLen[2];
                data[7] = dataLen[3];
                dataBuffer.reset();
                break;
        }

        // Module upgrades replace the 4-byte payload built above with version plus length and use
        // their own command.
        if(type == 5) {
            byte[] dataLen = BytesHelper.integerTobytes(moduleFirmwareData.length);
            byte[] newdata = new byte[8];
            newdata[0] = firmwareVersionBytes[0];
            newdata[1] = firmwareVersionBytes[1];
            newdata[2] = firmwareVersionBytes[2];
            newdata[3] = firmwareVersionBytes[3];
            newdata[4] = dataLen[0];
            newdata[5] = dataLen[1];
            newdata[6] = dataLen[2];
            newdata[7] = dataLen[3];
            dataBuffer.reset();
            execCommand((byte) -47,newdata);
        }
        else {
            execCommand((byte) -79, data);
        }
    }
    /**
     * Commands from this class reach the GATT callback here. Command -95 also clears the offline
     * flag before sending. Returns the result of sendMessage.
     */
    @Override
    public boolean execCommand(byte cmd, byte...extra) {
        if(cmd == -95) setOffLine(false);
        return gattCallback.sendMessage(cmd,extra);
    }
    /**
     * Returns false without sending when no USB requester exists.
     */
    @Override
    public boolean execUSBCommand(byte cmd, byte...extra) {
        return usbRequester!=null?usbRequester.sendUSBMessage(cmd,extra):false;
    }
    /**
     * The device's verdict on the transferred image. An unsigned 0 sends command -75; any other
     * value is reported as an error to dataCallback.
     */
    @Override
    public void executeOtaFirmwareUpgrade(byte result) {
        if ((result & 0xff) == 0) {
            execCommand((byte) -75);
        } else {
            reportError("固件传输数据不一致");
        }
    }
    /**
     * Only warns with a toast while something is connected or busy; it starts no shutdown itself.
     */
    @Override
    public void exitSafly() {
        if(busyCount>0||connectedDevice!=null||bluetoothGatt!=null||usbRequester!=null) {
            Toast.makeText(context, getString("pen_service_busy"), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Leaves upgrade mode: clears the reconnect target and flag, then sends command -74 and
     * returns the send result.
     */
    @Override
    public boolean exitUpdateFirmware() {
        otaAddress = null;
        firmwareUpdating = false;
        return execCommand((byte) -74);
    }
    /**
     * Applies the fly-page filter to both page calculators so raw and smoothed pages agree.
     */
    @Override
    public void filterRandomFlyPage(boolean filter) {
        originPageCalc.setFilterFlyPage(filter);
        optimalPageCalc.setFilterFlyPage(filter);
    }
    @Override
    public DeviceDescriptor gePairedDevice(String address) {
        if(address==null) return null;
        return pairedRecorder.getPairedDevice(address);
    }
    @Override
    public int getCalibratedType() {
        return calibratedType;
    }
    /**
     * Computes and installs a calibration offset. Two non-empty lists give a two-point offset
     * (type 2); otherwise whichever single list is non-empty gives a one-point offset (type 1).
     * With both empty it returns null and leaves calibratedType unchanged, yet calibrating still
     * becomes true.
     */
    @Override
    public OffsetInfo getCalibrationOffset(List<OriginalPosition> outputArrOI, List<OriginalPosition> outputArrOS) {
        OffsetInfo offset = null;
        calibrating = true;
        readyCalibrating = false;
        if (outputArrOI != null && outputArrOS != null
                && outputArrOI.size() > 0 && outputArrOS.size() > 0) {
            calibratedType = 2;
            offset = TransformDataUtil.getInstance().calcuteStandardTwoPointOffset(outputArrOI, outputArrOS);
        }else{
            if (outputArrOI != null && outputArrOI.size() > 0) {
                calibratedType = 1;
                offset = TransformDataUtil.getInstance().calcuteStandardPointOffset(outputArrOI);
            }
            if (outputArrOS != null && outputArrOS.size() > 0) {
                calibratedType = 1;
                offset = TransformDataUtil.getInstance().calcuteStandardPointOffset(outputArrOS);
            }
        }
        if (offset != null) {
            TransformDataUtil.getInstance().setCustomOffset(offset);
        }
        return offset;
    }
    /**
     * USB connections (connect type 1) are returned as they are. Bluetooth ones are returned only
     * while BluetoothManager reports the GATT connected, with a missing name filled in from the
     * paired history; otherwise null.
     */
    @Override
    public RobotDevice getConnectedDevice() {
        if (connectedDevice == null) {
            return null;
        }
        if (connectedDevice.getConnectType() == 1) {
            return connectedDevice;
        }
        if (isGattConnected()) {
            if (connectedDevice != null && TextUtils.isEmpty(connectedDevice.getName()))
                connectedDevice.setName(getPairedDeviceName(connectedDevice.getAddress()));
            return connectedDevice;
        }
        return null;
    }
    @Override
    public Context getContext() {
        return context;
    }
    @Override
    public int getCoordinateSystem() {
        return coordinateSystem.getValue();
    }
    @Override
    public byte getDeviceState() {
        return deviceState;
    }
    @Override
    public IRemoteRobotInterceptCallback getInterceptCallback() {
        return interceptCallback;
    }
    @Override
    public DeviceDescriptor getLastPairedDevice() {
        return pairedRecorder.getLastPairedDevice();
    }
    @Override
    public void getMatrixOfflineInfo() {
        execCommand((byte) -109);
    }
    /**
     * Sends command -113 with a null extra array.
     */
    @Override
    public boolean getMemorySize() {
        return execCommand((byte) -113,null);
    }
    @Override
    public boolean getOATUpdateState() {
        return firmwareUpdating;
    }
    @Override
    public List<DeviceDescriptor> getPairedDeviceList() {
        return pairedRecorder.getPairedHistory();
    }
    @Override
    public Service getService() {
        return null;
    }
    public RobotServiceBinder getServiceBinder() {
        return serviceBinder;
    }
    /**
     * Looks up a string resource by name through RobotResoureAdapter and formats it with the
     * arguments.
     */
    @Override
    public String getString(String name, Object... formatArgs) {
        return context.getString(RobotResoureAdapter.getStringResourceId(context, name), formatArgs);
    }
    /**
     * Strips a 3-byte prefix whose third byte is the payload length, then picks the header parser
     * by device type. Example: a 20-byte packet with data[2] = 17 gives a 17-byte payload. The
     * length is capped at what is actually present, so a short packet yields a short payload that
     * the parser rejects by length. A connected device is required.
     */
    @Override
    public  void handleOfflineNoteHeadInfo(byte[] data) {
        if (data == null || data.length < 3) return;
        int length = Math.min(data[2]&0xff, data.length - 3);
        byte[] payload = new byte[length];
        System.arraycopy(data, 3, payload, 0,length);
        int  type=  connectedDevice.getDeviceVersion();
        if (type == DeviceType.T7P.getValue()
                ||type == DeviceType.T7P_NEW.getValue()
                ||type == DeviceType.J0_A5.getValue()
                ||type == DeviceType.J0_A4.getValue()
                ||type == DeviceType.J0_A4_P.getValue()
                ||type == DeviceType.T9_J0.getValue()
                ||type == DeviceType.J0_T9.getValue()
                ||type == DeviceType.T9B_YD.getValue()
                ||type == DeviceType.T8A.getValue()
                ||type == DeviceType.T8B.getValue()
                ||type == DeviceType.T9E.getValue()
                ||type == DeviceType.T9A.getValue()
                ||type == DeviceType.T9W_WX.getValue()
                ||type == DeviceType.T9A_EN.getValue()) {
            parseNoteHeadWithNumber(payload);
        } else if (type == DeviceType.T9B_YD2.getValue()
                ||type == DeviceType.T9W_TY.getValue()
                ||type == DeviceType.T9W_H.getValue()
                ||type == DeviceType.T9W_H_TAL.getValue()
                ||type == DeviceType.T9W_ZHL.getValue()
                ||type == DeviceType.T9W_YJ.getValue()
                ||type == DeviceType.W9_XF.getValue()
                ||type == DeviceType.T9W_A_XF.getValue()
                ||type == DeviceType.T9W_A_TY.getValue()
                ) {
            // For this family, firmware 2.4 and 2.5 use the numbered 17-byte layout. Other
            // versions use the 18-byte layout, parsed from the full packet including the prefix.
            int firmwareMajor = -1;
            int firmwareMinor = -1;
            // The first two firmware version bytes, read unsigned as major and minor. Both stay -1
            // when the array is shorter.
            for (int i = 0; i < connectedDevice.getFirmwareVer().length; i++) {
                if (i == 0) {
                    firmwareMajor = getConnectedDevice().getFirmwareVer()[i] & 0xff;
                } else if (i == 1) {
                    firmwareMinor = getConnectedDevice().getFirmwareVer()[i] & 0xff;
                }
            }
            if (firmwareMajor == 2 && (firmwareMinor == 4 || firmwareMinor == 5)) {
                parseNoteHeadWithNumber(payload);
            } else {
                parseNoteHeadWithNumber18(data);
            }
        } else if (type == DeviceType.T9W_B.getValue()
                ||type == DeviceType.T9B_ZXB.getValue()
                ||type == DeviceType.T9W_TAL.getValue()
                ||type == DeviceType.X9_TAL.getValue()
                ||type == DeviceType.L10.getValue()) {
            // Time-stamped layout with the note number at payload bytes 2 to 4.
            parseNoteHeadWithTime17(payload);
        } else if(type ==DeviceType.T9W_B_KZ.getValue()){
            parseNoteHeadWithUseInfo(payload);
        } else {
            // Any device type not listed above uses the 15-byte time layout.
            parseNoteHeadWithTime15(payload);
        }

    }
    /**
     * Feeds bytes into the GATT callback's parser as if they had arrived over Bluetooth.
     */
    @Override
    public void injectBleData(byte[] data) {
        gattCallback.handleBleData(data);
    }
    @Override
    public boolean isCalibrating() {
        return calibrating;
    }
    @Override
    public boolean isNewCharacteristic() {
        return newCharacteristic;
    }
    @Override
    public boolean isNewData() {
        return newDataFlag;
    }
    @Override
    public boolean isOffLine() {
        return offLineFlag;
    }
    @Override
    public boolean isReadyCalibrat() {
        return readyCalibrating;
    }
    @Override
    public boolean isRetryConnect() {
        return retryConnect;
    }
    @Override
    public boolean isUpdateFinish() {
        return (bleFirmwareVersion!=null||usbBleFirmwareData!=null||mcuFirmwareVersion!=null||usbMcuFirmwareData!=null);
    }
    @Override
    public void memorySizeCallBack(int size) {
        int i;
        synchronized(callbackList){
            for(i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onMemorySizeCallBack(size);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    /**
     * Called when the transport reports a new device or null. If the device that dropped is the
     * one being upgraded, an automatic reconnect to it starts so the upgrade can go on after the
     * reboot. A pending DeviceEntity's paired key is then applied to the new device and saved.
     */
    @Override
    public void onDeviceChanged(RobotDevice robotDevice) {
        String prevAddr = null;
        if (connectedDevice != null) {
            prevAddr = connectedDevice.getAddress();
        }
        connectedDevice = robotDevice;
        if (otaAddress != null && connectedDevice == null && prevAddr != null && prevAddr.equals(otaAddress)) {
            connectBlutoothDevice(otaAddress, true);
        }
        if (pendingDeviceEntity != null) {
            syncPairedKey(pendingDeviceEntity.getPairedKey());
            pendingDeviceEntity = null;
        }
    }

    /**
     * Result of a SmoothMatrixDataTask. Builds a JSON-like log line listing each block's page,
     * lattice type, time and encoded trails. The string is only logged; dataCallback receives the
     * entities themselves.
     */
    @Override
    public void onHandlerMatrixDataComplete(int blocknum, List<BlockEntity> entities,boolean complete) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < entities.size(); i++) {
            BlockEntity blockEntity = entities.get(i);
            builder.append("{");
            builder.append("\"page\":"+blockEntity.getPageNumber());
            builder.append(",\"latticeType\":"+blockEntity.getNextBlock());
            builder.append(",\"createTime\":"+blockEntity.getCreateTime());
            builder.append(",\"trails\":[");
            if (blockEntity.getTrails()!=null && blockEntity.getTrails().size() > 0) {
                for (int  j= 0; j < blockEntity.getTrails().size(); j++) {
                    TrailsEntity trailsEntity = blockEntity.getTrails().get(j);
                    if (trailsEntity!=null && trailsEntity.getData()!=null) {
                        builder.append("\""+ StringUtil.encodeToString(trailsEntity.getData())+"\",");
                    }
                }
                // Removes the comma left after the last trail.
                if (builder.charAt(builder.length()-1) == ',') {
                    builder.deleteCharAt(builder.length()-1);
                }
            }
            builder.append("]");
            builder.append("},");
        }
        // Removes the comma after the last block. With no blocks the builder holds only "[" and is
        // left alone.
        if (builder.length() > 1) {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append("]");
        String sFormatted = builder.toString().replace(",]","]");
        MyLog.v(LOG_TAG, "onMatrixDataSyncFinished: \n" + sFormatted);
        if (dataCallback!=null)
            dataCallback.onMatrixDataSyncFinished(blocknum, entities, complete);
    }
    /**
     * Raw-point callback from the Bezier adapter, opened while optimal reporting is off. Only
     * matrix pens forward it, through page calculation.
     */
    @Override
    public void onOutputOriginPoint(double x, double y, double pressure, int state, int angle, int second) {
        if (!DeviceType.isMatrixPen(deviceVersion)) return;
        dispatchOriginPoint( x,  y, pressure,state,angle, second);
    }

    /**
     * Smoothed-point callback from the Bezier adapter. For non-matrix pens the point is mapped to
     * output coordinates and sent to dataCallback by message and to each client whose getIsReport
     * is true. Matrix pens return before the client loop.
     */
    @Override
    public void onOutputPoint(double x, double y, double pressure, double width, int state) {
        // Matrix pen points reach dataCallback paged, through sendMatrixOptimalPoint below.
        if(dataCallback!=null && !DeviceType.isMatrixPen(deviceVersion)){
            float[] rec = mapToPaperCoordinates((float) x, (float) y);
            RunnableMsg.obtainPoint(deviceVersion,rec[0], rec[1],(float) pressure, (float) width, state,lastAngle,lastRtc,lastPaperType,lastPage,lastTimeStamp==null? null:bytesHelper.bytes2Str(lastTimeStamp),dataCallback).sendToTarget();
        }
        if (callbackList != null) {
            // In debug mode each smoothed point is appended to the session log with a millisecond
            // timestamp.
            if(debugMode) Utils.writeToTextFile(System.currentTimeMillis()+" "+x + " " + y + " " + pressure + " " + width + " " + state,null,debugLogName,context);
            if (DeviceType.isMatrixPen(deviceVersion)) {
                if (optimalPointReport) {
                    // The adapter works in physical units, so the point is converted back to
                    // matrix units for the current decode type before page calculation.
                    Pair matrixPair = DotMatrixPenCalcUtil.getInstance().convertPointUnits(x, y, decodeType, DMpenValueUnits.PHYSICS, DMpenValueUnits.MATRIX);
                    sendMatrixOptimalPoint(((Double) matrixPair.first).doubleValue(), ((Double) matrixPair.second).doubleValue(), pressure, width, (byte) state,lastAngle,lastRtc);
                }
                return;
            }
            MyLog.e(String.format("onOutputPoint %f %f %d", x, y, state));
            synchronized (callbackList) {
                try {
                    for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--) {
                        boolean report = callbackList.getBroadcastItem(i).getIsReport();
                        if(report) {
                            float[] rec = mapToPaperCoordinates((float) x, (float) y);
                            callbackList.getBroadcastItem(i).onRemoteOptimalPoint(deviceVersion,rec[0], rec[1],(float) pressure, (float) width, state,lastAngle,lastRtc,lastPaperType,lastPage,lastTimeStamp==null? null:bytesHelper.bytes2Str(lastTimeStamp));
                        }
                    }
                }catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    callbackList.finishBroadcast();
                }
            }
        }
    }
    /**
     * Adds repeated-point counts reported by the adapter; ignored unless analysis is on.
     */
    @Override
    public void onRepeatedPointCount(int repeatCount) {
        if (!pointAnalyseEnabled) return;
        updatePointCount(repeatCount, true);
    }
    @Override
    public void opneReportedDataCallback(int result) {
        int i;
        synchronized(callbackList){
            for(i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onOpneReportedData(result);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    /**
     * Accepts only three commands: -111 and -110 without payload, and -112 with exactly one int
     * cut to its low byte. Anything else is ignored.
     */
    @Override
    public void performActionCommand(byte cmd, int... extra) {
        if (cmd == -111 || cmd == -110) {
            execCommand(cmd);
        } else if (cmd == -112) {
            if(extra.length==1){
                execCommand(cmd, (byte)(extra[0]&0xff));
            }
        }
    }
    /**
     * Asks for camera info with command -108; reportMatrixCameraInfo handles the reply.
     */
    @Override
    public void queryMatrixCameraInfo() {
        execCommand((byte) -108,null);
    }
    /**
     * Repeats the last startUpdateFirmware call from its stored inputs; does nothing when all four
     * are null.
     */
    @Override
    public void reStartUpdateFirmware() {
        if(bleFirmwareVersion==null&&usbBleFirmwareData==null&&mcuFirmwareVersion==null&&usbMcuFirmwareData==null) return;
        startUpdateFirmware(bleFirmwareVersion, usbBleFirmwareData, mcuFirmwareVersion, usbMcuFirmwareData);
    }
    /**
     * Stores the camera matrix and subtracts the reported hardware offset from its x, y and angle
     * offsets. The subtraction changes the passed MatrixInfo itself. Then command -119 goes out
     * with the page as bytes.
     */
    @Override
    public void reportCameraMatrix(MatrixInfo info) {
        matrixInfo = info;
        if(hardOffset!=null&&hardOffset.getHardwareInfo()!=null){
            matrixInfo.getPositionInfo().getOffsetInfo().setOffset_x(matrixInfo.getPositionInfo().getOffsetInfo().getOffset_x()-hardOffset.getHardOffset().getOffset_x());
            matrixInfo.getPositionInfo().getOffsetInfo().setOffset_y(matrixInfo.getPositionInfo().getOffsetInfo().getOffset_y()-hardOffset.getHardOffset().getOffset_y());
            matrixInfo.getPositionInfo().getOffsetInfo().setOffset_angle(matrixInfo.getPositionInfo().getOffsetInfo().getOffset_angle()-hardOffset.getHardOffset().getOffset_angle());
        }
        execCommand((byte) -119,bytesHelper.longToBytes(info.getPage()));
    }
    /**
     * Passes the result of a device command to every client unchanged.
     */
    @Override
    public void reportCommandExecutionResult(byte cmd, byte[] data) {
        int i;
        synchronized(callbackList){
            for(i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onReceiveCommand(cmd,data);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    /**
     * Decodes 11-byte records: state at byte 0, x from bytes 1 to 3, y from 4 to 6, pressure from
     * 7 to 8, angle from 9 to 10. A buffer whose length is not a multiple of 11 is dropped whole.
     * Points go out as decode type A with timing value 0.
     */
    @Override
    public void reportD7Position(byte[] data) {
        if(data.length%11!=0)return;
        for(int i=0;i<data.length/11;i++){
            int offset=11*i;
            int x = BytesHelper.bytesToInteger(data[offset+3], data[offset+2], data[offset+1]);
            int y = BytesHelper.bytesToInteger(data[offset+6], data[offset+5], data[offset+4]);
            int press = BytesHelper.bytesToInteger(data[offset+8], data[offset+7]);
            int angle = BytesHelper.bytesToInteger(data[offset+10], data[offset+9]);
            byte  state = data[offset];
            if(state==3) {
                continue;
            }
            // A pen-up with pressure exactly 10 is dropped while points are paged and otherwise
            // becomes a pen-down. Any other pen-up gets pressure 0.
            if(state==STATE_UP) {
                if(press==10){
                    if(pointToPaged){
                        continue;
                    }
                    state = STATE_DOWN;
                }else{
                    press=0;
                }
            }
            lastAngle = angle;
            dispatchMatrixPoint(x, y, press, state, angle, 0, MatrixDecodeType.TypeA);
        }
    }
    /**
     * 15-byte form of the same record, with a 4-byte timing value at bytes 11 to 14, clamped to at
     * least 1. The packet timestamp is kept for all points sent out after it.
     */
    @Override
    public void reportD7PositionTimeStamp(byte[] data, byte[] timestamp) {
        if(data.length%15!=0)return;
        lastTimeStamp = timestamp;
        for(int i=0;i<data.length/15;i++){
            int offset=i*15;
            int x = BytesHelper.bytesToInteger(data[offset+3], data[offset+2], data[offset+1]);
            int y = BytesHelper.bytesToInteger(data[offset+6], data[offset+5], data[offset+4]);
            int press = BytesHelper.bytesToInteger(data[offset+8], data[offset+7]);
            int angle = BytesHelper.bytesToInteger(data[offset+10], data[offset+9]);
            int dt = BytesHelper.getIntFromBytes(data[offset+14], data[offset+13], data[offset+12], data[offset+11]);
            if(dt<=0) {
                dt = 1;
            }
            byte  state = data[offset];
            if(state==3) {
                continue;
            }
            if(state==STATE_UP) {
                press=0;
            }
            // On every other state-0 record, tracked across calls by penToggle, the timing value
            // is forced to 1.
            if(state==0){
                if(penToggle){
                    penToggle=false;
                    dt = 1;
                }else{
                    penToggle=true;
                }
            }
            lastAngle = angle;
            lastRtc = dt;
            dispatchMatrixPoint(x, y, press, state, angle, dt, MatrixDecodeType.TypeA);
        }
    }
    /**
     * For each client, sends every 11-byte record as its state, an int built from bytes 1 to 8 and
     * a pressure from bytes 9 to 10. Pen-up records get pressure 0 and state 3 records are
     * skipped. Buffers that are null or not a multiple of 11 are dropped.
     */
    @Override
    public void reportD7ReadPosition(byte[] data) {
        if(data==null||(data.length%11!=0))return;
        synchronized(callbackList) {
            try{
                int i=callbackList.beginBroadcast()-1;
                for(;i>=0;i--){
                    for (int j = 0; j < data.length/11; j++) {
                        int offset=11*j;
                        int press = bytesHelper.bytesToInteger16(data[offset+10], data[offset+9]);
                        byte state = data[offset];
                        if(state==3) {
                            continue;
                        }
                        if(state==STATE_UP) {
                            press=0;
                        }
                        // Copies bytes 8 down to 1 into randomPoint in that order, reversing them
                        // before conversion.
                        byte[] randomPoint = new byte[8];
                        randomPoint[0] = data[offset+8];
                        randomPoint[1] = data[offset+7];
                        randomPoint[2] = data[offset+6];
                        randomPoint[3] = data[offset+5];
                        randomPoint[4] = data[offset+4];
                        randomPoint[5] = data[offset+3];
                        randomPoint[6] = data[offset+2];
                        randomPoint[7] = data[offset+1];
                        int exPointValue =SystemUtil.toInt(randomPoint);
                        if(callbackList != null && connectedDevice != null)
                            callbackList.getBroadcastItem(i).onRemoteD7ReadPoint(state,exPointValue,press);
                    }
                }
            }catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                callbackList.finishBroadcast();
            }
        }
    }
    /**
     * Errors go only to dataCallback and are lost when it is unset.
     */
    @Override
    public void reportError(String error) {
        if (dataCallback != null)
            dataCallback.onRbtPenError(error);
    }
    /**
     * In two-image mode only position and checksum reset, so the images are still there when
     * reportState(6) restarts the upgrade after reconnect. Clients then get a per-image callback
     * naming BLE or MCU, and a 15 s watchdog reports OTA error -1 if the same pen is not back.
     * Otherwise all update state resets. Command -74 is sent in both cases.
     */
    @Override
    public void reportFirmwareUpgradeFinished() {
        if(!oneFirmwareMode){
            resetUpdateState();
        }else {
            firmwarePosition =0;
            firmwareChecksum=0;
        }
        String name ="MCU";
        if(currentFirmwareData == bleFirmwareData) name="BLE";
        synchronized (callbackList) {
            for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--)
                try {
                    if(!oneFirmwareMode)
                        callbackList.getBroadcastItem(i).onRemoteUpdateFirmwareFinished();
                    else
                        callbackList.getBroadcastItem(i).onRemoteUpdateOneFirmwareFinished(name);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            callbackList.finishBroadcast();
        }
        // Remembers the pen's address as the reconnect target before arming the watchdog. Any
        // earlier watchdog is cancelled first, so only one runs.
        if(oneFirmwareMode){
            otaAddress = connectedDevice.getAddress();
            if (otaTimeoutTimer!=null) {
                otaTimeoutTimer.cancel();
                otaTimeoutTimer = null;
            }
            otaTimeoutTimer = new Timer();
            otaTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (otaAddress == null) return;
                    if (connectedDevice == null || !connectedDevice.getAddress().equals(otaAddress)) {
                        reportOTAError(-1);
                    }
                }
            },15000L);
            oneFirmwareMode =false;
        }
        execCommand((byte) -74);
    }
    /**
     * Progress in bytes sent out of the image size, with the target label.
     */
    @Override
    public void reportFirmwareUpgradeProgress(int position, int total, String type) {
        synchronized (callbackList) {
            for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--)
                try {
                    callbackList.getBroadcastItem(i).onRemoteUpdateFirmwareProgress(position, total, type);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            callbackList.finishBroadcast();
        }
    }
    /**
     * Forwards valid and invalid point counts to clients, only while analysis is on.
     */
    @Override
    public void reportInvalidPointCount(int eff, int inv) {
        if (!pointAnalyseEnabled) return;
        synchronized(callbackList){
            for(int i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onReportInvalidPointCount(eff, inv);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    @Override
    public void reportKeyEvent(int key) {
        synchronized (callbackList) {
            for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--)
                try {
                    callbackList.getBroadcastItem(i).onRemoteRobotKeyEvent(key);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            callbackList.finishBroadcast();
        }
    }
    /**
     * Only the decode type is used. It is stored on the device and applied to unit conversion and
     * both page calculators.
     */
    @Override
    public void reportMatrixCameraInfo(int decodeType, int resolution, int isFishEye, int aiVer,int method) {
        if(connectedDevice!=null) connectedDevice.setMatrixDecodeType(decodeType);
        reportMatrixDecodeType(decodeType);
    }
    /**
     * After a successful delete, dataCallback learns which block went and offline info is queried
     * again so counts refresh. A failed delete reports nothing.
     */
    @Override
    public void reportMatrixDataDelFinished(boolean success) {
        if(success){
            if(dataCallback!=null) dataCallback.onMatrixDataDelFinished(deleteBlockNum);
            getMatrixOfflineInfo();
        }
    }
    /**
     * Adds a chunk of the active block: each byte goes into the running checksum through the
     * one-byte bytesToInteger, and the chunk is appended to dataBuffer. Chunks that arrive with no
     * active block are dropped.
     */
    @Override
    public void reportMatrixDataSync(byte[] data) {
        if(this.matrixBlockInfo==null) return;
        int checksum=0;
        for(int i=0;i<data.length;i++){
            checksum+=BytesHelper.bytesToInteger(data[i]);
        }
        this.matrixBlockInfo.setCurrChecksum(this.matrixBlockInfo.getCurrChecksum()+checksum);
        try {
            dataBuffer.write(data);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * A matching checksum with data hands the bytes to a SmoothMatrixDataTask set up with the
     * current point settings; its result comes back through onHandlerMatrixDataComplete. A
     * matching checksum with an empty buffer leaves the block active. A mismatch clears buffer and
     * block and asks for the first block again, up to five retries, before onMatrixDataSyncFailed.
     */
    @Override
    public void reportMatrixDataSyncFinished(int blockNum) {
        if (this.matrixBlockInfo == null) return;
        if(this.matrixBlockInfo.getChecksum()==this.matrixBlockInfo.getCurrChecksum()){
            if(dataBuffer.size()>0) {
                byte[]  data=dataBuffer.toByteArray();
                SmoothMatrixDataTask task = new SmoothMatrixDataTask(data, matrixBlockInfo, this);
                task.setIsOptimal(optimalPointReport);
                task.setmPenWidth(penPointWidth);
                task.setOid4DecodeType(decodeType);
                task.setPointToPaged(pointToPaged);
                task.setCustomPagesInfo(customPagesInfo);
                task.setPageLogic(pageLogic);
                if(pointSimilarDensity != null) {
                    task.setPointSimilarDensity(pointSimilarDensity);
                }
                task.start();
                dataBuffer.reset();
                matrixBlockInfo=null;
            }
        }else{
            MyLog.e(LOG_TAG, "Sync offline note error! BlockNum:" + blockNum +", checksum:"+this.matrixBlockInfo.getChecksum()+", currChecksum:"+this.matrixBlockInfo.getCurrChecksum());
            dataBuffer.reset();
            matrixBlockInfo=null;
            // Example: block 7 fails with retry pair (7, 0). The pair becomes (7, 1) and
            // syncFirstMatrixData runs again. The sixth failure finds (7, 5), so the pair resets
            // to (-1, 0) and dataCallback is told.
            if(blockSyncRetry.first >= 0 && blockNum == blockSyncRetry.first && blockSyncRetry.second < 5) {
                blockSyncRetry = new Pair<>(blockNum, blockSyncRetry.second + 1);
                MyLog.v(LOG_TAG, "Try Sync offline note BlockNum:" + blockNum + ", count:" + String.valueOf(blockSyncRetry.second));
                syncFirstMatrixData();
            }else {
                blockSyncRetry = new Pair<>(-1,0);
                if (dataCallback != null)
                    dataCallback.onMatrixDataSyncFailed(blockNum);
            }
        }
    }
    /**
     * The device names the next block. If a delete is pending, command -70 deletes it and nothing
     * is synced. Otherwise it becomes the active block, the buffer is cleared, listeners are told,
     * and command -72 with the block number requests its data.
     */
    @Override
    public void reportMatrixDataSyncStart(MatrixBlockInfo info) {
        byte[] number = BytesHelper.integerTobytes(info.getBlockNum());
        if(this.deleteMatrixPending){
            this.deleteMatrixPending = false;
            deleteBlockNum = info.getBlockNum();
            MyLog.v(LOG_TAG, "deleteMatrixData num:" + info.getBlockNum()+", hex:"+ StringUtil.byte2String(number));
            execCommand((byte) -70,number);
            return;
        }
        MyLog.v(LOG_TAG, "reportMatrixDataSyncStart num:" + info.getBlockNum());
        this.matrixBlockInfo = info;
        this.dataBuffer.reset();
        // The retry count carries over only when this is the block being retried; a different
        // block starts again at 0.
        if(blockSyncRetry.first == info.getBlockNum()) {
            blockSyncRetry = new Pair<>(info.getBlockNum(), blockSyncRetry.second);
        }else {
            blockSyncRetry = new Pair<>(info.getBlockNum(),0);
        }
        try {
            if(dataCallback!=null) dataCallback.onMatrixDataSyncStart(info.getBlockNum());
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (callbackList) {
            try {
                int i = callbackList.beginBroadcast() - 1;
                for (; i >= 0; i--) {
                    callbackList.getBroadcastItem(i).onMatrixDataSyncStart(info.getBlockNum());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                callbackList.finishBroadcast();
            }
        }
        execCommand((byte) -72,number);
    }
    /**
     * An int from the device becomes the decode type, which is pushed to both page calculators so
     * later page results use it.
     */
    @Override
    public void reportMatrixDecodeType(int decodeType) {
        this.decodeType = MatrixDecodeType.fromValue(decodeType);
        originPageCalc.setDecodeType(this.decodeType);
        optimalPageCalc.setDecodeType(this.decodeType);
    }
    /**
     * Stores the block count on the device and passes count, length, first block number and usage
     * to dataCallback.
     */
    @Override
    public void reportMatrixOfflineInfo(MatrixOfflineInfo info) {
        if(connectedDevice!=null) connectedDevice.setOfflineNoteNum(info.getBlockCount());
        if(dataCallback!=null) dataCallback.onMatrixOfflineInfo(info.getBlockCount(),info.getDataLen(),info.getFirstBlockNum(),info.getDataUse());
    }
    /**
     * Sends command -42, tells clients the module upgrade finished, then resets all update state.
     */
    @Override
    public void reportModuleUpgradeFinished() {
        execCommand((byte) -42);
        synchronized(callbackList){
            for(int i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onRemoteUpdateModuleFinished();
                }catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
        resetUpdateState();
    }
    /**
     * Delivers the note header JSON and all accumulated bytes to every client, then clears both.
     * In large-file mode with external storage the file index moves on, so the next note's chunks
     * go to a new file name.
     */
    @Override
    public void reportOffLineNoteSyncFinished() {
        if(largeFileMode&&LogToFile.isExternalStorage()){
            LogToFile.getSycDirectory();
            largeFileIndex++;
        }
        synchronized(callbackList){
            for(int i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onRemoteOffLineNoteSyncFinished(offlineNoteHead.jsonStr(),dataBuffer.toByteArray());
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
        dataBuffer.reset();
        offlineNoteHead=null;
    }
    /**
     * Appends each chunk to dataBuffer (and, in large-file mode, to the file for the current
     * index). Clients then get the header's expected count and the number of bytes held so far.
     * Needs a connected device and a parsed header.
     */
    @Override
    public void reportOffLineNoteSyncProgress(byte[] data) {
        if(largeFileMode) LogToFile.writeToFile(data,String.valueOf(largeFileIndex));
        try {
            dataBuffer.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcastSyncProgress(connectedDevice.getAddress(),offlineNoteHead.getDataCount(),dataBuffer.size());
    }
    @Override
    public void reportOffsetData(HardwareOffset data) {
        hardOffset = data;
    }
    /**
     * Decodes the variable-length A9 stream. Type-0 records are 10-byte absolute positions, type-1
     * records are 5-byte deltas added to the running position, and other types are skipped as 7
     * bytes. Event code 1 becomes pen-up with pressure 0, code 2 becomes pen-down with pressure
     * 1023, and other codes stay as they are with pressure 0. The angle is 0.
     */
    @Override
    public void reportOid4A9Position(byte[] data,byte[] timeStamp) {
        lastTimeStamp = timeStamp;
        int len = data.length;
        int i = 0;
        while (i < len) {
            // The top two bits of the first byte select the record layout
            int recordType = (data[i]&0xc0)>>6;
            int rtc = 1;
            int pid;
            boolean valid;
            byte eventCode;
            if (recordType == 0) {
                // Absolute position record, 10 bytes
                int absX = BytesHelper.bytesToInteger((byte)(data[i]&0x3f),data[i+1],data[i+2],data[i+3]);
                int pos = i + 4;
                eventCode = (byte) ((data[pos]&0xc0)>>6);
                int absY = BytesHelper.bytesToInteger((byte)(data[pos]&0x3f),data[i+5],data[i+6],data[i+7]);
                pid = BytesHelper.bytesToInteger(data[i+8],data[i+9]);
                accumulatedX = absX;
                accumulatedY = absY;
                i+=10;
                valid = true;
            } else if (recordType == 1) {
                // Relative position record, 5 bytes
                if(accumulatedX!=null&&accumulatedY!=null){
                    // Deltas are sign and magnitude. Bit 5 of each axis's first byte is the sign,
                    // and the low five bits plus the next byte are the magnitude. Example: a first
                    // byte of 0x62 means type 1 (top bits 01), negative x (bit 5 set) and
                    // magnitude high bits 00010.
                    int xNegative = (data[i] & 0x20)>>5;
                    int relX = BytesHelper.bytesToInteger((byte)(data[i]&0x1f),data[i+1]);
                    int pos = i + 2;
                    eventCode = (byte) ((data[pos]&0xc0)>>6);
                    int yNegative = (data[pos] & 0x20)>>5;
                    int relY = BytesHelper.bytesToInteger((byte)(data[pos]&0x1f),data[i+3]);
                    pid = data[i+4]&0xff;
                    if(xNegative==1) {
                        relX = -relX;
                    }
                    if(yNegative==1) {
                        relY = -relY;
                    }
                    accumulatedX = accumulatedX + relX;
                    accumulatedY = accumulatedY + relY;
                    i+=5;
                    valid = true;
                }else {
                    MyLog.e("A9 Error");
                    i+=5;
                    pid = 0;
                    eventCode = 0;
                    valid = false;
                }
            } else {
                i+=7;
                pid = 0;
                eventCode = 0;
                valid = false;
            }
            if (valid) {
                int press;
                if (eventCode == 1) {
                    press = 0;
                    eventCode = STATE_UP;
                } else if (eventCode == 2) {
                    press = 1023;
                    eventCode = STATE_DOWN;
                } else {
                    press = 0;
                }
                // A state-0 event alternates between timing value 1 and the record's own value;
                // other events always take the record's value.
                if(eventCode==0){
                    if(penToggle){
                        penToggle=false;
                    }else{
                        penToggle=true;
                        rtc = pid;
                    }
                }else{
                    rtc = pid;
                }
                lastAngle = 0;
                lastRtc = rtc;
                dispatchMatrixPoint(accumulatedX, accumulatedY, press, eventCode, lastAngle, lastRtc, decodeType);
            }
        }
    }
    /**
     * 15-byte records: state at byte 0, x from bytes 1 to 4, y from 5 to 8, pressure from 9 to 10,
     * angle from 11 to 12, and timing value from 13 to 14 clamped to at least 1. Pen-up and
     * state-0 handling match the D7 decoders. Coordinates use the current decodeType.
     */
    @Override
    public void reportOid4Position(byte[] data,byte[] timeStamp) {
        int len = data.length;
        int size = 15;
        lastTimeStamp = timeStamp;

        for(int i=0;i<len;i+=size){
            int x = BytesHelper.bytesToInteger(data[i+4], data[i+3], data[i+2], data[i+1]);
            int y = BytesHelper.bytesToInteger(data[i+8], data[i+7], data[i+6], data[i+5]);
            int press = BytesHelper.bytesToInteger(data[i+10], data[i+9]);
            int angle = BytesHelper.bytesToInteger(data[i+12], data[i+11]);
            int dt = BytesHelper.bytesToInteger(data[i+14], data[i+13]);
            if(dt<=0) {
                dt = 1;
            }
            byte  state = data[i];
            if(state==3) {
                continue;
            }
            if(state==STATE_UP) {
                if(press==10){
                    if(pointToPaged){
                        continue;
                    }
                    state=STATE_DOWN;
                }else{
                    press=0;
                }
            }
            if(state==0) {
                if (penToggle) {
                    penToggle = false;
                    dt = 1;
                } else {
                    penToggle = true;
                }
            }
            lastAngle = angle;
            lastRtc = dt;
            MyLog.e(String.format("#D70: x: %d, y:%d, press: %d, state: %d, angle:%d, rtc: %d",x,y,press,state,angle,dt));
            dispatchMatrixPoint(x, y, press, state, angle, dt, decodeType);
        }
    }

    /**
     * Forwards page and maximum page to clients; nothing is stored.
     */
    @Override
    public void reportPageInfo(int page, int maxPage) {
        int i;
        synchronized(callbackList){
            for(i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onPageInfo(page,maxPage);
                }catch (RemoteException e){
                    e.printStackTrace();
                }
            }
        callbackList.finishBroadcast();
        }
    }
    /**
     * Clients hear only about a page that changed, and only then are currentPage and totalPage
     * updated. The device record gets the page and the category either way.
     */
    @Override
    public void reportPageNumberAndOther(long page, int category) {
        int i;
        if (this.currentPage != page) {
            synchronized (callbackList) {
                for (i = callbackList.beginBroadcast() - 1; i >= 0; i--) {
                    try {
                        callbackList.getBroadcastItem(i).onPageNumberAndCategory(page, category);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbackList.finishBroadcast();
            }
            this.currentPage = page;
            totalPage = category;
            if(this.connectedDevice != null) {
                this.connectedDevice.setCurrentPage(page);
                this.connectedDevice.setTotalPage(totalPage);
            }
        }else {
            if(this.connectedDevice != null) {
                this.connectedDevice.setCurrentPage(page);
                this.connectedDevice.setTotalPage(category);
            }
        }
    }

    /**
     * Page-only variant of the change check above: clients are told only when the page differs
     * from currentPage.
     */
    @Override
    public void reportPageOnly(long page) {
        int i;
        if (this.currentPage != page) {
            synchronized (callbackList) {
                for (i = callbackList.beginBroadcast() - 1; i >= 0; i--) {
                    try {
                        callbackList.getBroadcastItem(i).onPageNumberOnly(page);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbackList.finishBroadcast();
            }
            this.currentPage = page;
            if(this.connectedDevice != null) this.connectedDevice.setCurrentPage(page);
        } else {
            if (this.connectedDevice != null && this.connectedDevice.getCurrentPage() != page)
                this.connectedDevice.setCurrentPage(page);
        }
    }

    /**
     * 4-byte records of 16-bit x and y, with y reduced modulo 109. Each point is mapped and sent
     * as pen-down with type 1 and pressure 1000: first to dataCallback by message, where decoding
     * stops at the first failure, then to every client.
     */
    @Override
    public void reportPenOnlyPosition(byte[] data) {
        if (data.length % 4 != 0) return;
        for (int i = 0; i < data.length / 4; i++) {
            try {
                int x = BytesHelper.bytesToInteger(data[i * 4 + 1], data[i * 4]);
                int y = BytesHelper.bytesToInteger(data[i * 4 + 3], data[i * 4 + 2]) % 109;
                if (dataCallback != null&&connectedDevice != null) {
                    float[] rec = mapToPaperCoordinates(x, y);
                    RunnableMsg.obtain(1, (int) rec[0], (int) rec[1], 1000, STATE_DOWN,dataCallback).sendToTarget();
                }
            }catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
       synchronized(callbackList) {
            for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    for (int k = 0; k < data.length / 4; k++) {
                        int x = BytesHelper.bytesToInteger(data[k * 4 + 1], data[k * 4]);
                        int y = BytesHelper.bytesToInteger(data[k * 4 + 3], data[k * 4 + 2]) % 109;
                        if (callbackList != null && connectedDevice != null) {
                            float[] rec = mapToPaperCoordinates(x, y);
                            callbackList.getBroadcastItem(i).onRemotePenPositionChanged(1, (int) rec[0], (int) rec[1], 1000, STATE_DOWN);
                        } else {
                            // Shows a toast when the device or client list has gone during the
                            // broadcast.
                            Toast.makeText(context, "连接已断开，请重新连接", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }

    /**
     * Device-originated buffers are dropped unless the last decoded state was pen-down. Buffers
     * that are not a multiple of 8 are dropped too.
     */
    @Override
    public void reportPenPosition(byte[] data,boolean device) {
        int len = data.length;
        if(device && lastPenState != STATE_DOWN) return;
        try{
            if(len%8!=0) return;
            handlePenPosition8(data);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 5-byte records: 16-bit x and y, then one byte whose top five bits give pressure in steps of
     * 32 and whose low three bits give a state code. Codes 1 and 2 become up and down, 3 stays 32,
     * 4 to 6 become 33, 48 and 49, and 0 or 7 become 0. Example: 0xA2 gives pressure 20 × 32 = 640
     * and STATE_DOWN.
     */
    @Override
    public void reportPenPositionNew(byte[] data) {
        if(data.length%5!=0) return;
        try {
            for (int i = 0; i < data.length / 5; i++) {
                int k=i*5;
                int x = BytesHelper.bytesToInteger(data[k+1], data[k]);
                int y = BytesHelper.bytesToInteger(data[k+3], data[k+2]);
                int high = (data[k+4]&0xff&0xf8) >>> 3;
                int press = high*32;
                int stateCode  = data[k+4]&0x7;
                int stateValue=32;
                if (stateCode == 1) {
                    stateValue = STATE_UP;
                }else if (stateCode == 2) {
                    stateValue = STATE_DOWN;
                }else if (stateCode != 3) {
                    stateValue = stateCode == 4 ? 33 : stateCode == 5 ? 48 : stateCode == 6 ? 49 : 0;
                }
                byte state = (byte) stateValue;
                // Calibration is applied here directly, because this path goes to sendRawPoint
                // without passing through dispatchPoint.
                if(calibrating && calibratedType > 0){
                    int[] corrected;
                    if(calibratedType ==1){
                        corrected = TransformDataUtil.getInstance().correctPointToOneStandardPoint(x, y, press, state);
                    }else{
                        corrected = TransformDataUtil.getInstance().correctPointToTwoStandardPoint(x, y, press, state);
                    }
                    if (corrected != null) {
                        x = corrected[0];
                        y = corrected[1];
                    }
                }
                sendRawPoint(x,y,press,state);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Forwards protection info text to clients. A single try wraps the loop, so the first failure
     * ends the broadcast.
     */
    @Override
    public void reportProtectInfo(String data) {
        synchronized(callbackList){
            try{
                for(int i = callbackList.beginBroadcast()-1; i>=0; i--)
                    callbackList.getBroadcastItem(i).reportProtectInfo(data);
            }catch (Exception e){
                e.printStackTrace();
            } finally {
                callbackList.finishBroadcast();
            }
        }
    }

    /**
     * Requests camera info again with command -108 before telling clients whether the decode type
     * was set.
     */
    @Override
    public void reportSetMatrixDecodeTypeRes(boolean result) {
        queryMatrixCameraInfo();
        synchronized(callbackList){
            for(int i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onSetMatrixDecodeType(result);
                }catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    /**
     * Central connection-state hub. It forwards the state to dataCallback and cancels the connect
     * timeout for any state other than 7. State 3 abandons an upgrade waiting for reconnect. State
     * 0 clears the page calculators and the A9 position, and sends a zero point through
     * dispatchPoint unless an upgrade reconnect is pending. State 6 is handled below.
     */
    @Override
    public void reportState(int state, String address) {
        MyLog.i("reportState","state:"+state+" addr:"+address);
        if (dataCallback != null)
            dataCallback.onRbtStateChanged(state,address);
        if (state != 7 && connectTimer != null) {
            cancelConnectTimeout();
        }
        if (state == 3) {
            if (otaAddress != null){
                otaAddress = null;
                resetUpdateState();
            }
        } else if (state == 0) {
            originPageCalc.clean();
            optimalPageCalc.clean();
            accumulatedX = null;
            accumulatedY = null;
        }
        if (otaAddress == null && state == 0)  {
            dispatchPoint(0, 0, 0,  (byte) 0);
        }
        // On state 6 the adapter is tuned by device type: matrix pens use double optimisation at
        // rate 80, pen-state devices use rate 80 (120 for L10), and others use 200. End width is
        // half the pen width.
        if(state==6){
            if(connectedDevice!=null&&bezierAdapter!=null) {
                DeviceType devType = DeviceType.toDeviceType(connectedDevice.getDeviceVersion());
                if(devType.isMatrixPen()) {
                    bezierAdapter.setBezierMode(RbtBezierAdapter.BEZIER_MODE_DOUBLE_OPT);
                    bezierAdapter.setPointRate(80);
                }else {
                    bezierAdapter.setBezierMode(RbtBezierAdapter.BEZIER_MODE_DEFAULT);
                    if(devType.isPenStateDevice()) {
                        bezierAdapter.setPointRate(connectedDevice.getDeviceVersion()==DeviceType.L10.getValue() ? 120 :80);
                    }else {
                        bezierAdapter.setPointRate(200);
                    }
                }
                bezierAdapter.setPenWidth(penPointWidth);
                bezierAdapter.setEndWidth(penPointWidth*0.5f);
            }
            // If the pen that came back is the one being upgraded, the upgrade restarts with the
            // stored images after 1 s on a worker thread. The reconnect target is cleared in any
            // case.
            if(otaAddress==null) return;
            if(otaAddress.equals(connectedDevice.getAddress())){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(connectedDevice==null) return;
                        try {
                            Thread.sleep(1000L);
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        startFirmwareUpgradeInner(bleFirmwareVersion,bleFirmwareData,mcuFirmwareVersion,mcuFirmwareData);
                    }
                }).start();
            }
            otaAddress = null;
        }
    }
    @Override
    public void reportTestRemoteDataSpeed(int speed) {
        synchronized(callbackList) {
            for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    callbackList.getBroadcastItem(i).onTestRemoteDataSpeed(speed);
                }catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    /**
     * An incoming decode type that differs from the current one is applied first, so conversion
     * and paging use the type of this point.
     */
    @Override
    public void reportTqlOIDPosition(int x, int y, int force, byte state, int angle, int second, MatrixDecodeType matrixType, byte[] timeStamp) {
        if(decodeType!=matrixType){
            reportMatrixDecodeType(matrixType.getValue());
        }
        lastTimeStamp = timeStamp;
        dispatchMatrixPoint(x,y,force,state,angle,second,matrixType);
    }
    /**
     * Forwards the device's width and height to clients; nothing is stored.
     */
    @Override
    public void reportWidthAndHeight(int width, int height) {
        synchronized(callbackList){
            for(int i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onWidthAndHeight(width, height);
                }catch (RemoteException e){
                    e.printStackTrace();
                }
            }
        callbackList.finishBroadcast();
        }
    }
    @Override
    public void reportWritingDistance(float cm) {
        synchronized (callbackList) {
            for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--)
                try {
                    callbackList.getBroadcastItem(i).onRemoteWritingDistance(cm);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            callbackList.finishBroadcast();
        }
    }
    /**
     * Large-file mode also writes each offline note chunk to a file through LogToFile.
     */
    @Override
    public void requestLargeFile(boolean islarge) {
        largeFileMode = islarge;
    }
    @Override
    public boolean resetSleepTime() {
        return execCommand((byte) -115, null);
    }
    /**
     * Sends the running checksum of the sent firmware bytes as four bytes with command -77.
     */
    @Override
    public void responseFirmwareDataFingerprinter() {
        execCommand((byte) -77,BytesHelper.integerTobytes(firmwareChecksum));
    }
    @Override
    public void responseModuleDataFingerprinter() {
        execCommand((byte) -45,BytesHelper.integerTobytes(firmwareChecksum));
    }
    @Override
    public void seelpTimeCallBack(int time) {
        int i;
        synchronized(callbackList){
            for(i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onSleeptimeCallBack(time);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    /**
     * Whitelist for commands clients may send directly: two without payload and six with the given
     * data. Anything else returns false and is not sent.
     */
    @Override
    public boolean sendCommand(byte cmd, byte[] data) {
        switch (cmd) {
            case -105:
            case -61:
                return execCommand(cmd);
            case -104:
            case -68:
            case -67:
            case -59:
            case -57:
            case -38:
                return execCommand(cmd,data);
        }
        return false;
    }
    /**
     * Answers the device's request for a packet number with a new or cached chunk. Progress is
     * then reported as bytes sent out of the image size, labelled BLE or MCU.
     */
    @Override
    public void sendFirmwareData(byte packetNumber) {
        execCommand((byte) -78, buildFirmwarePacket(packetNumber));
        byte[] firmwareData = currentFirmwareData;
        String name = "MCU";
        if(firmwareData==bleFirmwareData) name="BLE";
        reportFirmwareUpgradeProgress(firmwarePosition,firmwareData.length,name);
    }
    /**
     * Module variant of sendFirmwareData, using command -46 and progress label "JEDI".
     */
    @Override
    public void sendModuleData(byte packetNumber) {
        execCommand((byte) -46,buildFirmwarePacket(packetNumber));
        reportFirmwareUpgradeProgress(firmwarePosition,currentFirmwareData.length,"JEDI");
    }
    /**
     * Maps the requested paper type to a page logic. CUSTOM without pages info and any unlisted
     * type fall back to PRESET, and custom pages are kept only for CUSTOM. Both calculators take
     * the result, and later offline smoothing tasks copy it too.
     */
    @Override
    public void setCalcPageLogic(final MatrixPenPageLogic logic) {
        if(logic == null){
            this.pageLogic = DMpenPageLogic.PRESET;
            this.customPagesInfo = null;
        }else {
            switch (logic.getPaperType()){
                case A3:
                    this.pageLogic = DMpenPageLogic.A3;
                    this.customPagesInfo = null;
                    break;
                case A4:
                    this.pageLogic = DMpenPageLogic.A4;
                    this.customPagesInfo = null;
                    break;
                case B5:
                    this.pageLogic = DMpenPageLogic.B5;
                    this.customPagesInfo = null;
                    break;
                case A5:
                    this.pageLogic = DMpenPageLogic.A5;
                    this.customPagesInfo = null;
                    break;
                case CUSTOM:
                    if(logic.getPagesInfo() != null) {
                        this.pageLogic = DMpenPageLogic.CUSTOM;
                        this.customPagesInfo = logic.getPagesInfo();
                    }else {
                        this.pageLogic = DMpenPageLogic.PRESET;
                        this.customPagesInfo = null;
                    }
                    break;
                default:
                    this.pageLogic = DMpenPageLogic.PRESET;
                    this.customPagesInfo = null;
                    break;
            }
        }
        this.originPageCalc.setPageLogic(this.pageLogic);
        this.originPageCalc.setCustomPagesInfo(this.customPagesInfo);
        this.optimalPageCalc.setPageLogic(this.pageLogic);
        this.optimalPageCalc.setCustomPagesInfo(this.customPagesInfo);
    }
    /**
     * Installs an offset directly, skipping computation. The calibratedType from an earlier
     * computation decides one-point or two-point correction.
     */
    @Override
    public void setCalibrationOffset(OffsetInfo offset) {
        calibrating = true;
        readyCalibrating = false;
        if (offset != null)
            TransformDataUtil.getInstance().setCustomOffset(offset);
    }
    @Override
    public void setCalibrationSize(int width, int height) {
        TransformDataUtil.getInstance().setDeviceSize(width, height);
    }
    public void setDataCallback(IRbtDataCallback callback) {
        this.dataCallback = callback;
    }
    /**
     * Each enable picks a new file name from the current time, so each debug session writes its
     * own log. The pattern's hh is a 12-hour field.
     */
    @Override
    public void setDebugMode(boolean debug) {
        debugMode = debug;
        if(debug){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");
            Date curDate = new Date(System.currentTimeMillis());
            debugLogName = formatter.format(curDate);
        }else{
            debugLogName = null;
        }
    }

    @Override
    public void setInterceptCallback(IRemoteRobotInterceptCallback callback) {
        this.interceptCallback = callback;
    }

    @Override
    public void setMatrixPointToPaged(boolean matrixPointToPaged) {
        pointToPaged = matrixPointToPaged;
        originPageCalc.setMatrixPointToPaged(matrixPointToPaged);
        optimalPageCalc.setMatrixPointToPaged(matrixPointToPaged);
    }

    @Override
    public void setNewCharacteristic(boolean newCharacteristic) {
        this.newCharacteristic = newCharacteristic;
    }
    @Override
    public void setNewData(boolean newData) {
        this.newDataFlag = newData;
        reportKeyEvent(98);
    }
    @Override
    public void setOffLine(boolean offLineFlag) {
        this.offLineFlag = offLineFlag;
    }

    /**
     * The rotation is rounded toward zero to a multiple of 90 and then wrapped. Example: 450
     * becomes 450 and then 90; -100 becomes -90 (integer division truncates) and then 270; exactly
     * 360 stays 360. The cached scales are cleared so the next mapped point computes them again.
     */
    @Override
    public void setOuputPointParameter(int coordinateSystem, int rotationAngle, int width, int height, int scaleMode) {
        this.coordinateSystem = RenraDorCoordinateSystem.toRenraDorCoordinateSystem(coordinateSystem);
        int angle = rotationAngle / 90 * 90;
        while (angle > 360) angle -= 360;
        while (angle < 0) angle += 360;
        this.rotationAngle = RenraDorDeviceRotationAngle.toRenraDorDeviceRotationAngle(angle);
        this.outputWidth = width;
        this.outputHeight = height;
        this.scaleMode = RenraDorPointScaleMode.toRenraDorPointScaleMode(scaleMode);
        this.scaleX = 0.0d;
        this.scaleY = 0.0d;
        this.scale = 0.0d;
    }

    /**
     * Also updates the live adapter so strokes in progress use the new width.
     */
    @Override
    public void setPenPointWidth(float penPointWidth) {
        this.penPointWidth = penPointWidth;
        if(bezierAdapter!=null) {
            bezierAdapter.setPenWidth(penPointWidth);
            bezierAdapter.setEndWidth(penPointWidth*0.5f);
        }
    }

    /**
     * Restarts the thinning cycle so the new gear begins at step 0.
     */
    @Override
    public void setPointGear(int gear) {
        this.pointGear = gear;
        this.sequenceIndex=0;
    }

    /**
     * Creates the map on first use. A later offset for the same paper type replaces the earlier
     * one, and null data only makes sure the map exists.
     */
    @Override
    public void setPointOffsetWith(MatrixOffsetData data) {
        if(this.pointOffsets==null) this.pointOffsets = new HashMap<>();
        if(data!=null)this.pointOffsets.put(data.getType().getValue(),data);
    }

    /**
     * Kept for later offline smoothing tasks and also applied to the live adapter.
     */
    @Override
    public void setPointSimilarDensity(double density) {
        pointSimilarDensity = Double.valueOf(density);
        if(bezierAdapter!=null) bezierAdapter.setPointSimilarDensity(density);
    }
    @Override
    public void setRetryConnect(boolean retry) {
        retryConnect = retry;
    }
    /**
     * Passes the A5 paging switch to the shared matrix conversion helper.
     */
    @Override
    public void setRobotA5PagedPoint(boolean a5) {
        DotMatrixPenCalcUtil.getInstance().setParseRbtA5(a5);
    }
    /**
     * Sends command -116 with 0x01 and then the first two bytes of integerTobytes(timing).
     * getSleepTime uses the same command with 0x00 and two zero bytes.
     */
    @Override
    public boolean setSleepTime(int timing) {
        byte[] times =  BytesHelper.integerTobytes(timing);
        byte[] data = new byte[3];
        data[0] = 0x01;
        System.arraycopy(times, 0, data, 1, 2);
        return execCommand((byte) -116, data);
    }
    @Override
    public void setSyncPassWordWithOldPassWordCallback(int result) {
        int i;
        synchronized(callbackList){
            for(i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onSetSyncPassWordWithOldPassWord(result);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    @Override
    public void skipOptimalProcess(boolean skip) {
        skipOptimal = skip;
    }
    /**
     * Arms calibration: calibrating becomes false and readyCalibrating true until an offset is
     * installed. The device size is set from the device type, with height passed first and width
     * second. One reference position sets a one-point standard; two or more use the first two.
     * Null entries leave the standard unchanged.
     */
    @Override
    public void startCalibration(OriginalPosition... referPos) {
        calibrating = false;
        readyCalibrating = true;
        if (referPos != null) {
            if (connectedDevice != null && connectedDevice.getDeviceVersion() != 0) {
                DeviceType type = DeviceType.toDeviceType(connectedDevice.getDeviceVersion());
                TransformDataUtil.getInstance().setDeviceSize((int) DevicePoint.getHeight(type, false), (int) DevicePoint.getWidth(type, false));
            }
            if(referPos.length==1) {
                OriginalPosition originalPosition = referPos[0];
                if (originalPosition != null) {
                    TransformDataUtil.getInstance().setStandardOnePoint(originalPosition.getX(), originalPosition.getY());
                }
            }else if(referPos.length>1) {
                OriginalPosition originalPosition1 = referPos[0];
                OriginalPosition originalPosition2 = referPos[1];
                if (originalPosition1 != null && originalPosition2 != null) {
                    TransformDataUtil.getInstance().setStandardTwoPoint(originalPosition1.getX(), originalPosition1.getY(), originalPosition2.getX(), originalPosition2.getY());
                }
            }
        }
    }
    /**
     * Resets all counters whenever analysis starts or stops, and opens or closes the adapter's
     * repeated-point callback to match.
     */
    @Override
    public void startReportPointAnalyse(boolean start) {
        inPointCount = 0L;
        outPointCount = 0L;
        outRepeatedPointCount = 0L;
        pointAnalyseEnabled = start;
        bezierAdapter.openRepeatedPointCountCallback(start);
    }
    @Override
    public void startSYC() {
        gattCallback.sendMessageSyc();
    }
    @Override
    public void startSyncNoteWithPassWordCallback(int result) {
        int i;
        synchronized(callbackList){
            for(i=callbackList.beginBroadcast()-1;i>=0;i--){
                try {
                    callbackList.getBroadcastItem(i).onStartSyncNoteWithPassWord(result);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }
    /**
     * Single-image BLE upgrade. It builds firmwareVersionBytes from the version string, stores the
     * image as the BLE image and sends command -80. The returned flag is the send result, or false
     * after an exception such as a non-numeric part. A connected device is required.
     */
    @Override
    public boolean startUpdateFirmware(final String version, final byte[] data) {
        if (connectedDevice == null) return false;
        try {
            String[] versionParts = version.split("\\.");
            if(versionParts.length != 2){
                firmwareUpdating =false;
            }
            firmwareVersionBytes = new byte[4];
            byte[] versionBytes = new byte[versionParts.length + 1];
            for(int i = 1; i < versionParts.length + 1; i++){
                if((Integer.parseInt(versionParts[i -1])) > 0)
                    versionBytes[0] = (byte) (Integer.parseInt(versionParts[i -1]) & 0xFF);
            }
            versionBytes[1] = (byte) 0x80;
            System.arraycopy(versionBytes, 0, firmwareVersionBytes, 0, 3);
            bleFirmwareData = data;
            firmwareUpdating= execCommand((byte) -80);
        } catch (Exception e) {
            e.printStackTrace();
           firmwareUpdating = false;
        }
        return firmwareUpdating;
    }
    /**
     * For USB connections (type 1) the data is kept for restart, and only K7_C5 and K7W upgrade:
     * the MCU image and version bytes go to the USB requester. Other USB types return false.
     * Bluetooth uses two-image mode when both images are non-empty and sends the start command
     * through startFirmwareUpgradeInner; the mode is dropped if sending fails.
     */
    @Override
    public boolean startUpdateFirmware(String bleVersion, byte[] bleData, String mcuVersion, byte[] mcuData) {
        RobotDevice device = this.connectedDevice;
        if (device == null) return false;
        bleFirmwareVersion = bleVersion;
        mcuFirmwareVersion = mcuVersion;
        if (device.getConnectType() == 1) {
            usbBleFirmwareData = bleData;
            usbMcuFirmwareData = mcuData;
            if (DeviceType.K7_C5.getValue() != connectedDevice.getDeviceVersion() && DeviceType.K7W.getValue() != connectedDevice.getDeviceVersion()) {
                firmwareUpdating = false;
            } else {
                if(usbRequester!=null) {
                    String[] bleVersionParts = bleVersion.split("\\.");
                    String[] mcuVersionParts = mcuVersion.split("\\.");
                    if(bleVersionParts.length != 2 || mcuVersionParts.length != 2){
                        firmwareUpdating =false;
                    }
                    storeFirmwareVersions(bleVersionParts, mcuVersionParts, bleData, mcuData);
                    usbRequester.upgradeMcuFirmware(mcuData,firmwareVersionBytes);
                }
                firmwareUpdating = true;
            }
        }else {
            if(bleData!=null&&bleData.length>0&&mcuData!=null&&mcuData.length>0){
                oneFirmwareMode = true;
            }
            firmwareUpdating =  startFirmwareUpgradeInner(bleVersion, bleData, mcuVersion, mcuData);
            if(!firmwareUpdating)  oneFirmwareMode = false;
        }
        return firmwareUpdating;
    }
    /**
     * Needs a two-part version; anything else returns false. It stores the module image and sends
     * command -48. The transfer itself is driven later by enterOtaMode(5) and sendModuleData.
     */
    @Override
    public boolean startUpdateModule(final String version, final byte[] data) {
        try {
            String[] versionParts = version.split("\\.");
            if(versionParts.length == 2){
                firmwareVersionBytes = new byte[4];
                try {
                    byte[] versionBytes = new byte[versionParts.length + 1];
                    for(int i = 1; i < versionParts.length + 1; i++){
                        if((Integer.parseInt(versionParts[i -1])) > 0)
                            versionBytes[0] = (byte) (Integer.parseInt(versionParts[i -1]) & 0xFF);
                    }
                    versionBytes[1] = (byte) 0x80;
                    System.arraycopy(versionBytes, 0, firmwareVersionBytes, 0, 3);
                    moduleFirmwareData = data;
                }catch (NumberFormatException ex) {
                        ex.printStackTrace();
                }
                return execCommand((byte) -48);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Asks the device for the first stored block (command -73) with any pending delete cancelled.
     * The device answers through reportMatrixDataSyncStart.
     */
    @Override
    public void syncFirstMatrixData() {
        this.deleteMatrixPending = false;
        execCommand((byte) -73);
    }
    /**
     * Stores the key on the connected device and saves the device's address, name, type, hardware
     * version and key to the paired history.
     */
    @Override
    public void syncPairedKey(int pairedKey) {
        if (connectedDevice != null) {
            connectedDevice.setPairedKey(pairedKey);
            pairedRecorder.save(connectedDevice.getAddress(),
                    connectedDevice.getName(),
                    connectedDevice.getDeviceVersion(),
                    connectedDevice.getHardwareVerStr(),
                    connectedDevice.getPairedKey());
        }
    }
    @Override
    public void turnOffCalibration() {
        calibrating = false;
        readyCalibrating = false;
    }
    /**
     * Removes the client from the broadcast list and then asks for a garbage collection.
     */
    @Override
    public void unregistClient(IRemoteRobotServiceCallback callback) {
        callbackList.unregister(callback);
        System.gc();
    }
    /**
     * Merges the JSON into the current settings, whereas changeBezierSetting starts again from
     * defaults.
     */
    @Override
    public void updateBezierSetting(String settings) {
        if(this.bezierAdapter != null && !TextUtils.isEmpty(settings)) {
            try {
                JSONObject jsonObject = new JSONObject(settings);
                RbtBezierSetting rbtBezierSetting = this.bezierAdapter.getBezierSetting();
                rbtBezierSetting.updateValue(jsonObject);
                this.bezierAdapter.setBezierSetting(rbtBezierSetting);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Bytes 0 to 1 are the BLE version and 2 to 3 the MCU version, so ver must hold at least four
     * bytes. During an upgrade, the stored version string of the image in transfer is refreshed
     * from the device. Matrix pens then query camera info and offline info 200 ms apart on a
     * worker thread.
     */
    @Override
    public void updateConnectedDeviceFirmwareVersion(byte[] ver) {
        if (connectedDevice != null) {
            byte[] bleVer = new byte[2];
            System.arraycopy(ver, 0, bleVer, 0, 2);
            connectedDevice.setBleFirmwareVersion(bleVer);
            byte[] mcuVer = new byte[2];
            System.arraycopy(ver, 2, mcuVer, 0, 2);
            connectedDevice.setMcuFirmwareVer(mcuVer);
            if(otaAddress!=null){
                if(currentFirmwareData == bleFirmwareData) {
                    bleFirmwareVersion =connectedDevice.getBleFirmwareVerStr();
                }else if(currentFirmwareData == mcuFirmwareData) {
                    mcuFirmwareVersion =connectedDevice.getMcuFirmwareVerStr();
                }
            }
            if(DeviceType.isMatrixPen(connectedDevice.getDeviceVersion())){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(connectedDevice==null) return;
                        try {
                        Thread.sleep(200L);
                        queryMatrixCameraInfo();
                            Thread.sleep(200L);
                        getMatrixOfflineInfo();
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        // A device type still 0 at this point means identification failed, so the GATT is dropped
        // and an error is reported.
        if (connectedDevice != null && connectedDevice.getDeviceVersion() == 0) {
            disconnectGatt();
            reportError("获取设备信息失败");
        }
    }
    @Override
    public void updateConnectedDeviceHardwareVersion(byte[] ver) {
        if (connectedDevice != null) {
            connectedDevice.setHardwareVer(ver);
        }
    }
    @Override
    public void updateConnectedDeviceModuleVersion(byte[] ver) {

    }
    /**
     * Converts the raw byte to a percentage; 0xFE and 0xFF pass through unchanged. Below 20 the
     * value is scaled by 100/7, 20 to 120 is shifted down by 20, and the result is clamped to 0 to
     * 100. Examples: 3 → 42, 70 → 50, 10 → 142 → 100, 200 → 100.
     */
    @Override
    public void updateDeviceBattery(byte power) {
        int rawLevel = power & 0xFF;
        int level = rawLevel;
        if(level!=0xfe&&level!=0xff){
            if(rawLevel<20){
                level = rawLevel*100/7;
            }else if(rawLevel>=20&&rawLevel<=120){
                level = rawLevel - 20;
            }
            if(level<0){
                level = 0;
            }else if(level>100){
                level = 100;
            }
        }
        if(connectedDevice!=null)connectedDevice.setBattery((byte)level);
        if (dataCallback != null)
            dataCallback.onBatteryInfoChanged(level);
    }
    @Override
    public void updateDeviceOfflineNote(int noteNum) {
        if(connectedDevice != null)
            connectedDevice.setOfflineNoteNum(noteNum);
    }
    /**
     * Stores the raw state and gives dataCallback both the byte and its DeviceHardwareState form.
     */
    @Override
    public void updateDeviceState(byte state) {
         this.deviceState = state;
         if (dataCallback != null)
             dataCallback.onDeviceStateChanged(state, DeviceHardwareState.fromValue(state & 0xFF));
    }
    /**
     * Records the type. With a device present it also schedules the heartbeat without an immediate
     * send, and D7 pens force decode type A on both page calculators.
     */
    @Override
    public void updateDeviceType(int type) {
        deviceVersion = type;
        if(connectedDevice!=null) {
            connectedDevice.setDeviceVersion(type);
            startHeartbeat(false);
            if(type == DeviceType.D7.getValue()){
                originPageCalc.setDecodeType(MatrixDecodeType.TypeA);
                optimalPageCalc.setDecodeType(MatrixDecodeType.TypeA);
            }
        }
    }

    /**
     * Flags the task before cancelling it, because a run already under way would otherwise act.
     * purge drops cancelled tasks, and its count is logged.
     */
    private void cancelConnectTimeout() {
        if (connectTask != null) {
            connectTask.setCancelled(true);
            connectTask.cancel();
            connectTask = null;
        }
        if (connectTimer != null) {
            int purge = connectTimer.purge();
            connectTimer.cancel();
            connectTimer = null;
            MyLog.e("## purge count:" + purge);
        }
    }

    /**
     * Disconnects the GATT when it is connected, then empties the callback's write queue and
     * writing flag so queued commands are not sent after. Both references are cleared. Does
     * nothing below API 18.
     */
    private synchronized void disconnectGatt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (isGattConnected()) {
                bluetoothGatt.disconnect();
            }
            if (gattCallback != null) {
                gattCallback.sIsWriting = false;
                gattCallback.queue.clear();
            }
            bluetoothGatt = null;
            connectedDevice = null;
        }
    }

    // Output height as seen after applying the rotation angle
    private int rotatedOutputHeight() {
        return rotationAngle.getValue() % 180 == 90 ? outputWidth : outputHeight;
    }

    // Output width as seen after applying the rotation angle
    private int rotatedOutputWidth() {
        return rotationAngle.getValue() % 180 == 0 ? outputWidth : outputHeight;
    }

    /**
     * The GATT callback, binder, action handlers and Bezier adapter all receive this presenter.
     * The GATT manager and callback exist only from API 18, and the Bluetooth state receiver is
     * registered on the context last.
     */
    private void initComponents() {
        callbackList = new RemoteCallbackList<>();
        dataBuffer = new ByteArrayOutputStream();
        serviceBinder = new RobotServiceBinder(this);
        bytesHelper = new BytesHelper();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            gattCallback = new RobotGattCallback(this);
        }
        actionHandlerManager = new RobotHandlerManager.HandlersBuilder<Intent>()
                .addHandler(new NotificationActionHandler(this))
                .addHandler(new USBActionHandler(this))
                .build();
        if (this.bezierAdapter == null) {
            this.bezierAdapter = new RbtBezierAdapter(this);
            // 1023 is the highest pressure any decoder here emits; the A9 decoder uses it for
            // pen-down.
            this.bezierAdapter.setPointMaxPressure(1023);
        }
        pairedRecorder = new PairedRecoder(context);
        bluetoothIntentFilter = new IntentFilter();
        bluetoothStateReceiver = new BluetoothStateReceiver();
        bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothStateReceiver, bluetoothIntentFilter);
    }

    /**
     * Asks BluetoothManager for the actual GATT state of the held device instead of trusting that
     * the field is set.
     */
    private boolean isGattConnected() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        if(bluetoothGatt==null) {
            return false;
        }
        BluetoothDevice device = bluetoothGatt.getDevice();
        int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if(state == BluetoothProfile.STATE_CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * The password goes out as up to six bytes in the platform default charset, zero-padded, plus
     * a trailing zero. Example: "1234" gives 31 32 33 34 00 00 00.
     */
    @Override
    public boolean checkPWDandSyncCommand(String pwd) {
        byte[] sendData = new byte[7];
        byte[] pwdBytes = pwd.getBytes();
        System.arraycopy(pwdBytes, 0, sendData, 0, Math.min(pwdBytes.length, 6));
        sendData[6] = 0x00;
        return execCommand((byte) -96, sendData);
    }
    /**
     * The code is not used here. Any error drops the reconnect target and all update state.
     */
    @Override
    public void reportOTAError(int code) {
        otaAddress = null;
        resetUpdateState();
    }
    /**
     * Password and repeat each fill a 6-byte field, cut or zero-padded, followed by one zero byte,
     * for 13 bytes in all.
     */
    @Override
    public boolean setpwd4C7(final String password, final String repeatPassword) {
        byte[] data = new byte[13];
        byte[] bytesPassword = password.getBytes();
        byte[] bytesRePassword = repeatPassword.getBytes();
        System.arraycopy(bytesPassword, 0, data, 0, Math.min(bytesPassword.length, 6));
        System.arraycopy(bytesRePassword, 0, data, 6, Math.min(bytesRePassword.length, 6));
        data[12] = 0x00;
        return execCommand((byte) -56, data);
    }

    /**
     * Works on the full packet including its 3-byte prefix. The data count comes from bytes 9 to
     * 12, and the note number from bytes 5 to 7 with only the lowest bit of byte 7 kept. The
     * header uses the current time instead of a time from the packet. It then broadcasts the
     * header and sends command -93.
     */
    private void parseNoteHeadWithNumber18(byte[] data) {
        if (data != null && data.length >= 18) {
            Calendar calendar = Calendar.getInstance();
            int dataCount = BytesHelper.bytesToInteger(data[12], data[11], data[10], data[9]);
            offlineNoteHead = new OffLineNoteHead((int) (calendar.getTimeInMillis() / 1000L), connectedDevice.getDeviceVersion(), dataCount);
            offlineNoteHead.setNoteNumber(BytesHelper.bytesToInteger((data[7] & 1) == 1 ? (byte) 1 : (byte) 0, data[6], data[5]));
            broadcastNoteHead(offlineNoteHead.jsonStr());
            execCommand((byte) -93);
        } else {
            reportError("数据长度<19");
        }
    }

    /**
     * Time fields are bytes 10 to 14: year offset from 2000, 1-based month, day, hour and minute,
     * in the local zone. Calendar.set keeps the current seconds and milliseconds. The data count
     * comes from bytes 6 to 9.
     */
    private void parseNoteHeadWithTime15(byte[] data) {
        if (data != null && data.length >= 15) {
            int year = (data[10] & 0xff) + 2000;
            int month = data[11] & 0xff;
            int day = data[12] & 0xff;
            int hour = data[13] & 0xff;
            int minute = data[14] & 0xff;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, day, hour, minute);
            int dataCount = BytesHelper.bytesToInteger(data[9], data[8], data[7], data[6]);
            offlineNoteHead = new OffLineNoteHead((int) (calendar.getTimeInMillis() / 1000L), connectedDevice.getDeviceVersion(), dataCount);
            broadcastNoteHead(offlineNoteHead.jsonStr());
            execCommand((byte) -93);
        } else {
            reportError("数据长度<15");
        }
    }

    /**
     * Entity connect: the entity's paired key is applied once onDeviceChanged reports the device.
     */
    @Override
    public boolean connectBlutoothDevice(DeviceEntity entity) {
        this.pendingDeviceEntity = entity;
        return startBleConnect(entity.getAddress(), false);
    }

    @Override
    public boolean getSleepTime() {
        byte[] data  = new byte[3];
        data[0] = 0x00;
        return execCommand((byte) -116, data);
    }

    /**
     * The trailer positions checked are the 4-byte marker at length − 64 and the 4-byte serial at
     * length − 60. A "Robo" marker with a serial equal to sn enters OTA mode; anything else
     * reports OTA error -2. Type 1 checks the MCU image and other types the BLE image, which must
     * be at least 64 bytes.
     */
    @Override
    public void checkDeviceSN(int type, byte[] sn) {
        byte[] marker = new byte[4];
        byte[] fileSn = new byte[4];
        // The firmware image carries a marker and the serial number near its end
        if (type == 1) {
            System.arraycopy(mcuFirmwareData, mcuFirmwareData.length - 64, marker, 0, 4);
            System.arraycopy(mcuFirmwareData, mcuFirmwareData.length - 60, fileSn, 0, 4);
        } else {
            System.arraycopy(bleFirmwareData, bleFirmwareData.length - 64, marker, 0, 4);
            System.arraycopy(bleFirmwareData, bleFirmwareData.length - 60, fileSn, 0, 4);
        }
        if (Arrays.equals("Robo".getBytes(), marker) && Arrays.equals(sn, fileSn)) {
            enterOtaMode(type);
        } else {
            reportOTAError(-2);
        }
    }

    /**
     * Stops and interrupts the USB requester if there is one, reporting state 0 first when asked.
     * connectedDevice is cleared either way.
     */
    private void releaseConnection(boolean report) {
        if (usbRequester != null) {
            if (report) {
                reportState(0, "");
            }
            usbRequester.quit();
            usbRequester.interrupt();
            usbRequester = null;
        }
        connectedDevice = null;
    }

    /**
     * Address-only connect with a choice of automatic retry; it drops any pending entity.
     */
    @Override
    public boolean connectBlutoothDevice(String address, boolean auto) {
        pendingDeviceEntity = null;
        return startBleConnect(address, auto);
    }

    @Override
    public boolean connectBlutoothDevice(DeviceEntity entity, boolean auto) {
        this.pendingDeviceEntity = entity;
        return startBleConnect(entity.getAddress(), auto);
    }

    /**
     * Last stage for decoded raw points. For four device types with camera info and a hardware
     * offset, the point is shifted by the hardware offset (plus a fixed offset for X10_B and any
     * per-paper offset), corrected through the matrix position, and turned back into paper
     * coordinates. It then feeds the Bezier adapter when smoothed output is active, or goes
     * straight to dataCallback for other devices.
     */
    private void sendRawPoint(int x, int y, int press, byte  state){
        if ((deviceVersion == DeviceType.T8X.getValue() || deviceVersion == DeviceType.X10_B.getValue() || deviceVersion == DeviceType.T8Pro.getValue() || deviceVersion == DeviceType.A10.getValue() ) && matrixInfo != null) {
            if (hardOffset!=null&&hardOffset.getHardwareInfo()!=null) {
                if(deviceVersion == DeviceType.X10_B.getValue()){
                    x -= Global.HARDWARE_X_OFFSET;
                    y -= Global.HARDWARE_Y_OFFSET;
                }
                int curY = y - (int) hardOffset.getHardwareInfo().getY();
                int curX = x - (int) hardOffset.getHardwareInfo().getX();
                if (pointOffsets != null && pointOffsets.get(matrixInfo.getPaperType()) != null) {
                    curY += pointOffsets.get(matrixInfo.getPaperType()).getY();
                    curX += pointOffsets.get(matrixInfo.getPaperType()).getX();
                }
                // The axes swap here: correctPoint receives the shifted y, and x flipped against
                // the A4 height.
                int flippedX = Global.A4_HEIGHT_NORMAL - curX;
                PointResult pointResult = TransformDataUtil.getInstance().correctPoint(matrixInfo.getPositionInfo(), curY, flippedX, press, state, deviceVersion);
                int paperHeight;
                if (matrixInfo.getPaperType() == MatrixPaperType.A5.getValue()) {
                    paperHeight = Global.A5_HEIGHT_NORMAL;
                } else {
                    paperHeight = Global.A4_HEIGHT_NORMAL;
                }
                // Undoes the swap: the new x is paper height (A5 or A4) minus the corrected y, and
                // the new y is the corrected x.
                x = paperHeight - pointResult.getY();
                y = pointResult.getX();
                press = pointResult.getPress();
                lastPage = matrixInfo.getPage();
                lastPaperType = matrixInfo.getPaperType();
            }
        }
        // Matrix pens pass lastRtc as the timing value; others pass 0.
        if (optimalPointReport && !calibrating && !skipOptimal) {
            if (DeviceType.isMatrixPen(deviceVersion)) {
                bezierAdapter.inOriginPoint(x, y, press, state, 0, lastRtc);
            }else{
                bezierAdapter.inOriginPoint(x, y, press, state, 0, 0);
            }
        } else if(!DeviceType.isMatrixPen(deviceVersion)&&deviceVersion!= DeviceType.T8X.getValue()&& deviceVersion!= DeviceType.X10_B.getValue()&& deviceVersion!= DeviceType.T8Pro.getValue()&& deviceVersion!= DeviceType.A10.getValue() && dataCallback != null) {
            float[] clientRec = mapToPaperCoordinates(x, y);
            RunnableMsg.obtain(deviceVersion, (int) clientRec[0], (int) clientRec[1], press, state, dataCallback).sendToTarget();
        }
    }

    /**
     * Time fields are bytes 12 to 16, the data count bytes 8 to 11 and the note number bytes 2 to
     * 4. The header is then broadcast and command -93 sent.
     */
    private void parseNoteHeadWithTime17(byte[] data) {
        if (data != null && data.length >= 17) {
            int year = (data[12] & 0xff) + 2000;
            int month = data[13] & 0xff;
            int day = data[14] & 0xff;
            int hour = data[15] & 0xff;
            int minute = data[16] & 0xff;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, day, hour, minute);
            int dataCount = BytesHelper.bytesToInteger(data[11], data[10], data[9], data[8]);
            offlineNoteHead = new OffLineNoteHead((int) (calendar.getTimeInMillis() / 1000L), connectedDevice.getDeviceVersion(), dataCount);
            offlineNoteHead.setNoteNumber(BytesHelper.bytesToInteger(data[4], data[3], data[2]));
            broadcastNoteHead(offlineNoteHead.jsonStr());
            execCommand((byte) -93);
        } else {
            reportError("数据长度<17");
        }
    }

    /**
     * Entry point for 8-byte pen points. Pen-state devices take up or down from pressure, unless
     * the state marks no pen, which becomes 0 after the counter step. Then comes the optional
     * debug log and calibration, then sendRawPoint.
     */
    private void dispatchPoint(int x, int y, int press, byte state) {
        if (DeviceType.getBleType(deviceVersion).isPenStateDevice()) {
            if (state != PerformAction.DRAGON_POINT_SATE_NOPEN.getValue()) {
                if (press > 0) {
                    state = STATE_DOWN;
                } else {
                    state = STATE_UP;
                }
            }
            if (state != PerformAction.DRAGON_POINT_SATE_RIGHT_ATYPIA.getValue()
                    && state != PerformAction.DRAGON_POINT_SATE_RIGHT.getValue()) {
                // Any state other than a right-button state resets the counter and calls
                // ignoreNotification once. Right-button states reach it on every eleventh
                // occurrence in a row.
                stateCounter = 0;
                ignoreNotification(state);
            } else {
                if (stateCounter < 10) {
                    stateCounter++;
                } else {
                    stateCounter = 0;
                    ignoreNotification(state);
                }
            }
            if (state == PerformAction.DRAGON_POINT_SATE_NOPEN.getValue()) {
                state = 0;
            }
        }
        if (debugMode) {
            Utils.writeToTextFile(System.currentTimeMillis() + " " + x + " " + y + " " + press + " " + state, "origin",
                    debugLogName, context);
        }
        // Calibration replaces only x and y, and keeps the input when the transform returns null.
        if (calibrating && calibratedType > 0) {
            int[] corrected;
            if (calibratedType == 1) {
                corrected = TransformDataUtil.getInstance().correctPointToOneStandardPoint(x, y, press, state);
            } else {
                corrected = TransformDataUtil.getInstance().correctPointToTwoStandardPoint(x, y, press, state);
            }
            if (corrected != null) {
                x = corrected[0];
                y = corrected[1];
            }
        }
        sendRawPoint(x, y, press, state);
    }

    /**
     * Both version strings must have exactly two parts. The versions and images are stored, and
     * command -80 goes out with the version bytes, returning the send result; otherwise false and
     * nothing is sent.
     */
    private boolean startFirmwareUpgradeInner(String bleVersion, byte[] bleData, String mcuVersion, byte[] mcuData) {
        String[] bleVersionParts = bleVersion.split("\\.");
        String[] mcuVersionParts = mcuVersion.split("\\.");
        if (bleVersionParts.length == 2 && mcuVersionParts.length == 2) {
            storeFirmwareVersions(bleVersionParts, mcuVersionParts, bleData, mcuData);
            return execCommand((byte) -80, firmwareVersionBytes);
        }
        return false;
    }

    /**
     * 8-byte records: state at byte 1, and x, y and pressure as 16-bit values from bytes 2 to 7.
     * When no device object exists and the type is 51 or 53, one is created here. An all-zero
     * point passes through as a reset point. Other points go through pointGear thinning. Gears 1
     * to 12 let through, per cycle: 1/7, 1/5, 2/7, 1/3, 2/5, 3/7, 1/2, 4/7, 2/3, 5/7, 4/5 and 6/7
     * of the non-up points.
     */
    private void handlePenPosition8(byte[] data) {
        for (int i = 0; i < data.length / 8; i++) {
            int k=i*8;
            int x = BytesHelper.bytesToInteger(data[k+3], data[k+2]);
            int y = BytesHelper.bytesToInteger(data[k+5], data[k+4]);
            int press = BytesHelper.bytesToInteger(data[k+7], data[k+6]);
            byte state = data[k+1];
            if(state==3) {
                continue;
            }
            lastPenState = state;
            if (callbackList != null) {
                if(connectedDevice==null){
                    if(deviceVersion == 51||deviceVersion == 53)  {
                        connectedDevice = new RobotDevice("RenraDor_T7E","",1);
                        updateDeviceType(deviceVersion);
                    }
                }else{
                    deviceVersion = connectedDevice.getDeviceVersion();
                }
                if(connectedDevice==null) continue;
                if(x == 0 && y == 0 && state == 0) {
                    dispatchPoint(0, 0, 0, (byte) 0);
                    continue;
                }
                // Thin out points by gear: some positions of each cycle are held back and the held point is flushed on pen up
                if (pointGear == 0) {
                    dispatchPoint(x, y, press, state);
                }else if(pointGear == 12){
                    if(sequenceIndex == 6 && state != STATE_UP){
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 6) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                    if (sequenceIndex == 0 && state == STATE_UP && pendingState == STATE_DOWN){
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                }else if(pointGear == 11){
                    if(sequenceIndex == 4 && state != STATE_UP){
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 4) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                    if (sequenceIndex == 0 && state == STATE_UP && pendingState == STATE_DOWN){
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                }else if(pointGear == 10){
                    if ((sequenceIndex == 0 || sequenceIndex == 4) && state == STATE_UP && pendingState == STATE_DOWN){
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                    if((sequenceIndex == 6 || sequenceIndex == 3) && state != STATE_UP){
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 6) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                }else if(pointGear==9) {
                    if (sequenceIndex == 0 && state == STATE_UP && pendingState == STATE_DOWN) {
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                    if (sequenceIndex == 2 && state != STATE_UP) {
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 2) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                }else if (pointGear == 8){
                    if ((sequenceIndex == 0 || sequenceIndex == 4 || sequenceIndex == 2) && state == STATE_UP && pendingState == STATE_DOWN){
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                    if((sequenceIndex == 6 || sequenceIndex == 3 || sequenceIndex == 1) && state != STATE_UP){
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 6) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                }else if (pointGear == 7){
                    if (sequenceIndex == 0 && state == STATE_UP && pendingState == STATE_DOWN){
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                    if( sequenceIndex == 1 && state != STATE_UP ){
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 1) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                }else if(pointGear == 6){
                    if ((sequenceIndex == 0 || sequenceIndex == 4 || sequenceIndex == 2 || sequenceIndex == 5) && state == STATE_UP && pendingState == STATE_DOWN){
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                    if((sequenceIndex == 6 || sequenceIndex == 3 || sequenceIndex == 1 || sequenceIndex == 4 ) && state != STATE_UP){
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 6) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                }else if(pointGear == 5){
                    if ((sequenceIndex == 2 || sequenceIndex == 3 || sequenceIndex == 0 ) && state == STATE_UP && pendingState == STATE_DOWN){
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                    if((sequenceIndex == 1 || sequenceIndex == 2 || sequenceIndex == 4) && state != STATE_UP){
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 4) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                }else if(pointGear == 4){
                    if(sequenceIndex != 1 && state == STATE_UP && pendingState == STATE_DOWN){
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                    if(sequenceIndex != 0 && state != STATE_UP ){
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 2) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                }else if(pointGear == 3){
                    if ((sequenceIndex == 2 || sequenceIndex == 3 || sequenceIndex == 5 || sequenceIndex == 6 || sequenceIndex == 0 ) && state == STATE_UP && pendingState == STATE_DOWN){
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                    if((sequenceIndex == 1 || sequenceIndex == 2 || sequenceIndex == 4 || sequenceIndex == 5 || sequenceIndex == 6 ) && state != STATE_UP){
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 6) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                }else if(pointGear == 2){
                    if(sequenceIndex != 1 && state == STATE_UP && pendingState == STATE_DOWN){
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                    if(sequenceIndex != 0 && state != STATE_UP ){
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 4) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                }else if(pointGear == 1){
                    if(sequenceIndex != 1 && state == STATE_UP && pendingState == STATE_DOWN){
                        dispatchPoint(pendingX, pendingY, press, state);
                    }
                    if(sequenceIndex != 0 && state != STATE_UP ){
                        pendingX = x;
                        pendingY = y;
                        pendingState = state;
                    }else {
                        dispatchPoint(x, y, press, state);
                    }
                    if (sequenceIndex == 6) {
                        sequenceIndex = 0;
                    } else {
                        sequenceIndex++;
                    }
                }
            }
        }

    }

    /**
     * Floating-point variant. It maps the point and sends it with the device's own type and the
     * given pressure, state and time: to dataCallback by message, then to every client.
     */
    @Override
    public void reportPenOnlyPosition(float x, float y, int pressure, int state, int time) {
        byte stateByte = (byte) (state & 0xff);
        try {
            if (callbackList != null && connectedDevice != null) {
                float[] rec = mapToPaperCoordinates(x, y);
                RunnableMsg.obtain(connectedDevice.getDeviceVersion(), rec[0], rec[1], pressure, stateByte, time, dataCallback).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (callbackList) {
            for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    if (callbackList != null && connectedDevice != null) {
                        float[] rec = mapToPaperCoordinates(x, y);
                        callbackList.getBroadcastItem(i)
                                .onRemotePenPointPositionChanged(connectedDevice.getDeviceVersion(), rec[0], rec[1], pressure, stateByte, time);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }

    /**
     * Turns a device point into output coordinates. DevicePoint applies rotation and the
     * coordinate system, and then scaling follows scaleMode when an output size is set. Scale
     * factors are rotated output size over device size. Example, FIT_CENTER: device 100×200 on
     * output 400×400 gives scaleX 4, scaleY 2, scale 2 and offset (4 − 2) × 100 / 2 = 100, so (50,
     * 100) maps to (200, 200). With deviceVersion ≤ 0 the point comes back unchanged.
     */
    private float[] mapToPaperCoordinates(float x, float y) {
        if (deviceVersion > 0) {
            deviceType = DeviceType.toDeviceType(deviceVersion);
            if (devicePoint.getDeviceType().getValue() != deviceVersion) {
                devicePoint.setDeviceType(deviceVersion);
            }
            if (devicePoint.getDegree() != rotationAngle.getValue()) {
                devicePoint.setIsHorizontal(rotationAngle.getValue() % 180 == 90);
                devicePoint.setDegree(rotationAngle.getValue());
            }
            if (devicePoint.getCoordinateSystem() != coordinateSystem) {
                devicePoint.setCoordinateSystem(coordinateSystem);
            }
            // The rotated values are fed back in as the originals before reading the
            // coordinate-system result, so both steps apply in order.
            devicePoint.setOriginalX(x);
            devicePoint.setOriginalY(y);
            float rotateX = devicePoint.getRotateX();
            float rotateY = devicePoint.getRotateY();
            devicePoint.setOriginalX(rotateX);
            devicePoint.setOriginalY(rotateY);
            x = devicePoint.getCoordinateX();
            y = devicePoint.getCoordinateY();
            if (outputWidth != 0 && outputHeight != 0) {
                // Computed once per output setting, since setOuputPointParameter and
                // cleanOuputPointParameter reset them to 0.
                if (scaleX == 0.0 || scaleY == 0.0) {
                    scaleX = rotatedOutputWidth() / devicePoint.getWidth();
                    scaleY = rotatedOutputHeight() / devicePoint.getHeight();
                }
                switch (scaleMode) {
                    // Uses the larger factor so the output is covered, centres the overflowing
                    // axis and clamps it to the output edge.
                    case CENTER_CROP:
                        scale = Math.max(scaleX, scaleY);
                        if (scaleX > scaleY) {
                            float offset = (float) ((scaleX - scaleY) * devicePoint.getHeight() / 2.0);
                            x = (float) (x * scale);
                            y = (float) (y * scale) - offset;
                            if (y < 0.0F) {
                                y = 0.0F;
                            } else if (y > rotatedOutputHeight()) {
                                y = rotatedOutputHeight();
                            }
                        } else {
                            float offset = (float) ((scaleY - scaleX) * devicePoint.getWidth() / 2.0);
                            x = (float) (x * scale) - offset;
                            y = (float) (y * scale);
                            if (x < 0.0F) {
                                x = 0.0F;
                            } else if (x > rotatedOutputWidth()) {
                                x = rotatedOutputWidth();
                            }
                        }
                        break;
                    case FIT_XY:
                        x = (float) (x * scaleX);
                        y = (float) (y * scaleY);
                        break;
                    case FIT_START:
                        scale = Math.min(scaleX, scaleY);
                        x = (float) (x * scale);
                        y = (float) (y * scale);
                        break;
                    // FIT_END pushes the content to the far edge with the full gap as offset.
                    // Example above: offset (4 − 2) × 100 = 200, so x = 100 + 200 = 300.
                    case FIT_END:
                        scale = Math.min(scaleX, scaleY);
                        if (scaleX > scaleY) {
                            float offset = (float) ((scaleX - scaleY) * devicePoint.getWidth());
                            x = (float) (x * scale) + offset;
                            y = (float) (y * scale);
                            if (x > rotatedOutputWidth()) {
                                x = rotatedOutputWidth();
                            }
                        } else {
                            float offset = (float) ((scaleY - scaleX) * devicePoint.getHeight());
                            x = (float) (x * scale);
                            y = (float) (y * scale) + offset;
                            if (y > rotatedOutputHeight()) {
                                y = rotatedOutputHeight();
                            }
                        }
                        break;
                    // FIT_CENTER and any other mode centre the smaller fit by half the gap.
                    default:
                        scale = Math.min(scaleX, scaleY);
                        if (scaleX > scaleY) {
                            float offset = (float) ((scaleX - scaleY) * devicePoint.getWidth() / 2.0);
                            x = (float) (x * scale) + offset;
                            y = (float) (y * scale);
                        } else {
                            float offset = (float) ((scaleY - scaleX) * devicePoint.getHeight() / 2.0);
                            x = (float) (x * scale);
                            y = (float) (y * scale) + offset;
                        }
                        break;
                }
            }
        }
        return new float[]{x, y};
    }

    /**
     * Sends the header JSON to every client, catching failures one client at a time.
     */
    private void broadcastNoteHead(String json) {
        synchronized (callbackList) {
            for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    callbackList.getBroadcastItem(i).onRemoteOffLineNoteHeadReceived(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }

    /**
     * 17-byte layout with extra usage fields: data count from bytes 4 to 7, subject from byte 8,
     * topic from byte 9, time from bytes 10 to 14 and use count from bytes 15 to 16.
     */
    private void parseNoteHeadWithUseInfo(byte[] data) {
        if (data != null && data.length >= 17) {
            int year = (data[10] & 0xff) + 2000;
            int month = data[11] & 0xff;
            int day = data[12] & 0xff;
            int hour = data[13] & 0xff;
            int minute = data[14] & 0xff;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, day, hour, minute);
            int dataCount = BytesHelper.bytesToInteger(data[7], data[6], data[5], data[4]);
            offlineNoteHead = new OffLineNoteHead((int) (calendar.getTimeInMillis() / 1000L), connectedDevice.getDeviceVersion(), dataCount);
            int useTimes = BytesHelper.bytesToInteger(data[16], data[15]);
            offlineNoteHead.setUseTimes(useTimes);
            int subject = data[8] & 0xff;
            offlineNoteHead.setSubject(subject);
            int topic = data[9] & 0xff;
            offlineNoteHead.setTopic(topic);
            broadcastNoteHead(offlineNoteHead.jsonStr());
            execCommand((byte) -93);
        } else {
            reportError("数据长度<18");
        }
    }

    /**
     * Matrix pens only. Sends command -115 every 40 s, the first after 40 s, plus one right away
     * when execNow is true. Each tick retries once if the send fails. The timer stops sending once
     * the device is gone but keeps running until cancelHeartbeat.
     */
    private void startHeartbeat(boolean execNow) {
        if (connectedDevice == null) return;
        if (!DeviceType.isMatrixPen(connectedDevice.getDeviceVersion())) return;
        if (!heartbeatEnabled) return;
        if (heartbeatTimer != null) return;
        try {
            if (execNow) {
                execCommand((byte) -115);
            }
            heartbeatTimer = new Timer();
            heartbeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (connectedDevice == null) return;
                    if (!execCommand((byte) -115)) {
                        execCommand((byte) -115);
                    }
                }
            }, 40000L, 40000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Numbered 17-byte layout: note number from bytes 2 to 3, data count from bytes 8 to 11, time
     * from bytes 12 to 16. Then the header is broadcast and command -93 sent.
     */
    private void parseNoteHeadWithNumber(byte[] data) {
        if (data != null && data.length >= 17) {
            int year = (data[12] & 0xff) + 2000;
            int month = data[13] & 0xff;
            int day = data[14] & 0xff;
            int hour = data[15] & 0xff;
            int minute = data[16] & 0xff;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, day, hour, minute);
            int dataCount = BytesHelper.bytesToInteger(data[11], data[10], data[9], data[8]);
            offlineNoteHead = new OffLineNoteHead((int) (calendar.getTimeInMillis() / 1000L), connectedDevice.getDeviceVersion(), dataCount);
            offlineNoteHead.setNoteNumber(BytesHelper.bytesToInteger(data[3], data[2]));
            broadcastNoteHead(offlineNoteHead.jsonStr());
            execCommand((byte) -93);
        } else {
            reportError("数据长度<17");
        }
    }

    private void broadcastSyncProgress(String address, int total, int progress) {
        synchronized (callbackList) {
            for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--) {
                try {
                    callbackList.getBroadcastItem(i).onRemoteSyncProgress(address, total, progress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            callbackList.finishBroadcast();
        }
    }

    /**
     * A packet is the packet number followed by up to 16 image bytes from firmwarePosition, and
     * each byte is added unsigned to firmwareChecksum. Example: a 40-byte image goes out in
     * packets of 16, 16 and 8 bytes, leaving position at 16, 32 and 40. Only the latest packet is
     * cached. This resets the shared dataBuffer.
     */
    public byte[] buildFirmwarePacket(byte packetNumber) {
        int packetKey = packetNumber & 0xff;
        dataBuffer.reset();
        int firmwareSize = currentFirmwareData.length;
        byte[] data;
        // A repeated request for the same packet number gets the cached packet again
        if (sentCache.get(packetKey) == null) {
            dataBuffer.write(packetNumber);
            int pos;
            for (pos = this.firmwarePosition; pos < firmwareSize && pos < this.firmwarePosition + 16; pos++) {
                firmwareChecksum += (currentFirmwareData[pos] & 0xff);
                dataBuffer.write(currentFirmwareData[pos]);
            }
            this.firmwarePosition = pos;
            data = dataBuffer.toByteArray();
            sentCache.clear();
            sentCache.put(packetKey, data);
        } else {
            data = sentCache.get(packetKey);
        }
        return data;
    }

    /**
     * Divides raw coordinates by 128 and converts them from matrix to physical units for the given
     * decode type; e.g. x = 25600 becomes 200.0 before conversion. Pen-down points count as
     * analysis input. The point then goes to the origin path directly (skipOptimal) or into the
     * Bezier adapter, which answers through onOutputPoint or onOutputOriginPoint.
     */
    private void dispatchMatrixPoint(int x, int y, int press, byte state, int angle, int timeDiff, MatrixDecodeType type) {
        Pair pair = DotMatrixPenCalcUtil.getInstance()
                .convertPointUnits(x / 128.0, y / 128.0, type, DMpenValueUnits.MATRIX, DMpenValueUnits.PHYSICS);
        if (pointAnalyseEnabled && state == STATE_DOWN) {
            MyLog.d("[PointAnalyse]", "inTotalCount ++ :" + (inPointCount + 1L));
            inPointCount += 1L;
        }
        if (skipOptimal) {
            dispatchOriginPoint(((Double) pair.first).doubleValue(), ((Double) pair.second).doubleValue(), press, state, angle, timeDiff);
        } else {
            bezierAdapter.inOriginPoint((Double) pair.first, (Double) pair.second, press, state, angle, timeDiff);
        }
    }

    /**
     * Adds to the repeated or the plain output counter. Clients get all three counters only when
     * something was added.
     */
    private void updatePointCount(long count, boolean repeated) {
        if (repeated) {
            outRepeatedPointCount += count;
            MyLog.d("[PointAnalyse]", "outRepeatedTotalCount + " + count + " = " + outRepeatedPointCount);
        } else {
            outPointCount += count;
            MyLog.d("[PointAnalyse]", "outTotalCount + " + count + " = " + outPointCount);
        }
        if (count != 0L) {
            synchronized (callbackList) {
                for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--) {
                    try {
                        callbackList.getBroadcastItem(i).onReportPointAnalyse(inPointCount, outPointCount, outRepeatedPointCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callbackList.finishBroadcast();
            }
        }
    }

    /**
     * Converts a physical-unit point back to matrix units for the current decode type, counts
     * pen-down output for analysis, and hands the point to raw page calculation.
     */
    private void dispatchOriginPoint(double x, double y, double pressure, int state, int angle, int timeDiff) {
        Pair pair = DotMatrixPenCalcUtil.getInstance()
                .convertPointUnits(x, y, decodeType, DMpenValueUnits.PHYSICS, DMpenValueUnits.MATRIX);
        if (pointAnalyseEnabled && (byte) state == STATE_DOWN) {
            updatePointCount(1L, false);
        }
        sendMatrixOriginPoint(((Double) pair.first).doubleValue(), ((Double) pair.second).doubleValue(), pressure, (byte) state, angle, timeDiff);
    }

    /**
     * The calculator returns null when it has nothing to emit. Otherwise its first element holds
     * (page, paper type) and its second holds the points to send with their pages. Only pen-down
     * points update lastPage and lastPaperType.
     */
    private void sendMatrixOriginPoint(double x, double y, double pressure, byte state, int angle, int timeDiff) {
        Pair pair = originPageCalc.calcMatrixPage(new RobotDMPoint(x, y, pressure, state, angle, timeDiff));
        if (pair == null) {
            return;
        }
        if (state == STATE_DOWN) {
            lastPage = (Long) ((Pair) pair.first).first;
            lastPaperType = (Integer) ((Pair) pair.first).second;
        }
        MyLog.e("OptLevel-1", String.format("%f %f %d", Double.valueOf(x), Double.valueOf(y), Byte.valueOf(state)));
        for (RobotDMPoint point : (List<RobotDMPoint>) ((Pair) pair.second).second) {
            broadcastMatrixPoint(point.dx, point.dy, point.pressure, point.state, point.angle, point.timeDiff, point.page,
                    point.latticeType);
        }
    }

    /**
     * Optimal-stream version of sendMatrixOriginPoint using the separate calculator. Only pen-down
     * points update the optimal page and paper type.
     */
    private void sendMatrixOptimalPoint(double x, double y, double width, double speed, byte state, int angle, int timeDiff) {
        Pair pair = optimalPageCalc.calcMatrixPage(new RobotDMPoint(x, y, width, speed, state, angle, timeDiff));
        if (pair == null) {
            return;
        }
        if (state == STATE_DOWN) {
            lastOptimalPage = (Long) ((Pair) pair.first).first;
            lastOptimalPaperType = (Integer) ((Pair) pair.first).second;
        }
        MyLog.e("OptLevel-2", String.format("%f %f %d", Double.valueOf(x), Double.valueOf(y), Byte.valueOf(state)));
        for (RobotDMPoint point : (List<RobotDMPoint>) ((Pair) pair.second).second) {
            broadcastOptimalMatrixPoint(point.dx, point.dy, point.width, point.speed, point.state, point.angle, point.timeDiff, point.page,
                    point.latticeType);
        }
    }

    /**
     * Paged points of a non-custom lattice are mapped to output coordinates and sent with page and
     * paper type. Custom-lattice or unpaged points go out in raw matrix units. Nothing is sent
     * once the device is gone.
     */
    private void broadcastMatrixPoint(double x, double y, double pressure, byte state, int angle, int timeDiff, long page, int latticeType) {
        synchronized (callbackList) {
            try {
                for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--) {
                    if (callbackList != null && connectedDevice != null) {
                        if (pointToPaged && latticeType != MatrixPaperType.CUSTOM.getValue()) {
                            float[] rec = mapToPaperCoordinates((float) x, (float) y);
                            callbackList.getBroadcastItem(i).onPenPointPaperType(deviceVersion, (int) rec[0], (int) rec[1], (int) pressure, state, page, angle, latticeType, timeDiff,
                                    lastTimeStamp == null ? null : bytesHelper.bytes2Str(lastTimeStamp));
                        } else {
                            callbackList.getBroadcastItem(i).onRemoteMatrixCustomPoint(deviceVersion, x, y, (int) pressure, state, angle, timeDiff, latticeType,
                                    lastTimeStamp == null ? null : bytesHelper.bytes2Str(lastTimeStamp));
                        }
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                callbackList.finishBroadcast();
            }
        }
    }

    /**
     * Only clients whose getIsReport is true receive points. dataCallback gets the mapped point
     * even for custom lattices and unpaged output.
     */
    private void broadcastOptimalMatrixPoint(double x, double y, double width, double speed, byte state, int angle, int timeDiff, long page, int latticeType) {
        synchronized (callbackList) {
            try {
                for (int i = callbackList.beginBroadcast() - 1; i >= 0; i--) {
                    if (!callbackList.getBroadcastItem(i).getIsReport()) {
                        continue;
                    }
                    if (pointToPaged && latticeType != MatrixPaperType.CUSTOM.getValue()) {
                        float[] rec = mapToPaperCoordinates((float) x, (float) y);
                        callbackList.getBroadcastItem(i).onRemoteOptimalPoint(deviceVersion, rec[0], rec[1], (float) width, (float) speed, state, angle, timeDiff, latticeType, page,
                                lastTimeStamp == null ? null : bytesHelper.bytes2Str(lastTimeStamp));
                    } else {
                        callbackList.getBroadcastItem(i).onRemoteOptimalMatrixCustomPoint(deviceVersion, x, y, width, speed, state, angle, timeDiff, latticeType,
                                lastTimeStamp == null ? null : bytesHelper.bytes2Str(lastTimeStamp));
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                callbackList.finishBroadcast();
            }
        }
        if (dataCallback != null) {
            float[] rec = mapToPaperCoordinates((float) x, (float) y);
            dataCallback.onRemoteOptimalPoint(deviceVersion, rec[0], rec[1], (float) width, (float) speed, state, angle, timeDiff, latticeType, page,
                    lastTimeStamp != null ? bytesHelper.bytes2Str(lastTimeStamp) : null);
        }
    }

    /**
     * Starts a GATT connection and arms a timeout: 30 s for automatic attempts, 6 s otherwise. A
     * null address stops any connect in progress. A current connection to the same address that
     * already has a hardware version only reports state 6 again. An address that cannot be
     * resolved, or API below 18, reports state 3 and returns false.
     */
    public boolean startBleConnect(String address,boolean autoConnect) {
        MyLog.i(LOG_TAG, "connectBleDevice: " + address + "  auto:" + autoConnect);
        if (address == null) {
            stopConnecting();
            return false;
        }
        gattCallback.setSkipDiscovered(false);
        BluetoothDevice device = null;
        try {
            // The address is upper-cased because BluetoothAdapter.getRemoteDevice rejects
            // lower-case hex.
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address.toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (device != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (connectedDevice != null && connectedDevice.getHardwareVer() != null && connectedDevice.getHardwareVer().length != 0 && address.equals(connectedDevice.getAddress())) {
                    reportState(6, address); return true;
                }
                // Any previous GATT is disconnected and closed first, so only one client
                // connection is held.
                if (bluetoothGatt != null) {
                    try {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    bluetoothGatt = null;
                }
                gattCallback.setAutoConnect(autoConnect);
                // The platform's own autoConnect stays false; retrying is handled by
                // ConnectTimeoutTask and the callback's auto flag.
                bluetoothGatt = device.connectGatt(context, false, gattCallback);
                pendingConnectAddress = address;
                cancelConnectTimeout();
                connectTimer = new Timer();
                connectTask = new ConnectTimeoutTask(address, autoConnect);
                connectTimer.schedule(connectTask,autoConnect?30000L:6000L);
                return true;
            }
        }
        reportState(3, address);
        return false;
    }

    /**
     * Returns the name from the paired history, or null when the address is unknown.
     */
    private String getPairedDeviceName(String address) {
        if (pairedRecorder != null && pairedRecorder.getPairedDevice(address) != null) {
            return pairedRecorder.getPairedDevice(address).getDeviceName();
        }
        return null;
    }

    /**
     * Cancels the timeout and local bookkeeping, and tells the callback to stop retrying and
     * ignore discovery before the GATT reference is dropped.
     */
    private void stopConnecting() {
        cancelConnectTimeout();
        disConnectBle();
        gattCallback.setAutoConnect(false);
        gattCallback.setSkipDiscovered(true);
        bluetoothGatt = null;
    }

    /**
     * For upgrade types 0 and 3 it builds four version bytes: MCU version parts reversed into
     * bytes 0 to 1, BLE parts reversed into bytes 2 to 3. Other types get an empty array. Example:
     * BLE "1.7" and MCU "2.3" give 03 02 07 01. The images are stored either way.
     */
    private void storeFirmwareVersions(String[] bleVersion, String[] mcuVersion, byte[] bleData, byte[] mcuData) {
        boolean withVersion = RobotDeviceType.getUpgradeType(connectedDevice.getDeviceVersion()) == 0
                || RobotDeviceType.getUpgradeType(connectedDevice.getDeviceVersion()) == 3;
        if (withVersion) {
            firmwareVersionBytes = new byte[4];
        } else {
            firmwareVersionBytes = new byte[0];
        }
        if (firmwareVersionBytes.length > 0) {
            try {
                byte[] parts = new byte[bleVersion.length];
                for (int i = 0; i < bleVersion.length; i++) {
                    parts[i] = (byte) (Integer.parseInt(bleVersion[bleVersion.length - 1 - i]) & 0xff);
                }
                if (withVersion) {
                    System.arraycopy(parts, 0, firmwareVersionBytes, 2, 2);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                byte[] parts = new byte[mcuVersion.length];
                for (int i = 0; i < mcuVersion.length; i++) {
                    parts[i] = (byte) (Integer.parseInt(mcuVersion[mcuVersion.length - 1 - i]) & 0xff);
                }
                if (withVersion) {
                    System.arraycopy(parts, 0, firmwareVersionBytes, 0, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bleFirmwareData = bleData;
        mcuFirmwareData = mcuData;
    }

    private void ignoreNotification(byte state) {
    }

    @Override
    public void checkePenPressSupport(boolean support) {
    }

    @Override
    public void registClient(IRemoteRobotServiceCallback callback) {
        callbackList.register(callback);
    }

    @Override
    public void requestNewData(int type) {
    }

    /**
     * When the adapter turns off while a device is connected, the local connection state is
     * cleared by hand after 50 ms, because, as the logged message says, some systems never deliver
     * the GATT disconnect. The timer cancels itself on its first run.
     */
    public class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) return;
            int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (btState == BluetoothAdapter.STATE_OFF && connectedDevice != null) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                            timer.cancel();
                            if(connectedDevice==null||bluetoothGatt==null) return;
                            Log.e(LOG_TAG, "此Android系统的蓝牙模块存在bug，此bug导致示例设备SDK无法收到Android系统的蓝牙断开回调。");
                            disConnectBle();
                    }
                }, 50L, 1000L);
            }
        }
    }
}

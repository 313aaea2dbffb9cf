package cn.renrador.pen.thread;

import android.content.Context;
import android.util.Log;

import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.pen.IRbtDataCallback;
import cn.renrador.pen.model.DeviceDescriptor;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.scan.RobotScanCallback;
import cn.renrador.pen.scan.RobotScannerCompat;
import cn.renrador.pen.service.RobotServiceBinder;

import java.util.List;

/**
 * @描述: Bluetooth manager
 */
public class RbtBleManager {
    public static final String TAG = "RobotRemotePenService";
    private static RbtBleManager instance = null;

    private ServicePresenterImpl servicePresenter;
    private RobotScanCallback scanCallback;
    private RobotScannerCompat robotScannerCompat;
    private Context context;

    /**
     * This constructor is package-private, so code outside this package can get the manager only
     * through getInstance().
     */
    RbtBleManager() {

    }

    /**
     * Lazily creates the single shared manager. The lock is taken only while no instance exists,
     * and later calls return the same object.
     */
    public static RbtBleManager getInstance() {
        if (instance==null) {
            synchronized (RbtBleManager.class) {
                if (instance==null) {
                    instance = new RbtBleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reset all paired devices
     * This function will logout all paired devices
     */
    public void cancelAllPairedDevices() {
        // Each presenter call in this class does nothing until init() has run. Getters return null
        // and the sync methods return false instead.
        if(servicePresenter == null)
            return ;
        servicePresenter.cancelAllPairedDevices();
    }

    /**
     * Specify the device logout
     */
    public void cancelPairedDevice(String address) {
        if(servicePresenter == null)
            return ;
        servicePresenter.cancelPairedDevice(address);
    }

    /**
     * Blue Tooth connect device
     */
    public void connectBle(DeviceEntity device) {
        if(servicePresenter == null)
            return ;
        servicePresenter.connectBlutoothDevice(device, false);
    }

    /**
     * Reconnection the device
     */
    public void connectBleAuto(String address) {
        if(servicePresenter == null)
            return ;
        servicePresenter.connectBlutoothDevice(address,true);
    }



    /**
     * Disconnected device
     */
    public void disConnectBle() {
        if(servicePresenter == null)
            return ;
        servicePresenter.disconnectDevice(true);
    }

    /**
     * Get the connected devices
     */
    public RobotDevice getConnectedDevice() {
        if(servicePresenter == null)
            return null;
        return servicePresenter.getConnectedDevice();
    }

    /**
     * Get the last paired device
     */
    public DeviceDescriptor getLastPairedDevice() {
        if(servicePresenter == null)
            return null;
        return servicePresenter.getLastPairedDevice();
    }

    /**
     * Get the paired devices
     */
    public List<DeviceDescriptor> getPairedDeviceList() {
        // Before init() this returns null rather than an empty list.
        if(servicePresenter == null)
            return null;
        return servicePresenter.getPairedDeviceList();
    }

    /**
     * Bluetooth Initialization
     */
    public void init(Context context) {
        // The context is replaced on every call, but the presenter is built only once, from the
        // first context passed.
        this.context =context;
        if(servicePresenter == null) {
            servicePresenter = new ServicePresenterImpl(this.context);
        }
        // The scanner is built here only if setScanResultCallback() was called first. Otherwise
        // startScanBle() builds it on demand.
        if(scanCallback != null) {
            //Device Scan
            robotScannerCompat = new RobotScannerCompat(scanCallback);
        }
    }

    public String getRbtSdkVersion() {
        return "1.5.3";
    }

    /**
     * The binder of the pen service, or null before init()
     */
    public RobotServiceBinder getServiceBinder() {
        if(servicePresenter == null)
            return null;
        return servicePresenter.getServiceBinder();
    }

    /**
     * Set data the callback
     */
    public void setDataCallback(IRbtDataCallback dataCallback) {
        if(servicePresenter == null)
            return ;
        servicePresenter.setDataCallback(dataCallback);
    }

    /**
     * Set push the optimization point
     */
    public void setEnableOptimalFilter(boolean enable) {
        if(servicePresenter == null)
            return ;
        servicePresenter.changeReportOptimalPoint(enable);
    }

    /**
     * Set the scanning results callback
     * @param scanCallback callback
     */
    public void setScanResultCallback( RobotScanCallback scanCallback) {
        // An existing scanner keeps the callback it was built with. This value reaches only a
        // scanner created afterwards.
        this.scanCallback = scanCallback;
    }

    /**
     * Start Bluetooth device scanning
     */
    public void startScanBle(){
        if(scanCallback == null) {
            // This is only logged. The scanner below is still built and started.
            Log.e(TAG, "扫描回调未初始化, scanCallback == null");
        }
        if(robotScannerCompat == null)
            robotScannerCompat = new RobotScannerCompat(scanCallback);
        robotScannerCompat.startScan();
    }

    /**
     * Start synchronizing offline notes
     */
    public boolean startSyncOffLineNote() {
        if(servicePresenter == null)
            return false;

        // in device state 10 the data is requested without checking the offline note count
        if(servicePresenter.getDeviceState() == 10) {
            return servicePresenter.execCommand((byte) -94);
        }else {
            // Outside state 10, the command is sent only when a connected device reports at least
            // one offline note. Otherwise nothing is sent and false is returned.
            if(servicePresenter.getConnectedDevice() != null && servicePresenter.getConnectedDevice().getOfflineNoteNum() > 0)
                return servicePresenter.execCommand((byte) -96);
        }
        return false;
    }

    /**
     * Clean the device data of a type (0xC2 [type])
     */
    public boolean cleanDeviceDataWithType(int type) {
        if(servicePresenter == null)
            return false;
        return servicePresenter.execCommand((byte) -62, (byte) type);
    }

    /**
     * Stop scanning equipment
     */
    public void stopScanBle(){
        if(robotScannerCompat !=null)
            robotScannerCompat.stopScan();
    }

    /**
     * Stop synchronizing offline notes
     */
    public boolean stopSyncOffLineNote() {
        if(servicePresenter == null)
            return false;
        return servicePresenter.execCommand((byte) -90);
    }
}

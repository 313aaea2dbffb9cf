package cn.renrador.pen.adapter;

import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.pen.model.DeviceHardwareState;

import java.util.List;

/**
 * What RenraDorAdapter reports from the pen service. T is the type the adapter's init takes
 * (String in RenradorManage); no method here carries it.
 */
public interface OnPenConnectListener<T> {

    /** The pen service is bound and ready for calls. */
    void onPenServiceStarted();

    /** The pen is connected and its device information is read. */
    void onConnected(int connectState);

    void onConnectFailed(int result);

    /** Connecting to the pen at adr failed. */
    void onConnectFailedAdr(int result, String adr);

    void onDisconnected();

    /** An offline note starts to arrive; syncMode is the note head as JSON. */
    void onOfflineSyncStart(String syncMode);

    /** A raw point: touch is the pressure, service the point state, type the device type. */
    void onReceiveDot(long timestamp, int x, int y, int touch, int service, int type);

    void onReceiveDotTimeStamp(long timestamp, int x, int y, int touch, int service, int index, String timer);

    /** An optimised point: p is the stroke width, angle the speed, action the point state. */
    void onRemoteOptimalPoint(int type, float x, float y, float p, float angle, int action, int trailId, int pressure, int pageMode, long page, String createTime);

    /** A matrix-pen point mapped onto its paper page. */
    void onPenPointPaperType(int type, int x, int y, int touch, byte service, long page, int trailId, int pageMode, int pressure, String createTime);

    /** A matrix-pen point on custom (unpaged) paper. */
    void onMatrixCustomPoint(int type, double x, double y, int touch, int service, int trailId, int pressure, int pageMode, String createTime);

    void onOptimalMatrixCustomPoint(int type, double x, double y, double p, double angle, int action, int trailId, int pressure, int pageMode, String createTime);

    void onWritingDistanceChanged(float delta);

    void onOfflineDataReceived(byte[] bytes, boolean isChinese);

    void onRobotKeyEvent(int event);

    /** The pen's state byte, 0..255. */
    void onRenraDorState(int status);

    void onPenServiceErrorLog(String s);

    /** One offline note is complete: syncMode is the note head as JSON, offlineData its points. */
    void onOffLineNoteSyncFinished(String syncMode, byte[] offlineData);

    void onLargeOffLineNoteSyncFinished(String s, String s1);

    void onRemainBattery(int level);

    void onTestRemoteDataSpeed(int bytesPerSecond);

    void onOfflienSyncProgress(String address, int total, int progress);

    void onSetSyncPwdCallback(int result);

    void onStartSyncNoteWithPassWord(int result);

    void onCleanDataCallback(int result);

    void onReceiveCommand(byte cmd, byte[] data);

    void onReportPointAnalyse(long inCount, long outCount, long outRepeatedCount);

    void onReportInvalidPointCount(int effCount, int invCount);

    void onReportPageNumberAndOther(long page, int category);

    void onReportPageNumberOnly(long page);

    void onStartUploadDataCallback(int result);

    void onCloseUploadDataCallBack(int result);

    void onMatrixOfflineInfo(int totalTrailCount, int onlineID, int nextID, int capacity);

    void onMatrixDataSyncStart(int blockNum);

    void onMatrixDataSyncFinished(int lastDataId, List<BlockEntity> data, boolean isBezier);

    void onMatrixDataSyncFailed(int blockNum);

    void onMatrixDataDelFinished(int blockNum);

    void onMemoryFillLevel(int level);

    void onSetMatrixDecodeType(boolean resultCode);

    void onGetMatrixCameraInfo(int maxDpi, int minDpi, int maxOffsetAngle, int newHogDataHead, int usbEnabled);

    void onGetDeviceHardwareState(DeviceHardwareState hardwareStateType);
}

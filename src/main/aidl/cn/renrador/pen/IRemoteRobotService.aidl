package cn.renrador.pen;

import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.pen.IRemoteRobotServiceCallback;
import cn.renrador.pen.model.DeviceDescriptor;
import cn.renrador.pen.model.MatrixPenPageLogic;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.matrix.OffsetInfo;
import cn.renrador.pen.model.matrix.OriginalPosition;

/** The pen service as its clients bind it (RobotRemotePenService; implemented by RobotServiceBinder). */
interface IRemoteRobotService {
    RobotDevice getConnectedDevice();
    boolean isReadyCalibrat();
    boolean isCalibrating();
    OffsetInfo getCalibrationOffset(in List<OriginalPosition> outputArrOI, in List<OriginalPosition> outputArrOS);
    void startCalibration(in OriginalPosition a, in OriginalPosition b);
    void setCalibrationSize(int width, int height);
    void turnOffCalibration();
    void setCalibrationOffset(in OffsetInfo offset);
    void setPenPointWidth(float penPointWidth);
    boolean connectDeviceEntity(in DeviceEntity entity);
    boolean connectDevice(String address);
    boolean connectDeviceAuto(String address, boolean auto);
    void disconnectDevice();
    DeviceDescriptor getLastPairedDevice();
    List<DeviceDescriptor> getPairedDeviceList();
    void changeReportOptimalPoint(boolean optimal);
    void opneReportedData();
    void closeReportedData();
    boolean startSyncOffLineNote();
    boolean enterSyncMode();
    void getMatrixOfflineInfo();
    void syncFirstMatrixData();
    void deleteFirstMatrixData();
    void allowDeviceHeartbeatSend(boolean allow);
    void setMatrixPointToPaged(boolean matrixPointToPaged);
    void setSeepTime(int timing);
    boolean getSleepTime();
    void queryMatrixCameraInfo();
    void changeBezierSetting(String settings);
    void setCalcPageLogic(in MatrixPenPageLogic logic);
    void setRobotA5PagedPoint(boolean a5);
    void registCallback(IRemoteRobotServiceCallback cb);
    void unregistCallback(IRemoteRobotServiceCallback cb);
}

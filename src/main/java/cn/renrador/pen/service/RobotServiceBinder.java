/*
 * Serves the IRemoteRobotService AIDL interface to bound clients by passing nearly every call
 * straight to the one ServicePresenter given at construction, so the binder keeps no state beyond
 * that reference. The exceptions are starting and leaving offline note sync, which go to the
 * RbtBleManager singleton instead. Results and return values come back exactly as the presenter or
 * manager gives them, with no checks or conversion here.
 */
package cn.renrador.pen.service;

import cn.renrador.model.entity.DeviceEntity;
import cn.renrador.pen.IRemoteRobotService;
import cn.renrador.pen.IRemoteRobotServiceCallback;
import cn.renrador.pen.model.DeviceDescriptor;
import cn.renrador.pen.model.MatrixPenPageLogic;
import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.matrix.OffsetInfo;
import cn.renrador.pen.model.matrix.OriginalPosition;
import cn.renrador.pen.thread.RbtBleManager;

import java.util.List;

/**
 * The binder that RobotRemotePenService hands to its clients. Each call goes to the pen service
 * presenter; the names the clients use differ in places from the presenter's.
 */
public class RobotServiceBinder extends IRemoteRobotService.Stub {
    /**
     * Set once in the constructor and used by every call. No method checks it for null, so a
     * binder built with null fails on its first call.
     */
    private final RobotServiceContract.ServicePresenter servicePresenter;

    public RobotServiceBinder(RobotServiceContract.ServicePresenter servicePresenter) {
        this.servicePresenter = servicePresenter;
    }

    @Override
    public RobotDevice getConnectedDevice() {
        return servicePresenter.getConnectedDevice();
    }

    @Override
    public boolean isReadyCalibrat() {
        return servicePresenter.isReadyCalibrat();
    }

    @Override
    public boolean isCalibrating() {
        return servicePresenter.isCalibrating();
    }

    @Override
    public OffsetInfo getCalibrationOffset(List<OriginalPosition> outputArrOI, List<OriginalPosition> outputArrOS) {
        return servicePresenter.getCalibrationOffset(outputArrOI, outputArrOS);
    }

    @Override
    public void startCalibration(OriginalPosition referPos1, OriginalPosition referPos2) {
        servicePresenter.startCalibration(referPos1, referPos2);
    }

    @Override
    public void setCalibrationSize(int width, int height) {
        servicePresenter.setCalibrationSize(width, height);
    }

    @Override
    public void turnOffCalibration() {
        servicePresenter.turnOffCalibration();
    }

    @Override
    public void setCalibrationOffset(OffsetInfo offset) {
        servicePresenter.setCalibrationOffset(offset);
    }

    @Override
    public void setPenPointWidth(float penPointWidth) {
        servicePresenter.setPenPointWidth(penPointWidth);
    }

    @Override
    public boolean connectDeviceEntity(DeviceEntity entity) {
        // The three connect methods all reach connectBlutoothDevice overloads: one by
        // DeviceEntity, one by address, and one by address with the auto flag passed on unchanged.
        return servicePresenter.connectBlutoothDevice(entity);
    }

    @Override
    public boolean connectDevice(String address) {
        return servicePresenter.connectBlutoothDevice(address);
    }

    @Override
    public boolean connectDeviceAuto(String address, boolean auto) {
        return servicePresenter.connectBlutoothDevice(address, auto);
    }

    @Override
    public void disconnectDevice() {
        // Clients cannot choose the presenter's flag: a disconnect through the binder always
        // passes true.
        servicePresenter.disconnectDevice(true);
    }

    @Override
    public DeviceDescriptor getLastPairedDevice() {
        return servicePresenter.getLastPairedDevice();
    }

    @Override
    public List<DeviceDescriptor> getPairedDeviceList() {
        return servicePresenter.getPairedDeviceList();
    }

    @Override
    public void changeReportOptimalPoint(boolean optimal) {
        servicePresenter.changeReportOptimalPoint(optimal);
    }

    /**
     * 0xC0: the pen starts reporting points; it answers 0xC0 with the result.
     */
    @Override
    public void opneReportedData() {
        // Sends only the one command byte with no payload. The pen's answer arrives later, not as
        // a return value of this void call.
        servicePresenter.execCommand((byte) 0xC0);
    }

    /**
     * 0xC1: the pen stops reporting points; it answers 0xC1 with the result.
     */
    @Override
    public void closeReportedData() {
        servicePresenter.execCommand((byte) 0xC1);
    }

    @Override
    public boolean startSyncOffLineNote() {
        // Goes to the RbtBleManager singleton that RobotRemotePenService initialises in onCreate,
        // not to the presenter, so it acts on that manager's state.
        return RbtBleManager.getInstance().startSyncOffLineNote();
    }

    @Override
    public boolean enterSyncMode() {
        // The boolean returned is the manager's stopSyncOffLineNote result, unchanged.
        return RbtBleManager.getInstance().stopSyncOffLineNote();
    }

    @Override
    public void getMatrixOfflineInfo() {
        servicePresenter.getMatrixOfflineInfo();
    }

    @Override
    public void syncFirstMatrixData() {
        servicePresenter.syncFirstMatrixData();
    }

    @Override
    public void deleteFirstMatrixData() {
        servicePresenter.deleteFirstMatrixData();
    }

    @Override
    public void allowDeviceHeartbeatSend(boolean allow) {
        servicePresenter.allowDeviceHeartbeatSend(allow);
    }

    @Override
    public void setMatrixPointToPaged(boolean matrixPointToPaged) {
        servicePresenter.setMatrixPointToPaged(matrixPointToPaged);
    }

    @Override
    public void setSeepTime(int timing) {
        // The client-side name setSeepTime maps onto the presenter's setSleepTime, and timing
        // passes through as is.
        servicePresenter.setSleepTime(timing);
    }

    @Override
    public boolean getSleepTime() {
        // Returns the presenter's boolean unchanged, not a time value.
        return servicePresenter.getSleepTime();
    }

    @Override
    public void queryMatrixCameraInfo() {
        servicePresenter.queryMatrixCameraInfo();
    }

    @Override
    public void changeBezierSetting(String settings) {
        servicePresenter.changeBezierSetting(settings);
    }

    @Override
    public void setCalcPageLogic(MatrixPenPageLogic logic) {
        servicePresenter.setCalcPageLogic(logic);
    }

    @Override
    public void setRobotA5PagedPoint(boolean a5) {
        servicePresenter.setRobotA5PagedPoint(a5);
    }

    @Override
    public void registCallback(IRemoteRobotServiceCallback cb) {
        // Registration and removal go to registClient and unregistClient; how callbacks are kept
        // and matched is up to the presenter.
        servicePresenter.registClient(cb);
    }

    @Override
    public void unregistCallback(IRemoteRobotServiceCallback cb) {
        servicePresenter.unregistClient(cb);
    }
}

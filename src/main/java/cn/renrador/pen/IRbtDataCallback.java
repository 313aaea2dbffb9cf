package cn.renrador.pen;

import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.pen.model.DeviceHardwareState;

import java.util.List;

/**
 * In-process data callback of the pen service (set through RbtBleManager.setDataCallback).
 */
public interface IRbtDataCallback {
    void onPenPositionChanged(int deviceType, int x, int y, int pressure, byte state);

    void onRemoteOptimalPoint(int deviceType, float x, float y, float width, float speed, int state, int angle, int timeDiff, int latticeType, long page, String timeStamp);

    void onMatrixDataSyncStart(int blockNum);

    void onMatrixDataSyncFinished(int blockNum, List<BlockEntity> blocks, boolean isBezier);

    void onMatrixDataSyncFailed(int blockNum);

    void onMatrixDataDelFinished(int blockNum);

    void onMatrixOfflineInfo(int blockCount, int dataLen, int firstBlockNum, int dataUse);

    void onRbtStateChanged(int state, String address);

    /**
     * @param level 0..100, or the pen's raw 0xFE/0xFF
     */
    void onBatteryInfoChanged(int level);

    void onRbtPenError(String message);

    /**
     * The device state byte and the hardware state it stands for.
     */
    void onDeviceStateChanged(byte state, DeviceHardwareState hardwareState);
}

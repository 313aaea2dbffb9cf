package cn.renrador.pen;

/** Events the pen service broadcasts to each client registered through IRemoteRobotService.registCallback. */
interface IRemoteRobotServiceCallback {
    boolean getIsReport();
    void onRemoteOptimalPoint(int deviceType, float x, float y, float width, float speed, int state, int angle, int timeDiff, int latticeType, long page, String timeStamp);
    void onPenPointPaperType(int deviceType, int x, int y, int pressure, byte state, long page, int angle, int latticeType, int timeDiff, String timeStamp);
    void onRemoteMatrixCustomPoint(int deviceType, double x, double y, int pressure, byte state, int angle, int timeDiff, int latticeType, String timeStamp);
    void onRemoteOptimalMatrixCustomPoint(int deviceType, double x, double y, double width, double speed, byte state, int angle, int timeDiff, int latticeType, String timeStamp);
    void onRemotePenPositionChanged(int deviceType, int x, int y, int pressure, byte state);
    void onRemotePenPointPositionChanged(int deviceType, float x, float y, int pressure, byte state, int time);
    void onRemoteD7ReadPoint(byte state, int exPointValue, int press);
    void onRemoteRobotKeyEvent(int key);
    void onPageInfo(int page, int maxPage);
    void onPageNumberAndCategory(long page, int category);
    void onPageNumberOnly(long page);
    void onWidthAndHeight(int width, int height);
    void onRemoteWritingDistance(float cm);
    void onSetMatrixDecodeType(boolean result);
    void onTestRemoteDataSpeed(int speed);
    void onRemoteUpdateFirmwareFinished();
    void onRemoteUpdateOneFirmwareFinished(String name);
    void onRemoteUpdateFirmwareProgress(int position, int total, String type);
    void onRemoteUpdateModuleFinished();
    void onMatrixDataSyncStart(int blockNum);
    void onRemoteOffLineNoteHeadReceived(String json);
    void onRemoteSyncProgress(String address, int total, int progress);
    void onRemoteOffLineNoteSyncFinished(String json, in byte[] data);
    void onReceiveCommand(byte cmd, in byte[] data);
    void onReportInvalidPointCount(int eff, int inv);
    void onReportPointAnalyse(long inCount, long outCount, long outRepeatedCount);
    void onMemorySizeCallBack(int size);
    void onSleeptimeCallBack(int time);
    void onSetSyncPassWordWithOldPassWord(int result);
    void onStartSyncNoteWithPassWord(int result);
    void onCleanDeviceDataWithType(int result);
    void onOpneReportedData(int result);
    void onCloseReportedData(int result);
    void checkPenPressureFinish(in byte[] data);
    void checkPenPressusering();
    void reportProtectInfo(String data);
}

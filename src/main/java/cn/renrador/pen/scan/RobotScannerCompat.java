package cn.renrador.pen.scan;

/**
 * Scans for pens and reports them to a RobotScanCallback.
 * Compile-level for now: startScan and stopScan do nothing yet.
 */
public class RobotScannerCompat {
    private final RobotScanCallback scanCallback;

    /** The callback may be null (RbtBleManager builds a scanner before one is set). */
    public RobotScannerCompat(RobotScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public void startScan() {
    }

    public void stopScan() {
    }
}

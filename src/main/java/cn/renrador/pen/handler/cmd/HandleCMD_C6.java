/*
 * Measures remote test-data throughput from 0xC6 frames and reports it in bytes per second. Static
 * state shared by all instances is armed by start(), which HandleCMD_C5 calls, and cleared by
 * stop(). Until measurement is started, frames are ignored. Other frames go to the next handler,
 * if set.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.utils.SystemUtil;

public class HandleCMD_C6 extends RobotHandler<byte[]> {

    /**
     * isStart gates counting, and waitStart marks that the next counted frame sets startTime.
     * packSize accumulates bytes since start() reset it to 0.
     */
    private static boolean isStart = false;
    private static boolean waitStart = false;
    private static long startTime;
    private static long endTime;
    private static int packSize = 0;

    public static void start() {
        isStart = true;
        waitStart = true;
        packSize = 0;
    }

    public static void stop() {
        isStart = false;
        waitStart = false;
    }

    public HandleCMD_C6(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    public void handlerData(byte[] data) {
        if (data.length <= 3) {
            return;
        }
        //一旦开始，就以第一包数据时间为起始点
        if (data[3] == (byte) 0x00 || data[3] == (byte) 0x01) {
            //两个包都解析
            if (!isStart) {
                return;
            }
            if (waitStart) {
                waitStart = false;
                startTime = System.currentTimeMillis();
                endTime = startTime;
            }
            if (data[3] == (byte) 0x00) {
                packSize += data.length;
                endTime = System.currentTimeMillis();
                // When a frame arrives in the same millisecond as startTime, the elapsed time
                // becomes 1 instead of 0.
                endTime = (endTime == startTime) ? (endTime += 1) : endTime;
            } else {
                // A type 0x01 frame adds its reported packet size and the send time it carries to
                // endTime, rather than reading the local clock.
                if (data[2] >= 9 && data.length > 11) {
                    int sendTime = SystemUtil.bytesToInteger(data[7], data[6], data[5], data[4]);
                    int packetSize = SystemUtil.bytesToInteger(data[11], data[10], data[9], data[8]);
                    packSize += packetSize;
                    endTime += sendTime;
                }
            }

            // Speed is bytes over elapsed milliseconds, times 1000. For example, 2000 bytes over
            // 500 ms gives 4000.
            int speed = (int) ((1.0 * packSize / (endTime - startTime)) * 1000);
            servicePresenter.reportTestRemoteDataSpeed(speed);
        }
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0xC6) {
            handlerData(data);
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

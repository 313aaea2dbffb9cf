/*
 * Switches test-data mode on a 0xC5 frame using the mode byte at index 3. Depending on the mode,
 * it starts the speed measurement in HandleCMD_C6, starts that plus a SendTestDataTask, or stops
 * both. Other frames go to the next handler, if set.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.handler.SendTestDataTask;
import cn.renrador.pen.service.RobotServiceContract;

public class HandleCMD_C5 extends RobotHandler<byte[]> {

    /**
     * Static, so every instance shares one task. It is created lazily in mode 2 and cleared on
     * stop, so the next mode 2 builds a fresh one.
     */
    private static SendTestDataTask sendTestDataTask;

    public HandleCMD_C5(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    private void handlerData(byte[] data) {
        if (data.length <= 3) {
            return;
        }
        // In mode 2, an existing task is reused and start is called on it again. Any value other
        // than 1 or 2, including 0, stops the measurement.
        switch (data[3]) {
            case 1://服务端收集数据
                HandleCMD_C6.start();
                break;
            case 2:
                HandleCMD_C6.start();
                if (sendTestDataTask == null) {
                    sendTestDataTask = new SendTestDataTask(servicePresenter);
                }
                sendTestDataTask.start();
                break;
            default:
                HandleCMD_C6.stop();
                if (sendTestDataTask != null) {
                    sendTestDataTask.stopSend();
                    sendTestDataTask = null;
                }
                break;
        }
    }


    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0xC5) {
            handlerData(data);
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }

}

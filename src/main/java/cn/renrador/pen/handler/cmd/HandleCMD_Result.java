/*
 * Reports the outcome of one command. Each instance is bound to a single command byte and forwards
 * frames for any other byte to the next handler, if set.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 指令执行结果处理
 * 各个指令的处理回调结果
 */

public class HandleCMD_Result extends RobotHandler<byte[]> {

    /**
     * The command byte this instance answers for, fixed at construction.
     */
    private byte cmd;

    public HandleCMD_Result(byte cmd, RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
        this.cmd = cmd;
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == this.cmd) {
            // Frames under four bytes, or with a length byte below 1, are dropped.
            if (data.length <= 3 || data[2] < 1)
                return;
            // Signed byte -67 is 0xBD and -68 is 0xBC. For a 6-byte frame of either, indices 3-5
            // give a three-byte array, while any other command reports only index 3.
            if (cmd != -67 && cmd != -68) {
                servicePresenter.reportCommandExecutionResult(cmd, new byte[]{data[3]});
            } else {
                //0xBD、0xBC 返回第3字节之后的全部数据
                byte[] values = new byte[data.length - 3];
                System.arraycopy(data, 3, values, 0, data.length - 3);
                servicePresenter.reportCommandExecutionResult(cmd, values);
            }
        } else {
            if (nextHandler != null) {
                nextHandler.handle(data);
            }
        }
    }
}

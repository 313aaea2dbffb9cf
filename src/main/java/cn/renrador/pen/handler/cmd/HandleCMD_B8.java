/*
 * Extracts point data from offline data transfer frames (0xB8) and passes a copy to
 * reportMatrixDataSync. Other frames go to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

import java.util.Arrays;

/**
 * 0xB8 脱机数据传输
 */

public class HandleCMD_B8 extends RobotHandler<byte[]>{

    public HandleCMD_B8(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    private void handleMatrixOfflineData(byte[] data) {
        if(servicePresenter == null) {
            return;
        }
        if (data.length <= 2) {
            return;
        }
        // The length byte is sign-extended, so values above 0x7F become negative and the frame is
        // dropped.
        int len = data[2];
        if (len <= 0){
            return;
        }
        if (len + 3 > data.length) {
            return;
        }
        // Copies index 4 up to index len+2 inclusive and skips index 3. With len 5 and an 8-byte
        // frame it takes indices 4 to 7, which is four bytes.
        byte[] pointData = Arrays.copyOfRange(data, 4, len + 3);
        servicePresenter.reportMatrixDataSync(pointData);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0xB8) {
            handleMatrixOfflineData(data);
        } else {
            nextHandler.handle(data);
        }
    }

}

/*
 * Decodes an offline data block header (0xB7) carrying block number, data length, block length,
 * checksum and a packed date-time. When the block has content, it starts a sync through
 * reportMatrixDataSyncStart. HandleCMD_B8 and HandleCMD_B9 report sync data and its end through
 * the same presenter. Frames with other command bytes go to the next handler.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.service.RobotServiceContract;
import cn.renrador.pen.utils.BytesHelper;
import cn.renrador.pen.utils.MyLog;
import cn.renrador.utils.StringUtil;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class HandleCMD_B7 extends RobotHandler<byte[]> {

    public HandleCMD_B7(RobotServiceContract.ServicePresenter servicePresenter) {
        super(servicePresenter);
    }

    // 脱机数据块信息（CMD  B7）
    // 块号/数据长度/块长度/校验和/日期时间（UTC）
    private void handleMatrixOfflineInfo(byte[] data) {
        if (servicePresenter == null) {
            return;
        }
        if (data.length <= 2) {
            return;
        }
        // Requires a length byte of at least 17 and at least 20 array bytes, since index 19 is the
        // last byte read.
        if (data[2] < 17) {
            return;
        }
        if (data.length <= 19) {
            return;
        }
        MyLog.v("HandleCMD_B7", "data:" + StringUtil.byte2String(data));
        MatrixBlockInfo info = new MatrixBlockInfo();
        info.setBlockNum(BytesHelper.bytesToInteger(data[6], data[5], data[4], data[3]));
        info.setDataLen(BytesHelper.bytesToInteger(data[7]));
        info.setBlockLen(BytesHelper.bytesToInteger(data[10], data[9], data[8]));
        info.setChecksum(BytesHelper.bytesToInteger(data[14], data[13], data[12], data[11]));
        // The date is packed into indices 16 and 15. The year offset is the top 7 bits of index
        // 16. The month is bit 0 of index 16 plus the top 3 bits of index 15, and the day is the
        // low 5 bits of index 15. For example, 0x30 and 0x6F give year 24, month (0<<3)|3 = 3 and
        // day 15.
        int year = (data[16] & 0xfe) >> 1;
        int month = ((data[16] & 0x01) << 3) | ((data[15] & 0xe0) >> 5);
        int day = data[15] & 0x1f;
        int hour = BytesHelper.bytesToInteger(data[17]);
        int minute = BytesHelper.bytesToInteger(data[18]);
        int second = BytesHelper.bytesToInteger(data[19]);
        // The year is offset from 2000, and the month is made zero-based for the Calendar field,
        // so month 3 becomes 2.
        GregorianCalendar calendar = new GregorianCalendar(year + 2000, month - 1, day, hour, minute, second);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        info.setDate(calendar.getTime());
        MyLog.v("HandleCMD_B7", "info:" + info.toString());
        // A block length of 0 starts no sync and only produces the log lines.
        if (info.getBlockLen() > 0) {
            servicePresenter.reportMatrixDataSyncStart(info);
        }
    }

    public static void main(String arg[]) {
        System.out.print("t1:" + 15 + ", t2:" + 14);
    }

    @Override
    public void handle(byte[] data) {
        if (data[1] == (byte) 0xb7) {
            handleMatrixOfflineInfo(data);
        } else {
            nextHandler.handle(data);
        }
    }

}

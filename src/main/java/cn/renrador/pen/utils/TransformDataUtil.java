package cn.renrador.pen.utils;

import cn.renrador.pen.model.RobotPoint;
import cn.renrador.pen.model.matrix.MatrixInfo;
import cn.renrador.pen.model.matrix.MatrixPaperType;
import cn.renrador.pen.model.matrix.OffsetInfo;
import cn.renrador.pen.model.matrix.OriginalPosition;
import cn.renrador.pen.model.matrix.PointResult;
import cn.renrador.pen.model.matrix.PositionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Matrix calculation util
 */

public class TransformDataUtil {
    private static final String TAG = "TransformDataUtil";

    static {
        // Runs on first use of the class, so the library is loaded before any native method below
        // is called.
        System.loadLibrary("RobotPoint_lib");
    }

    private static volatile TransformDataUtil instance = null;
    /**
     * Address of the native matrix object; 0 means none. Only some methods check it before calling
     * native code.
     */
    private long matrixInstance = 0;

    private TransformDataUtil() {
        // Each instance owns one native object, which destroyInstance() releases.
        matrixInstance = GetMatrixInstance();
    }

    /**
     * get  instance
     *
     * @return TransformDataUtil instance
     */
    public static TransformDataUtil getInstance() {
        if (instance == null) {
            synchronized (TransformDataUtil.class) {
                if (instance == null) {
                    instance = new TransformDataUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Calculate screen offset
     *
     * @param snList points
     * @return offset info
     */
    public OffsetInfo calcuteStandardPointOffset(List<OriginalPosition> snList) {
        OffsetInfo info = null;
        // A null or empty list returns null without calling native code.
        if (snList != null && snList.size() > 0) {
            OriginalPosition[] arrs = new OriginalPosition[snList.size()];
            info = CalcuteStandardPointOffset(matrixInstance, snList.toArray(arrs));
        }
        return info;
    }

    public OffsetInfo calcuteStandardTwoPointOffset(List<OriginalPosition> snListLeft, List<OriginalPosition> snListRight) {
        OffsetInfo info = null;
        // Returns null when no native object exists.
        if (matrixInstance != 0) {
            OriginalPosition[] arrs = null;
            OriginalPosition[] arrsRight = null;

            if (snListLeft != null && snListLeft.size() > 0) {
                arrs = new OriginalPosition[snListLeft.size()];
            }

            if (snListRight != null && snListRight.size() > 0) {
                arrsRight = new OriginalPosition[snListRight.size()];
            }

            // Both lists must be non-empty, otherwise null is returned and native code is not
            // called.
            if (arrsRight != null && arrs != null) {
                info = CalcuteStandardTwoPointOffset(matrixInstance, snListLeft.toArray(arrs), snListRight.toArray(arrsRight));
            }
        }

        return info;
    }

    /**
     * Correct screen point
     * @param positionInfo
     * @param rect_w
     * @param rect_h
     * @param width
     * @param height
     * @param universal_offset
     * @return
     */
    public PointResult correctPoint(PositionInfo positionInfo,
                                    int rect_w, int rect_h, int width, int height, int universal_offset) {
        // positionInfo, both of its positions and its offset info are all dereferenced, so none
        // may be null.
        PointResult result = CorrectPoint(matrixInstance,
                positionInfo.getLeftPos().getX(), positionInfo.getLeftPos().getY(),
                positionInfo.getRightPos().getX(), positionInfo.getRightPos().getY(),
                positionInfo.getOffsetInfo().getOffset_x(),
                positionInfo.getOffsetInfo().getOffset_y(),
                positionInfo.getOffsetInfo().getOffset_angle(),
                positionInfo.getOffsetInfo().getOffset_zoom(),
                rect_w, rect_h, width, height, universal_offset);

        return result;
    }

    /**
     * destroy  instance
     */
    public void destroyInstance() {
        if (instance == this) {
            // The static instance is cleared, so the next getInstance() creates a new native
            // object. A destroyed or replaced object frees nothing more.
            DestroyInstance(matrixInstance);
            matrixInstance = 0;
            instance = null;
        }
    }

    /**
     * Get Paper info
     *
     * @param leftSpos left position
     * @param rightPos right position
     * @param param    flag
     * @return MatrixInfo
     */
    public MatrixInfo getMatrixInfo(OriginalPosition leftSpos, OriginalPosition rightPos, int param) {
        MatrixInfo info = GetMatrixInfo(matrixInstance, leftSpos, rightPos, param);
        return info;
    }

    /**
     * Get distance
     *
     * @param downPoints left position
     * @param ortPoints  right position
     * @return int distance
     */
    public int getPointsDistance(ArrayList<RobotPoint> downPoints, ArrayList<RobotPoint> ortPoints) {
        // ortPoints is read at the same indices as downPoints, so it needs at least as many
        // entries.
        int[] x1 = new int[downPoints.size()];
        int[] y1 = new int[downPoints.size()];
        int[] x2 = new int[ortPoints.size()];
        int[] y2 = new int[ortPoints.size()];
        for (int i = 0; i < downPoints.size(); i++) {
            x1[i] = downPoints.get(i).getX();
            y1[i] = downPoints.get(i).getY();

            x2[i] = ortPoints.get(i).getX();
            y2[i] = ortPoints.get(i).getY();
        }

        int distance = CalcutePointsDistance(x1, y1, x2, y2);
        return distance;
    }

    /**
     * update custom offset
     *
     * @param info offset info
     */
    public void setCustomOffset(OffsetInfo info) {
        if (info != null) {
            // A null info leaves the native offset as it was.
            SetCustomOffset(matrixInstance, info.getOffset_x(), info.getOffset_y(), info.getOffset_angle(), info.getOffset_zoom());
        }

    }

    /**
     * set resolution
     *
     * @param w width
     * @param h height
     */
    public void setDeviceSize(int w, int h) {
        SetDeviceSize(matrixInstance, w, h);

    }

    /**
     * set  one standard position
     *
     * @param x1 x1
     * @param y1 y1
     */
    public void setStandardOnePoint(double x1, double y1) {
        SetStandardOnePoint(matrixInstance, x1, y1);
    }

    /**
     * set two standard position
     *
     * @param x1 x1
     * @param y1 y1
     * @param x2 x2
     * @param y2 y2
     */
    public void setStandardTwoPoint(double x1, double y1, double x2, double y2) {

        // Without a native object this call does nothing.
        if (matrixInstance != 0) {
            SetStandardTwoPoint(matrixInstance, x1, y1, x2, y2);
        }
    }

    /**
     * Get matrix info from raw bytes
     *
     * @param s0
     * @param index
     * @param param
     * @return
     */
    public MatrixInfo getMatrixInfo(byte[] s0, int index, int param) {
        OriginalPosition leftSpos = new OriginalPosition();
        OriginalPosition rightPos = new OriginalPosition();
        byte[] dst = new byte[3];
        byte[] dst_1 = new byte[3];
        // Reads 14 bytes from index: two 3-byte fields for left X and Y, two skipped bytes, then
        // two 3-byte fields for right X and Y. Each field is copied in reverse. Example with index
        // 0: left X comes from bytes 2,1,0, left Y from 5,4,3, right X from 10,9,8 and right Y
        // from 13,12,11; bytes 6 and 7 are not read. s0 must hold at least index + 14 bytes.
        dst[0] = s0[index + 2];
        dst[1] = s0[index + 1];
        dst[2] = s0[index + 0];
        dst_1[0] = s0[index + 5];
        dst_1[1] = s0[index + 4];
        dst_1[2] = s0[index + 3];

        leftSpos.setX(BytesHelper.bytesToInteger(dst));
        leftSpos.setY(BytesHelper.bytesToInteger(dst_1));
        byte[] dst_2 = new byte[3];
        byte[] dst_3 = new byte[3];
        dst_2[0] = s0[index + 10];
        dst_2[1] = s0[index + 9];
        dst_2[2] = s0[index + 8];
        dst_3[0] = s0[index + 13];
        dst_3[1] = s0[index + 12];
        dst_3[2] = s0[index + 11];
        rightPos.setX(BytesHelper.bytesToInteger(dst_2));
        rightPos.setY(BytesHelper.bytesToInteger(dst_3));

        // This goes through the shared instance rather than this object.
        MatrixInfo info = TransformDataUtil.getInstance().getMatrixInfo(leftSpos, rightPos, param);
        // Native paper codes 1, 2, 4 and 5 are mapped to MatrixPaperType values. Any other code is
        // returned unchanged.
        if (info.getPaperType() == 1) {
            info.setPaperType(MatrixPaperType.A4.getValue());
        } else if (info.getPaperType() == 2) {
            info.setPaperType(MatrixPaperType.A5.getValue());
        } else if (info.getPaperType() == 4) {
            info.setPaperType(MatrixPaperType.DCAMERA.getValue());
        } else if (info.getPaperType() == 5) {
            info.setPaperType(MatrixPaperType.SCAMERA.getValue());
        }

        return info;
    }

    /**
     * correct point against one standard point
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    public int[] correctPointToOneStandardPoint(int x1, int y1, int x2, int y2) {
        // The four values are packed into one array that is passed to the native call. The same
        // array is returned, unchanged when no native object exists.
        int[] standardPoint = new int[]{x1, y1, x2, y2};
        if (matrixInstance != 0) {
            CorrectPointToOneStandardPoint(matrixInstance, standardPoint);
        }
        return standardPoint;
    }

    /**
     * correct point against two standard points
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return
     */
    public int[] correctPointToTwoStandardPoint(int x1, int y1, int x2, int y2) {
        // The same array is returned after the native call, unchanged when no native object
        // exists.
        int[] standardPoint = new int[]{x1, y1, x2, y2};

        if (matrixInstance != 0) {
            CorrectPointToTwoStandardPoint(matrixInstance, standardPoint);
        }
        return standardPoint;
    }

    /**
     * Get instance,return is address
     */
    private native long GetMatrixInstance();

    /**
     * Destroy Instance
     */
    private native void DestroyInstance(long addr);

    /**
     * Get matrix info
     */
    private native MatrixInfo GetMatrixInfo(long addr, OriginalPosition leftSpos, OriginalPosition rightPos, int param);

    /**
     * Correct point
     */
    private native PointResult CorrectPoint(long addr,
                                            double leftPos_x, double leftPos_y,
                                            double rightPos_x, double rightPos_y,
                                            double custom_x, double custom_y, double custom_angle, double custom_zoom,
                                            int rectX, int rectY, int width, int height, int uoffset);

    /**
     * Points Distance
     */
    private native int CalcutePointsDistance(int[] x1, int[] y1, int[] x2, int[] y2);

    /**
     * line Distance
     */
    private native int CalcuteLineDistance(int[] x1, int[] y1, int[] x2, int[] y2);

    /**
     * Calculate Standard point
     */
    private native OffsetInfo CalcuteStandardPointOffset(long addr, OriginalPosition[] points);

    /**
     * Calculate Standard 2 points
     */
    private native OffsetInfo CalcuteStandardTwoPointOffset(long addr, OriginalPosition[] points, OriginalPosition[] points1);

    private native void SetStandardOnePoint(long addr, double x1, double y1);

    private native void SetCustomOffset(long addr, double offset_x, double offset_y, double offset_angle, double offset_zoom);

    private native void SetDeviceSize(long addr, int width, int height);

    private native void CorrectPointToOneStandardPoint(long addr, int[] points);

    private native void SetStandardTwoPoint(long addr, double x1, double y1, double x2, double y2);

    private native void CorrectPointToTwoStandardPoint(long l, int[] points);


}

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
            OriginalPosition[] arrsLeft = null;
            OriginalPosition[] arrsRight = null;

            if (snListLeft != null && snListLeft.size() > 0) {
                arrsLeft = new OriginalPosition[snListLeft.size()];
            }

            if (snListRight != null && snListRight.size() > 0) {
                arrsRight = new OriginalPosition[snListRight.size()];
            }

            // Both lists must be non-empty, otherwise null is returned and native code is not
            // called.
            if (arrsRight != null && arrsLeft != null) {
                info = CalcuteStandardTwoPointOffset(matrixInstance, snListLeft.toArray(arrsLeft), snListRight.toArray(arrsRight));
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
        return CorrectPoint(matrixInstance,
                positionInfo.getLeftPos().getX(), positionInfo.getLeftPos().getY(),
                positionInfo.getRightPos().getX(), positionInfo.getRightPos().getY(),
                positionInfo.getOffsetInfo().getOffset_x(),
                positionInfo.getOffsetInfo().getOffset_y(),
                positionInfo.getOffsetInfo().getOffset_angle(),
                positionInfo.getOffsetInfo().getOffset_zoom(),
                rect_w, rect_h, width, height, universal_offset);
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
        return GetMatrixInfo(matrixInstance, leftSpos, rightPos, param);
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

        return CalcutePointsDistance(x1, y1, x2, y2);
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
     * @param data
     * @param index
     * @param param
     * @return
     */
    public MatrixInfo getMatrixInfo(byte[] data, int index, int param) {
        OriginalPosition leftSpos = new OriginalPosition();
        OriginalPosition rightPos = new OriginalPosition();
        byte[] leftX = new byte[3];
        byte[] leftY = new byte[3];
        // Reads 14 bytes from index: two 3-byte fields for left X and Y, two skipped bytes, then
        // two 3-byte fields for right X and Y. Each field is copied in reverse. Example with index
        // 0: left X comes from bytes 2,1,0, left Y from 5,4,3, right X from 10,9,8 and right Y
        // from 13,12,11; bytes 6 and 7 are not read. data must hold at least index + 14 bytes.
        leftX[0] = data[index + 2];
        leftX[1] = data[index + 1];
        leftX[2] = data[index + 0];
        leftY[0] = data[index + 5];
        leftY[1] = data[index + 4];
        leftY[2] = data[index + 3];

        leftSpos.setX(BytesHelper.bytesToInteger(leftX));
        leftSpos.setY(BytesHelper.bytesToInteger(leftY));
        byte[] rightX = new byte[3];
        byte[] rightY = new byte[3];
        rightX[0] = data[index + 10];
        rightX[1] = data[index + 9];
        rightX[2] = data[index + 8];
        rightY[0] = data[index + 13];
        rightY[1] = data[index + 12];
        rightY[2] = data[index + 11];
        rightPos.setX(BytesHelper.bytesToInteger(rightX));
        rightPos.setY(BytesHelper.bytesToInteger(rightY));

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
     * @param x
     * @param y
     * @param press
     * @param state
     * @return
     */
    public int[] correctPointToOneStandardPoint(int x, int y, int press, int state) {
        // The four values are packed into one array that is passed to the native call. The same
        // array is returned, unchanged when no native object exists.
        int[] point = new int[]{x, y, press, state};
        if (matrixInstance != 0) {
            CorrectPointToOneStandardPoint(matrixInstance, point);
        }
        return point;
    }

    /**
     * correct point against two standard points
     *
     * @param x
     * @param y
     * @param press
     * @param state
     * @return
     */
    public int[] correctPointToTwoStandardPoint(int x, int y, int press, int state) {
        // The same array is returned after the native call, unchanged when no native object
        // exists.
        int[] point = new int[]{x, y, press, state};

        if (matrixInstance != 0) {
            CorrectPointToTwoStandardPoint(matrixInstance, point);
        }
        return point;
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
    private native OffsetInfo CalcuteStandardTwoPointOffset(long addr, OriginalPosition[] leftPoints, OriginalPosition[] rightPoints);

    private native void SetStandardOnePoint(long addr, double x1, double y1);

    private native void SetCustomOffset(long addr, double offset_x, double offset_y, double offset_angle, double offset_zoom);

    private native void SetDeviceSize(long addr, int width, int height);

    private native void CorrectPointToOneStandardPoint(long addr, int[] points);

    private native void SetStandardTwoPoint(long addr, double x1, double y1, double x2, double y2);

    private native void CorrectPointToTwoStandardPoint(long addr, int[] points);


}

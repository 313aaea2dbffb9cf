/*
 * Decodes a buffer of dot-matrix pen records on its own thread and turns them into per-page stroke
 * blocks. run() splits the buffer into fixed-length segments, decodes each point from one of three
 * record layouts and feeds it through inOriginPoint into an RbtBezierAdapter. The adapter calls
 * back into PointOutput, which maps each point to a page and paper type and collects it into
 * trails and blocks, with one TrailBuffer for raw points and one for smoothed points. The setters
 * should be called before start(), since run() and the callbacks read the fields they set. When
 * run() ends, the collected blocks go to SmoothMatrixDataCallback and the adapter is destroyed.
 */
package cn.renrador.pen.handler;

import android.util.Pair;

import cn.renrador.model.entity.note.BlockEntity;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.pen.model.dmpen.DMPenPagePointData;
import cn.renrador.pen.model.dmpen.DMpenPageLogic;
import cn.renrador.pen.model.dmpen.DMpenPagesInfo;
import cn.renrador.pen.model.dmpen.DMpenValueUnits;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.model.matrix.MatrixDecodeType;
import cn.renrador.pen.model.matrix.MatrixPaperType;
import cn.renrador.pen.utils.BytesHelper;
import cn.renrador.pen.utils.DotMatrixPenCalcUtil;
import cn.renrador.pen.utils.MyLog;
import cn.renrador.views.adapter.BezierPointCallback;
import cn.renrador.views.adapter.RbtBezierAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * All the work happens in run(), which destroys the adapter at its end, so an instance serves a
 * single run.
 */
public class SmoothMatrixDataTask extends Thread {
    public final String TAG = SmoothMatrixDataTask.class.getSimpleName();
    private final SmoothMatrixDataCallback mCallback;
    private final byte[] mData;
    private final MatrixBlockInfo mDataInfo;
    private RbtBezierAdapter mBezierTool;
    private final PointOutput pointOutput;

    /**
     * Decode type of the most recent point, null until the first point arrives; PointOutput uses
     * it to convert points between physical and matrix units.
     */
    private MatrixDecodeType mDecodeType = null;
    /**
     * Used for both the 0x03 layout and the compressed 0x04 layout; 0x01 records are always
     * decoded as TypeA.
     */
    private MatrixDecodeType mOid4DecodeType = MatrixDecodeType.TypeB;
    private boolean isOptimal;
    /**
     * When false, coordinates are left unmapped and every point goes into one block keyed by the
     * ORIGINAL paper type and page 0.
     */
    private boolean isPointToPaged = true;
    /**
     * Read only in the constructor; later changes reach the adapter only through setmPenWidth.
     */
    private float mPenWidth = 40;
    private DMpenPageLogic mPageLogic = DMpenPageLogic.PRESET;
    /**
     * When set, page mapping uses these custom pages in place of mPageLogic.
     */
    private DMpenPagesInfo mCustomPagesInfo = null;

    private static final int DATA_SEGMEENT_OID3S = 0x01;
    private static final int DATA_SEGMEENT_READ = 0x02;
    private static final int DATA_SEGMEENT_OID4 = 0x03;
    private static final int DATA_SEGMEENT_OID4_C = 0x04;
    /**
     * Running position for compressed records. These are fields rather than locals, so relative
     * records in one segment continue from the last absolute record of an earlier segment; null
     * means no absolute record has been seen yet.
     */
    private Integer absolutePointX = null;
    private Integer absolutePointY = null;

    public SmoothMatrixDataTask(byte[] data, MatrixBlockInfo block, SmoothMatrixDataCallback callback){
        mData = data;
        mDataInfo = block;
        mCallback = callback;
        pointOutput = new PointOutput(mDataInfo);
        mBezierTool = new RbtBezierAdapter(pointOutput);
        /*新版压感*/
        mBezierTool.setPointMaxPressure(1023);
        /*设置笔宽*/
        mBezierTool.setPenWidth(mPenWidth);
        // End width is half the pen width, 20 with the default 40.
        mBezierTool.setEndWidth(mPenWidth * 0.5f);
        //模式
        mBezierTool.setBezierMode(RbtBezierAdapter.BEZIER_MODE_DOUBLE_OPT);
    }



    @Override
    public void run() {

        // The buffer must hold a whole number of segments. Otherwise nothing is decoded, but the
        // flush and callbacks below still run and report empty block lists.
        if(mData != null && mData.length > 0 && mData.length % mDataInfo.getDataLen() == 0){
            byte[] data = mData;
            //分段解析
            for(int i = 0; i < data.length / mDataInfo.getDataLen(); i++){
                int index = i * mDataInfo.getDataLen();
                // The first byte of each segment selects its layout, and unknown values are
                // skipped.
                switch (data[index]) {
                    case DATA_SEGMEENT_OID3S:
                    case DATA_SEGMEENT_OID4:
                        byte type = data[index + 1];
                        // A second byte of 0x03 produces no point.
                        if(type != DATA_SEGMEENT_OID4) {
                            int y;
                            int x;
                            int pressure;
                            int battery;
                            int time;
                            MatrixDecodeType decodeType;
                            // Maps the type byte to a stroke state: 1 becomes 0x11, the state that
                            // opens a trail in PointOutput, 2 becomes 0x10, and any other value
                            // passes through unchanged.
                            int state = type == 0x01 ? 0x11 :
                                    type == 0x02 ? 0x10 :
                                            type;
                            if (data[index] == DATA_SEGMEENT_OID3S) {        //Type A
                                // Type A layout: a 24-bit little-endian x at bytes 2-4 and y at
                                // bytes 5-7. Battery is 12 bits, from byte 8 plus the low nibble
                                // of byte 9. Pressure is 12 bits, from byte 10 plus the high
                                // nibble of byte 9, and time is 16-bit little-endian at bytes
                                // 11-12. For example, byte 10 = 0x3F and byte 9 = 0xA5 give
                                // pressure 0x3FA = 1018.
                                x = ((data[index + 4] & 0xFF) << 16) & 0xFF0000 |
                                        ((data[index + 3] & 0xFF) << 8) & 0xFF00 |
                                        (data[index + 2] & 0xFF);
                                y = ((data[index + 7] & 0xFF) << 16) & 0xFF0000 |
                                        ((data[index + 6] & 0xFF) << 8) & 0xFF00 |
                                        (data[index + 5] & 0xFF);
                                battery = ((data[index + 9] & 0x0F) << 8) & 0xF00 | (data[index + 8] & 0xFF);
                                pressure = (data[index + 10] & 0xFF) << 4 | (data[index + 9] & 0xF0) >> 4;
                                time = ((data[index + 12] & 0xFF) << 8) | (data[index + 11] & 0xFF);

                                decodeType = MatrixDecodeType.TypeA;
                            } else {
                                // The same fields sit two bytes later here, with a 32-bit
                                // little-endian x at bytes 2-5 and y at bytes 6-9.
                                x = ((data[index + 5] & 0xFF) << 24) & 0xFF000000 |
                                        ((data[index + 4] & 0xFF) << 16) & 0xFF0000 |
                                        ((data[index + 3] & 0xFF) << 8) & 0xFF00 |
                                        (data[index + 2] & 0xFF);
                                y = (data[index + 9] & 0xFF) << 24 & 0xFF000000 |
                                        (data[index + 8] & 0xFF) << 16 & 0xFF0000 |
                                        (data[index + 7] & 0xFF) << 8 & 0xFF00 |
                                        (data[index + 6] & 0xFF);
                                battery = ((data[index + 11] & 0x0F) << 8) & 0xF00 | (data[index + 10] & 0xFF);
                                pressure = (data[index + 12] & 0xFF) << 4 | (data[index + 11] & 0xF0) >> 4;
                                time = ((data[index + 14] & 0xFF) << 8) | (data[index + 13] & 0xFF);

                                decodeType = mOid4DecodeType;
                            }
                            inOriginPoint(x, y, pressure, state, battery, time, decodeType);
                        }

                        break;
                    case DATA_SEGMEENT_OID4_C:
                        // Compressed segment: after the segment type byte it packs variable-length
                        // records, each identified by the top two bits of its first byte.
                        int pos = index + 1;
                        int state = 0;
                        int pointTime = 0;
                        while(pos < index + mDataInfo.getDataLen()){
                            int pointType = (data[pos] & 0xC0) >> 6;
                            boolean isDataValid = false;    //标识数据是否有效
                            switch (pointType) {
                                case 0x00:
                                    // Absolute record, 10 bytes long, which replaces the running
                                    // position.
                                    absolutePointX = readType4AbsolutePointX(data, pos);
                                    state = readType4AbsolutePointState(data, pos);
                                    absolutePointY = readType4AbsolutePointY(data, pos);
                                    pointTime = readType4AbsolutePointTime(data, pos);
                                    pos += 10;
                                    isDataValid = true;
                                    break;
                                case 0x01:
                                    // A relative record with no base position is logged, and the
                                    // cursor moves 10 bytes on.
                                    if(absolutePointX == null || absolutePointY == null){
                                        MyLog.e("Offline type 4 Error");
                                        pos += 10;
                                    }else {
                                        // Relative record, 5 bytes long, which adds a signed
                                        // offset to the running position; a base x of 1000 with dx
                                        // of -12 lands at 988.
                                        state = readType4RelativelyPointState(data, pos);
                                        int dx = readType4RelativelyPointX(data, pos);
                                        int dy = readType4RelativelyPointY(data, pos);
                                        pointTime = readType4RelativelyPointTime(data, pos);
                                        absolutePointX += dx;
                                        absolutePointY += dy;
                                        pos += 5;
                                        isDataValid = true;
                                    }
                                    break;
                                default:
                                    // Unknown record types advance the cursor 10 bytes and emit
                                    // nothing.
                                    pos += 10;
                                    break;
                            }
                            if(isDataValid){
                                int pressure;
                                // Compressed records carry no pressure. State 1 becomes a 0x10
                                // point with pressure 0, and state 2 becomes a 0x11 point at the
                                // maximum 1023 set in the constructor. States 0 and 3 keep their
                                // value with pressure 0, and battery is reported as 0.
                                switch (state) {
                                    case 0x01:
                                        pressure = 0;
                                        state = 0x10;
                                        break;
                                    case 0x02:
                                        pressure = 1023;
                                        state = 0x11;
                                        break;
                                    default:
                                        pressure = 0;
                                }

                                inOriginPoint(absolutePointX, absolutePointY, pressure, state, 0, pointTime, mOid4DecodeType);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // Flushes the points the adapter still holds, so the last stroke reaches PointOutput
        // before the buffers are read.
        mBezierTool.outAllPoints();
        if(mCallback != null){
            // An open trail is added to its block only on flush; without this step the last stroke
            // would be missing from the list.
            pointOutput.originOutput.flushTrail();
            List<BlockEntity> list = new ArrayList<>(pointOutput.originOutput.blocks.values());
            mCallback.onHandlerMatrixDataComplete(mDataInfo.getBlockNum(), list, false);
        }
        // Smoothed blocks are reported second, and only in optimal mode, because onOutputPoint
        // records nothing otherwise.
        if(isOptimal && mCallback != null){
            pointOutput.optimalOutput.flushTrail();
            List<BlockEntity> list = new ArrayList<>(pointOutput.optimalOutput.blocks.values());
            mCallback.onHandlerMatrixDataComplete(mDataInfo.getBlockNum(), list, true);
        }
        if(mBezierTool != null)
            mBezierTool.destroy();
    }

    /**
     * Feeds one raw point to the smoother. Raw coordinates are divided by 128 before unit
     * conversion, so a raw 2560 becomes 20.0. Points still held by the smoother are flushed before
     * mDecodeType is overwritten: PointOutput reads mDecodeType to convert output points back to
     * matrix units, so they must come out while the field names their own decode type.
     */
    private void inOriginPoint(int x, int y, int pressure, int state, int battery, int time, MatrixDecodeType decodeType) {
        Pair<Double, Double> point = DotMatrixPenCalcUtil.getInstance().convertPointUnits(x / 128.0, y / 128.0, decodeType, DMpenValueUnits.MATRIX, DMpenValueUnits.PHYSICS);
        if (mDecodeType != null && decodeType != mDecodeType) {
            mBezierTool.outAllPoints();
        }
        mDecodeType = decodeType;
        mBezierTool.inOriginPoint(point.first, point.second, pressure, state, battery, time);
    }

    /**
     * Absolute record layout: x comes from the low 6 bits of byte 0 plus bytes 1-3, and the state
     * from the top two bits of byte 4. y comes from the low 6 bits of byte 4 plus bytes 5-7, and
     * time from bytes 8-9, combined as BytesHelper.bytesToInteger orders them.
     */
    private static byte readType4AbsolutePointState(byte[] data, int index){
        return (byte) ((data[index + 4] & 0xC0) >> 6);
    }

    private static int readType4AbsolutePointX(byte[] data, int index){
        return BytesHelper.bytesToInteger((byte) (data[index] & 0x3F), data[index + 1], data[index + 2], data[index + 3]);
    }

    private static int readType4AbsolutePointY(byte[] data, int index){
        return BytesHelper.bytesToInteger((byte) (data[index + 4] & 0x3F), data[index + 5], data[index + 6], data[index + 7]);
    }

    private static int readType4AbsolutePointTime(byte[] data, int index){
        return BytesHelper.bytesToInteger(data[index + 8], data[index + 9]);
    }

    /**
     * Relative record layout: byte 0 holds the type bits, an x sign bit (0x20) and 5 bits of the x
     * magnitude, with the rest in byte 1. Bytes 2 and 3 do the same for y, with the state in the
     * top bits of byte 2, and byte 4 is an unsigned time step.
     */
    private static byte readType4RelativelyPointState(byte[] data, int index){
        return (byte) ((data[index + 2] & 0xC0) >> 6);
    }

    private static int readType4RelativelyPointX(byte[] data, int index){
        // Sign and magnitude, not two's complement: the 0x20 bit only negates the 13-bit magnitude
        // read from the low 5 bits and the next byte.
        int orientation = (data[index] & 0x20) >> 5;
        int x = BytesHelper.bytesToInteger((byte) (data[index] & 0x1F), data[index + 1]);
        if(orientation == 1){
            x = - x;
        }
        return x;
    }

    private static int readType4RelativelyPointY(byte[] data, int index){
        int orientation = (data[index + 2] & 0x20) >> 5;
        int y = BytesHelper.bytesToInteger((byte) (data[index + 2] & 0x1F), data[index + 3]);
        if(orientation == 1){
            y = - y;
        }
        return y;
    }

    private static int readType4RelativelyPointTime(byte[] data, int index){
        // Masked so byte values above 127 read as 128-255 instead of negative.
        return data[index + 4] & 0xFF;
    }

    /**
     * The origin-point callback stays open, as run() always reports the raw points; optimal mode
     * adds the smoothed ones.
     */
    public void setIsOptimal(boolean optimal){
        isOptimal = optimal;
        mBezierTool.openOriginPointCallback(true);
    }

    /**
     * A non-null value overrides the page logic for every later output point.
     */
    public void setCustomPagesInfo(DMpenPagesInfo info){
        mCustomPagesInfo = info;
    }

    /**
     * Used only while no custom pages info is set.
     */
    public void setPageLogic(DMpenPageLogic pageLogic){
        mPageLogic = pageLogic;

    }
    public void setOid4DecodeType(MatrixDecodeType type){
        mOid4DecodeType = type;
    }

    public void setPointToPaged(boolean pointToPaged) {
        isPointToPaged = pointToPaged;
    }

    /**
     * Passed straight to the adapter, so it should be set before start().
     */
    public void setPointSimilarDensity(double density){
        mBezierTool.setPointSimilarDensity(density);
    }

    /**
     * The adapter is updated only if setIsOptimal(true) was called first. Otherwise the width is
     * only stored in mPenWidth, which nothing reads after the constructor.
     */
    public void setmPenWidth(float penWidth) {
        mPenWidth = penWidth;
        if(isOptimal && mBezierTool != null){
            mBezierTool.setPenWidth(penWidth);
            mBezierTool.setEndWidth(penWidth * 0.5f);
        }
    }

    //解析后数据回调
    public interface SmoothMatrixDataCallback{
        /**
         * Called from run() on this thread: once with the raw blocks (isBezier false) and, in
         * optimal mode, once more with the smoothed blocks (true).
         */
        void onHandlerMatrixDataComplete(int blockNum, List<BlockEntity> data, boolean isBezier);
    }

    /**
     * Receives the adapter's output and builds blocks of trails. Smoothed points go to
     * optimalOutput and raw points to originOutput, and each buffer keeps its own block map and
     * state.
     */
    private class PointOutput implements BezierPointCallback {

        /**
         * Holds the blocks built so far, keyed by paperType:pageNumber, along with the block and
         * trail currently being filled.
         */
        private class TrailBuffer{
            TrailBuffer(Date lastUpdate){
                time = lastUpdate;
            }

            private BlockEntity block = null;
            private TrailsEntity trail = null;
            /**
             * Stays false until the first 0x11 point, so any points before the first stroke starts
             * are dropped.
             */
            private boolean started = false;
            private PointEntity point;
            private int lastState = 0;
            HashMap<String, BlockEntity> blocks = new HashMap<>();
            /**
             * Running clock: origin points add their time step to it, and each new block takes its
             * current value as its create time.
             */
            private Date time;

            /**
             * Returns the paper type the block was started with, which startBlock stores as a
             * string in the next-block field.
             */
            String getNextBlockId(){
                return block.getNextBlock();
            }

            Long getPageNumber(){
                return block.getPageNumber();
            }

            /**
             * Clears the trail even when no block is selected; in that case its points are
             * dropped.
             */
            void flushTrail(){
                if(trail != null){
                    if(block != null){
                        block.addTrail(trail);
                    }
                    trail = null;
                }
            }

            /**
             * Gives null for a key not seen yet, which lets the caller start a new block for it.
             */
            void selectBlock(String blockID){
                block = blocks.get(blockID);
            }

            void addPoint(double x, double y, int state, double width, double speed, int advanceTime){
                point = new PointEntity();
                point.setX(x);
                point.setY(y);
                point.setState(state);
                point.setWidth((float) width);
                point.setSpeed((float) speed);
                point.setTime(advanceTime);
                // trail must be non-null here; both callbacks create it before calling.
                trail.addTrail(point);
                lastState = state;
            }

            /**
             * The nextBlock argument is the paper type. A later block with the same key replaces
             * the earlier one in the map.
             */
            void startBlock(long pageNumber, int nextBlock){
                block = new BlockEntity();
                block.setPageNumber(pageNumber);
                block.setNextBlock(String.valueOf(nextBlock));
                block.setCreateTime(time.getTime());
                blocks.put(nextBlock + ":" + pageNumber, block);
            }

            void advanceTime(int advance){
                time.setTime(time.getTime() + advance);
            }

        }

        PointOutput(MatrixBlockInfo data){
            // Both buffers start from the block info's date.
            optimalOutput = new TrailBuffer(data.getDate());
            originOutput = new TrailBuffer(data.getDate());
         }

        TrailBuffer optimalOutput = null;
        TrailBuffer originOutput = null;

        @Override
        public void onOutputPoint(double x, double y, double width, double speed, int state) {


            // Smoothed points are recorded only in optimal mode.
            if (!isOptimal)
                return;

            if(!optimalOutput.started && state != 0x11)
                return;

            optimalOutput.started = true;

            // A 0x11 point that follows any other state closes the open trail, so each stroke
            // becomes its own trail.
            if(state == 0x11 && optimalOutput.lastState != state){
                optimalOutput.flushTrail();
            }

            long pageNumber = 0;
            int paperType = MatrixPaperType.ORIGINAL.getValue();
            if(isPointToPaged)
            {
                // Converts back to matrix units with the decode type of the current points, finds
                // the page, then converts the page-relative position back to physical units.
                Pair<Double, Double> point = DotMatrixPenCalcUtil
                        .getInstance().convertPointUnits(x, y, mDecodeType, DMpenValueUnits.PHYSICS, DMpenValueUnits.MATRIX);
                double rx = point.first;
                double ry = point.second;
                DMPenPagePointData data;
                if (mCustomPagesInfo != null) {
                    data = DotMatrixPenCalcUtil.getInstance().parseMatrixCustomPage(rx, ry, mCustomPagesInfo);
                }else {
                    data = DotMatrixPenCalcUtil.getInstance().parseMatrixPage(rx, ry, mPageLogic, mDecodeType);
                }
                point = DotMatrixPenCalcUtil.getInstance().convertPointUnits(data.getX(), data.getY(), mDecodeType,  DMpenValueUnits.MATRIX, DMpenValueUnits.PHYSICS);
                x = point.first;
                y = point.second;
                pageNumber = data.getPageNumber();
                // Paper kinds without a match are recorded as CUSTOM.
                switch (data.getPaper()){
                    case A3:
                        paperType = MatrixPaperType.A3.getValue();
                        break;
                    case A4:
                        paperType = MatrixPaperType.A4.getValue();
                        break;
                    case A5:
                        paperType = MatrixPaperType.A5.getValue();
                        break;
                    case B5:
                        paperType = MatrixPaperType.B5.getValue();
                        break;
                    case RBT_A5:
                        paperType = MatrixPaperType.ROBOT_A5.getValue();
                        break;
                    default:
                        paperType = MatrixPaperType.CUSTOM.getValue();
                }
                // On a page or paper change, the open trail is closed and the block for the new
                // key is reused, or started below if it is new. For example, a block on A4 page 3
                // followed by a 0x10 point mapped to A4 page 4 moves to the page 4 block. Points
                // with state 0 stay in the current block.
                if(optimalOutput.block != null &&
                        (optimalOutput.getPageNumber() != pageNumber ||
                                !String.valueOf(paperType).equals(optimalOutput.getNextBlockId())) &&
                        state != 0){
                    optimalOutput.flushTrail();
                    optimalOutput.selectBlock(paperType + ":" + pageNumber);
                }
            }

            if(optimalOutput.trail == null)
                optimalOutput.trail = new TrailsEntity();
            if(optimalOutput.block == null)
                optimalOutput.startBlock(pageNumber, paperType);

            // Smoothed points carry width and speed, with no time step.
            optimalOutput.addPoint(x, y, state, width, speed, 0);
        }

        @Override
        public void onOutputOriginPoint(double x, double y, double pressure, int state, int battery, int advanceTime) {

            // The time step is added before the started check, so dropped leading points still
            // advance the clock.
            originOutput.advanceTime(advanceTime);

            if(!originOutput.started && state != 0x11)
                return;

            originOutput.started = true;

            if(state == 0x11 && originOutput.lastState != state){
                originOutput.flushTrail();
            }

            long pageNumber = 0;
            int paperType = MatrixPaperType.ORIGINAL.getValue();
            if(isPointToPaged) {
                // Same page mapping as onOutputPoint, using the same fields.
                Pair<Double, Double> point = DotMatrixPenCalcUtil
                        .getInstance().convertPointUnits(x, y, mDecodeType, DMpenValueUnits.PHYSICS, DMpenValueUnits.MATRIX);
                double rx = point.first;
                double ry = point.second;
                DMPenPagePointData data;
                if (mCustomPagesInfo != null) {
                    data = DotMatrixPenCalcUtil.getInstance().parseMatrixCustomPage(rx, ry, mCustomPagesInfo);
                }else {
                    data = DotMatrixPenCalcUtil.getInstance().parseMatrixPage(rx, ry, mPageLogic, mDecodeType);
                }
                point = DotMatrixPenCalcUtil.getInstance().convertPointUnits(data.getX(), data.getY(), mDecodeType,  DMpenValueUnits.MATRIX, DMpenValueUnits.PHYSICS);
                x = point.first;
                y =  point.second;
                pageNumber = data.getPageNumber();
                switch (data.getPaper()){
                    case A3:
                        paperType = MatrixPaperType.A3.getValue();
                        break;
                    case A4:
                        paperType = MatrixPaperType.A4.getValue();
                        break;
                    case A5:
                        paperType = MatrixPaperType.A5.getValue();
                        break;
                    case B5:
                        paperType = MatrixPaperType.B5.getValue();
                        break;
                    case RBT_A5:
                        paperType = MatrixPaperType.ROBOT_A5.getValue();
                        break;
                    default:
                        paperType = MatrixPaperType.CUSTOM.getValue();
                }
                // As in onOutputPoint, a state-0 point never moves the trail to another page's
                // block.
                if(originOutput.block != null &&
                        (originOutput.getPageNumber() != pageNumber ||
                                !String.valueOf(paperType).equals(originOutput.getNextBlockId())) &&
                        state != 0){
                    originOutput.flushTrail();
                    originOutput.selectBlock(paperType + ":" + pageNumber);
                }
            }

            if(originOutput.trail == null)
                originOutput.trail = new TrailsEntity();
            if(originOutput.block == null)
                originOutput.startBlock(pageNumber, paperType);

            // For raw points, the PointEntity width field holds the pressure and the speed field
            // holds the battery value.
            originOutput.addPoint(x, y, state, pressure, battery, advanceTime);
        }

        @Override
        public void onRepeatedPointCount(int count) {

        }
    }
}

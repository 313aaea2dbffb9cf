/*
 * Recycles dot-data messages through a pool and delivers them to an IRbtDataCallback on the
 * Android main thread. A producer calls one of the obtain methods, which reuses a pooled instance
 * or creates a new one, then calls sendToTarget to post it. run then sends either a raw pen
 * position or an optimal point to the callback, and afterwards returns the object to the shared
 * pool. The pool is a static singly linked list capped at 50 entries and guarded by sPoolSync, so
 * any thread may obtain or recycle.
 */
package cn.renrador.pen.thread;

import android.os.Handler;
import android.os.Looper;

import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.IRbtDataCallback;
import cn.renrador.pen.model.Recycleable;

/**
 * @描述: 分发数据并回调给接口
 */

public class RunnableMsg implements Runnable, Recycleable {
    /**
     * Upper bound on pooled instances; anything recycled while the pool is full is not linked in.
     */
    private static final int MAX_POOL_SIZE = 50;
    /**
     * Head of the free list; pooled instances are chained through their next field.
     */
    private static RunnableMsg sPool;
    private static int sPoolSize = 0;
    /**
     * Bound to the main looper, so every posted message runs its callback on the UI thread.
     */
    private static final Handler mainThread = new Handler(Looper.getMainLooper());
    /** Flag indicating that the object
     * is in use and should not be recycled. */
    private static final int FLAG_IN_USE = 1 << 0;
    /**
     * Lock guarding sPool, sPoolSize and the next links of pooled entries.
     */
    private static final Object sPoolSync = new Object();

    private int flags;
    private RunnableMsg next;
    /**
     * Entity Dot Matrix
     */
    private int  deviceType;
    private int pointX;
    private int pointY;
    private int pointPresure;
    private byte pointState;

    private float outX;
    private float outY;
    private float speed;
    /**
     * The value -1 sends run into the raw-position branch, and any other value into the
     * optimal-point branch.
     */
    private int outStatus = -1;
    private int angle;
    private float width;
    private int timeStamp;
    private int latticeType;
    private long pageNumber;
    private String dataAll;


    private int pointX2;
    private int pointY2;
    private double pointX3;
    private double pointY3;

    private int D7Read;
    private byte D7State;
    private byte D7ReadState;
    private int D7Pressure;
    private int D7ReadPressure;
    private long D7Page;

    private float pointX1;
    private float pointY1;
    private int DM6Pressure;
    private byte DM6State;
    private long page;

    private int outDeviceType;
    private double outX1;
    private double outY1;

    private String data = "";

    private IRbtDataCallback rbtDataCallback;

    /**
     * While true, run suppresses both callbacks; every shown constructor and obtain path resets it
     * to false.
     */
    private boolean isMatrixCustomPoint = false;

    RunnableMsg(int deviceType, int pointX, int pointY, int pointPresure, byte pointState, IRbtDataCallback rbtDataCallback){
        this.deviceType = deviceType;
        this.pointX = pointX;
        this.pointY = pointY;
        this.pointPresure =pointPresure;
        this.pointState = pointState;
        this.rbtDataCallback = rbtDataCallback;

        outStatus = -1;
        isMatrixCustomPoint = false;
    }

    RunnableMsg(int deviceType, float pointX, float pointY, int DM6Pressure, byte DM6State, long page, IRbtDataCallback rbtDataCallback){
        this.deviceType = deviceType;
        this.pointX1 = pointX;
        this.pointY1 = pointY;
        this.DM6Pressure =DM6Pressure;
        this.DM6State = DM6State;
        this.page = page;
        this.rbtDataCallback = rbtDataCallback;

        outStatus = -1;
        isMatrixCustomPoint = false;
    }

    RunnableMsg(int outDeviceType,float outX, float outY, float width, float speed, int outStatus, int angle, int timeStamp, int latticeType, long pageNumber, String dataAll,  IRbtDataCallback rbtDataCallback){
        this.outDeviceType = outDeviceType;
        this.outX = outX;
        this.outY = outY;
        this.width = width;
        this.speed = speed;
        this.outStatus = outStatus;
        this.rbtDataCallback = rbtDataCallback;
        this.angle = angle;
        this.timeStamp = timeStamp;
        this.latticeType = latticeType;
        this.pageNumber = pageNumber;
        this.dataAll = dataAll;

        isMatrixCustomPoint = false;
    }


    /**
     * True between recycling and the next obtain, when the instance sits in the pool or has
     * already been released.
     */
    boolean isInUse() {
        return((flags &FLAG_IN_USE) == FLAG_IN_USE);
    }

    /**
     * Pops the pool head when one exists. Only the fields of this variant are overwritten, so the
     * other fields keep values from earlier use.
     */
    public static RunnableMsg obtain(int deviceType, int pointX, int pointY, int pointPresure, byte pointState, IRbtDataCallback rbtDataCallback) {
        synchronized (sPoolSync) {
            if (sPool != null) {
                RunnableMsg message = sPool;
                sPool = sPool.next;
                message.next = null;
                // Clearing the in-use mark lets recycle accept this instance again after run.
                message.flags = 0;
                // The callback must be set again because recycleUnchecked cleared it.
                message.rbtDataCallback = rbtDataCallback;

                message.deviceType = deviceType;
                message.pointX = pointX;
                message.pointY = pointY;
                message.pointPresure =pointPresure;
                message.pointState = pointState;

                // Forced to -1 so a pooled object that last carried an optimal point now takes the
                // raw-position branch.
                message.outStatus = -1;
                message.isMatrixCustomPoint = false;

                sPoolSize--;
                return message;
            }
        }
        // 没有从缓存池中取得可使用的消息，那就自己创建一个
        return new RunnableMsg(deviceType, pointX, pointY, pointPresure, pointState, rbtDataCallback);
    }

    /**
     * outStatus comes from the caller, so passing -1 here makes run take the raw-position branch
     * instead of onRemoteOptimalPoint.
     */
    public static RunnableMsg obtainPoint(int outDeviceType, float outX, float outY, float width, float speed, int outStatus, int angle, int timeStamp, int latticeType, long pageNumber, String dataAll, IRbtDataCallback rbtDataCallback) {
        synchronized (sPoolSync) {
            if (sPool != null) {
                RunnableMsg message = sPool;
                sPool = sPool.next;
                message.next = null;
                message.flags = 0;
                message.rbtDataCallback = rbtDataCallback;

                message.outDeviceType = outDeviceType;
                message.outX = outX;
                message.outY = outY;
                message.speed=speed;
                message.outStatus = outStatus;
                message.width = width;
                message.angle = angle;
                message.timeStamp = timeStamp;
                message.latticeType = latticeType;
                message.pageNumber = pageNumber;
                message.dataAll = dataAll;

                message.isMatrixCustomPoint = false;

                sPoolSize--;
                return message;
            }
        }
        // 没有从缓存池中取得可使用的消息，那就自己创建一个
        return new RunnableMsg(outDeviceType, outX, outY, width, speed, outStatus, angle, timeStamp, latticeType, pageNumber, dataAll, rbtDataCallback);

    }

    /**
     * Fills the float coordinate and page fields, and sets outStatus to -1 so run takes the
     * raw-position branch.
     */
    public static RunnableMsg obtain(int deviceType, float pointX, float pointY, int DM6Pressure, byte DM6State, long page, IRbtDataCallback rbtDataCallback) {
        synchronized (sPoolSync) {
            if (sPool != null) {
                RunnableMsg message = sPool;
                sPool = sPool.next;
                message.next = null;
                message.flags = 0;
                message.rbtDataCallback = rbtDataCallback;

                message.deviceType = deviceType;
                message.pointX1 = pointX;
                message.pointY1 = pointY;
                message.DM6Pressure = DM6Pressure;
                message.DM6State = DM6State;
                message.page = page;

                message.outStatus = -1;
                message.isMatrixCustomPoint = false;

                sPoolSize--;
                return message;
            }
        }
        // 没有从缓存池中取得可使用的消息，那就自己创建一个
        return new RunnableMsg(deviceType, pointX, pointY, DM6Pressure, DM6State, page, rbtDataCallback);

    }

    @Override
    public void recycle() {
        // Guards against double recycling, which would link the same object into the list twice
        // and create a cycle.
        if (isInUse()) {
            return;
        }
        recycleUnchecked();
    }

    void recycleUnchecked() {
        // The mark is set even when the pool is full, so a later recycle call on this instance
        // returns early.
        flags = FLAG_IN_USE;
        synchronized (sPoolSync) {
            // With 50 entries pooled, a 51st recycled message is simply left unreferenced by the
            // pool.
            if(sPoolSize < MAX_POOL_SIZE) {
                next = sPool;
                // Releases the callback so a pooled instance does not keep its listener reachable.
                rbtDataCallback = null;
                sPool = this;
                sPoolSize++;
            }
        }
    }


    @Override
    public void run() {
        try {
            if(rbtDataCallback != null) {

                // For example, obtain(...) leaves outStatus at -1 and reports a raw point, while
                // obtainPoint(..., outStatus=1, ...) reports an optimal point.
                if(outStatus == -1) {

                    // Matrix pens always get raw positions. Other types are reported only if they
                    // are not T8X, X10_B, T8Pro, A10, DM6 or -89.
                    if(DeviceType.isMatrixPen(deviceType)) {
                        if(!isMatrixCustomPoint)
                            rbtDataCallback.onPenPositionChanged(this.deviceType, this.pointX, this.pointY, this.pointPresure, this.pointState);
                    } else if(deviceType != DeviceType.T8X.getValue()
                            && deviceType != DeviceType.X10_B.getValue()
                            && deviceType != DeviceType.T8Pro.getValue()
                            && deviceType != DeviceType.A10.getValue()) {
                        if(deviceType != -89 && deviceType != DeviceType.DM6.getValue())
                            rbtDataCallback.onPenPositionChanged(this.deviceType, this.pointX, this.pointY, this.pointPresure, this.pointState);
                    }
                }else {

                    if(!isMatrixCustomPoint)
                        rbtDataCallback.onRemoteOptimalPoint(outDeviceType, outX, outY, width, speed, outStatus,angle,  timeStamp, latticeType, pageNumber, dataAll);
                }
            }
            // After this call the instance may be handed to another producer, so nothing should
            // keep using it once it has been posted.
            this.recycle();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendToTarget() {
        // run executes later on the main thread, so the callback never runs inside this call.
        mainThread.post(this);
    }

}

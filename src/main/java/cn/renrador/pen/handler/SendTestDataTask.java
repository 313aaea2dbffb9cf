/*
 * Sends command 0xC6 with a random payload to the service presenter in a loop, pausing mSleep
 * milliseconds between sends, until stopSend is called.
 */
package cn.renrador.pen.handler;

import cn.renrador.pen.service.RobotServiceContract;

import java.util.Random;

public class SendTestDataTask extends Thread {
    protected RobotServiceContract.ServicePresenter servicePresenter;
    private int mSleep = 10;
    private int mDataSize = 16;

    /**
     * Volatile so a stopSend call from another thread is seen by the loop; an interrupt does not
     * end it.
     */
    private volatile boolean isRunning = true;

    public SendTestDataTask(RobotServiceContract.ServicePresenter presenter) {
        this.servicePresenter = presenter;
    }

    @Override
    public void run() {
        // Sized once at start: the default of 16 gives 17 bytes, and setDataSize calls made later
        // have no effect.
        byte[] data = new byte[mDataSize + 1];
        // Byte 0 stays zero. Only the bytes after it are random.
        data[0] = 0;
        Random random = new Random();
        while (isRunning) {
            for (int i = 0; i < data.length - 1; ) {
                // Raising i first fills indices 1 to length-1 with values from 0 to 254.
                ++i;
                data[i] = (byte) random.nextInt(255);
            }
            servicePresenter.execCommand((byte) 0xC6, data);
            try {
                Thread.sleep(mSleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setDataSize(int mDataSize) {
        this.mDataSize = mDataSize;
    }

    public void setSleep(int mSleep) {
        this.mSleep = mSleep;
    }

    public void stopSend() {
        isRunning = false;
    }
}

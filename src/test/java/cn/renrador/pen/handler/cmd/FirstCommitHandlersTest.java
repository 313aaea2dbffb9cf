package cn.renrador.pen.handler.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Looper;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.pen.IRemoteRobotService;
import cn.renrador.pen.IRemoteRobotServiceCallback;
import cn.renrador.pen.handler.SendTestDataTask;
import cn.renrador.pen.stand.PenStandIn;
import cn.renrador.pen.thread.RbtBleManager;

import com.renrador.renrador_device.PenTestBase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first commit's handlers, each seen at an IRemoteRobotServiceCallback registered on the binder. */
@RunWith(RobolectricTestRunner.class)
public class FirstCommitHandlersTest {
    /**
     * Synchronized because records can be added by whichever thread runs the handler while the
     * test reads them.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private IRemoteRobotService binder;

    @Before
    public void start() throws Exception {
        PenTestBase.freshPenService();
        RbtBleManager.getInstance().init(RuntimeEnvironment.getApplication());
        binder = RbtBleManager.getInstance().getServiceBinder();
        Binder token = new Binder();
        // asBinder returns one fixed Binder on every call, and methods returning boolean answer
        // false, because a proxy returning null for a primitive would throw. Every other call is
        // recorded, for example as "onMemorySizeCallBack[4660]".
        binder.registCallback((IRemoteRobotServiceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRemoteRobotServiceCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder"))
                        return token;
                    if (method.getReturnType() == boolean.class)
                        return false;
                    calls.add(method.getName() + Arrays.deepToString(args));
                    return null;
                }));
    }

    @After
    public void stop() {
        RbtBleManager.getInstance().disConnectBle();
    }

    private PenStandIn connect(DeviceType type) throws Exception {
        PenStandIn pen = new PenStandIn(type);
        binder.connectDevice(pen.address);
        // Runs the work posted to the main looper so that connecting has finished before the test
        // sends frames.
        shadowOf(Looper.getMainLooper()).idle();
        return pen;
    }

    @Test
    public void deviceParametersGiveTheSizeAndAskCameraPensForTheirOffset() throws Exception {
        PenStandIn plain = connect(DeviceType.T9A);
        plain.sendDeviceParameters();
        assertEquals(List.of("onWidthAndHeight[" + (int) DevicePoint.getWidth(DeviceType.T9A, false) + ", "
                + (int) DevicePoint.getHeight(DeviceType.T9A, false) + "]"), calls);
        // T9A gets no 0x90 frame, while T8X below gets exactly one.
        assertEquals(0, plain.count(0x90));
        binder.disconnectDevice();

        PenStandIn camera = connect(DeviceType.T8X);
        camera.sendDeviceParameters();
        assertEquals(1, camera.count(0x90));
    }

    @Test
    public void memorySizeNeedsItsTwoBytes() throws Exception {
        PenStandIn pen = connect(DeviceType.T9A);
        pen.send(0x8F, 0x34);
        // A one-byte payload yields nothing; with two bytes the value is read low byte first: 0x34
        // + 0x12 × 256 = 4660.
        pen.send(0x8F, 0x34, 0x12);
        assertEquals(List.of("onMemorySizeCallBack[4660]"), calls);
    }

    @Test
    public void speedTestModeTwoSendsDataUntilAnotherModeStopsIt() throws Exception {
        PenStandIn pen = connect(DeviceType.T9A);
        // In mode 1, the next 0xC6 frame gives an onTestRemoteDataSpeed call.
        pen.startSpeedTest(1);
        pen.send(0xC6, 0, 1, 2, 3, 4, 5);
        assertTrue(calls.toString(), calls.get(0).startsWith("onTestRemoteDataSpeed["));

        pen.startSpeedTest(2);
        // Polls for up to 250 × 20 ms = 5 s until at least three 0xC6 frames have been counted in
        // mode 2.
        for (int i = 0; i < 250 && pen.count(0xC6) < 3; i++)
            Thread.sleep(20);
        assertTrue(pen.count(0xC6) >= 3);
        Thread task = null;
        // Finds the sending thread among all live threads so that the test can wait for it to end.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof SendTestDataTask)
                task = thread;
        pen.startSpeedTest(0);
        task.join(5000); // the task's loop ends: it sends no more
        assertFalse(task.isAlive());
    }

    @Test
    public void resultsCarryOneByteButBcAndBdTheirWholeTail() throws Exception {
        PenStandIn pen = connect(DeviceType.T9A);
        pen.send(0x97, 1, 2);
        pen.send(0xBC, 1, 2, 3);
        pen.send(0xDA); // no result byte
        // Commands arrive as signed bytes: 0x97 is -105 and 0xBC is -68. 0x97 keeps only its first
        // payload byte, 0xBC keeps all three, and 0xDA with no payload gives no call.
        assertEquals(List.of("onReceiveCommand[-105, [1]]", "onReceiveCommand[-68, [1, 2, 3]]"), calls);
    }
}

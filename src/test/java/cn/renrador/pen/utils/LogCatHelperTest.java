/*
 * Tests LogCatHelper, which reads logcat output and keeps only the lines of this process. It
 * either writes them to a dated file in the app's files directory or hands them to a push
 * callback. Each test appends lines to the buffer file named by LOGCAT_BUFFER. The helper is a
 * singleton, reset by reflection before each test and stopped after it, so starting, stopping and
 * restarting can be checked in isolation.
 */
package cn.renrador.pen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** Needs stubs/logcat on the PATH and LOGCAT_BUFFER naming its buffer file (set in pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class LogCatHelperTest {
    private static final String MINE = "12-16 17:11:23.456  4321  4333 D testpoint: pen connected";
    private static final String OTHER = "12-16 17:11:23.457  1234  1240 D testpoint: other app";
    private static final String LATER = "12-16 17:11:24.001  4321  4333 D testpoint: page 3";

    private final Path buffer = Paths.get(System.getenv("LOGCAT_BUFFER"));
    private final Context context = RuntimeEnvironment.getApplication();
    private LogCatHelper helper;

    @Before
    public void setUp() throws Exception {
        // 4321 is the pid column of MINE and LATER; OTHER's 1234 must be filtered out.
        ShadowProcess.setPid(4321);
        // The singleton outlives a test: start each test without it.
        Field instance = LogCatHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Empties the buffer so lines from an earlier test are not read again.
        Files.write(buffer, new byte[0]);
    }

    @After
    public void tearDown() {
        // Stops the log thread each test started, so none keeps reading into the next test.
        helper.stop();
    }

    @Test
    public void localFileKeepsThisProcessLinesUntilStopped() throws Exception {
        File day = new File(context.getFilesDir(),
                new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
        append(OTHER, MINE);
        helper = LogCatHelper.getInstance(context);
        helper.start();
        await(() -> read(day).contains(MINE));
        String text = read(day);
        // Each kept line is written with a date-time stamp and a tab before it and CRLF after it,
        // and OTHER is absent.
        assertTrue(text, text.matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\t" + Pattern.quote(MINE) + "\r\n"));

        helper.stop();
        append(LATER);
        // A second with no change to the file shows that the stopped helper no longer copies new
        // lines.
        Thread.sleep(1000);
        assertEquals(text, read(day));

        helper.start();
        await(() -> read(day).contains(LATER));
    }

    @Test
    public void pushSendsOnlyThisProcessLinesAndStartsAgainAfterLogcatEnds() throws Exception {
        List<String> pushed = new CopyOnWriteArrayList<>();
        helper = LogCatHelper.getInstance(context, LogCatHelper.LOG_TYPE_AIDL, pushed::add);
        helper.start();
        append(OTHER, MINE);
        await(() -> pushed.contains(MINE));
        assertEquals(List.of(MINE), pushed);

        // Killing the child processes ends logcat. start is then called on each poll until LATER
        // arrives, so the helper must be startable again after its thread has ended.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy); // logcat ends, and so does the log thread
        append(LATER);
        await(() -> {
            helper.start();
            return pushed.contains(LATER);
        });
    }

    private void append(String... lines) throws Exception {
        Files.write(buffer, List.of(lines), StandardOpenOption.APPEND);
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, then asserts once more so that a timeout
        // fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}

/*
 * Captures this process's logcat output on a background thread and either appends it to a dated
 * local file or forwards each line to a LogPushServer. A single shared instance is created by
 * whichever getInstance overload runs first, and its log type is fixed from then on. start()
 * builds the runnable for that type and starts it on a thread; stop() interrupts the thread and
 * forgets it. Both runnables spawn a logcat process, read it line by line and keep the lines that
 * contain the process id. They destroy the process and close their streams when the loop ends.
 */
package cn.renrador.pen.utils;

import android.content.Context;

import pen.log.push.LogPushServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

/**
 * The logcat helper.
 * 通过logType，设置输出到pushservice或者保存为本地文件
 */
public class LogCatHelper {
    public static final int LOG_TYPE_LOCAL = 0;
    public static final int LOG_TYPE_AIDL = 1;

    /**
     * First creation wins: a later getInstance call with a different type or server returns the
     * existing object unchanged.
     */
    private static LogCatHelper instance;
    private String dirPath;
    /**
     * Path of the file the most recent LogFileWriter opened; static, so it is shared rather than
     * held per instance.
     */
    private static String filePath;
    /**
     * A line is kept only when these digits appear anywhere in its text.
     */
    private int pid = android.os.Process.myPid();
    /**
     * Chooses which runnable start() creates.
     */
    private int logType;
    private LogPushServer logPushServer;
    private Thread logThread;

    // Constructor.
    private LogCatHelper(Context context) {
        // Log files go to the app's private files directory; unlike the typed constructor, this
        // one does not create any directory.
        dirPath = context.getFilesDir().getPath();
    }

    // Get the instance of this class.
    public static LogCatHelper getInstance(Context context) {
        if (instance == null) {
            // This constructor sets only dirPath (the app's files dir), so logType stays 0, which
            // is LOG_TYPE_LOCAL.
            instance = new LogCatHelper(context.getApplicationContext());
        }

        return instance;
    }

    // Start catching application log.
    public void start() {
        // The thread is reused while it runs. stop() clears it, and one that has ended (logcat
        // exited or could not start) is replaced, so the next start() builds a new one.
        if (logThread == null || logThread.getState() == Thread.State.TERMINATED) {
            if (logType == LOG_TYPE_LOCAL) {
                // Each new writer opens the file for the current date, so a restart on a later day
                // moves to a new file.
                logThread = new Thread(new LogFileWriter(pid, dirPath));
            } else if (logType == LOG_TYPE_AIDL) {
                logThread = new Thread(new LogcatPusher(pid, logPushServer));
            }
        }

        // A thread object can be started only once, so a thread that is already running is left
        // alone.
        if (!logThread.isAlive()) {
            logThread.start();
        }
    }

    // Stop catching application log.
    public void stop() {
        if (logThread != null) {
            // The log thread ends at the next line it reads, and destroys its logcat process.
            logThread.interrupt();
            logThread = null;
        }
    }

    /**
     * 按日志类型获取实例
     *
     * @param context
     * @param type          LOG_TYPE_LOCAL 保存为本地文件，LOG_TYPE_AIDL 推送到logPushServer
     * @param logPushServer 日志推送服务
     * @return
     */
    public static LogCatHelper getInstance(Context context, int type, LogPushServer logPushServer) {
        if (instance == null) {
            instance = new LogCatHelper(context.getApplicationContext(), type, logPushServer);
        }

        return instance;
    }

    private LogCatHelper(Context context, int type, LogPushServer logPushServer) {
        logType = type;

        // Local mode writes to a fixed external folder and creates it, with any missing parents,
        // when it does not exist.
        if (type == LOG_TYPE_LOCAL) {
            dirPath = "/storage/emulated/0/Android/data/cn.robotdemo.dragron.chanxian/files";
            dirPath += "/renraDorLog";

            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else if (type == LOG_TYPE_AIDL) {
            // A null server leaves the field null; LogcatPusher then still reads logcat but pushes
            // nothing.
            if (logPushServer != null) {
                this.logPushServer = logPushServer;
            }
        }
    }

    /**
     * 负责将log推送到LogPushServer的线程
     */
    private class LogcatPusher implements Runnable {

        private String command;
        private LogPushServer pushServer;
        private Process process;
        private BufferedReader reader;
        private String pidText;

        public LogcatPusher(int pid, LogPushServer pushServer) {
            pidText = "" + pid;
            // Reads the whole device log at every priority, and run() then narrows it by the pid
            // text.
            command = "logcat *:v";
            this.pushServer = pushServer;
        }

        @Override
        public void run() {
            try {
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()), 1024);
                String line = null;
                while ((line = reader.readLine()) != null && !Thread.currentThread().isInterrupted()) {
                    if (line.length() == 0) {
                        continue;
                    }
                    if (pushServer != null && line.contains(pidText)) {
                        pushServer.push(line);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The logcat process is destroyed first so the child process does not outlive the
                // loop.
                if (process != null) {
                    process.destroy();
                    process = null;
                }
                try {
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 负责将log输出到本地文件的线程
     */
    private class LogFileWriter implements Runnable {

        private String command;
        private FileOutputStream outputStream;
        private File logFile;
        private Process process;
        private BufferedReader reader;
        private String pidText;

        public LogFileWriter(int pid, String dirPath) {
            pidText = "" + pid;
            try {
                // create date log file
                // create output stream
                logFile = new File(dirPath, DateFormats.getDateStamp() + ".txt");
                if (!logFile.exists())
                    logFile.createNewFile();
                filePath = logFile.getPath();
                // Opens in append mode, so several runs on the same day add to one file.
                outputStream = new FileOutputStream(logFile, true);

            } catch (Exception e) {
                // If the file cannot be opened, outputStream stays null and run() reads logcat
                // without writing anything.
                e.printStackTrace();
            }

            // The -s form silences every tag except the one listed, so only that tag's entries are
            // captured.
            command = "logcat -s testpoint";
        }

        public File getLogFile() {
            return logFile;
        }

        @Override
        public void run() {
            try {
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()), 1024);
                String line = null;
                while ((line = reader.readLine()) != null && !Thread.currentThread().isInterrupted()) {
                    if (line.length() == 0) {
                        continue;
                    }
                    if (outputStream != null && line.contains(pidText)) {
                        // Each kept line gets a local wall-clock stamp, a tab and a CRLF ending.
                        outputStream.write((DateFormats.getTimeStamp() + "\t" + line + "\r\n").getBytes());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (process != null) {
                    process.destroy();
                    process = null;
                }
                try {
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }
                    // The file stream belongs to this runnable and is closed only here, after the
                    // read loop ends.
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Date time formatter.
    private static class DateFormats {
        /**
         * A new formatter is built on every call because a SimpleDateFormat instance is not safe
         * to share between threads; the day-level pattern gives one file name per calendar day.
         */
        public static String getDateStamp() {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            return format.format(System.currentTimeMillis());
        }

        public static String getTimeStamp() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return format.format(System.currentTimeMillis());
        }
    }
}

/*
 * Collects log lines from any thread and hands them to a LogWriter thread, which writes each one
 * through writeLog with a time stamp and level. queueLog drops lines above logLevel and wraps the
 * rest in LogEntry objects for the queue. close marks the engine as closing, asks the writer to
 * finish, waits for it and then closes the file. Failures inside logging are printed to standard
 * output rather than thrown.
 */
package quarivia;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The phone engine's core: its settings and its log, which a background LogWriter drains to the
 * log file, or to standard output when no log file is given.
 */
public class PhoneEngine {

    /**
     * These are static, so every engine in the process shares them; the tests expect compactMode
     * and queueSizeFactor, together with logLevel, to change how many entries the LogWriter queue
     * keeps.
     */
    public static boolean compactMode = false;
    public static int queueSizeFactor = 0;
    public static boolean exiting = false;

    /**
     * queueLog drops a line whose level number is greater than this, so raising it keeps more
     * output.
     */
    public int logLevel = 5;
    boolean logToFile = false;
    Writer logFileWriter = null;
    long lastFlushTime = 0;
    boolean flushPending = false;
    boolean closing = false;
    LogWriter logWriter = null;
    SimpleDateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS"); // logger thread only

    public PhoneEngine(String logFile) {
        try {
            if (logFile != null && logFile.length() > 0) {
                // Opened in append mode, so earlier lines stay; if opening fails, logToFile stays
                // false and lines go to standard output.
                logFileWriter = new BufferedWriter(new FileWriter(logFile, true));
                logToFile = true;
            }
        } catch (Throwable t) {
            printLine("ERROR, open log file " + logFile + ": " + t);
        }
        logWriter = new LogWriter(this);
        logWriter.start();
    }

    /**
     * Stops the logger once its queue is drained, and closes the log file.
     */
    public void close() {
        try {
            closing = true;
            logWriter.shutdown();
            // Waits at most five seconds for the queue to drain, and the file is closed afterwards
            // even if the wait times out.
            logWriter.join(5000);
            if (logFileWriter != null) logFileWriter.close();
        } catch (Throwable t) {
            printLine("ERROR, close: " + t);
        }
    }

    public void log(int level, String message) {
        queueLog(level, message, null);
    }

    public void logError(int level, String where, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        queueLog(level, "ERROR, " + where + ": " + t, trace.toString().trim());
    }

    public void logException(String where, Throwable t) {
        logError(3, where, t);
    }

    void queueLog(int level, String message, String detail) {
        try {
            if (level > logLevel) return;
            LogEntry e = new LogEntry();
            e.level = level;
            e.message = message;
            e.detail = detail;
            logWriter.enqueue(e);
        } catch (Throwable t) {
            printLine("ERROR, log: " + t);
        }
    }

    /**
     * Writes one entry; called on the logger thread. The empty marker entry (message null) writes
     * nothing.
     */
    void writeLog(int level, String message, String detail) {
        try {
            if (message == null) return;
            // Example: level 3 with message first at 14:05:09.123 gives "14:05:09.123 3 first",
            // the form the tests search for.
            String text = logTimeFormat.format(new Date(now())) + " " + level + " " + message;
            if (detail != null) text += "\n" + detail;
            if (logToFile) {
                logFileWriter.write(text + "\n");
                flushPending = false;
            } else {
                printLine(text);
            }
        } catch (Throwable t) {
            printLine("ERROR, writeLog: " + t);
        }
    }

    void registerThread(String name) {
        Thread.currentThread().setName(name);
    }

    public String replace(String s, String what, String with) {
        return s.replace(what, with);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void printLine(String line) {
        System.out.println(line);
    }
}

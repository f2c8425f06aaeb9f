/*
 * Tests the engine's queued logging end to end. It checks that lines reach the file in order with
 * level filtering, that close drains the queue and stops the thread, that an idle logger still
 * flushes, and that an overflowing queue is capped by the settings with one warning.
 */
package quarivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the whole log file as UTF-8; the SiprecSession test reuses it.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void writesLinesInOrderAndStopsOnClose() throws Exception {
        File f = tmp.newFile();
        PhoneEngine engine = new PhoneEngine(f.getPath());
        engine.log(3, "first");
        engine.log(5, "second");
        // Level 6 is above the default logLevel of 5, so this line must be absent.
        engine.log(6, "too verbose");
        engine.logError(2, "where", new IllegalStateException("boom"));
        // Finding bulk 999 in the file shows that close drains the whole queue before the thread
        // stops.
        for (int i = 0; i < 1000; i++) engine.log(4, "bulk " + i);
        engine.close();
        String log = read(f);
        int first = log.indexOf(" 3 first\n");
        int second = log.indexOf(" 5 second\n");
        int error = log.indexOf(" 2 ERROR, where: java.lang.IllegalStateException: boom\n");
        assertTrue(log, first >= 0 && first < second && second < error);
        // The stack trace, written as the entry's detail, follows the error line, and its frames
        // begin with a tab.
        assertTrue(log, log.contains("\tat quarivia.LogWriterTest.writesLinesInOrderAndStopsOnClose"));
        assertTrue(log.contains(" 4 bulk 999\n"));
        assertFalse(log.contains("too verbose"));
        assertFalse(engine.logWriter.isAlive());
        engine.log(3, "after close");
        assertTrue(engine.logWriter.queue.isEmpty());
    }

    @Test
    public void flushesWhileIdle() throws Exception {
        File f = tmp.newFile();
        PhoneEngine engine = new PhoneEngine(f.getPath());
        try {
            // The first line may ride on the logger's first flush; the second needs a later one.
            for (String message : new String[] {"first idle", "second idle"}) {
                engine.log(3, message);
                String line = " 3 " + message + "\n";
                long start = PhoneEngine.now();
                // Polls for up to eight seconds, so the line must appear without close forcing the
                // flush.
                while (!read(f).contains(line) && PhoneEngine.now() - start < 8000) {
                    PhoneEngine.sleepMs(100);
                }
                assertTrue(line, read(f).contains(line));
            }
        } finally {
            engine.close();
        }
    }

    /** Fills a LogWriter that is not started with level-2 entries; returns its queue size. */
    static int fill(PhoneEngine engine) {
        LogWriter writer = new LogWriter(engine);
        // 6000 entries is more than every expected cap below, so each fill overflows.
        for (int i = 0; i < 6000; i++) {
            LogEntry e = new LogEntry();
            e.level = 2;
            e.message = "entry " + i;
            writer.enqueue(e);
        }
        int warnings = 0;
        // Exactly one overflow warning is expected, however far the queue overflows.
        for (Object o : writer.queue) {
            LogEntry e = (LogEntry) o;
            if (e.level == 2 && e.message.equals("WARNING, log queue overflow")) warnings++;
        }
        assertEquals(1, warnings);
        return writer.queue.size();
    }

    @Test
    public void overflowCapsTheQueueBySettings() {
        PhoneEngine engine = new PhoneEngine(null);
        try {
            // Each fill builds a fresh writer that reads the engine's current settings, so each
            // assertion changes one setting from the previous one.
            assertEquals(1602, fill(engine));
            engine.logLevel = 9;
            assertEquals(3202, fill(engine));
            PhoneEngine.compactMode = true;
            assertEquals(2402, fill(engine));
            engine.logLevel = 5;
            assertEquals(1002, fill(engine));
            PhoneEngine.queueSizeFactor = 2;
            assertEquals(2402, fill(engine));
        } finally {
            // The settings are static and would outlive this test, so they are reset for later
            // tests.
            PhoneEngine.compactMode = false;
            PhoneEngine.queueSizeFactor = 0;
            engine.close();
        }
    }
}

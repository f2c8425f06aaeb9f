/*
 * Runs a minimum-priority thread that drains a synchronized queue of LogEntry objects into the
 * owning PhoneEngine through writeLog. Producer threads call enqueue, which appends under the
 * queue's monitor and notifies. run loops on take, which waits on that monitor and, while idle,
 * asks flushIfDue to flush the owner's log file. Beyond 1000 queued entries, enqueue applies
 * level-based caps, keeping at most one overflow warning per minute and dropping the rest. After a
 * stop request the loop keeps draining until the queue is empty, then ends.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LogWriter extends Thread {

    /**
     * Pending entries shared with producer threads; take and enqueue wait and notify on this
     * list's own monitor, which is the same lock the synchronized wrapper uses.
     */
    public List queue = null;
    public List backlog = null;
    boolean stopRequested = false;   // request seen, will exit after queue empty
    boolean finished = false;     // loop exits when true
    PhoneEngine owner = null;
    int flushIntervalMs = 6000;
    /**
     * True from the start of run until it returns, including when run ends through its fatal
     * catch.
     */
    boolean running = false;
    /**
     * Time from PhoneEngine.now() of the last overflow warning; 0 means none yet, so the first
     * overflow always produces a warning.
     */
    long lastOverflowWarnTime = 0;

    public LogWriter(PhoneEngine engine) {
        this.owner = engine;
        queue = Collections.synchronizedList(new LinkedList());
        backlog = Collections.synchronizedList(new LinkedList());
    }

    /**
     * Requests a graceful stop; run drains what is queued and then exits, and run calls this again
     * itself after its loop ends.
     */
    public void shutdown() {
        try {
            stopRequested = true; // logger will exit after queue empty
            this.wake();
        } catch (Throwable t) {
        }
    }

    public void wake() {
        try {
            // Waking also counts as a stop request, since the flag is set before any notify.
            stopRequested = true;
            if (queue == null) return;
            queue.notifyAll();
        } catch (Throwable t) {
            try {
                // dispatch an empty marker entry
                LogEntry le = new LogEntry();
                le.level = 98222;
                this.dispatch(le);
                if (owner != null && owner.logToFile && !owner.flushPending && owner.logFileWriter != null) {
                    owner.flushPending = true; // flush any data before exit
                    owner.lastFlushTime = PhoneEngine.now();
                    owner.logFileWriter.flush();
                }
            } catch (Throwable t1) {
            }
        }
    }

    void dispatch(LogEntry entry) {
        owner.writeLog(entry.level, entry.message, entry.detail);
    }

    public void enqueue(LogEntry e) {
        if (queue == null) return;
        if (e == null) return;
        if (finished) return;
        // Caps are checked only past 1000 entries, so nothing is dropped or rewritten at or below
        // that size.
        if (queue.size() > 1000) {
            int capFactor = 1;
            if (!PhoneEngine.compactMode) capFactor++;
            if (owner.logLevel > 5) {
                capFactor++;
                if (owner.logLevel > 8) {
                    capFactor++;
                    if (owner.logLevel > 10) capFactor++;
                }
            }
            // Example: compactMode false, logLevel 9, queueSizeFactor 0 gives capFactor 1+1+1+1 =
            // 4, so a level 3 entry overflows above 3200 queued entries and a level 6 entry above
            // 2000.
            capFactor += PhoneEngine.queueSizeFactor;
            // safety threshold
            if ((e.level <= 1 && queue.size() > 1000 * capFactor)
                    || (e.level > 1 && e.level < 5 && queue.size() > 800 * capFactor)
                    || (e.level >= 5 && queue.size() > 500 * capFactor)) {
                // drop entries, replacing one with an overflow warning at most once a minute
                if (lastOverflowWarnTime != 0 && PhoneEngine.now() - lastOverflowWarnTime <= 60000) {
                    // Inside the interval the entry is simply discarded.
                    return;
                }
                lastOverflowWarnTime = PhoneEngine.now();
                // Outside it, this entry itself becomes the level 2 warning, so its own message is
                // lost, and it is then enqueued.
                e.level = 2;
                e.message = "WARNING, log queue overflow";
            }
        }
        // The add and notifyAll share the monitor, which notifyAll requires, so a waiting take
        // wakes at once.
        synchronized (queue) {
            queue.add(e);
            queue.notifyAll();
        }
    }

    /**
     * Blocks until an entry arrives; returns null when stopping with an empty queue, when finished
     * is already set, for a marker entry, or on an error.
     */
    public LogEntry take() {
        try {
            LogEntry e = null;
            if (queue == null) return null;
            synchronized (queue) {
                while (queue.isEmpty() && finished == false) {
                    // While stopping or closing it polls every 200 ms without flushing; otherwise
                    // it checks the flush timer and waits up to 2000 ms, so an idle logger
                    // re-checks the flush about every 2 s.
                    if (stopRequested || owner == null || owner.closing) {
                        queue.wait(200);
                    } else {
                        flushIfDue();
                        queue.wait(2000);
                    }
                    if (stopRequested && queue.isEmpty()) {
                        break;
                    }
                }
                if (!queue.isEmpty()) {
                    e = (LogEntry) queue.remove(0);
                    // skip empty marker entries
                    if (e != null && e.level == 98222) e = null;
                }
            }
            return e;
        } catch (Throwable t) {
            // Errors during process exit are swallowed without logging.
            if (PhoneEngine.exiting) return null;
            owner.logError(3, "LoggerGetData", t);
            return null;
        }
    }

    /**
     * Flushes only while owner.flushPending is false, and sets it to true; nothing in this class
     * sets it back. A lastFlushTime of 0 forces the first flush.
     */
    void flushIfDue() {
        try {
            // flush the log file if the last flush is older than 4.5 seconds
            if (stopRequested || owner == null) return;
            if (owner.logToFile && !owner.flushPending && owner.logFileWriter != null) {
                if (PhoneEngine.now() - owner.lastFlushTime > 4500L || owner.lastFlushTime == 0) {
                    owner.flushPending = true;
                    owner.lastFlushTime = PhoneEngine.now();
                    owner.logFileWriter.flush();
                }
            }
        } catch (Throwable t) {
            owner.logError(3, "LoggerCheckFlushToDisk", t);
        }
    }

    @Override
    public void run() {
        try {
            owner.registerThread("Logger");
            try {
                setPriority(Thread.MIN_PRIORITY);
            } catch (Throwable t) {
            }
            running = true;
            int rateLimiter = 0;
            // After a stop request the loop keeps taking entries until the queue is empty; finished
            // is then set, so it ends after this pass.
            while (finished == false) {
                // finished is tested at the top of the next pass, so one more take runs after it
                // is set; that take returns at once because finished is true.
                if ((stopRequested || owner == null) && queue.isEmpty()) {
                    finished = true; // exit after this pass
                }
                try {
                    LogEntry entry = take();  // entry can be null when checking for flush
                    if (entry != null) {
                        dispatch(entry);
                        rateLimiter++;
                        // After every 1001 dispatched entries the thread sleeps 1 ms so a busy
                        // queue does not hold the CPU.
                        if (rateLimiter > 1000) {
                            rateLimiter = 0;
                            sleep(0);
                            sleep(1); // yield periodically
                        }
                    } else {
                        // A null entry resets the counter, checks the flush timer and pauses 10
                        // ms.
                        rateLimiter = 0;
                        flushIfDue();
                        sleep(10);
                    }
                } catch (Throwable t) {
                    // An error outside a stop discards every pending entry after a 20 ms pause;
                    // during a stop the loop just keeps draining.
                    if (stopRequested == false) {
                        PhoneEngine.sleepMs(20);
                        clearQueues();
                    }
                }
            }
            shutdown();
        } catch (Throwable th) {
            PhoneEngine.printLine("FATALCATCH: y4f35344r");
        }
        running = false;
    }

    /**
     * Drops all pending entries from both lists; errors here are ignored.
     */
    void clearQueues() {
        try {
            if (!backlog.isEmpty()) backlog.clear();
            if (!queue.isEmpty()) synchronized (queue) {
                queue.clear();
            }
        } catch (Throwable t) {
        }
    }
}

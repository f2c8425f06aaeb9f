/*
 * Carries one log record from PhoneEngine.queueLog to the logger thread that writes it.
 */
package quarivia;

/**
 * One queued log line: its level, its message and an optional detail such as a stack trace.
 */
public class LogEntry {

    public int level = 0;
    public String message = null;
    public String detail = null;

    public LogEntry() {
    }
}

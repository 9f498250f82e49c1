// Stand-in for the component runtime's log: keeps the log text of its runtime (RuntimeHost), prints
// to the runtime's console and hands reported exceptions to the installed handler.
package org.jminim;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;

public class Log {
    public static String nl = System.lineSeparator();

    private static final String[] LEVELS = {"error", "warning", "info", "verbose", "debug", "trace"};

    private final RuntimeHost host;
    private volatile LogExceptionHandler handler;

    Log(RuntimeHost host) {
        this.host = host;
    }

    private void log(int level, String text) {
        String setting = host.getPlatformProperty("logLevel");
        int max = 2;
        for (int i = 2; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(setting)) {
                max = i;
            }
        }
        if (level <= max) {
            host.appendLog(LEVELS[level].toUpperCase() + ": " + text + "\n");
            if (level <= 1) {
                host.out.println(LEVELS[level].toUpperCase() + ": " + text);
            }
        }
    }

    private static String trace(Throwable e) {
        StringWriter s = new StringWriter();
        e.printStackTrace(new PrintWriter(s));
        return s.toString();
    }

    public void trace(String text) { log(5, text); }
    public void debug(String text) { log(4, text); }
    public void verbose(String text) { log(3, text); }
    public void info(String text) { log(2, text); }
    public void warning(String text) { log(1, text); }
    public void warningEx(String text, Throwable e) { log(1, text + "\n" + trace(e)); }
    public void error(String text) { log(0, text); }
    public void errorEx(String text, Throwable e) { log(0, text + "\n" + trace(e)); }
    public void reportError(String text) { log(0, text); }
    public void reportErrorEx(String text, Throwable e) { errorEx(text, e); }
    public void printStackTrace(Throwable e) { log(0, trace(e)); }

    public void reportException(Throwable e) {
        errorEx("Exception: " + e, e);
        LogExceptionHandler h = handler;
        if (h != null) {
            h.displayException(e);
        }
    }

    /** Prints to the console and records the text in the log. */
    public void println(String text) {
        host.appendLog(text + "\n");
        host.out.println(text);
    }

    /** Prints to the console only. */
    public void println(String text, Object unused) {
        host.out.println(text);
    }

    public void println(String[] lines, Object unused) {
        for (String line : lines) {
            host.out.println(line);
        }
    }

    public void print(String text, Object unused) {
        host.out.print(text);
        host.out.flush();
    }

    public BufferedReader getConsoleReader() {
        return host.in;
    }

    public void setExceptionHandler(LogExceptionHandler handler) {
        this.handler = handler;
    }

    public String writeHeapDump() {
        String path = new File(System.getProperty("java.io.tmpdir"), "heapdump-" + System.currentTimeMillis() + ".hprof").getPath();
        try {
            ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                "com.sun.management:type=HotSpotDiagnostic", com.sun.management.HotSpotDiagnosticMXBean.class)
                .dumpHeap(path, true);
        } catch (Exception e) {
            return "heap dump failed: " + e;
        }
        return path;
    }

    public void exit(int status) {
        host.stopRuntime();
    }
}

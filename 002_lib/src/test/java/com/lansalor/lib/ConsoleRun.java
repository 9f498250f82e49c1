package com.lansalor.lib;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.jminim.Launcher;

/** A console start as the launcher makes it, with its standard input and output in the test's hands. */
class ConsoleRun implements AutoCloseable {
    final Launcher launcher;
    final File dataDir;
    private final PipedOutputStream input = new PipedOutputStream();
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private int mark;

    ConsoleRun(File dataDir, boolean watch) throws Exception {
        this.dataDir = dataDir;
        launcher = Launcher.start("console", watch, dataDir, new PipedInputStream(input, 65536),
            new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Starts a local server console and answers the content directory prompt with dataDir. */
    static ConsoleRun server(File dataDir) throws Exception {
        ConsoleRun run = new ConsoleRun(dataDir, false);
        run.await("Enter content directory");
        run.send(dataDir.getPath());
        run.await("is running");
        return run;
    }

    void send(String line) throws IOException {
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
    }

    /** Ends the console's standard input, as the end of a script does. */
    void endInput() throws IOException {
        input.close();
    }

    /** How often the text stands in the output. */
    int count(String text) {
        return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Waits until text appears after the last awaited text, and returns the output between them. */
    String await(String text) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String all = output();
            int i = all.indexOf(text, mark);
            if (i >= 0) {
                String between = all.substring(mark, i + text.length());
                mark = i + text.length();
                return between;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("no '" + text + "' in output after mark:\n" + output().substring(mark));
        return null;
    }

    /** Sends a command and returns what it prints until the console waits at its prompt again. */
    String command(String line) throws IOException {
        settle();
        int before = output().length();
        send(line);
        String all = settle();
        long end = System.currentTimeMillis() + 15000;
        while (all.length() == before || !all.endsWith(">")) {
            if (System.currentTimeMillis() > end) {
                fail("no prompt after '" + line + "':\n" + all.substring(before));
            }
            all = settle();
        }
        mark = all.length();
        return all.substring(before);
    }

    /** Waits until the output has not changed for a while, and returns it. */
    String settle() {
        String last = output();
        for (int quiet = 0; quiet < 10; ) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                break;
            }
            String now = output();
            quiet = now.equals(last) ? quiet + 1 : 0;
            last = now;
        }
        return last;
    }

    @Override
    public void close() throws Exception {
        if (!launcher.runtime.isShutdown()) {
            launcher.runtime.stopRuntime();
            launcher.awaitExit();
        }
        for (org.jminim.RuntimeHost server : launcher.servers) {
            server.stopRuntime();
        }
        input.close();
    }
}

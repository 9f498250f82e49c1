/*
 * Drives the local server console's own commands through ConsoleRun, with each test starting a
 * server on a fresh temporary directory. The tests check the printed state lines and replies, and
 * read saved properties through run.launcher.runtime where the effect does not show in the output.
 * Starting a second ConsoleRun on the same directory checks what was saved. Stop, restart and the
 * failure cases are followed with await, because their lines arrive after the command has
 * returned.
 */
package com.lansalor.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConsoleTest {
    @TempDir
    File dir;

    @Test
    void stateLinesFollowStopRestartAndRescan() throws Exception {
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            // server already awaited past this startup line, so output() is searched in full
            // rather than with await.
            assertTrue(run.output().contains("starting LansaLor"));
            run.send("stop");
            // await looks only after the previous match, so the transition line and the final
            // state line must appear in this order.
            run.await("stopping LansaLor");
            run.await("LansaLor is stopped");
            run.send("restart");
            run.await("starting LansaLor");
            run.await("LansaLor is running");
            // A rescan is a restart that sets restartScan to true; a plain restart afterwards sets
            // it back to false.
            run.send("rescan");
            run.await("restarting LansaLor");
            run.await("LansaLor is running");
            assertEquals("true", run.launcher.runtime.getProperty("lansalor", "restartScan"));
            run.send("restart");
            run.await("restarting LansaLor");
            run.await("LansaLor is running");
            assertEquals("false", run.launcher.runtime.getProperty("lansalor", "restartScan"));
        }
    }

    @Test
    void helpListsTheLocalCommands() throws Exception {
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            assertTrue(run.command("help").contains(" relaunch   relaunches the runtime and applies pending package changes"));
            // "?" gives the same list as help.
            assertTrue(run.command("?").contains(" exit       (or null line) exits the media server application"));
        }
    }

    @Test
    void propsShowsEveryListedPropertyWithMultiLineValuesInBraces() throws Exception {
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            String props = run.command("props");
            // Each line of a multi-line value is printed in its own pair of braces.
            assertTrue(props.contains("indexTags={Artist}{Album}{Genre}{Composer}"), props);
            assertTrue(props.contains("contentDir=" + dir.getPath()), props);
            assertTrue(props.contains(".logFile=lansalor.log"), props);
        }
    }

    @Test
    void propSetsAndSavesOrReportsWhatIsWrong() throws Exception {
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            // The braces are read back as lines, so the empty {} becomes an empty middle line:
            // "Artist\n\nGenre".
            run.command("prop indexTags={Artist}{}{Genre}");
            assertEquals("Artist\n\nGenre", run.launcher.runtime.getProperty("lansalor", "indexTags"));
            run.command("prop displayName=Test");
            assertTrue(run.command("props").contains("displayName=Test"));
            // A name without "=" and a value is a syntax error; so is a brace left open.
            assertTrue(run.command("prop displayName").contains("Syntax error: prop displayName"));
            assertTrue(run.command("prop indexTags={Artist}{").contains("Syntax error"));
            assertTrue(run.command("prop nosuch=1").contains("Incorrect property name: nosuch"));
            // The directory must exist; the same check is used further down when a directory is
            // made just so that it is accepted.
            assertTrue(run.command("prop contentDir=/no/such/dir").contains("Content directory not found: /no/such/dir"));
        }
        try (ConsoleRun run = new ConsoleRun(dir, false)) {
            // The saved display name replaces "LansaLor" in the running line of the next start.
            run.await("Test is running");
            assertTrue(run.command("props").contains("displayName=Test"));
        }
    }

    @Test
    void aboutShowsVersionsHostAndPortAndState() throws Exception {
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            String about = run.command("about");
            assertTrue(about.contains("LansaLor 0.8.2\nRuntime version 0.6.110"), about);
            assertTrue(about.contains("Running on host and port 127.0.0.1:"), about);
            assertTrue(about.contains("LansaLor is running"), about);
        }
    }

    @Test
    void sleepUnknownCommandAndExit() throws Exception {
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            // A time that is not a number is reported as -1.
            assertTrue(run.command("sleep soon").contains("Incorrect sleep time: -1"));
            long start = System.currentTimeMillis();
            // command waits for the prompt, which comes back only after the sleep, so at least
            // 1000 ms pass.
            run.command("sleep 1");
            assertTrue(System.currentTimeMillis() - start >= 1000);
            assertTrue(run.command("dance").contains("Unknown command: dance"));
            // An empty line exits; close() then skips stopRuntime, because the runtime is already
            // shut down.
            run.send("");
            run.launcher.awaitExit();
            assertTrue(run.launcher.runtime.isShutdown());
        }
    }

    @Test
    void modulesListsInstalledModulesWithStatus() throws Exception {
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            String modules = run.command("modules");
            // The runtime's own jar is marked Original, the same mark that packages get.
            assertTrue(modules.contains("The following modules are installed:\n runtime-0.6.110.jar  Active Original\n lansalor-0.8.2.jar  Active"), modules);
        }
    }

    @Test
    void failureAndErrorStopTheServerWithTheirInstruction() throws Exception {
        // Port 0 binds a free loopback port, and the socket holds it for the whole test, so the
        // server cannot bind that port.
        try (ConsoleRun run = ConsoleRun.server(dir); ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            run.command("prop http.port=" + busy.getLocalPort());
            run.send("restart");
            run.await("LansaLor: HTTP port " + busy.getLocalPort() + " is not available");
            // A port that cannot be bound counts as a failure, and the server stops and waits for
            // relaunch or exit.
            run.await("LansaLor failure: now stopped, use 'relaunch' or 'exit'");
            File content = new File(dir, "content");
            // The directory is created only so that prop accepts it, then deleted so that the
            // restart finds it missing.
            content.mkdir();
            run.command("prop http.port=");
            run.command("prop contentDir=" + content);
            content.delete();
            run.send("restart");
            // A missing content directory counts as an error rather than a failure; about then
            // gives the reason.
            run.await("LansaLor error: now stopped, use 'relaunch' or 'exit'");
            assertTrue(run.command("about").contains("LansaLor: content directory " + content + " is not available"));
        }
    }

    @Test
    void contentDirectoryIsAskedUntilADirectoryIsGiven() throws Exception {
        // The plain constructor leaves the content directory prompt for the test to answer.
        try (ConsoleRun run = new ConsoleRun(dir, false)) {
            run.await("Enter content directory, or null to continue:");
            // A path that is not a directory is rejected, and the same prompt is shown again.
            run.send("/no/such/dir");
            run.await("/no/such/dir is not a directory");
            run.await("Enter content directory, or null to continue:");
            run.send(dir.getPath());
            run.await("LansaLor is running");
            assertEquals(dir.getPath(), run.launcher.runtime.getProperty("lansalor", "contentDir"));
        }
    }
}

package com.lansalor.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.jminim.RuntimeHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test in the class fails if it runs longer than 180 seconds.
 */
@Timeout(180)
class WatchModeTest {
    /**
     * JUnit gives each test a new temporary folder, so runtime data and package state aren't
     * carried from one test to another.
     */
    @TempDir
    File dir;

    /** Accepts the server licence of each server, as its update offer asks for it. */
    static void acceptLicences() throws Exception {
        // Two passes, one licence per server. Each pass waits for its dialog to close before the
        // next begins, since otherwise the dialog that is still showing would be found and clicked
        // a second time.
        for (int i = 0; i < 2; i++) {
            Window licence = TrayRun.awaitWindow(" License");
            TrayRun.click(licence, "Accept");
            TrayRun.await("licence closed", () -> !licence.isShowing());
        }
    }

    /** The tooltips of the icons in the tray, sorted. */
    static String tooltips() {
        // String.valueOf turns a missing tooltip into "null". Sorting makes the result independent
        // of icon order, for example "Server A is running | Server B is running".
        return Arrays.stream(SystemTray.getSystemTray().getTrayIcons()).map(icon -> String.valueOf(icon.getToolTip())).sorted().collect(Collectors.joining(" | "));
    }

    @Test
    void consoleSelectsClosesAndInstallsThroughTheLocalProxy() throws Exception {
        try (ConsoleRun run = new ConsoleRun(dir, true)) {
            run.settle();
            assertTrue(run.output().contains("Server A is running") && run.output().contains("Server B is running"));
            assertTrue(run.command("select Server A").contains("Selected media server 'Server A'"));
            assertTrue(run.command("about").contains("Selected media server is Server A"));
            assertTrue(run.command("select nobody").contains("Unknown media server 'nobody'"));
            assertTrue(run.command("select watch").contains("Selected local MinimWatch runtime"));
            assertTrue(run.command("about").contains("MinimWatch 0.8.2"));
            run.command("restart");
            run.command("rescan");
            // restart and rescan must not lead to the relaunch question that follows an exception.
            assertFalse(run.settle().contains("Relaunch MinimWatch"), run.output());
            run.command("select Server A");
            // The log level is raised to debug so that the proxy's request line checked below is
            // written to the log.
            run.launcher.runtime.saveProperty(null, "logLevel", "debug");
            assertTrue(run.command("install lansalor-tagger-1.0.0").contains("will be activated at the next relaunch"));
            RuntimeHost serverA = run.launcher.servers.get(0);
            assertTrue(serverA.getAllPackageStatus().contains("lansalor-tagger-1.0.0,Tagger,Installed"));
            // The package is fetched through the watch runtime's local proxy, which logs the
            // package site URL it forwards to.
            String fetched = "ProxyRequestHandler: " + System.getProperty("lansalor.urlPrefix") + "packages/lansalor-tagger-1.0.0.jmpkg";
            assertTrue(run.launcher.runtime.getLogData(0, 100000).contains(fetched));
            // Closing the selected server makes the console select the remaining one; closing that
            // one leaves no server, after which server commands such as props are refused.
            run.send("close");
            run.await("Media server unavailable: Server A");
            run.await("Selected media server: Server B");
            run.send("close");
            run.await("Media server unavailable: Server B");
            String help = run.command("help");
            assertTrue(help.contains(" about      shows version and status information for this application"), help);
            assertTrue(run.command("props").contains("Command not available while waiting for media server: props"));
            // A server started later shows up only after refresh, as the observer looks for
            // servers again.
            run.launcher.addServer("Server C", dir, System.out);
            run.send("refresh");
            run.await("Server C is running");
        }
    }

    @Test
    void consoleAsksToRelaunchAfterAnException() throws Exception {
        try (ConsoleRun run = new ConsoleRun(dir, true)) {
            run.settle();
            // The exception is reported from a separate thread because reporting it waits on the
            // console's relaunch question.
            new Thread(() -> run.launcher.runtime.log.reportException(new IllegalStateException("broken"))).start();
            run.await("Relaunch MinimWatch (y/n)?");
            run.send("y");
            TrayRun.await("relaunch", () -> run.launcher.runtime.getLogData(0, 100000).contains("runtime relaunched"));
            // After input has ended, a second report must return within 5 seconds instead of
            // waiting for an answer that can't come.
            run.endInput();
            Thread.sleep(500);
            Thread reporter = new Thread(() -> run.launcher.runtime.log.reportException(new IllegalStateException("broken")));
            reporter.start();
            reporter.join(5000);
            assertFalse(reporter.isAlive());
        }
    }

    @Test
    void trayShowsAnIconPerServerWithWatchOptionsAndDropsClosedOnes() throws Exception {
        try (TrayRun run = new TrayRun(dir, true)) {
            TrayRun.await("the two servers' icons", () -> tooltips().equals("Server A is running | Server B is running"));
            // The licence dialogs are dealt with before the About window is checked.
            TrayRun.menu(TrayRun.icon("Server A"), "About (watch)");
            acceptLicences();
            assertTrue(TrayRun.text(TrayRun.awaitWindow("About MinimWatch")).contains("MinimWatch 0.8.2"));
            TrayRun.menu(TrayRun.icon("Server A"), "Close");
            TrayRun.await("icon removed", () -> TrayRun.icon("Server A") == null);
            // The one-second wait lets any late change in the tray show up before it is checked
            // that only Server B's icon is left.
            Thread.sleep(1000);
            assertEquals("Server B is running", tooltips());
            run.launcher.addServer("Server C", dir, System.out);
            // Refresh is chosen from Server B's menu, since Server A's icon is gone by now.
            TrayRun.menu(TrayRun.icon("Server B"), "Refresh");
            run.awaitTooltip("Server C is running");
        }
    }

    @Test
    void trayOffersRelaunchAfterAFatalError() throws Exception {
        try (TrayRun run = new TrayRun(dir, true)) {
            run.awaitTooltip("Server A is running");
            run.awaitTooltip("Server B is running");
            acceptLicences();
            // Reported from its own thread, as the error dialog shown for it is modal.
            new Thread(() -> run.launcher.runtime.log.reportException(new IllegalStateException("broken"))).start();
            Window error = TrayRun.awaitWindow("MinimWatch Error");
            assertTrue(TrayRun.text(error).contains("java.lang.IllegalStateException: broken"));
            // Confirming the error dialog is what leads to the relaunch awaited below.
            TrayRun.click(error, "OK");
            TrayRun.await("relaunch", () -> run.launcher.runtime.getLogData(0, 100000).contains("runtime relaunched"));
        }
    }
}

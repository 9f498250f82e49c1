/*
 * Drives the tray icon of a running server through TrayRun: it picks menu items, answers the
 * dialogs it finds by title, and polls the tooltip and the icon colour until they show the
 * expected state. The results are checked against the runtime's saved properties, its log and its
 * package status lines.
 */
package com.lansalor.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.TrayIcon;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrayControlTest {
    /**
     * ARGB colours with full alpha, as the tests read them from the icon: green 0xFF00AA00 (red 0,
     * green 170, blue 0) while running, blue while stopped, red after an error.
     */
    static final int GREEN = 0xFF00AA00, BLUE = 0xFF0000C8, RED = 0xFFDC0000;

    @TempDir
    File dir;

    @Test
    void contentDirectoryChooserSavesTheChosenFolder() throws Exception {
        try (TrayRun run = TrayRun.server(dir)) {
            // The folder chosen while TrayRun.server started the server is saved as the content
            // directory.
            assertEquals(dir.getPath(), run.launcher.runtime.getProperty("lansalor", "contentDir"));
        }
    }

    @Test
    void iconAndTooltipFollowStopAndRestart() throws Exception {
        try (TrayRun run = TrayRun.server(dir)) {
            // The icon is fetched once, and its colour is polled with await because it changes
            // only after the server's state has changed.
            TrayIcon icon = TrayRun.icon(null);
            TrayRun.await("green", () -> TrayRun.colour(icon) == GREEN);
            TrayRun.menu(icon, "Stop");
            run.awaitTooltip("LansaLor is stopped");
            TrayRun.await("blue", () -> TrayRun.colour(icon) == BLUE);
            TrayRun.menu(icon, "Restart");
            run.awaitTooltip("LansaLor is running");
            TrayRun.await("green", () -> TrayRun.colour(icon) == GREEN);
        }
    }

    @Test
    void rescanRestartsWithAScanAndExitStopsTheRuntime() throws Exception {
        try (TrayRun run = TrayRun.server(dir)) {
            String site = System.getProperty("lansalor.urlPrefix");
            // Installing through the runtime leaves a pending change, so Rescan asks to confirm a
            // relaunch first.
            run.launcher.runtime.installPackage("lansalor-tagger-1.0.0", site + "packages/", site + "modules/");
            TrayRun.menu(TrayRun.icon(null), "Rescan");
            TrayRun.click(TrayRun.awaitWindow("Confirm LansaLor Relaunch"), "OK");
            TrayRun.await("rescan after the relaunch", () -> {
                String log = run.launcher.runtime.getLogData(0, 100000);
                // If the rescan line is missing, indexOf gives -1, which is never above the
                // relaunch position, so the check fails until the rescan comes after the relaunch.
                return log.contains("runtime relaunched") && log.indexOf("LansaLor: rescanned") > log.indexOf("runtime relaunched");
            });
            run.awaitTooltip("LansaLor is running");
            // With no change pending, Rescan goes ahead without a confirmation window and leaves
            // restartScan true.
            TrayRun.menu(TrayRun.icon(null), "Rescan");
            TrayRun.await("rescan", () -> run.launcher.runtime.getLogData(0, 100000).contains("LansaLor: rescanned"));
            run.awaitTooltip("LansaLor is running");
            assertEquals("true", run.launcher.runtime.getProperty("lansalor", "restartScan"));
            TrayRun.menu(TrayRun.icon(null), "Exit");
            run.launcher.awaitExit();
            assertTrue(run.launcher.runtime.isShutdown());
        }
    }

    @Test
    void aboutShowsVersionsAndHostAndOffersRelaunchWhenChangesArePending() throws Exception {
        try (TrayRun run = TrayRun.server(dir)) {
            TrayRun.menu(TrayRun.icon(null), "About");
            String about = TrayRun.text(TrayRun.awaitWindow("About LansaLor"));
            assertTrue(about.contains("LansaLor 0.8.2"), about);
            assertTrue(about.contains("Running on host and port 127.0.0.1:"), about);
            // About offers Relaunch only when a change is pending, so it is absent here.
            assertFalse(about.contains("Relaunch"), about);
            TrayRun.click(TrayRun.window("About LansaLor"), "Close");
            TrayRun.awaitClosed("About LansaLor");
            String site = System.getProperty("lansalor.urlPrefix");
            run.launcher.runtime.installPackage("lansalor-tagger-1.0.0", site + "packages/", site + "modules/");
            TrayRun.menu(TrayRun.icon(null), "About");
            // After the direct install, About shows a Relaunch button, which applies the pending
            // package.
            TrayRun.click(TrayRun.awaitWindow("About LansaLor"), "Relaunch");
            TrayRun.await("relaunch", () -> run.launcher.runtime.getAllPackageStatus().contains("lansalor-tagger-1.0.0,Tagger,Active"));
            run.awaitTooltip("LansaLor is running");
        }
    }

    @Test
    void serverErrorTurnsTheIconRed() throws Exception {
        File content = new File(dir, "content");
        try (TrayRun run = TrayRun.server(dir)) {
            // The directory exists only long enough to be saved, so the restart finds it missing
            // and reports it in the tooltip.
            content.mkdir();
            run.launcher.runtime.saveProperty("lansalor", "contentDir", content.getPath());
            content.delete();
            TrayIcon icon = TrayRun.icon(null);
            TrayRun.menu(icon, "Restart");
            run.awaitTooltip("LansaLor: content directory " + content + " is not available");
            TrayRun.await("red", () -> TrayRun.colour(icon) == RED);
            // With the content directory emptied, Restart asks for a folder; choosing the deleted
            // one leaves the icon red with a "not found" tooltip.
            run.launcher.runtime.saveProperty("lansalor", "contentDir", "");
            TrayRun.menu(icon, "Restart");
            TrayRun.chooseFile(TrayRun.awaitWindow("LansaLor: Select Content Directory"), content);
            run.awaitTooltip("Content directory not found: " + content);
            TrayRun.await("red", () -> TrayRun.colour(icon) == RED);
        }
    }
}

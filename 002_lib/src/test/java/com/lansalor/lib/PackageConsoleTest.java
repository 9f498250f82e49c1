/*
 * Drives a local server console's package commands through ConsoleRun, and checks the listings,
 * questions and results that the console prints. Each test starts a server on its own temporary
 * directory. Install, remove and undo only mark a change as pending, and a relaunch makes it take
 * effect, so several tests check the state on both sides of "relaunch" and wait for "LansaLor is
 * running" before going on. A y/n question is read with send and await rather than command,
 * because the question ends with "?" and command waits for output that ends with ">". Some tests
 * then start a second ConsoleRun on the same directory to see what the first run saved.
 */
package com.lansalor.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.jminim.RuntimeHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageConsoleTest {
    /**
     * JUnit gives each test a new directory, so every test starts with no saved state, while a
     * second run inside the same test sees what the first one stored there.
     */
    @TempDir
    File dir;

    @Test
    void updatesListsTheServerUpdateUntilItIsInstalled() throws Exception {
        // server answers the content directory prompt with dir and returns only after "is
        // running", so the first command meets a running server.
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            assertTrue(run.command("updates").contains("The following updates are available for installation:\n lansalor-0.8.3"));
            // Sent raw because replacing the running package stops at a y/n question, not at the
            // prompt.
            run.send("install lansalor-0.8.3");
            run.await("will remove package 'lansalor-0.8.2'. Do you want to do this (y/n)?");
            // Answering y is followed by the prompt again, so command can read the result.
            assertTrue(run.command("y").contains("Package lansalor-0.8.3 will be activated at the next relaunch"));
            // The running version is still 0.8.2, because the install only takes effect at the
            // relaunch.
            assertTrue(run.command("about").contains("LansaLor 0.8.2\n"));
            run.send("relaunch");
            run.await("LansaLor is running");
            assertTrue(run.command("updates").contains("All packages are up to date"));
            assertTrue(run.command("about").contains("LansaLor 0.8.3"));
        }
    }

    @Test
    void addOnGoesFromAvailableToPendingToActive() throws Exception {
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            String packages = run.command("packages");
            // The listing is passed as the assertion message, so a failure prints what the console
            // actually showed.
            assertTrue(packages.contains("The following packages are installed:\n runtime-0.6.110  Active Original\n lansalor-0.8.2  Active"), packages);
            assertTrue(packages.contains("The following packages are available for installation:"), packages);
            // The trailing newline matches the bare "available" entry, as opposed to the same name
            // followed by a status such as "  Installed".
            assertTrue(packages.contains(" lansalor-tagger-1.0.0\n"), packages);
            assertTrue(run.command("install lansalor-tagger-1.0.0").contains("will be activated at the next relaunch"));
            packages = run.command("packages");
            assertTrue(packages.contains(" lansalor-tagger-1.0.0  Installed"), packages);
            // Once the package is installed, it leaves the available list and shows up only with
            // its Installed status.
            assertFalse(packages.contains(" lansalor-tagger-1.0.0\n"), packages);
            assertTrue(run.command("modules").contains(" lansalor-tagger-1.0.0.jar  Installed"));
            run.send("relaunch");
            run.await("LansaLor is running");
            assertTrue(run.command("packages").contains(" lansalor-tagger-1.0.0  Active"));
        }
    }

    @Test
    void conflictingInstallAndItsUndoAskFirst() throws Exception {
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            run.send("install lansalor-webview-1.2.0");
            run.await("Installing package 'lansalor-webview-1.2.0' will remove package 'lansalor-classicview-1.0.0'. Do you want to do this (y/n)?");
            // Answering n prints no activation line, and the package that would have been replaced
            // stays Active.
            assertFalse(run.command("n").contains("will be activated"));
            assertTrue(run.command("packages").contains(" lansalor-classicview-1.0.0  Active"));
            run.send("install lansalor-webview-1.2.0");
            run.await("(y/n)?");
            run.command("y");
            String packages = run.command("packages");
            // A conflicting install marks both changes at once: the old package Removed and the
            // new one Installed, listed one after the other.
            assertTrue(packages.contains(" lansalor-classicview-1.0.0  Removed\n lansalor-webview-1.2.0  Installed"), packages);
            run.send("undo lansalor-classicview-1.0.0");
            // Undoing the removal would leave the webview install pending on its own, so the
            // console offers to undo both together and asks first.
            run.await("Undoing the change to package 'lansalor-classicview-1.0.0' will also undo the change to package 'lansalor-webview-1.2.0'. Do you want to do this (y/n)?");
            assertTrue(run.command("y").contains("Changes to packages 'lansalor-classicview-1.0.0' and 'lansalor-webview-1.2.0' have been undone"));
            packages = run.command("packages");
            assertTrue(packages.contains(" lansalor-classicview-1.0.0  Active"), packages);
            assertFalse(packages.contains("webview-1.2.0  Installed"), packages);
        }
    }

    @Test
    void conflictQuestionsEndWithTheInput() throws Exception {
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            run.send("install lansalor-webview-1.2.0");
            // Closing input while a question waits must end the question, not make it ask again.
            run.endInput();
            // Nothing is printed that could be awaited, so a fixed pause gives the console time to
            // read the end of the input.
            Thread.sleep(1000);
            // count splits with limit -1, so a match at the very end of the output is still
            // counted; exactly 1 means the question was never repeated.
            assertEquals(1, run.count("(y/n)?"));
            // Status lines read "name,title,status"; classicview is still Active, so the
            // unanswered install changed nothing.
            assertTrue(run.launcher.runtime.getAllPackageStatus().contains("lansalor-classicview-1.0.0,Classic view,Active"));
        }
        // The content directory was saved by the first run, so this start goes straight to "is
        // running" without a prompt.
        try (ConsoleRun run = new ConsoleRun(dir, false)) {
            run.await("LansaLor is running");
            run.send("install lansalor-webview-1.2.0");
            run.await("(y/n)?");
            run.command("y");
            run.send("undo lansalor-classicview-1.0.0");
            run.endInput();
            Thread.sleep(1000);
            assertEquals(1, run.count("Undoing the change"));
        }
    }

    @Test
    void packageCommandsAndOffersWorkOnARuntimeWithATwoDigitMinorVersion() throws Exception {
        // VERSION is static and shared by all tests, so it is saved here and restored in finally,
        // even when an assertion fails.
        String version = RuntimeHost.VERSION;
        // Compared as text, "0.10.2" sorts before "0.6.110", but compared number by number its
        // minor version 10 is higher than 6.
        RuntimeHost.VERSION = "0.10.2";
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            // settle waits for the output to go quiet, which catches the offer printed without any
            // command after startup.
            assertTrue(run.settle().contains("The following online update is available for LansaLor 0.8.2"));
            assertTrue(run.command("updates").contains("The following updates are available for installation:\n lansalor-0.8.3"));
        } finally {
            RuntimeHost.VERSION = version;
        }
    }

    @Test
    void removeAndUndoMarkAndRevertTheChange() throws Exception {
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            assertTrue(run.command("remove lansalor-classicview-1.0.0").contains("Package lansalor-classicview-1.0.0 will be removed at the next relaunch"));
            assertTrue(run.command("packages").contains(" lansalor-classicview-1.0.0  Removed"));
            assertTrue(run.command("undo lansalor-classicview-1.0.0").contains("The pending change to package lansalor-classicview-1.0.0 has been undone"));
            // A second undo finds nothing pending and reports that, rather than failing.
            assertTrue(run.command("undo lansalor-classicview-1.0.0").contains("has no pending change"));
            run.command("remove lansalor-classicview-1.0.0");
            run.send("relaunch");
            run.await("LansaLor is running");
            // After the relaunch the removed package is gone from every section of the listing.
            assertFalse(run.command("packages").contains("classicview"));
        }
    }

    @Test
    void offerIsShownOnceThenRemindedAfterItsPeriod() throws Exception {
        String offer = "The following online update is available for LansaLor 0.8.2:\n LansaLor 0.8.3";
        try (ConsoleRun run = ConsoleRun.server(dir)) {
            assertTrue(run.settle().contains(offer));
            assertTrue(run.settle().contains("To install this update, enter the following commands:\n install lansalor-0.8.3\n relaunch"));
            // The record stored under "checkedUpdates" starts with the key "lansalor.update", then
            // a newline, then "package;time", which is the same shape as the value saved below.
            assertTrue(run.launcher.runtime.getProperty("console", "checkedUpdates").startsWith("lansalor.update\nlansalor-0.8.3;"));
            // The output length is kept so that only the text printed after this relaunch is
            // searched for the offer.
            int relaunch = run.output().length();
            run.send("relaunch");
            run.await("LansaLor is running");
            assertFalse(run.settle().substring(relaunch).contains(offer));
            // 2 days × 24 × 3600 × 1000 = 172,800,000 ms back from now.
            long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
            // Backdating the stored time makes the reminder period seem to have passed, so the
            // next start gives the short reminder instead of the full offer.
            run.launcher.runtime.saveProperty("console", "checkedUpdates\nlansalor.update", "lansalor-0.8.3;" + twoDaysAgo);
            run.send("relaunch");
            run.await("LansaLor is running");
            run.await("LansaLor updates are available. Use the 'updates' command for more information.");
        }
        // A new start shows the full offer again only if the saved record allows it; here it must
        // not show.
        try (ConsoleRun run = new ConsoleRun(dir, false)) {
            run.await("LansaLor is running");
            assertFalse(run.settle().contains("The following online update"));
        }
    }
}

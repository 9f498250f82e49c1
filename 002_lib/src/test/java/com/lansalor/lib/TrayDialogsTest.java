/*
 * Drives the tray's dialogs (server properties, packages and modules tabs, log window, updates,
 * the update offer and the licence). Each test finds Swing components in windows that TrayRun
 * locates by title, changes them on the UI thread, and waits until the runtime's saved properties,
 * package status or log follow. The helpers here open a properties tab, select a list entry by its
 * text, and wait for text in a window; select and awaitText poll, because lists and messages fill
 * in after the window appears. @Timeout(180) bounds each test, which leaves room for the
 * 100-second wait for the update reminder.
 */
package com.lansalor.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jminim.RuntimeHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(180)
class TrayDialogsTest {
    @TempDir
    File dir;

    /**
     * Opens the properties window from the tray menu and switches to the tab with the given title,
     * returning the window.
     */
    static Window openTab(TrayIcon icon, String tab) throws Exception {
        TrayRun.menu(icon, "Properties");
        Window w = TrayRun.awaitWindow("LansaLor Server Properties");
        JTabbedPane tabs = TrayRun.find(w, JTabbedPane.class, null);
        // Swing components belong to the event dispatch thread, so the tab change goes through
        // TrayRun.onUI.
        TrayRun.onUI(() -> tabs.setSelectedIndex(tabs.indexOfTab(tab)));
        return w;
    }

    /**
     * Waits until some JList in the window holds an entry whose text contains entry, then selects
     * it; await hands back the list the lambda found.
     */
    static void select(Window w, String entry) throws Exception {
        JList<?> list = TrayRun.await(entry, () -> {
            List<JList> lists = new ArrayList<>();
            collect(w, lists);
            for (JList l : lists) {
                for (int i = 0; i < l.getModel().getSize(); i++) {
                    if (String.valueOf(l.getModel().getElementAt(i)).contains(entry)) {
                        return l;
                    }
                }
            }
            // A null result makes await keep polling until a list holding the entry appears.
            return null;
        });
        TrayRun.onUI(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (String.valueOf(list.getModel().getElementAt(i)).contains(entry)) {
                    // setSelectedIndex replaces the selection, so if several entries contain the
                    // text, the last one found stays selected.
                    list.setSelectedIndex(i);
                }
            }
        });
    }

    /**
     * Walks the component tree depth first and gathers every JList; the children of a JList are
     * not searched.
     */
    static void collect(java.awt.Container c, List<JList> lists) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JList) {
                lists.add((JList) child);
            } else if (child instanceof java.awt.Container) {
                collect((java.awt.Container) child, lists);
            }
        }
    }

    /**
     * Polls the window's text until it contains text.
     */
    static void awaitText(Window w, String text) {
        TrayRun.await(text, () -> TrayRun.text(w).contains(text));
    }

    @Test
    void propertiesDialogSavesReportsErrorsAndConfirmsUnsavedChanges() throws Exception {
        try (TrayRun run = TrayRun.server(dir)) {
            RuntimeHost rt = run.launcher.runtime;
            File music = new File(dir, "music");
            // The folder must exist to be accepted as a second content directory.
            music.mkdir();
            TrayRun.menu(TrayRun.icon(null), "Properties");
            Window w = TrayRun.awaitWindow("LansaLor Server Properties");
            // The field is found by its current value; later windows find it as "Kitchen" and then
            // "Study".
            TrayRun.setText(TrayRun.field(w, "LansaLor"), "Kitchen");
            TrayRun.click(w, "Apply");
            // Apply saves without closing the window.
            TrayRun.await("saved", () -> "Kitchen".equals(rt.getProperty("lansalor", "displayName")));
            // Taking a snapshot of the fields before "+" lets the new row be picked out as the one
            // field that was not there before.
            List<JTextField> before = TrayRun.fields(w);
            TrayRun.click(w, "+");
            JTextField row = TrayRun.await("new row", () -> TrayRun.fields(w).stream().filter(f -> !before.contains(f)).findFirst().orElse(null));
            TrayRun.setText(row, "/no/such/dir");
            TrayRun.click(w, "Apply");
            // On Apply, a wrong directory is reported with its value and its row is shown in red,
            // and nothing is saved until it is corrected.
            awaitText(w, "Content directory not found: /no/such/dir; correct highlighted value and retry");
            assertEquals(Color.RED, row.getForeground());
            TrayRun.setText(row, music.getPath());
            TrayRun.click(w, "OK");
            TrayRun.awaitClosed("LansaLor Server Properties");
            // Several content directories are saved as one value, joined by newlines in row order.
            assertEquals(dir + "\n" + music, rt.getProperty("lansalor", "contentDir"));

            TrayRun.menu(TrayRun.icon(null), "Properties");
            Window w2 = TrayRun.awaitWindow("LansaLor Server Properties");
            TrayRun.setText(TrayRun.field(w2, "Kitchen"), "Study");
            // The close request is queued with invokeLater, so the test thread can go on to find
            // the dialog it opens.
            javax.swing.SwingUtilities.invokeLater(() -> w2.dispatchEvent(new WindowEvent(w2, WindowEvent.WINDOW_CLOSING)));
            // Yes saves the unsaved change while the window closes.
            TrayRun.click(TrayRun.awaitWindow("Unsaved Property Changes"), "Yes");
            TrayRun.awaitClosed("LansaLor Server Properties");
            assertEquals("Study", rt.getProperty("lansalor", "displayName"));

            TrayRun.menu(TrayRun.icon(null), "Properties");
            Window w3 = TrayRun.awaitWindow("LansaLor Server Properties");
            TrayRun.setText(TrayRun.field(w3, "Study"), "Hall");
            TrayRun.click(w3, "Cancel");
            TrayRun.awaitClosed("LansaLor Server Properties");
            // Cancel discards the edit, so the value saved before stays.
            assertEquals("Study", rt.getProperty("lansalor", "displayName"));
        }
    }

    @Test
    void packagesTabInstallsWithLicenceRemovesUndoesAndRelaunches() throws Exception {
        try (TrayRun run = TrayRun.server(dir)) {
            RuntimeHost rt = run.launcher.runtime;
            Window w = openTab(TrayRun.icon(null), "Packages");
            select(w, "lansalor-tagger-1.0.0");
            TrayRun.click(w, "Install");
            TrayRun.click(TrayRun.awaitWindow("Confirm Package Installation"), "OK");
            // Installing tagger asks for confirmation and then for the licence to be accepted, in
            // that order.
            TrayRun.click(TrayRun.awaitWindow("Approve lansalor-tagger-1.0.0 License"), "Accept");
            awaitText(w, "Package 'lansalor-tagger-1.0.0' has been installed.");
            // An install through the tab is pending, just as it is from the console.
            assertTrue(rt.getAllPackageStatus().contains("lansalor-tagger-1.0.0,Tagger,Installed"));

            select(w, "lansalor-webview-1.2.0");
            TrayRun.click(w, "Install");
            TrayRun.click(TrayRun.awaitWindow("Confirm Package Installation"), "OK");
            // Installing webview replaces classicview, so a second confirmation is asked for the
            // removal.
            TrayRun.click(TrayRun.awaitWindow("Confirm removal of existing package"), "OK");
            awaitText(w, "Package 'lansalor-webview-1.2.0' has been installed.");
            assertTrue(rt.getAllPackageStatus().contains("lansalor-classicview-1.0.0,Classic view,Removed"));

            select(w, "lansalor-classicview-1.0.0");
            TrayRun.click(w, "Undo");
            // Undoing the classicview removal also undoes the webview install, and the dialog asks
            // before doing both.
            TrayRun.click(TrayRun.awaitWindow("Confirm undo of additional package"), "OK");
            // After both undos, webview is absent from the status altogether.
            TrayRun.await("undone", () -> !rt.getAllPackageStatus().contains("webview"));
            assertTrue(rt.getAllPackageStatus().contains("lansalor-classicview-1.0.0,Classic view,Active"));

            select(w, "lansalor-classicview-1.0.0");
            TrayRun.click(w, "Remove");
            // Remove asks nothing and only marks the package Removed.
            TrayRun.await("removed", () -> rt.getAllPackageStatus().contains("classicview-1.0.0,Classic view,Removed"));
            TrayRun.click(w, "Relaunch");
            // Relaunch applies every pending change at once: tagger becomes Active and classicview
            // is gone.
            TrayRun.await("relaunched", () -> rt.getAllPackageStatus().contains("lansalor-tagger-1.0.0,Tagger,Active"));
            assertFalse(rt.getAllPackageStatus().contains("classicview"));
        }
    }

    @Test
    void modulesTabMarksOriginalAndPendingModules() throws Exception {
        try (TrayRun run = TrayRun.server(dir)) {
            String site = System.getProperty("lansalor.urlPrefix");
            run.launcher.runtime.installPackage("lansalor-tagger-1.0.0", site + "packages/", site + "modules/");
            Window w = openTab(TrayRun.icon(null), "Modules");
            // The runtime's original jar is shown with "*" and a pending install with "+".
            awaitText(w, "* runtime-0.6.110.jar");
            awaitText(w, "+ lansalor-tagger-1.0.0.jar");
        }
    }

    @Test
    void logWindowFollowsTheLogSetsItsLevelClearsAndSaves() throws Exception {
        try (TrayRun run = TrayRun.server(dir)) {
            RuntimeHost rt = run.launcher.runtime;
            TrayRun.menu(TrayRun.icon(null), "Show log");
            Window w = TrayRun.awaitWindow("Log");
            // The text area is polled for, since the window may fill its content after it opens.
            JTextArea area = TrayRun.await("log area", () -> TrayRun.find(w, JTextArea.class, null));
            TrayRun.await("log text", () -> area.getText().contains("LansaLor is running"));
            rt.log.info("a line written while the window is open");
            // Lines written while the window is open appear in it without reopening it.
            TrayRun.await("live", () -> area.getText().contains("a line written while the window is open"));
            JComboBox<?> level = TrayRun.find(w, JComboBox.class, null);
            TrayRun.onUI(() -> level.setSelectedItem("Debug"));
            // Choosing "Debug" saves "debug" as logLevel under the null group.
            TrayRun.await("level saved", () -> "debug".equals(rt.getProperty(null, "logLevel")));
            TrayRun.click(w, "Clear");
            // Clear empties the area and moves the log start above zero.
            TrayRun.await("cleared", () -> area.getText().isEmpty() && rt.getLogStart() > 0);
            rt.log.info("after clearing");
            TrayRun.await("after clear", () -> area.getText().contains("after clearing"));
            File saved = new File(dir, "saved.log");
            TrayRun.click(w, "Save as...");
            Window chooser = TrayRun.awaitWindow("Save");
            TrayRun.chooseFile(chooser, saved);
            TrayRun.await("file", () -> saved.exists() && saved.length() > 0);
            String text = Files.readString(saved.toPath());
            assertTrue(text.contains("after clearing"), text);
            // The saved file holds only what came after the clear.
            assertFalse(text.contains("a line written while the window is open"), text);
        }
    }

    @Test
    void updatesDialogFromAboutInstallsTheUpdate() throws Exception {
        try (TrayRun run = TrayRun.server(dir)) {
            TrayRun.menu(TrayRun.icon(null), "About");
            TrayRun.click(TrayRun.awaitWindow("About LansaLor"), "Show updates");
            Window w = TrayRun.awaitWindow("LansaLor Updates");
            awaitText(w, "lansalor-0.8.3");
            select(w, "lansalor-0.8.3");
            TrayRun.click(w, "Install");
            TrayRun.click(TrayRun.awaitWindow("Confirm Package Installation"), "OK");
            // The removal question is left unanswered, and the updates window is closed under it.
            TrayRun.awaitWindow("Confirm removal of existing package");
            TrayRun.click(w, "Close");
            // Closing the updates window also closes the pending removal question.
            TrayRun.awaitClosed("Confirm removal of existing package");
            Thread.sleep(1000);
            // After a one-second pause, the log must hold no NullPointerException from that
            // closing.
            assertFalse(run.launcher.runtime.getLogData(0, 100000).contains("NullPointerException"));
            // The About window is still open, so the updates can be opened from it again.
            TrayRun.click(TrayRun.awaitWindow("About LansaLor"), "Show updates");
            w = TrayRun.awaitWindow("LansaLor Updates");
            awaitText(w, "lansalor-0.8.3");
            select(w, "lansalor-0.8.3");
            TrayRun.click(w, "Install");
            TrayRun.click(TrayRun.awaitWindow("Confirm Package Installation"), "OK");
            Window replace = TrayRun.awaitWindow("Confirm removal of existing package");
            assertTrue(TrayRun.text(replace).contains("Installing package 'lansalor-0.8.3' will remove package 'lansalor-0.8.2'."));
            // Replacing the running LansaLor package is followed by a request to relaunch, which
            // the test accepts.
            TrayRun.click(replace, "OK");
            TrayRun.click(TrayRun.awaitWindow("Confirm LansaLor Relaunch"), "OK");
            TrayRun.await("relaunched", () -> run.launcher.runtime.getAllPackageStatus().contains("lansalor-0.8.3,LansaLor,Active"));
        }
    }

    @Test
    void offerDialogRemindsLaterAndTheReminderOpensTheUpdates() throws Exception {
        // The plain constructor leaves the content directory chooser and the licence for the test
        // to answer.
        try (TrayRun run = new TrayRun(dir, false)) {
            TrayRun.chooseFile(TrayRun.awaitWindow("LansaLor: Select Content Directory"), dir);
            TrayRun.click(TrayRun.awaitWindow("LansaLor License"), "Accept");
            Window offer = TrayRun.awaitWindow("LansaLor Update Available");
            assertTrue(TrayRun.text(offer).contains("0.8.3"), TrayRun.text(offer));
            TrayRun.click(offer, "Remind me later");
            // "Remind me later" saves the same kind of record that the console uses, but under the
            // "tray" group.
            TrayRun.await("viewed", () -> run.launcher.runtime.getProperty("tray", "checkedUpdates").startsWith("lansalor.update\nlansalor-0.8.3;"));
            long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
            // Backdating by two days (172,800,000 ms) makes the reminder period seem to have
            // passed.
            run.launcher.runtime.saveProperty("tray", "checkedUpdates\nlansalor.update", "lansalor-0.8.3;" + twoDaysAgo);
            // the reminder is checked 30 to 90 seconds after the offers
            TrayRun.await("reminder", () -> !run.launcher.runtime.getProperty("tray", "checkedUpdates").endsWith(";" + twoDaysAgo + "\n"), 100000);
            TrayIcon icon = TrayRun.icon(null);
            // Fires the icon's action listeners directly on the UI thread; after the reminder,
            // this opens the updates window.
            TrayRun.onUI(() -> {
                for (ActionListener l : icon.getActionListeners()) {
                    l.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, null));
                }
            });
            awaitText(TrayRun.awaitWindow("LansaLor Updates"), "lansalor-0.8.3");
        }
    }

    @Test
    void serverLicenceMustBeAcceptedBeforeAbout() throws Exception {
        try (TrayRun run = new TrayRun(dir, false)) {
            RuntimeHost rt = run.launcher.runtime;
            TrayRun.chooseFile(TrayRun.awaitWindow("LansaLor: Select Content Directory"), dir);
            // Declining at startup does not stop the server, which still reaches "is running".
            TrayRun.click(TrayRun.awaitWindow("LansaLor License"), "Decline");
            TrayRun.awaitClosed("LansaLor License");
            run.awaitTooltip("LansaLor is running");
            TrayRun.menu(TrayRun.icon(null), "About");
            // About asks for the licence again while it has not been accepted.
            Window licence = TrayRun.awaitWindow("LansaLor License");
            assertTrue(TrayRun.text(licence).contains("You may use this media server on your own devices."));
            TrayRun.click(licence, "Decline");
            TrayRun.awaitClosed("LansaLor License");
            // The check is for a window that must not appear, so a fixed pause comes before
            // looking.
            Thread.sleep(1500);
            assertEquals(null, TrayRun.window("About LansaLor"));
            // A declined licence is saved as "0"; accepting it saves "1" and opens About.
            assertEquals("0", rt.getProperty("lansalor", "license"));
            TrayRun.menu(TrayRun.icon(null), "About");
            TrayRun.click(TrayRun.awaitWindow("LansaLor License"), "Accept");
            TrayRun.awaitWindow("About LansaLor");
            assertEquals("1", rt.getProperty("lansalor", "license"));
        }
    }
}

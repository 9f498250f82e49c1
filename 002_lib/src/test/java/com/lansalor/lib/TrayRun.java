/*
 * Starts the launcher in tray mode with its console output captured in a byte buffer, then drives
 * the Swing and AWT windows, tray icons and menus it creates. The lookups (window, find, field,
 * icon, item) return null when nothing matches, and await polls such a lookup every 50 ms until it
 * gives a value that is neither null nor false, failing the test after 20 seconds by default.
 * Actions on components run on the event thread: setText, chooseFile and menu wait for the action
 * to finish, while click queues the action and returns at once. server answers the startup dialogs
 * in the order they appear. close disposes every window, stops the runtimes and waits until the
 * tray is empty again.
 */
package com.lansalor.lib;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jminim.Launcher;

/** A tray start as the launcher makes it, and the means to use its icons, menus and dialogs. */
class TrayRun implements AutoCloseable {
    final Launcher launcher;
    /**
     * Receives everything the launcher prints, since the PrintStream below writes into it and
     * flushes after each println.
     */
    final ByteArrayOutputStream output = new ByteArrayOutputStream();

    TrayRun(File dataDir, boolean watch) throws Exception {
        // The null input stream is at end of stream from the start, so nothing ever reaches the
        // launcher as console input.
        launcher = Launcher.start("tray", watch, dataDir, InputStream.nullInputStream(), new PrintStream(output, true));
    }

    /** Starts the server tray, picks dataDir as content directory and accepts the server licence. */
    static TrayRun server(File dataDir) throws Exception {
        // watch is false, so the launcher runs one local server rather than watching others.
        TrayRun run = new TrayRun(dataDir, false);
        // Each dialog is awaited before it is answered, because each appears only after the
        // previous one has been dealt with.
        chooseFile(awaitWindow("LansaLor: Select Content Directory"), dataDir);
        click(awaitWindow("LansaLor License"), "Accept");
        click(awaitWindow("Update"), "Remind me later");
        run.awaitTooltip("LansaLor is running");
        return run;
    }

    static <T> T await(String what, Supplier<T> found) {
        // Default timeout of 20000 ms, used by every lookup in this class except where a caller
        // passes its own.
        return await(what, found, 20000);
    }

    static <T> T await(String what, Supplier<T> found, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            T t = found.get();
            // A Boolean false counts as not found, so a condition such as awaitClosed's
            // window(title) == null can be polled like a lookup, returning true once it holds.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure below.
                break;
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("not found: " + what);
        return null;
    }

    static String title(Window w) {
        // Only dialogs and frames have titles, and other windows give "", which contains only an
        // empty search text.
        return w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : "";
    }

    /** A showing window whose title contains the text. */
    static Window window(String title) {
        for (Window w : Window.getWindows()) {
            // getWindows also lists windows that are hidden or disposed, so isShowing keeps only
            // the visible ones; getTitle can give null, so that is checked before contains.
            if (w.isShowing() && title(w) != null && title(w).contains(title)) {
                return w;
            }
        }
        return null;
    }

    static Window awaitWindow(String title) {
        return await("window " + title, () -> window(title));
    }

    static void awaitClosed(String title) {
        await("closed " + title, () -> window(title) == null);
    }

    /**
     * Searches depth first in component order, testing each child before descending into it, and
     * returns the first match; a null text matches any component of the type.
     */
    static <T extends java.awt.Component> T find(Container c, Class<T> type, String text) {
        for (java.awt.Component child : c.getComponents()) {
            // textOf gives null for components without text, so they never match a non-null text.
            if (type.isInstance(child) && (text == null || text.equals(textOf(child)))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static String textOf(java.awt.Component c) {
        if (c instanceof AbstractButton) {
            return ((AbstractButton) c).getText();
        }
        if (c instanceof JLabel) {
            return ((JLabel) c).getText();
        }
        if (c instanceof JTextComponent) {
            return ((JTextComponent) c).getText();
        }
        // A list gives each element's string followed by a newline, for example elements "a" and
        // "b" give "a\nb\n".
        if (c instanceof JList) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < ((JList<?>) c).getModel().getSize(); i++) {
                s.append(((JList<?>) c).getModel().getElementAt(i)).append('\n');
            }
            return s.toString();
        }
        return null;
    }

    /** All the text that a window shows, one component a line. */
    static String text(Container c) {
        StringBuilder s = new StringBuilder();
        for (java.awt.Component child : c.getComponents()) {
            String t = textOf(child);
            if (t != null) {
                s.append(t).append('\n');
            }
            // A component that has its own text can still be a container, so it is searched
            // further after its text is added.
            if (child instanceof Container) {
                s.append(text((Container) child));
            }
        }
        return s.toString();
    }

    static void onUI(Runnable r) throws Exception {
        // invokeAndWait blocks the test thread until the runnable has run on the event thread, and
        // it throws an Error if it is called from that thread.
        SwingUtilities.invokeAndWait(r);
    }

    /** Clicks a button; the click returns at once, as a modal dialog it opens would block it. */
    static void click(Window w, String button) throws Exception {
        AbstractButton b = await(button + " in " + title(w), () -> find(w, AbstractButton.class, button));
        // doClick is queued with invokeLater rather than run with invokeAndWait, because a modal
        // dialog opened by the click would block until it closes.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** The text fields of a window, in the order of its components. */
    static java.util.List<JTextField> fields(Container c) {
        java.util.List<JTextField> list = new java.util.ArrayList<>();
        for (java.awt.Component child : c.getComponents()) {
            // Text fields are not searched further, and other containers are, so nested fields
            // come in depth-first order.
            if (child instanceof JTextField) {
                list.add((JTextField) child);
            } else if (child instanceof Container) {
                list.addAll(fields((Container) child));
            }
        }
        return list;
    }

    static JTextField field(Container c, String text) {
        // Matches a field by its current text exactly and polls, so the field may be filled in
        // after the window shows.
        return await("field " + text, () -> fields(c).stream().filter(f -> text.equals(f.getText())).findFirst().orElse(null));
    }

    static void setText(JTextField field, String text) throws Exception {
        onUI(() -> field.setText(text));
    }

    static void chooseFile(Window w, File file) throws Exception {
        JFileChooser chooser = find(w, JFileChooser.class, null);
        onUI(() -> {
            chooser.setSelectedFile(file);
            // approveSelection sets the chooser's result to approve and closes its dialog, just as
            // the approve button does.
            chooser.approveSelection();
        });
    }

    /** The tray icon whose tooltip contains the text, or the only one when text is null. */
    static TrayIcon icon(String tooltip) {
        for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
            // With a null tooltip the first icon in the tray's array is returned, whatever its
            // tooltip; icons without a tooltip never match a text.
            if (tooltip == null || (icon.getToolTip() != null && icon.getToolTip().contains(tooltip))) {
                return icon;
            }
        }
        return null;
    }

    TrayIcon awaitTooltip(String tooltip) {
        return await("icon " + tooltip, () -> icon(tooltip));
    }

    /** The colour in the middle of the icon's image. */
    static int colour(TrayIcon icon) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // Wrapping the image in an ImageIcon waits for it to load before it is drawn. It is drawn
        // unscaled at the top left of a 16 by 16 canvas, so a pixel outside a smaller image reads
        // as transparent, 0.
        image.getGraphics().drawImage(new ImageIcon(icon.getImage()).getImage(), 0, 0, null);
        // getRGB gives the pixel as a packed ARGB int.
        return image.getRGB(8, 8);
    }

    static MenuItem item(Menu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(item.getLabel())) {
                return item;
            }
            // Submenus are searched depth first, and the leaf item that matches is returned, never
            // the submenu that holds it.
            if (item instanceof Menu && item(((Menu) item), label) != null) {
                return item(((Menu) item), label);
            }
        }
        return null;
    }

    /** Chooses a menu entry of the icon as a click on it would. */
    static void menu(TrayIcon icon, String label) throws Exception {
        MenuItem item = item(icon.getPopupMenu(), label);
        onUI(() -> {
            // Calls the item's action listeners directly, in their registered order, with the
            // label as the action command, because an AWT tray menu can't be clicked from code.
            for (ActionListener l : item.getActionListeners()) {
                l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
            }
        });
    }

    @Override
    public void close() throws Exception {
        for (Window w : Window.getWindows()) {
            // Windows are disposed first, so that an open modal dialog can't hold the event thread
            // while the runtime stops.
            onUI(w::dispose);
        }
        launcher.runtime.stopRuntime();
        // awaitExit returns once the runtime's shutdown listeners have counted down the launcher's
        // latch.
        launcher.awaitExit();
        for (org.jminim.RuntimeHost server : launcher.servers) {
            server.stopRuntime();
        }
        // Waits until no icon is left in the tray, so that the next test's icon lookups don't find
        // this run's icons.
        await("icons removed", () -> SystemTray.getSystemTray().getTrayIcons().length == 0);
    }
}

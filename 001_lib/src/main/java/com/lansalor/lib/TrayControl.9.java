/*
 * Builds the Swing side of a tray controller for a server runtime. Work is wrapped in Action
 * runnables; ActionUI subclasses are marked for the UI thread, and the others for background
 * threads. Tray listeners hand control calls such as stop, about and show log to runAsync, and
 * report RuntimeErrorException through the view. AboutDialog builds its "About" window once, on
 * the UI thread, when show is first called. Later relaunch changes add or remove a notice row and
 * a Relaunch button. dispose tears the window down so that the next show builds it again. The
 * shared log, runtime, observer and font fields are read by all of these nested types.
 */
package com.lansalor.lib;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

public class TrayControl {

    /**
     * Shared by the listeners and the show-updates action to record debug lines and errors.
     */
    private Log log;
    /**
     * Checked before UI work is posted (dispose, show updates), so nothing is queued once the
     * runtime reports shutdown.
     */
    private RuntimeActions runtime;
    /**
     * May be null; RefreshListener then ignores the refresh action.
     */
    private Observer trayObserver;
    /**
     * Applied to every label and button the About dialog creates, so they share one look.
     */
    private Font font;

    /**
     * Base for units of work handed to runAsync, runAction or invokeUI; runAsync records whether
     * the work is meant for a background thread.
     */
    private abstract class Action implements Runnable {

        private boolean runAsync;

        public Action() {
            // The default constructor makes a background action; ActionUI overrides this to false.
            runAsync = true;
        }

        public Action(boolean runAsync) {
            this.runAsync = runAsync;
        }

        public boolean isRunAsync() {
            return runAsync;
        }

        /**
         * Final so every subclass goes through the thread check before its body runs.
         */
        @Override
        public final void run() {
            // An ActionUI is checked with true and any other Action with false; each check also
            // passes a label naming the caller for the checkUI call.
            if (this instanceof ActionUI) {
                checkUI(true, "ActionUI.run");
                this.action();
            } else {
                checkUI(false, "Action.run");
                this.action();
            }
        }

        protected abstract void action();

    }

    /**
     * Work that must touch Swing components; it is always built with runAsync false.
     */
    private abstract class ActionUI extends Action {

        public ActionUI() {
            super(false);
        }

    }

    /**
     * Describes one editable property field: its current and initial text, and highlighting at a
     * character index up to getMaxIndex.
     */
    private interface PropertyValue {

        void setHighlight(int charIndex);

        void clearHighlight();

        String getValue();

        void setValue(String value);

        String getInitialValue();

        void setInitialValue(String value);

        int getMaxIndex();

    }

    private class TrayView implements ServerView {

        /** Enable the Clear and Save buttons. */
        private class EnableLogButtons extends ActionUI {

            private JButton clearButton;
            private JButton saveButton;

            public EnableLogButtons(JButton clearButton, JButton saveButton) {
                this.clearButton = clearButton;
                this.saveButton = saveButton;
            }

            @Override
            protected void action() {
                clearButton.setEnabled(true);
                saveButton.setEnabled(true);
            }

        };

        /** Refresh the install and uninstall packages lists. */
        private class RefreshPackagesPanel extends Action {

            private JLabel panelMessage;
            private JList apPackageList;
            private JList ipPackageList;
            private ArrayList<String> ipStatusList;

            public RefreshPackagesPanel(final JLabel panelMessage,
                    final JList apPackageList, final JList ipPackageList,
                    final ArrayList<String> ipStatusList) {

                this.panelMessage = panelMessage;
                this.apPackageList = apPackageList;
                this.ipPackageList = ipPackageList;
                this.ipStatusList = ipStatusList;
            }

            @Override
            protected void action() {
                // The available list is refreshed before the installed list, and both refreshes
                // finish before the message is cleared.
                refreshAvailPackageList(apPackageList, panelMessage);
                refreshPackageList(ipPackageList, ipStatusList, panelMessage);
                // Clearing the label is a Swing change, so it is posted as an ActionUI rather than
                // done here. A single space keeps the label's height when it is empty.
                invokeUI(new ActionUI() {
                    protected void action() {
                        panelMessage.setText(" ");
                    }
                });
            }

            /**
             * Writes the label directly, so callers must already be on the UI thread; checkUI is
             * passed true for this.
             */
            public void setStatus(String status) {
                checkUI(true, "setStatus");
                panelMessage.setText(status);
            }

        };

        /** Refresh the module list. */
        private class RefreshModulesPanel extends Action {

            private JLabel panelMessage;
            private JTextArea moduleList;

            public RefreshModulesPanel(final JLabel panelMessage,
                    final JTextArea moduleList) {

                this.panelMessage = panelMessage;
                this.moduleList = moduleList;
            }

            @Override
            protected void action() {
                refreshModuleList(moduleList, panelMessage);
            }

        };

    }

    /**
     * Keeps the Remove and Undo buttons in step with the selected installed package and its entry
     * in the status list.
     */
    private static class InstPackageSelectionListener
            implements ListSelectionListener {

        private JList packageList;
        private ArrayList<String> statusList;
        private JButton removeButton;
        private JButton undoButton;

        public InstPackageSelectionListener(final JList packageList,
                final ArrayList<String> statusList, final JButton removeButton,
                final JButton undoButton) {

            this.packageList = packageList;
            this.statusList = statusList;
            this.removeButton = removeButton;
            this.undoButton = undoButton;
        }

        public void valueChanged(ListSelectionEvent event) {
            // Intermediate events fire while a drag selection is still changing, so the buttons
            // are refreshed once, on the final selection.
            if (! event.getValueIsAdjusting()) {
                refreshPackageRemoveButton(packageList,
                        statusList, removeButton);
                refreshPackageUndoButton(packageList,
                        statusList, undoButton);
            }
        }

    }

    /**
     * Keeps the Install button in step with the available-package selection and the text field.
     */
    private static class AvailPackageSelectionListener
            implements ListSelectionListener {

        private JList packageList;
        private JButton installButton;
        private JTextField apTextField;

        public AvailPackageSelectionListener(final JList packageList,
                 final JButton installButton, final JTextField apTextField) {

            this.packageList = packageList;
            this.installButton = installButton;
            this.apTextField = apTextField;
        }

        public void valueChanged(ListSelectionEvent event) {
            // As above, adjusting events are skipped, so one refresh runs per settled selection.
            if (! event.getValueIsAdjusting()) {
                refreshPackageInstallButton(packageList, installButton,
                        apTextField);
            }
        }

    }

    /**
     * Groups the pieces of a properties panel. The arrays are stored and returned as the same
     * references, so changes made through a getter are seen by every holder.
     */
    private class PropertiesPanelInfo {

        private String[] propertyNames;
        private PropertyValue[] propertyValues;
        private JLabel propsMessage;
        /**
         * Passed as an int array rather than an int, so anyone holding the array can change its
         * contents.
         */
        private int[] propsErrorIndex;

        /**
         * @param propsMessage        The properties message label.
         */
        public PropertiesPanelInfo(
                final String[] propertyNames, final PropertyValue[] propertyValues,
                final JLabel propsMessage, final int[] propsErrorIndex) {

            this.propertyNames = propertyNames;
            this.propertyValues = propertyValues;
            this.propsMessage = propsMessage;
            this.propsErrorIndex = propsErrorIndex;
        }

        public String[] getPropertyNames() {
            return propertyNames;
        }

        public PropertyValue[] getPropertyValues() {
            return propertyValues;
        }

        public JLabel getPropertiesMessage() {
            return propsMessage;
        }

        public int[] getPropertiesErrorIndex() {
            return propsErrorIndex;
        }

    }

    private class PropertiesListener implements ActionListener {

        private ServerControl control;
        private TrayView view;

        public PropertiesListener(ServerControl control, TrayView view) {
            this.control = control;
            this.view = view;
        }

        /**
         * The control call runs in a background Action, so the event thread is not held while it
         * works.
         */
        public void actionPerformed(ActionEvent event) {
            log.debug("TrayView: properties action");
            runAsync(new Action() {
                @Override
                protected void action() {
                    control.showProperties();
                }
            });
        }

    }

    private class ShowLogListener implements ActionListener {

        private ServerControl control;
        private TrayView view;

        public ShowLogListener(ServerControl control, TrayView view) {
            this.control = control;
            this.view = view;
        }

        public void actionPerformed(ActionEvent event) {
            log.debug("TrayView: show log action");
            // Same pattern as the properties action: the call is logged, then run away from the
            // event thread.
            runAsync(new Action() {
                @Override
                protected void action() {
                    control.showLog();
                }
            });
        }

    }

    private class StopListener implements ActionListener {

        private ServerControl control;
        private TrayView view;

        public StopListener(ServerControl control, TrayView view) {
            this.control = control;
            this.view = view;
        }

        public void actionPerformed(ActionEvent event) {
            log.debug("TrayView: stop action");
            // A RuntimeErrorException from stopping the server is handed to the view instead of
            // escaping the background thread.
            runAsync(new Action() {
                protected void action() {
                    try {
                        control.stopServer();
                    } catch (RuntimeErrorException e) {
                        view.reportServerError(e);
                    }
                }
            });
        }

    }

    private class RefreshListener implements ActionListener {

        private ServerControl control;
        private TrayView view;

        public RefreshListener(ServerControl control, TrayView view) {
            this.control = control;
            this.view = view;
        }

        public void actionPerformed(ActionEvent event) {
            log.debug("TrayView: refresh action");
            // The null check happens on the event thread, before anything is queued; with no
            // observer the click only produces the debug line.
            if (trayObserver != null) {
                runAsync(new Action() {
                    protected void action() {
                        trayObserver.refresh();
                    }
                });
            }
        }

    }

    private class AboutListener implements ActionListener {

        private ServerControl control;
        private TrayView view;

        public AboutListener(ServerControl control, TrayView view) {
            this.control = control;
            this.view = view;
        }

        public void actionPerformed(ActionEvent event) {
            log.debug("TrayView: about action");
            // Errors fetching the about information go to view.reportServerError, like the stop
            // action.
            runAsync(new Action() {
                @Override
                protected void action() {
                    try {
                        control.showAboutInfo();
                    } catch (RuntimeErrorException e) {
                        view.reportServerError(e);
                    }
                }
            });
        }

    }

    /**
     * Owns the lazily built About window. relaunch is the wanted state, dialogRelaunch is what the
     * built window currently shows, and populated is true once population has been posted.
     * labelPos is the content index where the relaunch row is inserted.
     */
    private class AboutDialog {

        private TrayView trayView;
        private JDialog dialog;
        private boolean relaunch;
        private boolean dialogRelaunch;
        private boolean populated;
        private Container contentPane;
        private Box labelBox3;
        private int labelPos;
        private Box buttonBox;
        private JLabel panelMessage;

        public AboutDialog(TrayView trayView) {
            this.trayView = trayView;
        }

        /**
         * Close and de-reference the dialog in the UI thread, unless the
         * runtime has been shut down.
         */
        public synchronized void dispose() {
            // Called off the UI thread, for example through runAction from the Close button or
            // from window closing.
            checkUI(false, "dispose");
            if (! runtime.isShutdown()) {
                invokeUI(new ActionUI() {
                    protected void action() {
                        // The null check inside the UI action makes a repeated dispose harmless.
                        // Resetting populated and the component fields makes the next show rebuild
                        // the window from scratch.
                        if (dialog != null) {
                            dialog.dispose();
                            dialog = null;
                            AboutDialog.this.dialogRelaunch = false;
                            AboutDialog.this.populated = false;
                            contentPane = null;
                            labelBox3 = null;
                            labelPos = 0;
                            buttonBox = null;
                            panelMessage = null;
                        }
                    }
                });
            }
        }

        /**
         * Pop up the "About" window.
         */
        public void show(final String serverName,
                        final ArrayList<String> aboutInfoList,
                        final String hostAndPort) {

            // The relaunch state is refreshed first, so a first-time population already includes
            // or leaves out the relaunch row.
            checkUI(false, "show");
            checkApplyRelaunch();
            showDialog(serverName, aboutInfoList, hostAndPort);
        }

        /** Show a message in the panel message area. */
        public synchronized void setMessage(final String msg) {
            checkUI(false, "setMessage");
            // Before population there is no label to write to, so the message is dropped. The UI
            // action reads the field when it runs.
            if (this.panelMessage != null) {
                invokeUI(new ActionUI() {
                    protected void action() {
                        panelMessage.setText(msg);
                    }
                });
            }
        }

        /** Apply any change in whether a relaunch is needed. */
        public void checkApplyRelaunch() {
            checkUI(false, "checkApplyRelaunch");
            // Reads the current need from the tray view each time, so the dialog follows changes
            // between calls.
            applyRelaunch(trayView.isRelaunchNeeded());
        }

        /** Populate the "About" dialog if not yet populated and show it. */
        private synchronized void showDialog(
                    final String serverName,
                    final ArrayList<String> aboutInfoList,
                    final String hostAndPort) {

            checkUI(false, "showDialog");

            // populated is set right after the build is posted, not after it runs, so a second
            // call in the meantime does not post a second build.
            if (! populated) {

                // Initial population of dialog.
                invokeUI(new ActionUI() {
                    protected void action() {
                        populateUI(serverName, aboutInfoList, hostAndPort);
                        // With a relaunch pending, populateRelaunchUI packs the dialog itself;
                        // otherwise pack runs directly.
                        if (relaunch) {
                            populateRelaunchUI();
                        } else {
                            pack();
                        }
                        // A null component centres the dialog on the screen.
                        dialog.setLocationRelativeTo(null);
                    }
                });
                populated = true;
            }

            // Posted after the build step, and runs on every show, also for an already built
            // window.
            invokeUI(new ActionUI() {
                protected void action() {
                    dialog.setVisible(true);
                    bringToFront(dialog);
                }
            });
        }

        /** Call to apply any relaunch (UI) changes. */
        private synchronized void applyRelaunch(final boolean relaunchNeeded) {

            checkUI(false, "applyRelaunch");
            // relaunch is stored even before population, so the first build can read it.
            this.relaunch = relaunchNeeded;

            // Only a built dialog whose current layout disagrees is changed. Example:
            // dialogRelaunch false and relaunchNeeded true adds the row; equal values do nothing,
            // so the row is never added twice.
            if (populated && dialogRelaunch != relaunch) {
                invokeUI(new ActionUI() {
                    protected void action() {
                        populateRelaunchUI();
                    }
                });
            }
        }

        /** Populate the "About" dialog for the first time. */
        private void populateUI(
                    final String serverName,
                    final ArrayList<String> aboutInfoList,
                    final String hostAndPort) {

            checkUI(true, "populateUI");

            // Ownerless dialog; the title is "About " followed by the server name.
            dialog = new JDialog(
                (Frame) null, "About " + serverName);
            // The close box does nothing by itself; windowClosing below routes it through dispose
            // so the fields are reset too.
            dialog.setDefaultCloseOperation(
                JDialog.DO_NOTHING_ON_CLOSE);

            // content of the dialog
            contentPane = dialog.getContentPane();

            // add the about info lines
            Box labelBox;
            JLabel label;

            contentPane.setLayout(
                new BoxLayout(contentPane, BoxLayout.Y_AXIS));
            contentPane.add(Box.createVerticalStrut(15));

            // Each info line gets its own row with 20-pixel side margins and a 2-pixel gap below.
            for (int i = 0; i < aboutInfoList.size(); ++i) {
                labelBox = new Box(BoxLayout.X_AXIS);
                labelBox.add(Box.createHorizontalStrut(20));
                label = new JLabel(aboutInfoList.get(i));
                label.setFont(font);
                labelBox.add(label);
                labelBox.add(Box.createHorizontalStrut(20));
                contentPane.add(labelBox);
                contentPane.add(Box.createVerticalStrut(
                    2));
            }

            // add the host and port on separate line if not empty
            if (! "".equals(hostAndPort)) {
                if (hostAndPort.indexOf(':') != -1) {
                    label = new JLabel("Running on host and port " + hostAndPort);
                } else {
                    label = new JLabel("Running on local host " + hostAndPort);
                }
                label.setFont(font);
            } else {
                label = null;
            }

            if (label != null) {
                labelBox = new Box(BoxLayout.X_AXIS);
                labelBox.add(Box.createHorizontalStrut(20));
                labelBox.add(label);
                labelBox.add(Box.createHorizontalStrut(20));
                contentPane.add(Box.createVerticalStrut(15));
                contentPane.add(labelBox);
            }

            // Records the index just before the panel-message strut. The relaunch strut and label
            // are inserted at this index and the one after it, so they sit between the info lines
            // and the message.
            labelPos = contentPane.getComponentCount();

            // add the panel message
            panelMessage = new JLabel(" ");
            panelMessage.setFont(font);
            panelMessage.setForeground(Color.RED);
            contentPane.add(Box.createVerticalStrut(10));
            labelBox = new Box(BoxLayout.X_AXIS);
            labelBox.add(Box.createHorizontalStrut(10));
            labelBox.add(Box.createHorizontalGlue());
            labelBox.add(panelMessage);
            labelBox.add(Box.createHorizontalGlue());
            labelBox.add(Box.createHorizontalStrut(10));
            contentPane.add(labelBox);
            contentPane.add(Box.createVerticalStrut(10));

            // Create options to add to the button box.
            JButton closeButton = new JButton("Close");
            closeButton.setFont(font);

            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Built with false and passed to runAction, so the Close click goes through
                    // runAction rather than runAsync.
                    runAction(new Action(false) {
                        protected void action() {
                            AboutDialog.this.dispose();
                        }
                    });
                }
            });

            JButton showUpdatesButton;
            // The runtime version is compared part by part as numbers. For example, "0.6", "0.7"
            // and "0.10" give a Show updates button and "0.5" does not.
            if (trayView.getControl().compareVersion("0.6", trayView.getControl()
                    .getRuntimeVersion()) <= 0) {

                showUpdatesButton = new JButton("Show updates");
                showUpdatesButton.setFont(font);
                showUpdatesButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        runAsync(new Action() {
                            protected void action() {

                                // Stops quietly if the runtime shut down between the click and
                                // this background run.
                                if (runtime.isShutdown()) {
                                    return;
                                }

                                String errorMsg;
                                ArrayList<String> updateNames = new ArrayList<String>();
                                // getUpdateNames fills updateNames and returns an error message,
                                // or null on success.
                                try {
                                    errorMsg = trayView.getControl()
                                            .getUpdateNames(updateNames);
                                } catch (RuntimeActionException e) {
                                    errorMsg = e.getMessage();
                                    log.reportError(errorMsg);
                                } catch (RuntimeErrorException e) {
                                    trayView.reportServerError(e);
                                    return;
                                }

                                if (errorMsg != null) {
                                    setMessage(errorMsg);
                                } else {
                                    String serverName = trayView
                                            .getControl().getServerDisplayName();
                                    // This dialog is passed along to the updates dialog with the
                                    // names.
                                    trayView.getUpdatesDialog()
                                            .show(serverName, updateNames,
                                                    AboutDialog.this);
                                }
                            }
                        });
                    }
                });
            } else {
                // No Show updates button for runtime versions before 0.6.
                showUpdatesButton = null;
            }

            // Add to the button box (the Relaunch button is added
            // if and when it is needed).
            //
            // Components without a Relaunch button:
            //     Glue  Close  Strut  Show Updates  Glue (Windows).
            //     Glue  Show Updates  Strut  Close  Glue (others).
            //
            // Components with a Relaunch button:
            //     Glue  Relaunch  Strut  Close  Strut  Show Updates  Glue (Windows).
            //     Glue  Show Updates  Strut  Close  Strut  Relaunch  Glue (others).
            //
            buttonBox = new Box(BoxLayout.X_AXIS);
            // Glue at both ends centres the buttons. The order of this box is relied on by index
            // in windowOpened and populateRelaunchUI.
            buttonBox.add(Box.createHorizontalGlue());
            if (isWindows()) {
                buttonBox.add(closeButton);
                if (showUpdatesButton != null) {
                    buttonBox.add(Box.createHorizontalStrut(10));
                    buttonBox.add(showUpdatesButton);
                }
            } else {
                if (showUpdatesButton != null) {
                    buttonBox.add(showUpdatesButton);
                    buttonBox.add(Box.createHorizontalStrut(10));
                }
                buttonBox.add(closeButton);
            }
            buttonBox.add(Box.createHorizontalGlue());
            contentPane.add(buttonBox);
            contentPane.add(Box.createVerticalStrut(10));

            WindowAdapter windowListener = new WindowAdapter() {
                // The listener removes itself once the window is closed, so the disposed window no
                // longer refers to it.
                public void windowClosed(WindowEvent wevent) {
                    wevent.getWindow().removeWindowListener(this);
                }
                public void windowClosing(WindowEvent wevent) {
                    runAction(new Action(false) {
                        protected void action() {
                            AboutDialog.this.dispose();
                        }
                    });
                }
                public void windowOpened(WindowEvent wevent) {
                    // Picks the default button by position. On Windows index 1 holds Close, or
                    // Relaunch if one was added. Elsewhere it is second from the end: five
                    // components give index 3, Close; seven give index 5, Relaunch.
                    int defaultButtonComponent = isWindows() ? 1
                            : buttonBox.getComponentCount() - 2;
                    JButton defaultButton = (JButton) buttonBox
                            .getComponent(defaultButtonComponent);
                    dialog.getRootPane().setDefaultButton(defaultButton);
                    defaultButton.requestFocus();
                }
            };

            dialog.addWindowListener(windowListener);
        }

        /**
         * Add the relaunch UI components to the dialog if a relaunch is
         * needed, otherwise remove them.
         */
        private void populateRelaunchUI() {
            checkUI(true, "populateRelaunchUI");
            // The code assumes calls alternate between adding and removing, which applyRelaunch's
            // dialogRelaunch comparison and the first build provide.
            if (relaunch) {
                JLabel label = new JLabel(
                    "<html><center>New updates have been installed. To "
                    + "relaunch the runtime and activate these "
                    + "updates, click Relaunch.</center></html>");
                label.setFont(font);
                labelBox3 = new Box(BoxLayout.X_AXIS);
                labelBox3.add(Box.createHorizontalStrut(10));
                labelBox3.add(label);
                labelBox3.add(Box.createHorizontalStrut(10));
                // The strut goes in first at labelPos, and the label box at labelPos plus one,
                // directly below it.
                contentPane.add(Box.createVerticalStrut(10), labelPos);
                contentPane.add(labelBox3, labelPos + 1);

                JButton relaunchButton = new JButton("Relaunch");
                relaunchButton.setFont(font);
                relaunchButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        runAsync(new Action() {
                            protected void action() {
                                try {
                                    trayView.getControl().getRuntime()
                                            .relaunchRuntime();
                                } catch (RuntimeErrorException e) {
                                    trayView.reportServerError(e);
                                }
                            }
                        });
                    }
                });

                if (isWindows()) {
                    // On Windows, Relaunch and a strut go at indexes 1 and 2, before Close.
                    // Elsewhere a strut and Relaunch go at indexes 4 and 5, after Close and before
                    // the trailing glue.
                    buttonBox.add(relaunchButton, 1);
                    buttonBox.add(Box.createHorizontalStrut(10), 2);
                } else {
                    buttonBox.add(Box.createHorizontalStrut(10), 4);
                    buttonBox.add(relaunchButton, 5);
                }

                // Make the relaunch button the default button.
                dialog.getRootPane().setDefaultButton(relaunchButton);
                relaunchButton.requestFocus();
            } else {
                // Change default button to close.
                JButton closeButton = (JButton) buttonBox.getComponent(3);
                dialog.getRootPane().setDefaultButton(closeButton);
                closeButton.requestFocus();

                // Remove relaunch components.
                contentPane.remove(labelPos + 1);
                contentPane.remove(labelPos);
                if (isWindows()) {
                    // Each removal pair also goes from the higher index to the lower, for the same
                    // reason.
                    buttonBox.remove(2);
                    buttonBox.remove(1);
                } else {
                    buttonBox.remove(5);
                    buttonBox.remove(4);
                }
            }

            // Records what the window now shows, so applyRelaunch can tell when the wanted state
            // differs.
            dialogRelaunch = relaunch;
            pack();
        }

        /**
         * Pack the dialog with the relaunch label box sized to a width of
         * 100 and twice its preferred height.
         */
        private void pack() {
            checkUI(true, "pack");
            // The preferred size is set only for the one pack call and cleared afterwards.
            // Example: a row 18 pixels high is packed as 100 by 36, so the other rows set the
            // width and the HTML text has two lines of room to wrap.
            if (labelBox3 != null) {
                Dimension fixedSize = new Dimension(100,
                        labelBox3.getPreferredSize().height * 2);
                labelBox3.setPreferredSize(fixedSize);
            }
            dialog.pack();
            if (labelBox3 != null) {
                // Setting the preferred size back to null lets the row compute its size from its
                // contents on later layouts.
                labelBox3.setPreferredSize(null);
            }
        }

    }

}

/*
 * Builds and drives a Swing dialog that lists available package updates and installs the one the
 * user selects. Work is wrapped in Action runnables tagged as UI-side (ActionUI) or not.
 * UpdatesDialog.show queues one UI action that builds the window and a second that fills the list
 * and shows it. The Install button confirms the choice and then runs installUpdate through
 * runAsync. installUpdate calls the control to check the license, install and possibly remove a
 * conflicting package, then offers a relaunch or refreshes the list, sending every Swing change
 * back through invokeUI.
 */
package com.lansalor.lib;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

public class TrayControl {

    /**
     * Button labels for the removal prompt in installUpdate. showOptionDialog returns the chosen
     * index, so picking "OK" returns 0, which is the value of JOptionPane.YES_OPTION tested
     * afterwards.
     */
    private static final String[] OK_CANCEL = {"OK", "Cancel"};

    private Log log;
    private RuntimeActions runtime;

    /**
     * Only whether this is null is read here: it becomes the boolean second argument of every
     * installPackage call.
     */
    private Observer trayObserver;
    /**
     * Applied to each label, list and button that populateUI creates.
     */
    private Font font;

    /**
     * Abstract base class for all actions. isRunAsync tells whether the action
     * is to be run asynchronously.
     */
    private abstract class Action implements Runnable {
        /**
         * The no-argument constructor sets this to true. ActionUI and the Action(false) close
         * handlers set it to false.
         */
        private boolean runAsync;

        public Action() {
            runAsync = true;
        }

        public Action(boolean runAsync) {
            this.runAsync = runAsync;
        }

        public boolean isRunAsync() {
            return runAsync;
        }

        /**
         * Declared final so subclasses supply only action(). ActionUI instances pass true to
         * checkUI, the same flag the UI-building methods pass. Every other Action passes false, as
         * the methods that call the control do.
         */
        public final void run() {
            if (this instanceof ActionUI) {
                checkUI(true, "ActionUI.run");
                action();
            } else {
                checkUI(false, "Action.run");
                action();
            }
        }

        protected abstract void action();
    }

    /**
     * Action that runs on the UI thread.
     */
    private abstract class ActionUI extends Action {
        /**
         * UI actions are never asynchronous: the flag is fixed to false here.
         */
        public ActionUI() {
            super(false);
        }
    }

    // Dialog listing the available updates and installing them
    private class UpdatesDialog {
        private TrayView trayView;
        private JDialog dialog;
        /**
         * Set once show has queued populateUI, so a later show disposes the old window before
         * building a new one.
         */
        private boolean populated;
        private JList updateList;
        private AboutDialog aboutDialog;
        
        public UpdatesDialog(TrayView trayView) {
            this.trayView = trayView;
        }

        /**
         * Returns without changing anything once the runtime reports shutdown. Otherwise it clears
         * the dialog, list and about-dialog fields so the next show starts from a fresh window.
         */
        public synchronized void dispose() {
            checkUI(false, "dispose");
            if (runtime.isShutdown()) {
                return;
            }
            if (dialog != null) {
                invokeUI(new ActionUI() {
                    protected void action() {
                        dialog.dispose();
                    }
                });
                dialog = null;
            }
            populated = false;
            updateList = null;
            aboutDialog = null;
        }

        /**
         * An empty updateNames disposes any open dialog and shows nothing. The second UI action
         * uses the dialog and updateList that the first action created, so the two must run in
         * this order.
         */
        public synchronized void show(final String serverName, ArrayList<String> updateNames, AboutDialog aboutDialog) {
            checkUI(false, "show");
            if (runtime.isShutdown()) {
                return;
            }
            if (updateNames.size() == 0) {
                dispose();
                return;
            }
            if (populated) {
                dispose();
            }
            this.aboutDialog = aboutDialog;
            invokeUI(new ActionUI() {
                protected void action() {
                    populateUI(serverName);
                }
            });
            populated = true;
            invokeUI(new ActionUI() {
                protected void action() {
                    refreshUpdateList(updateNames);
                    dialog.setVisible(true);
                    bringToFront(dialog);
                }
            });
        }

        private void populateUI(final String serverName) {
            checkUI(true, "populateUI");

            // The dialog has no owner frame. For serverName "Foo" the title is "Foo Updates". With
            // DO_NOTHING_ON_CLOSE, the window's close box acts only through windowClosing below,
            // which calls dispose() to reset this object's state.
            dialog = new JDialog((Frame)null, serverName + " Updates");
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            Container contents = dialog.getContentPane();
            // Rows are stacked vertically with 10-pixel struts between them. Each row is a
            // horizontal Box padded on both sides.
            contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));

            JLabel desc = new JLabel("<html>The following updates are available:</html>");
            desc.setFont(font);
            Box descBox = new Box(BoxLayout.X_AXIS);
            descBox.add(Box.createHorizontalStrut(10));
            descBox.add(desc);
            descBox.add(Box.createHorizontalGlue());
            descBox.add(Box.createHorizontalStrut(10));
            contents.add(Box.createVerticalStrut(10));
            contents.add(descBox);

            DefaultListModel listModel = new DefaultListModel();
            updateList = new JList(listModel);
            updateList.setFont(font);
            updateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Five rows are visible and the rest scroll.
            updateList.setVisibleRowCount(5);
            JScrollPane listScroller = new JScrollPane(updateList);

            Box listBox = new Box(BoxLayout.X_AXIS);
            listBox.add(Box.createHorizontalStrut(20));
            listBox.add(Box.createHorizontalGlue());
            listBox.add(listScroller);
            listBox.add(Box.createHorizontalGlue());
            listBox.add(Box.createHorizontalStrut(20));
            contents.add(Box.createVerticalStrut(10));
            contents.add(listBox);

            JLabel desc2 = new JLabel("<html>To install an update, select it and click Install.</html>");
            desc2.setFont(font);
            Box desc2Box = new Box(BoxLayout.X_AXIS);
            desc2Box.add(Box.createHorizontalStrut(10));
            desc2Box.add(desc2);
            desc2Box.add(Box.createHorizontalGlue());
            // This row keeps 100 pixels of right padding where the other rows use 10.
            desc2Box.add(Box.createHorizontalStrut(100));
            contents.add(Box.createVerticalStrut(10));
            contents.add(desc2Box);

            Box messageBox = new Box(BoxLayout.X_AXIS);
            messageBox.add(Box.createHorizontalStrut(10));
            messageBox.add(Box.createHorizontalGlue());
            // Shows install progress, license errors and failure text in red. installUpdate
            // rewrites it from the worker side through invokeUI.
            final JLabel updateMessage = new JLabel(" ");
            updateMessage.setFont(font);
            updateMessage.setForeground(Color.RED);
            messageBox.add(updateMessage);
            messageBox.add(Box.createHorizontalGlue());
            messageBox.add(Box.createHorizontalStrut(10));
            contents.add(Box.createVerticalStrut(10));
            contents.add(messageBox);

            final JButton installButton = new JButton("Install");
            installButton.setFont(font);
            installButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Install is enabled only while an entry is selected, so a selected name
                        // is read here. Choosing Cancel in the prompt returns before any state
                        // changes. The install then runs in a plain Action through runAsync, so
                        // the control calls stay out of this handler. Any Throwable in the handler
                        // goes to reportFatalExceptionUI.
                        final String packageName = (String)updateList.getSelectedValue();
                        if (JOptionPane.showConfirmDialog(dialog, "Package '" + packageName +
                                "' will be installed. Continue with installation?",
                                "Confirm Package Installation", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                            return;
                        }
                        updateMessage.setText("Installing package '" + packageName + "'....");
                        runAsync(new Action() {
                            public void action() {
                                installUpdate(packageName, serverName, updateMessage);
                            }
                        });
                    } catch (Throwable t) {
                        reportFatalExceptionUI(t);
                    }
                }
            });
            // The list model is still empty at this point, so the selected index is -1 and Install
            // starts disabled. It becomes enabled when refreshUpdateList selects index 0 and the
            // selection listener fires.
            refreshUpdateInstallButton(installButton);
            JButton closeButton = new JButton("Close");
            closeButton.setFont(font);
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    log.debug("closing updates dialog");
                    // Closing runs dispose() inside an Action built with false and passed to
                    // runAction, so it takes the non-UI check path.
                    runAction(new Action(false) {
                        protected void action() {
                            dispose();
                        }
                    });
                }
            });
            Box buttonBox = new Box(BoxLayout.X_AXIS);
            buttonBox.add(Box.createHorizontalGlue());
            // The button order depends on the platform: Install comes first on Windows and Close
            // comes first elsewhere.
            if (isWindows()) {
                buttonBox.add(installButton);
                buttonBox.add(Box.createHorizontalStrut(10));
                buttonBox.add(closeButton);
            } else {
                buttonBox.add(closeButton);
                buttonBox.add(Box.createHorizontalStrut(10));
                buttonBox.add(installButton);
            }
            buttonBox.add(Box.createHorizontalGlue());
            contents.add(Box.createVerticalStrut(10));
            contents.add(buttonBox);
            contents.add(Box.createVerticalStrut(10));

            WindowAdapter windowListener = new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    // The listener detaches itself once the window has closed.
                    e.getWindow().removeWindowListener(this);
                }
                public void windowClosing(WindowEvent e) {
                    runAction(new Action(false) {
                        protected void action() {
                            dispose();
                        }
                    });
                }
                public void windowOpened(WindowEvent e) {
                    // Once the window opens, Enter triggers Install.
                    dialog.getRootPane().setDefaultButton(installButton);
                    installButton.requestFocus();
                }
            };
            dialog.addWindowListener(windowListener);

            ListSelectionListener listListener = new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Events fired while the selection is still changing are skipped. The button
                    // state is refreshed once the selection settles.
                    if (!e.getValueIsAdjusting()) {
                        refreshUpdateInstallButton(installButton);
                    }
                }
            };
            updateList.addListSelectionListener(listListener);

            dialog.pack();
            // A null argument centres the packed dialog on the screen.
            dialog.setLocationRelativeTo(null);
        }

        private void refreshUpdateInstallButton(JButton installButton) {
            checkUI(true, "refreshUpdateInstallButton");
            // getSelectedIndex returns -1 when nothing is selected, which disables the button.
            installButton.setEnabled(updateList.getSelectedIndex() >= 0);
        }

        private void refreshUpdateList(ArrayList<String> updateNames) {
            checkUI(true, "refreshUpdateList");
            DefaultListModel listModel = (DefaultListModel)updateList.getModel();
            // The list is refilled in the given order. Selecting index 0 of a non-empty list fires
            // the selection listener, which enables Install.
            listModel.clear();
            for (int i = 0; i < updateNames.size(); i++) {
                listModel.addElement(updateNames.get(i));
            }
            if (updateNames.size() > 0) {
                updateList.setSelectedIndex(0);
            }
        }

        /**
         * Runs through runAsync and calls the control in this order: license check, install, an
         * optional remove followed by a second install, then the relaunch prompt. Each Swing
         * change is wrapped in an ActionUI and passed to invokeUI.
         */
        private void installUpdate(final String packageName, final String serverName, final JLabel updateMessage) {
            checkUI(false, "installUpdate");
            String packageLicenseError = trayView.getControl().checkPackageLicense(packageName);
            // A non-null return is shown as the error text, and the install is not attempted.
            if (packageLicenseError != null) {
                invokeUI(new ActionUI() {
                    protected void action() {
                        updateMessage.setText(packageLicenseError);
                    }
                });
                return;
            }
            String removePackageName = null;
            String errorMessage = null;
            try {
                log.debug("installUpdate: calling installPackage for " + packageName);
                trayView.getControl().installPackage(packageName, trayObserver != null);
            } catch (RuntimeActionException e) {
                // code 844: the install needs the package named in the exception to be removed first
                if (e.getCode() == 844) {
                    removePackageName = e.getFormatValue(0);
                }
                // Any other action failure, or a code 844 exception without a name, becomes the
                // label text. A RuntimeErrorException is handed to reportServerError and the
                // method ends without updating the label.
                if (removePackageName == null) {
                    errorMessage = e.getMessage();
                    log.reportError(errorMessage);
                }
            } catch (RuntimeErrorException e) {
                trayView.reportServerError(e);
                return;
            }
            if (removePackageName != null) {
                final String removalPackageFinal = removePackageName;
                // A one-element array lets the anonymous UI action hand the chosen index back. The
                // value is read after invokeUI returns, and -1 is kept if the action never stores
                // a result.
                final int[] result = new int[1];
                result[0] = -1;
                invokeUI(new ActionUI() {
                    protected void action() {
                        result[0] = JOptionPane.showOptionDialog(dialog, "Installing package '" + packageName +
                            "' will remove package '" + removalPackageFinal + "'. Do you want to do this?",
                            "Confirm removal of existing package", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, OK_CANCEL, OK_CANCEL[0]);
                    }
                });
                // Only index 0 ("OK") continues. Cancel (1) or closing the prompt (-1) leads to
                // the cancelled message. On OK, the conflicting package is removed and the install
                // is retried, and a failure of either call becomes the label text.
                if (result[0] == JOptionPane.YES_OPTION) {
                    errorMessage = null;
                    try {
                        log.debug("installUpdate: calling removePackage for " + removePackageName);
                        trayView.getControl().getRuntime().removePackage(removePackageName);
                        log.debug("installUpdate: calling installPackage for " + packageName);
                        trayView.getControl().installPackage(packageName, trayObserver != null);
                    } catch (RuntimeActionException e) {
                        errorMessage = e.getMessage();
                        log.reportError(errorMessage);
                    } catch (RuntimeErrorException e) {
                        trayView.reportServerError(e);
                        return;
                    }
                }
                else {
                    errorMessage = "Install operation cancelled";
                }
            }
            // When an error exists it is shown in the label and the dialog stays open for another
            // attempt.
            if (errorMessage != null) {
                final String messageTextFinal = errorMessage;
                invokeUI(new ActionUI() {
                    protected void action() {
                        updateMessage.setText(messageTextFinal);
                    }
                });
            }
            else {
                // The success path asks whether to relaunch. OK_OPTION and YES_OPTION are both 0,
                // so pressing OK triggers relaunchRuntime.
                final int[] result = new int[1];
                result[0] = -1;
                invokeUI(new ActionUI() {
                    protected void action() {
                        result[0] = JOptionPane.showConfirmDialog(dialog, "Update '" + packageName + "' has been installed successfully." +
                                            " Relaunch " + serverName + " now to activate this update?", "Confirm " + serverName + " Relaunch",
                                            JOptionPane.OK_CANCEL_OPTION);
                    }
                });
                if (result[0] == JOptionPane.YES_OPTION) {
                    try {
                        trayView.getControl().getRuntime().relaunchRuntime();
                    } catch (RuntimeErrorException e) {
                        trayView.reportServerError(e);
                    }
                }
                else {
                    // When the relaunch is declined, the about dialog, if any, is told via
                    // checkApplyRelaunch, and the remaining updates are fetched into a new list.
                    if (aboutDialog != null) {
                        aboutDialog.checkApplyRelaunch();
                    }
                    final ArrayList<String> updateNames = new ArrayList<String>();
                    String messageText = null;
                    String msgError = null;
                    try {
                        messageText = trayView.getControl().getUpdateNames(updateNames);
                    } catch (RuntimeActionException e) {
                        msgError = e.getMessage();
                        log.reportError(msgError);
                    } catch (RuntimeErrorException e) {
                        trayView.reportServerError(e);
                        return;
                    }
                    // There are three outcomes. If the fetch fails or updates remain, the text is
                    // shown and the list is refilled; for example, one remaining name leaves a
                    // one-row list with that row selected. If no updates remain, the about dialog
                    // exists and a message was returned, the dialog closes and the message goes to
                    // the about dialog. Otherwise the dialog closes and a summary popup appears.
                    if (msgError != null || updateNames.size() != 0) {
                        final String msgTextFinal = msgError != null ? msgError : messageText;
                        invokeUI(new ActionUI() {
                            protected void action() {
                                if (msgTextFinal != null) {
                                    updateMessage.setText(msgTextFinal);
                                }
                                refreshUpdateList(updateNames);
                            }
                        });
                    }
                    else if (aboutDialog != null && messageText != null) {
                        AboutDialog temp = aboutDialog;  // keep the reference before dispose() clears it
                        dispose();  // this sets aboutDialog = null
                        temp.setMessage(messageText);
                    }
                    else {
                        // No parent is given, because dispose() has already cleared the dialog
                        // field.
                        dispose();
                        invokeUI(new ActionUI() {
                            protected void action() {
                                JOptionPane.showMessageDialog(null, "All available updates have been installed. " + 
                                    "These updates will be activated when the runtime is relaunched.",
                                    "Updates installed successfully", JOptionPane.PLAIN_MESSAGE);
                            }
                        });
                    }
                }
            }
        }
    }
}

package com.lansalor.lib;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

/**
 * Controller logic for the system tray view.
 */
public class TrayControl {

    /**
     * Button labels for the package-removal prompt. "OK" must stay at index 0 so that its returned
     * index matches OK_OPTION.
     */
    private static final String[] OK_CANCEL = {"OK", "Cancel"};
    private Log log;
    private RuntimeActions runtime;
    private Observer trayObserver;
    private Font font;

    /**
     * Base Action class with logic to handle synchronous or asynchronous
     * invocation. An ActionUI must be run on the Swing EventQueue thread;
     * a basic Action must NOT be run on the Swing EventQueue thread.
     */
    private abstract class Action implements Runnable {

        /**
         * Basic actions default to asynchronous invocation. ActionUI passes false because it is
         * run directly on the EventQueue thread.
         */
        private boolean runAsync = true;

        /**
         * Default constructor: asynchronous invocation.
         */
        public Action() {
        }

        /**
         * Build Action with explict synchronous/asynchronous invocation flag.
         * @param runAsync <code>true</code> indicates this Action should be invoked
         *        asynchronously; <code>false</code> indicates synchronous invocation.
         */
        public Action(boolean runAsync) {
            this.runAsync = runAsync;
        }

        public boolean isRunAsync() {
            return runAsync;
        }

        @Override
        public final void run() {
            // ActionUI work must run on the EventQueue thread and basic Action work must not.
            // checkUI is given the matching expectation for each case.
            if (this instanceof ActionUI) {
                checkUI(true, "ActionUI.run");
                action();
            }
            else {
                checkUI(false, "Action.run");
                action();
            }
        }

        /**
         * Do the actual work of the Action. If the Action is an ActionUI,
         * this method will be invoked on the EventQueue thread;
         * if the Action is a basic Action, this method will <i>not</i>
         * be invoked on the EventQueue thread.
         */
        protected abstract void action();

    }

    /**
     * Special Action type for operations that need to happen on the
     * Swing EventQueue thread.
     */
    private abstract class ActionUI extends Action {

        public ActionUI() {
            // Set invocation mode to synchronous because we're already on Event Queue thread.
            super(false);
        }

    }

    /**
     * Handles controller logic for managing UI "update offer" dialog.
     */
    private class OfferDialog {

        private TrayView trayView;
        private JDialog dialog;
        private boolean populated;
        private Action offerViewedAction;
        private Action nextOfferAction;

        /**
         * Constructor: sets up dependencies but does not generate or
         * display Offer dialog (lazy initialization).
         * @param trayView Current TrayView instance.
         */
        public OfferDialog(TrayView trayView) {
            this.trayView = trayView;
        }

        /**
         * Dispose view if it exists and reset this class so it can
         * be used again.
         */
        public synchronized void dispose() {
            // Must be called off the EventQueue thread. Closing the dialog itself is sent to the
            // EventQueue thread as an ActionUI.
            checkUI(false, "dispose");
            // After runtime shutdown this does nothing: the dialog reference, populated flag and
            // chained actions are all kept as they are.
            if ( ! runtime.isShutdown()) {
                if (dialog != null) {
                    invokeUI(new ActionUI() {
                        @Override
                        protected void action() {
                            dialog.dispose();
                        }});
                    dialog = null;
                }
                populated = false;
                offerViewedAction = null;
                nextOfferAction = null;
            }
        }

        /**
         * Display offer dialog (full constructor and display logic).
         * @param serverName Name of current server.
         * @param packageProps Properties about current installed package, including
         * package name and version number.
         * @param updatePackageProps Properties about available update, including
         * package name and version number.
         * @param offerViewedAction Action to invoke if and when this offer is viewed.
         * <code>null</code> indicates no action.
         * @param nextOfferAction Chain reference to next offer to be displayed after
         * this offer.  <code>null</code> indicates no next offer.
         */
        public synchronized void show(
                final String serverName,
                final Properties packageProps,
                final Properties updatePackageProps,
                final Action offerViewedAction,
                final Action nextOfferAction) {
            checkUI(false, "show");
            // Once the runtime has shut down, no offer is built or shown.
            if (runtime.isShutdown()) {
                return;
            }
            if (populated) {
                // Clean up any existing dialog reference.
                dispose();
            }
            // These are assigned only after the dispose() above, because dispose() sets both
            // fields to null and would wipe the new values.
            this.offerViewedAction = offerViewedAction;
            this.nextOfferAction = nextOfferAction;
            // Create the dialog object now.
            invokeUI(new ActionUI() {
                @Override
                protected void action() {
                    populateUI(serverName, packageProps, updatePackageProps);
                }});
            // Set after the dialog is built, so a later show() knows to dispose this dialog before
            // building a new one.
            populated = true;
            // Display the dialog.
            invokeUI(new ActionUI() {
                @Override
                protected void action() {
                    dialog.setVisible(true);
                    bringToFront(dialog);
                }});
        }

        /**
         * Cleanup this offer and chain to next offer.
         */
        private synchronized void disposeNextOffer() {
            // Copy the next offer before dispose(), because dispose() clears this.nextOfferAction
            // and the chained offer would otherwise be lost. Java locks are re-entrant, so the
            // next offer may call back into this same OfferDialog while the lock is held.
            Action nextOfferAction = this.nextOfferAction;
            dispose();
            if (nextOfferAction != null) {
                nextOfferAction.run();
            }
        }

        /**
         * Run offerViewedAction logic, if any.
         */
        private synchronized void runOfferViewedAction() {
            // If offer "viewed" action is defined, run it.
            if (offerViewedAction != null) {
                offerViewedAction.run();
                // Cleared after running so the viewed action fires at most once per offer, even
                // though install, "Remind me later" and window close all call this method.
                offerViewedAction = null;
            }
        }

        /**
         * Build dialog object with properties about installed package and available update.
         * @param serverName Name of current server.
         * @param packageProps Properties about current installed package.
         * @param updatePackageProps Properties about available update.
         */
        private void populateUI(
                final String serverName,
                final Properties packageProps,
                final Properties updatePackageProps) {
            // Builds Swing components, so it must run on the EventQueue thread.
            checkUI(true, "populateUI");

            dialog = new JDialog((Frame)null, serverName + " Update Available");
            // Closing the window does not dispose the dialog directly. windowClosing below handles
            // it instead, so the viewed action and the next offer still run.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            Container content = dialog.getContentPane();
            content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

            // First line of text displays name and version of current installed package.
            JLabel labelInfo = new JLabel(); {
                String packageInfo =
                        "<html>The following online update is available for "
                            + packageProps.getProperty(".name")
                            + " "
                            + packageProps.getProperty(".version")
                            + ":</html>";
                labelInfo.setText(packageInfo);
                labelInfo.setFont(font);
                Box lineBox = new Box(BoxLayout.X_AXIS); {
                    lineBox.add(Box.createHorizontalStrut(30));
                    lineBox.add(labelInfo);
                    lineBox.add(Box.createHorizontalGlue());
                    lineBox.add(Box.createHorizontalStrut(30));
                }
                content.add(Box.createVerticalStrut(15));
                content.add(lineBox);
            }

            // Second line of text displays name and version of new remote update package.
            JLabel labelUpdate = new JLabel(); {
                String updateText;
                String updatePackage = updatePackageProps.getProperty(".updatePackage");
                // A non-empty ".updatePackage" means the update applies to the installed package.
                // For example, installed name N, version 1.0 and update version 2 give "N 1.0
                // update 2". Otherwise the update package's own name and version are shown.
                if ((updatePackage != null) && ! "".equals(updatePackage)) {
                    updateText = packageProps.getProperty(".name")
                            + " "
                            + packageProps.getProperty(".version")
                            + " update "
                            + updatePackageProps.getProperty(".version");
                }
                else {
                    updateText = updatePackageProps.getProperty(".name")
                            + " "
                            + updatePackageProps.getProperty(".version");
                }
                labelUpdate.setText("<html>" + updateText + "</html>");
                labelUpdate.setFont(font);
                Box lineBox = new Box(BoxLayout.X_AXIS); {
                    lineBox.add(Box.createHorizontalStrut(40));
                    lineBox.add(labelUpdate);
                    lineBox.add(Box.createHorizontalGlue());
                    lineBox.add(Box.createHorizontalStrut(30));
                }
                content.add(Box.createVerticalStrut(10));
                content.add(lineBox);
            }

            // Third line of text is directly below update package.
            JLabel labelMsg = new JLabel(); {
                labelMsg.setText("<html>Please install this update to ensure you have the latest fixes.</html>");
                labelMsg.setFont(font);
                Box lineBox = new Box(BoxLayout.X_AXIS); {
                    lineBox.add(Box.createHorizontalStrut(30));
                    lineBox.add(labelMsg);
                    lineBox.add(Box.createHorizontalGlue());
                    lineBox.add(Box.createHorizontalStrut(30));
                }
                content.add(Box.createVerticalStrut(15));
                content.add(lineBox);
            }

            // Status line is centered, below msg line.
            final JLabel updateMessage = new JLabel(); {
                Box lineBox = new Box(BoxLayout.X_AXIS); {
                    lineBox.add(Box.createHorizontalStrut(30));
                    lineBox.add(Box.createHorizontalGlue());
                    // Start with blank text so the line keeps its height.
                    updateMessage.setText(" ");
                    updateMessage.setFont(font);
                    updateMessage.setForeground(Color.RED);
                    lineBox.add(updateMessage);
                    lineBox.add(Box.createHorizontalGlue());
                    lineBox.add(Box.createHorizontalStrut(30));
                }
                content.add(Box.createVerticalStrut(10));
                content.add(lineBox);
            }

            final JButton installButton = new JButton("Install now"); {
                installButton.setFont(font);
            }

            // The package name comes from ".package" of the update properties. It is captured as
            // final so the button handlers and the install logic below can all use it.
            final String packageName = updatePackageProps.getProperty(".package");

            installButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Installing is long work, so it runs off the EventQueue thread. Each prompt
                    // is then sent back to the EventQueue thread through invokeUI.
                    runAsync(new Action() {
                        protected void action() {
                            try {
                                runOfferViewedAction();
                                // Display "affirmation prompt" dialog.
                                final int[] result = { JOptionPane.CLOSED_OPTION };
                                invokeUI(new ActionUI() {
                                    protected void action() {
                                        result[0] = JOptionPane.showConfirmDialog(dialog,
                                                "Package '"
                                                + packageName
                                                + "' will be installed. Continue with installation?",
                                                "Confirm Package Installation",
                                                JOptionPane.OK_CANCEL_OPTION);
                                        if (result[0] == JOptionPane.OK_OPTION) {
                                            updateMessage.setText(
                                                "Installing package '" + packageName + "'....");
                                        }
                                    }});
                                if (result[0] != JOptionPane.OK_OPTION) {
                                    return;
                                }
                                installUpdate(packageName, serverName, updateMessage);
                            } catch (Throwable t) {
                                reportFatalExceptionUI(t);
                            }
                        }});
                }});

            final JButton cancelButton = new JButton("Remind me later"); {
                cancelButton.setFont(font);
                cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        log.debug("closing offer dialog");
                        runAsync(new Action() {
                            protected void action() {
                                runOfferViewedAction();
                                disposeNextOffer();
                            }});
                    }
                });
            }

            Box buttonBox = new Box(BoxLayout.X_AXIS); {
                buttonBox.add(Box.createHorizontalGlue());
                // On Windows "Install now" comes first; on other systems "Remind me later" comes
                // first.
                if (isWindows()) {
                    buttonBox.add(installButton);
                    buttonBox.add(Box.createHorizontalStrut(10));
                    buttonBox.add(cancelButton);
                } else {
                    buttonBox.add(cancelButton);
                    buttonBox.add(Box.createHorizontalStrut(10));
                    buttonBox.add(installButton);
                }
                buttonBox.add(Box.createHorizontalGlue());
            }
            content.add(Box.createVerticalStrut(10));
            content.add(buttonBox);
            content.add(Box.createVerticalStrut(10));

            dialog.addWindowListener(new WindowAdapter() {
                public void windowOpened(WindowEvent e) {
                    // Makes Enter press "Install now" once the window has opened.
                    dialog.getRootPane().setDefaultButton(installButton);
                    installButton.requestFocus();
                }
                // A window close is treated the same as "Remind me later": mark the offer viewed,
                // then dispose it and chain to the next offer.
                public void windowClosing(WindowEvent e) {
                    runAsync(new Action() {
                        protected void action() {
                            runOfferViewedAction();
                            disposeNextOffer();
                        }});
                }
                public void windowClosed(WindowEvent e) {
                    // The listener removes itself once the window is closed, so a disposed dialog
                    // keeps no handler.
                    e.getWindow().removeWindowListener(this);
                }
            });

            dialog.pack();
            // A null reference centres the dialog on the screen.
            dialog.setLocationRelativeTo(null);
        }

        /**
         * Run Install Update logic. Installing an update package can require removal
         * of a package currently installed, which is reported by a RuntimeActionException
         * (code 844) naming that package. If this is caught, the user is asked to confirm,
         * and this method then runs removePackage logic followed directly
         * by installPackage logic.
         * @param packageName Name of package to be installed.
         * @param serverName Name of current server.
         * @param updateMessage Label to display error or success status.
         */
        private void installUpdate(
                final String packageName,
                final String serverName,
                final JLabel updateMessage) {
            checkUI(false, "installUpdate");
            // The license check runs before anything is installed or removed. A non-null result is
            // shown in the status line and stops the install.
            String errorMsg = trayView.getControl().checkPackageLicense(packageName);
            if (errorMsg != null) {
                invokeUI(new ActionUI() {
                    @Override
                    protected void action() {
                        updateMessage.setText(errorMsg);
                    }});
                return;
            }
            String messageText = null;
            String removalPackage = null;
            try {
                log.debug("installUpdate: calling installPackage for " + packageName);
                // The second argument only reports whether a tray observer is set.
                trayView.getControl().installPackage(packageName, trayObserver != null);
            } catch (RuntimeActionException ex) {
                // For the "remove existing package" exception, pull up
                // the package name now so we can handle here. All other exceptions result
                // in immediate updateMessage display.
                if (ex.getCode() == 844) {
                    // Code 844 means the install first needs another package removed; format value
                    // 0 names that package. If no name comes back, the exception is handled like
                    // any other install error.
                    removalPackage = ex.getFormatValue(0);
                }
                // Only an ordinary install failure sets messageText here. A pending removal leaves
                // it null until the user has answered the prompt below.
                if (removalPackage == null) {
                    messageText = ex.getMessage();
                    log.reportError(messageText);
                }
            } catch (RuntimeErrorException rx) {
                // Server errors are handed to the tray view and return at once, so updateMessage
                // is not changed and the offer stays open.
                trayView.reportServerError(rx);
                return;
            }
            if (removalPackage != null) {
                // If we get here, then the installUpdate caught an
                // install error with a flag indicating: package install
                // requires the removal of an existing package.
                // Explicitly prompt user for affirmation to remove package.
                final String removalPackageFinal = removalPackage;
                // Starts as CLOSED_OPTION so that anything other than an explicit "OK" is treated
                // as a cancel.
                final int[] result = { JOptionPane.CLOSED_OPTION };
                invokeUI(new ActionUI() {
                    @Override
                    protected void action() {
                        result[0] =
                                JOptionPane.showOptionDialog(
                                        dialog,
                                        "Installing package '"
                                                + packageName
                                                + "' will remove package '"
                                                + removalPackageFinal
                                                + "'. Do you want to do this?",
                                        "Confirm removal of existing package",
                                        JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.WARNING_MESSAGE,
                                        null,
                                        OK_CANCEL,
                                        OK_CANCEL[0]);
                    }});
                // With custom options, showOptionDialog returns the index of the chosen button.
                // "OK" is index 0, which equals OK_OPTION (0). Closing the prompt returns
                // CLOSED_OPTION (-1), which counts as a cancel.
                if (result[0] != JOptionPane.OK_OPTION) {
                    // User cancelled.
                    messageText = "Install operation cancelled";
                }
                else {
                    // User confirmed. Call removePackage and if successful,
                    // call installPackage again.
                    messageText = null;
                    try {
                        log.debug("installUpdate: calling removePackage for " + removalPackage);
                        // Removal is followed directly by a new install attempt. If either call
                        // throws, the error text goes to the status line instead.
                        trayView.getControl().getRuntime().removePackage(removalPackage);
                        log.debug("installUpdate: calling installPackage for " + packageName);
                        trayView.getControl().installPackage(packageName, trayObserver != null);
                    } catch (RuntimeActionException ex) {
                        messageText = ex.getMessage();
                        log.reportError(messageText);
                    } catch (RuntimeErrorException rx) {
                        trayView.reportServerError(rx);
                        return;
                    }
                }
            }
            // A null messageText at this point means success: either the first installPackage call
            // worked, or removePackage followed by the second installPackage did.
            if ((messageText != null)) {
                final String messageTextFinal = messageText;
                invokeUI(new ActionUI() {
                    @Override
                    protected void action() {
                        updateMessage.setText(messageTextFinal);
                    }});
            }
            else {
                final int[] confirmResult = { JOptionPane.CLOSED_OPTION };
                invokeUI(new ActionUI() {
                    @Override
                    protected void action() {
                        // Package install is successful: prompt user
                        // for affirmation to relaunch server.
                        confirmResult[0] =
                                JOptionPane.showConfirmDialog(
                                        dialog,
                                        "Update '"
                                        + packageName
                                        + "' has been installed successfully."
                                        + " Relaunch "
                                        + serverName
                                        + " now to activate this update?",
                                        "Confirm "
                                        + serverName
                                        + " Relaunch",
                                        JOptionPane.OK_CANCEL_OPTION);
                    }});
                // The offer no longer applies, so dispose it before any relaunch.
                disposeNextOffer();
                // 0 is JOptionPane.OK_OPTION. Cancel (2) or closing the prompt (-1) skips the
                // relaunch, but the offer has already been disposed.
                if (confirmResult[0] == 0) {
                    try {
                        trayView.getControl().getRuntime().relaunchRuntime();
                    } catch (RuntimeErrorException rx) {
                        trayView.reportServerError(rx);
                        return;
                    }
                }
            }
        }

    }

    private interface PropertyValue {
        void setHighlight(int index);

        void clearHighlight();

        String getValue();

        void setValue(String value);

        String getInitialValue();

        void setInitialValue(String value);

        int getMaxIndex();
    }
}

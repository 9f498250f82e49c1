package com.lansalor.lib;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

public class TrayControl
{
// ============================================================================================
// Private Constants
// ============================================================================================
	private static final String[] OK_CANCEL = new String[] { "OK", "Cancel" };
// ============================================================================================
// Private Member Variables
// ============================================================================================
	private Log log;
	private Observer trayObserver;
	private Font font;

/** base class for actions run by the tray **/
	private abstract class Action implements Runnable
	{
		/**
		 * Defaults to true. ActionUI passes false, and Close uses Action(false) while still taking
		 * the non-UI check in run().
		 */
		private boolean runAsync = true;

		public Action() {}

		public Action(boolean runAsync)
		{ this.runAsync = runAsync; }

		public boolean isRunAsync()
		{ return runAsync; }

		@Override
		public final void run()
		{
			// Dispatch is by type, not by the runAsync flag: ActionUI bodies are checked to be on
			// the UI thread, and every other Action is checked to be off it.
			if (this instanceof ActionUI)
			{
				checkUI(true, "ActionUI.run");
				action();
			}
			else
			{
				checkUI(false, "Action.run");
				action();
			}
		}

		protected abstract void action();
	}

/** base class for actions that run on the UI thread **/
	private abstract class ActionUI extends Action
	{
		public ActionUI()
		{
			// UI actions are never flagged to run asynchronously.
			super(false);
		}
	}


/** refreshes the installed package buttons when the selection changes **/
	private static class InstPackageSelectionListener implements ListSelectionListener
	{
		private JList<Object> packageList;
		private ArrayList<String> statusList;
		private JButton removeButton;
		private JButton undoButton;

		public InstPackageSelectionListener(JList<Object> packageList, ArrayList<String> statusList, JButton removeButton,
				JButton undoButton)
		{
			this.packageList = packageList;
			this.statusList = statusList;
			this.removeButton = removeButton;
			this.undoButton = undoButton;
		}

		@Override
		public void valueChanged(ListSelectionEvent e)
		{ if (!e.getValueIsAdjusting())
		{
			refreshPackageRemoveButton(packageList, statusList, removeButton);
			refreshPackageUndoButton(packageList, statusList, undoButton);
		} }
	}

/** refreshes the install button when the selection changes **/
	private static class AvailPackageSelectionListener implements ListSelectionListener
	{
		private JList<Object> packageList;
		private JButton installButton;
		private JTextField apTextField;
		private boolean[] installing;

		public AvailPackageSelectionListener(JList<Object> packageList, JButton installButton, JTextField apTextField,
				boolean[] installing)
		{
			this.packageList = packageList;
			this.installButton = installButton;
			this.apTextField = apTextField;
			this.installing = installing;
		}

		@Override
		public void valueChanged(ListSelectionEvent e)
		{ if (!e.getValueIsAdjusting())
			refreshPackageInstallButton(packageList, installButton, apTextField, installing); }
	}

/** server view for the tray UI **/
	private class TrayView implements ServerView
	{
		private ServerControl control;

		// UI Elements
		// Properties Dialog
		private volatile JDialog propsDialog;

		private volatile Box multiBox1;
		private volatile Box multiBox2;
		private volatile Box multiBox3;

		private volatile RefreshPackagesPanel refreshPackagesPanel;


		// Packages panel

		private void initPackagesPanelUI(final JPanel panel, String appVersion)
		{
			checkUI(true, "initPackagesPanelUI");


			final JLabel panelMessage;
			final JList<Object> apPackageList; // available packages list
			// for installed packages and available packages
			final JList<Object> ipPackageList; // installed packages list
			final JTextField apTextField;
			final JButton installButton;
			final ArrayList<String> ipStatusList;
			final JButton removeButton;
			JButton undoButton;
			final JButton closeButton;
			final JButton relaunchButton;
			final JScrollPane ipScrollPane;
			final JScrollPane apScrollPane;

			DefaultListModel<Object> ipModel;
			DefaultListModel<Object> apModel;

			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(Box.createVerticalStrut(5));

			Box listsRow = new Box(BoxLayout.X_AXIS);
			panel.add(listsRow);

			listsRow.add(Box.createHorizontalGlue());

			Box availColumn = new Box(BoxLayout.Y_AXIS);
			listsRow.add(availColumn);

			listsRow.add(Box.createHorizontalGlue());

			Box installedColumn = new Box(BoxLayout.Y_AXIS);
			listsRow.add(installedColumn);

			listsRow.add(Box.createHorizontalGlue());

			// Info panels
			panel.add(Box.createVerticalStrut(5));
			Box infoColumn = new Box(BoxLayout.Y_AXIS);
			panel.add(infoColumn);
			panel.add(Box.createVerticalStrut(10));

			Box messageRow = new Box(BoxLayout.X_AXIS);
			panel.add(messageRow);
			panel.add(Box.createVerticalStrut(10));

			Box buttonRow = new Box(BoxLayout.X_AXIS);
			panel.add(buttonRow);
			panel.add(Box.createVerticalStrut(5));

			messageRow.add(Box.createHorizontalStrut(10));
			messageRow.add(Box.createHorizontalGlue());
			panelMessage = new JLabel(" ");
			panelMessage.setFont(font);
			panelMessage.setForeground(Color.RED);
			messageRow.add(panelMessage);
			messageRow.add(Box.createHorizontalGlue());
			messageRow.add(Box.createHorizontalStrut(10));

			// Setup the packages lists
			// Installed list
			JLabel installedLabel = new JLabel("Installed packages:");
			installedLabel.setFont(font);
			Box ilRow = new Box(BoxLayout.X_AXIS);
			ilRow.add(Box.createHorizontalStrut(3));
			ilRow.add(installedLabel);
			ilRow.add(Box.createHorizontalGlue());
			// The large maximum width lets BoxLayout stretch the row horizontally, while the
			// preferred height keeps it from growing vertically.
			ilRow.setMaximumSize(new Dimension(5000, ilRow.getPreferredSize().height));
			installedColumn.add(Box.createVerticalStrut(2));
			installedColumn.add(ilRow);
			installedColumn.add(Box.createVerticalStrut(2));

			ipModel = new DefaultListModel<Object>();
			ipPackageList = new JList<Object>(ipModel);

			// Available packages list
			apModel = new DefaultListModel<Object>();
			apPackageList = new JList<Object>(apModel);

			// Common setup
			ipPackageList.setFont(font);
			ipPackageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			ipPackageList.setVisibleRowCount(6);
			// The status list is shared with the renderer and the selection listener. It must stay
			// index-aligned with ipModel, because the renderer reads it by row index.
			final ArrayList<String> ipStatusListF = ipStatusList = new ArrayList<String>();

			// Prefix each installed package with a marker for its status
			ipPackageList.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    java.awt.Component superComp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    // Assumes the model holds Strings and that the status list has at least as
                    // many entries as the model. A shorter status list throws here while painting.
                    String valueString = (String) ((DefaultListModel) list.getModel()).get(index);
                    String status = (String) ipStatusListF.get(index);
                    JLabel label = (JLabel) superComp;

                    // Status matching is by substring. A status with none of the three markers
                    // leaves the row text unprefixed.
                    if (status.contains("Installed"))
                        label.setText("+ " + valueString);
                    else if (status.contains("Removed"))
                        label.setText("- " + valueString);
                    else if (status.contains("Original"))
                        label.setText("* " + valueString);

                    return superComp;
                }});

			ipScrollPane = new JScrollPane(ipPackageList);
			Box ipRow = new Box(BoxLayout.X_AXIS);
			ipRow.add(ipScrollPane);
			installedColumn.add(ipRow);

			Box buttonRowI = new Box(BoxLayout.X_AXIS);
			// Remove button
			removeButton = new JButton("Remove");
			removeButton.setFont(font);
			removeButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try {
						final String packageName = (String) ipPackageList.getSelectedValue();
						if (packageName == null)
							panelMessage.setText("No package selected");
						else
						{
							// Removal talks to the runtime, so it runs off the UI thread. Label
							// updates are posted back through invokeUI.
							runAsync(new Action()
							{
								@Override
								public void action()
								{
									// " " rather than "" keeps the message label holding a line of
									// height. It also serves as the no-error sentinel tested
									// below.
									String errorMsg = " ";

									try {
										// Delete package from the package list
										control.getRuntime().removePackage(packageName);
									}
									catch (RuntimeActionException e)
									{
										errorMsg = e.getMessage();
										log.reportError(errorMsg);
									}
									catch (RuntimeErrorException e)
									{
										// A server error has its own reporting. The panel message
										// and the lists are left unchanged.
										reportServerError(e);
										return;
									}

									final String finalErrorMsg = errorMsg;

									invokeUI(new ActionUI() { @Override
                                        protected void action()
									{
										panelMessage.setText(finalErrorMsg);
									} });

									// The lists are refreshed only after a successful removal, and
									// the refresh runs on this worker thread.
									if (" ".equals(errorMsg))
									{
										refreshPackageList(ipPackageList, ipStatusList, panelMessage);
										refreshAvailPackageList(apPackageList, panelMessage);
									}
								}
							});
						}
					}
					catch (Throwable t)
					{
						reportFatalExceptionUI(t);
					}
				}
			});

			buttonRowI.add(Box.createHorizontalGlue());
			buttonRowI.add(removeButton);

			// Undo button
			undoButton = new JButton("Undo");
			undoButton.setFont(font);
			undoButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try {
						final String packageName = (String) ipPackageList.getSelectedValue();
						if (packageName == null)
							panelMessage.setText("No package selected");
						else
						{
							runAsync(new Action()
							{
								@Override
								public void action()
								{ undoInstalledPackage(packageName, panelMessage, ipPackageList, ipStatusList, apPackageList); }
							});
						}
					}
					catch (Throwable t)
					{
						reportFatalExceptionUI(t);
					}
				}
			});

			buttonRowI.add(Box.createHorizontalStrut(10));
			buttonRowI.add(undoButton);
			buttonRowI.add(Box.createHorizontalGlue());

			removeButton.setEnabled(false);
			undoButton.setEnabled(false);
			ipPackageList.addListSelectionListener(new InstPackageSelectionListener(
					ipPackageList, ipStatusList, removeButton, undoButton));

			installedColumn.add(Box.createVerticalStrut(5));
			installedColumn.add(buttonRowI);

			// Available packages list
			JLabel availableLabel = new JLabel("Available packages:");
			availableLabel.setFont(font);
			Box alRow = new Box(BoxLayout.X_AXIS);
			alRow.add(Box.createHorizontalStrut(3));
			alRow.add(availableLabel);
			alRow.add(Box.createHorizontalGlue());
			alRow.setMaximumSize(new Dimension(5000, alRow.getPreferredSize().height));
			availColumn.add(Box.createVerticalStrut(2));
			availColumn.add(alRow);
			availColumn.add(Box.createVerticalStrut(2));

			apPackageList.setFont(font);
			apPackageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			apPackageList.setVisibleRowCount(4);
			apScrollPane = new JScrollPane(apPackageList);

			// Both lists get the width of 25 characters in the list font, so the two columns line
			// up regardless of the width of their contents.
			int packageNameWidth = SwingUtilities.computeStringWidth(
					ipPackageList.getFontMetrics(font),
					"1234567890123456789012345");

			Dimension sizeI = ipScrollPane.getPreferredSize();
			sizeI.width = packageNameWidth;
			ipScrollPane.setPreferredSize(sizeI);

			Dimension sizeA = apScrollPane.getPreferredSize();
			sizeA.width = packageNameWidth;
			apScrollPane.setPreferredSize(sizeA);

			Box ApRow = new Box(BoxLayout.X_AXIS);
			ApRow.add(apScrollPane);
			availColumn.add(ApRow);

			// Other package panel
			JLabel otherLabel = new JLabel("Other package:");
			otherLabel.setFont(font);
			Box oapRow = new Box(BoxLayout.X_AXIS);
			oapRow.add(Box.createHorizontalStrut(3));
			oapRow.add(otherLabel);
			oapRow.add(Box.createHorizontalGlue());
			oapRow.setMaximumSize(new Dimension(5000, oapRow.getPreferredSize().height));
			availColumn.add(Box.createVerticalStrut(2));
			availColumn.add(oapRow);
			availColumn.add(Box.createVerticalStrut(2));

			// A one-column field has a tiny preferred width. The maximum size set below lets the
			// row stretch it to the column width.
			apTextField = new JTextField(1);
			apTextField.setFont(font);
			apTextField.setMaximumSize(new Dimension(5000, apTextField.getPreferredSize().height));
			Box apFieldRow = new Box(BoxLayout.X_AXIS);
			apFieldRow.add(apTextField);
			availColumn.add(apFieldRow);

			// Buttons
			Box buttonRowA = new Box(BoxLayout.X_AXIS);
			// Install button
			installButton = new JButton("Install");
			installButton.setFont(font);
			// A one-element array lets the anonymous listeners share a mutable flag. While it is
			// true, neither list selection nor typing can re-enable Install.
			final boolean[] installing = new boolean[1];
			installButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					try {
					// Set before the confirm dialog so the button can't be pressed again while the
					// dialog or the install is pending.
					installing[0] = true;
					installButton.setEnabled(false);
					String container = (String) apPackageList.getSelectedValue();
					// A list selection takes precedence over the text field. Typing clears the
					// selection, so normally only one of them is set.
					final String packageName = container != null ? container : apTextField.getText();
					// Only an exactly empty name is rejected. Whitespace passes through to the
					// install.
					if ("".equals(packageName))
					{
						panelMessage.setText("No package selected");
						installing[0] = false;
						refreshPackageInstallButton(apPackageList, installButton, apTextField, installing);
					}
					else
					{
						int confirm = showConfirmDialog(
								propsDialog,
								"Package '" + packageName + "' will be installed. Continue with installation?",
								"Confirm Package Installation",
								JOptionPane.OK_CANCEL_OPTION);
						// With OK_CANCEL_OPTION, OK returns OK_OPTION, which equals YES_OPTION
						// (0). Cancel or closing the dialog resets the flag.
						if (confirm != JOptionPane.YES_OPTION)
						{
						installing[0] = false;
							refreshPackageInstallButton(apPackageList, installButton, apTextField, installing);
						}
						else
						{
							panelMessage.setText("Installing package '" + packageName + "'....");

							runAsync(new Action()
							{
								@Override
								public void action()
								{
									// Runs on the worker thread. The result is null on success, ""
									// after a server error that has already been reported, and
									// otherwise a message for the user.
									final String errorMsg = installNewPackage(packageName, panelMessage, ipPackageList, ipStatusList, apPackageList);
									if (errorMsg == null)
										log.debug("Package " + packageName + " installed successfully");
									else
										log.debug("Error installing package " + packageName + ("".equals(errorMsg) ? "" : ": " + errorMsg));
									invokeUI(new ActionUI() { @Override
                                        protected void action()
									{
										if (errorMsg == null)
										{
										panelMessage.setText("Package '" + packageName + "' has been installed.");
										// The typed name is cleared only when the install came
										// from the text field; a list selection is left alone.
										if (container == null)
											apTextField.setText("");
										}
										else
											panelMessage.setText(errorMsg);

										// Reset on the UI thread on every outcome, so Install
										// becomes usable again after both success and failure.
										installing[0] = false;
										refreshPackageInstallButton(apPackageList, installButton, apTextField, installing);
									} });
								}
							});
						}
					}
					}
					catch (Throwable t)
					{
						reportFatalExceptionUI(t);
					}
				}
			});

			buttonRowA.add(Box.createHorizontalGlue());
			buttonRowA.add(installButton);
			buttonRowA.add(Box.createHorizontalGlue());

			installButton.setEnabled(false);
			apPackageList.addListSelectionListener(new AvailPackageSelectionListener(
					apPackageList, installButton, apTextField, installing));

			availColumn.add(Box.createVerticalStrut(5));
			availColumn.add(buttonRowA);

			// Other package field: typing clears the list selection and refreshes the install button
			DocumentListener aplListener = new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent event)
				{
					apPackageList.clearSelection();
					// Install is enabled only for a non-empty name and only while no install is in
					// progress.
					installButton.setEnabled(!"".equals(apTextField.getText()) && !installing[0]);
				}

				@Override
				public void insertUpdate(DocumentEvent event)
				{
					apPackageList.clearSelection();
					installButton.setEnabled(!"".equals(apTextField.getText()) && !installing[0]);
				}

				@Override
				public void removeUpdate(DocumentEvent event)
				{
					apPackageList.clearSelection();
					installButton.setEnabled(!"".equals(apTextField.getText()) && !installing[0]);
				}
			};
			apTextField.getDocument().addDocumentListener(aplListener);

			// Package list operative hints
			infoColumn.add(Box.createVerticalGlue());
			final JLabel availInfo = new JLabel("<html>" +
					"To install an available package, select the package and click Install. " +
					"To install a package that isn't in the list, enter its name in the 'Other package' field and click Install." +
				"</html>");
			availInfo.setFont(font);
			Box alhRow = new Box(BoxLayout.X_AXIS);
			alhRow.add(Box.createHorizontalStrut(10));
			alhRow.add(availInfo);
			alhRow.add(Box.createHorizontalGlue());
			alhRow.add(Box.createHorizontalStrut(10));
			infoColumn.add(Box.createVerticalStrut(5));
			infoColumn.add(alhRow);

			final JLabel installedInfo = new JLabel("<html>" +
					"To remove an installed package, select the package and click Remove. " +
					"Packages from the original installation are prefixed with * and can't be removed." +
				"</html>");
			installedInfo.setFont(font);
			Box ilhRow = new Box(BoxLayout.X_AXIS);
			ilhRow.add(Box.createHorizontalStrut(10));
			ilhRow.add(installedInfo);
			ilhRow.add(Box.createHorizontalGlue());
			ilhRow.add(Box.createHorizontalStrut(10));
			infoColumn.add(Box.createVerticalStrut(10));
			infoColumn.add(ilhRow);

			final JLabel changesInfo = new JLabel(
					"<html>" +
						"Changes will be applied when the runtime is relaunched. " +
						"Pending additions are prefixed with '+' and pending removals are prefixed with '-'. " +
						"To undo a pending change, select it and click Undo." +
					"</html>");
			changesInfo.setFont(font);
			Box lcRow = new Box(BoxLayout.X_AXIS);
			lcRow.add(Box.createHorizontalStrut(10));
			lcRow.add(changesInfo);
			lcRow.add(Box.createHorizontalGlue());
			lcRow.add(Box.createHorizontalStrut(10));
			infoColumn.add(Box.createVerticalStrut(10));
			infoColumn.add(lcRow);

			final JLabel relaunchInfo = new JLabel("<html>" +
					"To relaunch the runtime and process all pending changes, click Relaunch." +
				"</html>");
			relaunchInfo.setFont(font);
			Box rhRow = new Box(BoxLayout.X_AXIS);
			rhRow.add(Box.createHorizontalStrut(10));
			rhRow.add(relaunchInfo);
			rhRow.add(Box.createHorizontalGlue());
			rhRow.add(Box.createHorizontalStrut(10));
			infoColumn.add(Box.createVerticalStrut(10));
			infoColumn.add(rhRow);

			multiBox1 = alhRow;
			multiBox2 = ilhRow;
			multiBox3 = lcRow;

			closeButton = new JButton("Close");
			closeButton.setFont(font);
			closeButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{ runAction(new Action(false) { @Override
                    public void action()
				{ disposePropertiesDialog(); } }); }
			});
			relaunchButton = new JButton("Relaunch");
			relaunchButton.setFont(font);
			relaunchButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{ runAsync(new Action() { @Override
                    public void action()
				{
					try {
						control.getRuntime().relaunchRuntime();
					}
					catch (RuntimeErrorException e)
					{
						// A failed relaunch is only reported. The panel message is not updated.
						reportServerError(e);
					}
				} }); }
			});

			buttonRow.add(Box.createHorizontalGlue());
			// Button order follows the look and feel: Close comes first under the Windows look and
			// feel, and Relaunch comes first otherwise.
			if (isWindowsLookAndFeel())
			{
				buttonRow.add(closeButton);
				buttonRow.add(Box.createHorizontalStrut(10));
				buttonRow.add(relaunchButton);
			}
			else
			{
				buttonRow.add(relaunchButton);
				buttonRow.add(Box.createHorizontalStrut(10));
				buttonRow.add(closeButton);
			}
			buttonRow.add(Box.createHorizontalGlue());

			refreshPackagesPanel = new RefreshPackagesPanel(panelMessage, apPackageList, ipPackageList, ipStatusList);
		}

/**
 * Installs the new package, checking its license and offering to remove a conflicting package
 * @param packageName - the package to be installed
 * @param panelMessage - the status message to be updated
 * @param packageList - the installed packages list
 * @param statusList - the package status list
 * @param availablePackageList - the available packages list
 *
 * Returns:
 * 		null if the package was installed successfully
 *		the empty string if a server error occurred
 *		an error message if a user error occurred (business exception)
 */
		private String installNewPackage(String packageName, JLabel panelMessage, JList<Object> packageList,
				ArrayList<String> statusList, JList<Object> availablePackageList)
		{
			// Must run off the UI thread: it calls the runtime and posts a dialog back through
			// invokeUI.
			checkUI(false, "installNewPackage");

			// A non-null license result ends the install, and that text becomes the user error
			// message.
			String result = control.checkPackageLicense(packageName);
			if (result != null) return result;

		    String versionedPackage = null;
		    result = null;
		    try {
                log.debug("installNewPackage: calling installPackage for " + packageName);
                // Install the new package
		   	    control.installPackage(packageName, trayObserver != null);
		    }
		    catch (RuntimeActionException e) {
		    	// 844: another package has to be removed first; its name is the first format value
		    	if (e.getCode() == 844)
		    		versionedPackage = e.getFormatValue(0);
		    	// Any other action error, or an 844 without a format value, becomes the user error
		    	// message.
		    	if (versionedPackage == null) {
			    	result = e.getMessage();
			    	log.reportError(result);
		    	}
		    }
		    catch (RuntimeErrorException e) {
		    	reportServerError(e);
		    	// An empty string tells the caller that the error was already reported as a server
		    	// error.
		    	return "";
		    }

		    if (versionedPackage != null) {
				// Ask the user if it's OK to remove the existing package
		    	final String finalVersionedPackage = versionedPackage;
		    	// Preset to -1, which is read as a cancel, so the install stops unless the dialog
		    	// has set an answer by the time invokeUI returns.
		    	final int[] value = new int[] { -1 };
		    	invokeUI(new ActionUI() { @Override
                    protected void action() {
		        	value[0] = showOptionDialog(propsDialog, "Installing package '" + packageName +
	        				"' will remove package '" + finalVersionedPackage +
	        				"'. Do you want to do this?",
	        				"Confirm removal of existing package",
	                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
	                        null,	// No custom icon
	                        OK_CANCEL, OK_CANCEL[0]);
		    	} });

		      	// With a custom options array the dialog returns the chosen index. "OK" is index
		      	// 0, which equals YES_OPTION. Cancel is 1, and closing the dialog gives -1.
		      	if (value[0] == JOptionPane.YES_OPTION) {
			        try {
			        	result = null;
	                    log.debug("installNewPackage: calling removePackage for " + versionedPackage);
			            // Removal must succeed before the retry. If it throws, the install is not
			            // attempted and the removal error is returned.
			            control.getRuntime().removePackage(versionedPackage);
                        log.debug("installNewPackage: calling installPackage for " + packageName);
			        	control.installPackage(packageName, trayObserver != null);
			        }
			        catch (RuntimeActionException e) {
		                result = e.getMessage();
		                log.reportError(result);
			        }
			        catch (RuntimeErrorException e) {
			        	reportServerError(e);
			        	return "";
			        }
			    }
			    else
		        	result = "Install operation cancelled";
		    }

		    // The lists are refreshed only on success and on this worker thread. Each refresh
		    // posts its own UI update.
		    if (result == null) {
                log.debug("installNewPackage: calling refreshPackageList for " + packageName);
			    // Refresh package list
			    refreshPackageList(packageList, statusList, panelMessage);
                log.debug("installNewPackage: calling refreshAvailPackageList for " + packageName);
				refreshAvailPackageList(availablePackageList, panelMessage);
			}
		    return result;
		}

/**
 * Refreshes the available packages list in the packages panel
 *
 * @param packageList
 * @param panelMessage
 */
		private void refreshAvailPackageList(final JList<Object> packageList, final JLabel panelMessage)
		{
			// Obtain the list of available packages
			final ArrayList<String> available = new ArrayList<String>();
			String errorMsg = null;
			try {
			    // The call fills the available list and returns null on success, or otherwise a
			    // message to show.
			    errorMsg = control.getAvailablePackages(available);
			}
			catch (RuntimeActionException e) {
				errorMsg = e.getMessage();
			    log.reportError(errorMsg);
			}
			catch (RuntimeErrorException e) {
				reportServerError(e);
				return;
			}

			// On failure the current list is left as it is, and only the reason is shown.
			if (errorMsg == null)
			{
				// Update the available packages list
				invokeUI(new ActionUI() { @Override
					protected void action()
				{
					// The list is rebuilt on the UI thread from the list gathered off it, so the
					// model is only touched from the UI thread.
					DefaultListModel<Object> model = (DefaultListModel<Object>) packageList.getModel();
					model.clear();
					for (int i = 0; i <available.size(); i++)
						model.addElement(available.get(i));
					// Clearing the selection fires the selection listener when a row was selected,
					// which refreshes the Install button.
					packageList.clearSelection();
				} });
			}
			else
			{
				final String finalErrorMsg = errorMsg;

				invokeUI(new ActionUI() { @Override
                    protected void action()
				{
					// If available packages list could not obtained for some reason, just display the reason
					panelMessage.setText(finalErrorMsg);
				} });
			}
		}

	}
}

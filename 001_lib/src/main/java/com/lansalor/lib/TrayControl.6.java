/*
 * Builds and drives a Swing panel for managing runtime packages. Users pick an available package
 * or type a name to install it, select an installed package to remove it or undo a pending change,
 * and relaunch the runtime to apply pending changes. Button handlers run on the event thread and
 * hand runtime calls to Action objects passed to runAsync. Those actions post label and list
 * updates back through ActionUI objects passed to invokeUI. The lists, the parallel status list
 * and the message label are created once in initPackagesPanelUI and captured by every listener, so
 * all later updates go through those same instances.
 */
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
import org.jminim.Component;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

public class TrayControl {
	
	/**
	 * Button labels for the removal confirmation. showOptionDialog returns the chosen index, so
	 * "OK" at index 0 lines up with JOptionPane.OK_OPTION and "Cancel" with 1.
	 */
	private static final String[] OK_CANCEL = {"OK", "Cancel"};
	
	private Log log;	
		
	/**
	 * Applied to every label, list, field and button the panel builds, and also used to measure
	 * the list width.
	 */
	private Font font;
	
	/**
	 * Only whether this is null matters here: that test is passed as the second argument of each
	 * installPackage call.
	 */
	private Observer trayObserver;

	/**
	 * Unit of work for the runner helpers. runAsync defaults to true. run() calls checkUI with
	 * true for ActionUI subclasses and with false for every other Action, then calls action(), so
	 * each subclass declares which side it expects to run on.
	 */
	private abstract class Action implements Runnable {
		
		private boolean runAsync;
		
		public Action() {
			this(true);
		}
		
		public Action(boolean runAsync) {
			this.runAsync = runAsync;
		}
		
		protected abstract void action();
		
		public boolean isRunAsync() {
			return runAsync;
		}
		
		@Override
		public final void run() {
			if (this instanceof ActionUI) {
				checkUI(true, "ActionUI.run");
				action();
			}
			else {
				checkUI(false, "Action.run");
				action();
			}
		}
	}
	
	/**
	 * Marks work meant for the UI side: runAsync is fixed to false, and run() passes true to
	 * checkUI for these.
	 */
	private abstract class ActionUI extends Action {
		public ActionUI() {
			super(false);
		}
	}

	/**
	 * Keeps the Install button in step with the available-packages list. The text field is passed
	 * along because a typed name can also enable installing.
	 */
	private static class AvailPackageSelectionListener implements ListSelectionListener {
		private JList packageList;
		private JButton installButton;
		private JTextField apTextField;
		
		public AvailPackageSelectionListener(JList packageList, JButton installButton, JTextField apTextField) {
			this.packageList = packageList;
			this.installButton = installButton;
			this.apTextField = apTextField;
		}
		@Override
        public void valueChanged(ListSelectionEvent e) {
			// Ignores intermediate events while a selection is still being adjusted, so the button
			// is refreshed once per settled selection.
			if (!e.getValueIsAdjusting())
				refreshPackageInstallButton(packageList, installButton, apTextField);
		}	
	}

	/**
	 * Refreshes Remove and Undo whenever the installed-package selection settles. Both rules read
	 * the parallel status list, which must hold one entry per list row.
	 */
	private static class InstPackageSelectionListener implements ListSelectionListener {
		private JList packageList;
		private ArrayList<String> statusList;
		private JButton removeButton;
		private JButton undoButton;
		
		public InstPackageSelectionListener(JList packageList, ArrayList<String> statusList, JButton removeButton, JButton undoButton) {
			this.packageList = packageList;
			this.statusList = statusList;
			this.removeButton = removeButton;
			this.undoButton = undoButton;
		}
		@Override
        public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				refreshPackageRemoveButton(packageList, statusList, removeButton);
				refreshPackageUndoButton(packageList, statusList, undoButton);
			}
		}	
	}

	/**
	 * Holds the dialog and the shared widgets of the package panel. Its fields are volatile
	 * because they are written while the UI is built and read later from actions that may run on
	 * other threads.
	 */
	private class TrayView implements ServerView {
		
		private ServerControl control;
		private volatile JDialog propsDialog;
		/**
		 * multiBox1 to multiBox3 receive the first three instruction rows (install, remove and
		 * pending-change text) at the end of initPackagesPanelUI.
		 */
		private volatile Box multiBox1;
		private volatile Box multiBox2;
		private volatile Box multiBox3;
		/**
		 * Built last in initPackagesPanelUI from the message label, both lists and the status
		 * list, once all of them exist.
		 */
		private volatile RefreshPackagesPanel refreshPackagesPanel;
		
		/**
		 * Builds the whole panel into the given one, calling checkUI with true as ActionUI does.
		 * From top to bottom it holds the two package columns side by side, the instruction
		 * column, a red message line and the Close/Relaunch row, separated by fixed struts. Glue
		 * beside and between the columns spreads spare width evenly.
		 */
		private void initPackagesPanelUI(JPanel panel, String serverName) {
			checkUI(true, "initPackagesPanelUI");

			panel.setLayout  (new BoxLayout (panel, BoxLayout.Y_AXIS));
			panel.add(Box.createVerticalStrut(5));
			
			Box packagesPanel = new Box(BoxLayout.X_AXIS);
			panel.add(packagesPanel);
			
			packagesPanel.add(Box.createHorizontalGlue());
			
			Box availPackagesPanel = new Box(BoxLayout.Y_AXIS);
			packagesPanel.add(availPackagesPanel);

			packagesPanel.add(Box.createHorizontalGlue());
			
			Box instPackagesPanel = new Box(BoxLayout.Y_AXIS);
			packagesPanel.add(instPackagesPanel);
			
			packagesPanel.add(Box.createHorizontalGlue());
			
			panel.add(Box.createVerticalStrut(5));
			
			final Box availInstructions = new Box(BoxLayout.Y_AXIS);
			panel.add(availInstructions);
			
			panel.add(Box.createVerticalStrut(10));
			
			final Box messagePanel = new Box(BoxLayout.X_AXIS);
			panel.add(messagePanel);
			
			panel.add(Box.createVerticalStrut(10));
			
			final Box buttonsPanel = new Box(BoxLayout.X_AXIS);
			panel.add(buttonsPanel);
			
			panel.add(Box.createVerticalStrut(5));
			
			messagePanel.add(Box.createHorizontalStrut(10));
			messagePanel.add(Box.createHorizontalGlue());
			
			// Starts as a single space rather than empty, so the message row keeps its height
			// before any message appears. The Remove action reuses " " to clear it.
			final JLabel panelMessage = new JLabel(" ");
			panelMessage.setFont(font);
			panelMessage.setForeground(Color.RED);
			messagePanel.add(panelMessage);
			
			messagePanel.add(Box.createHorizontalGlue());
			messagePanel.add(Box.createHorizontalStrut(10));
			
			// instPackages panel
			

			JLabel instHeader = new JLabel("Installed packages:");
			instHeader.setFont(font);
			Box instHeaderPanel = new Box(BoxLayout.X_AXIS);
			instHeaderPanel.add(Box.createHorizontalStrut(3));
			instHeaderPanel.add(instHeader);
			instHeaderPanel.add(Box.createHorizontalGlue());
			// A width cap of 5000 with the preferred height lets BoxLayout stretch the header
			// across the column without growing it vertically. The other headers and the text
			// field follow the same pattern.
			instHeaderPanel.setMaximumSize(new Dimension(5000, instHeaderPanel.getPreferredSize().height));
			instPackagesPanel.add(Box.createVerticalStrut(2));			
			instPackagesPanel.add(instHeaderPanel);		
			instPackagesPanel.add(Box.createVerticalStrut(2));			
			
				// Both list models are created here, before either column is filled, because the
				// Remove, Undo and Install handlers each refresh both lists.
				final DefaultListModel instPackagesListModel = new DefaultListModel();
				final JList instPackageList = new JList(instPackagesListModel);
				final DefaultListModel availListModel = new DefaultListModel();
				final JList  availPackageList = new JList(availListModel);
				instPackageList.setFont(font);
				instPackageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				instPackageList.setVisibleRowCount(6);
				// Parallel to instPackagesListModel: entry i holds the status text for row i. The
				// renderer reads both with the same index, so every refresh must keep their sizes
				// equal.
				final ArrayList<String> instStatusList = new ArrayList<String>();
				instPackageList.setCellRenderer(new DefaultListCellRenderer() {
					@Override
				    public java.awt.Component getListCellRendererComponent(
					    JList list,
					    Object value,
					    int index,
					    boolean isSelected,
					    boolean cellHasFocus) {
					
					java.awt.Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					DefaultListModel model = (DefaultListModel)list.getModel();
					String item = (String)model.get(index);
					String status = instStatusList.get(index);
					
					JLabel label = (JLabel)c;
					// The checks run in order: a status containing "Installed" gets "+ ", else one
					// containing "Removed" gets "- ", else one containing "Original" gets "* ".
					// Any other status keeps the plain text set by the superclass. For example,
					// status "Removed" with item "abc" renders as "- abc".
					if (status.contains("Installed"))
						label.setText("+ " + item);
					else if (status.contains("Removed"))
						label.setText("- " + item);
					else if (status.contains("Original"))
						label.setText("* " + item);
					
					return c;
				}});
				final JScrollPane instScrollPane = new JScrollPane(instPackageList);
				
				final Box instScrollPanePanel = new Box(BoxLayout.X_AXIS);
				instScrollPanePanel.add(instScrollPane);				
				instPackagesPanel.add(instScrollPanePanel);
				
			final Box instButtonsPanel = new Box(BoxLayout.X_AXIS);
			final JButton removeButton = new JButton("Remove");
			removeButton.setFont(font);
			removeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					try {
						// Read on the event thread and held in a final, so the async action works
						// on the name selected at click time even if the selection changes later.
						final String packageName = (String)instPackageList.getSelectedValue();
						if (packageName == null)
							panelMessage.setText("No package selected");
						else
							runAsync(new Action() {
								protected void action() {
									String errorMsg;
									try {
										control.getRuntime().removePackage(packageName);
										// A single space marks success here: it clears the message
										// label and triggers the refresh of both lists below.
										errorMsg = " ";
									}
									catch (RuntimeActionException e) {
										errorMsg = e.getMessage();
										log.reportError(errorMsg);
									}
									catch (RuntimeErrorException e) {
										// Server errors are reported separately and return early,
										// leaving the label and the lists untouched.
										reportServerError(e);
										return;
									}
									final String errorMsgFinal = errorMsg;
									invokeUI(new ActionUI() {
										protected void action() {
											panelMessage.setText(errorMsgFinal);
										}
									});
									// Both lists are refreshed only after a successful removal,
									// since removal changes both what is installed and what is
									// available.
									if (" ".equals(errorMsg)) {
										refreshPackageList(instPackageList, instStatusList, panelMessage);
										refreshAvailPackageList(availPackageList, panelMessage);
									}
								}
							});
					}
					catch (Throwable t) {
						// Any failure while handling the click goes to reportFatalExceptionUI
						// instead of propagating out of the listener.
						reportFatalExceptionUI(t);
					}
				}					
			});
			
			instButtonsPanel.add(Box.createHorizontalGlue());
			instButtonsPanel.add(removeButton);
			
			final JButton undoButton = new JButton("Undo");
			undoButton.setFont(font);
			undoButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					try {
						final String packageName = (String)instPackageList.getSelectedValue();
						if (packageName == null)
							panelMessage.setText("No package selected");
						else
							runAsync(new Action() {
								protected void action() {
									// All undo work, including the list and message updates, is
									// delegated to undoInstalledPackage inside the async action.
									undoInstalledPackage(packageName, panelMessage, instPackageList, instStatusList, availPackageList);
								}
							});
					}
					catch (Throwable t) {
						reportFatalExceptionUI(t);
					}
				}
			});
			
			instButtonsPanel.add(Box.createHorizontalStrut(10));
			instButtonsPanel.add(undoButton);
			instButtonsPanel.add(Box.createHorizontalGlue());
			
			// Disable buttons, and add a listener to enable relevant buttons when installed packages are selected
			removeButton.setEnabled(false);
			undoButton.setEnabled(false);
			// Both buttons start disabled; the listener enables them according to the selected
			// row's status.
			instPackageList.addListSelectionListener(new InstPackageSelectionListener(instPackageList, instStatusList, removeButton, undoButton));
			
			instPackagesPanel.add(Box.createVerticalStrut(5));			
			instPackagesPanel.add(instButtonsPanel);		
			// End instPackages panel
			
			// availPackages panel
			

			JLabel availHeader = new JLabel("Available packages:");
			availHeader.setFont(font);
			Box availHeaderPanel = new Box(BoxLayout.X_AXIS);
			availHeaderPanel.add(Box.createHorizontalStrut(3));
			availHeaderPanel.add(availHeader);
			availHeaderPanel.add(Box.createHorizontalGlue());
			availHeaderPanel.setMaximumSize(new Dimension(5000, availHeaderPanel.getPreferredSize().height));
			availPackagesPanel.add(Box.createVerticalStrut(2));			
			availPackagesPanel.add(availHeaderPanel);		
			availPackagesPanel.add(Box.createVerticalStrut(2));			
			
				availPackageList.setFont(font);
				availPackageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				availPackageList.setVisibleRowCount(4);
				final JScrollPane availScrollPane = new JScrollPane(availPackageList);
				
				// Both scroll panes get the pixel width of a 25-character digit string in the
				// panel font, so the two columns match in width whatever their contents. Only the
				// width is overridden; the preferred height is kept.
				int listWidth = SwingUtilities.computeStringWidth(instPackageList.getFontMetrics(font), "1234567890123456789012345");
				Dimension d = instScrollPane.getPreferredSize(); d.width = listWidth; instScrollPane.setPreferredSize(d);
				d = availScrollPane.getPreferredSize(); d.width = listWidth; availScrollPane.setPreferredSize(d);

				final Box availScrollPanePanel = new Box(BoxLayout.X_AXIS);
				availScrollPanePanel.add(availScrollPane);				
				availPackagesPanel.add(availScrollPanePanel);

			JLabel altPackageHeader = new JLabel("Other package:");
			altPackageHeader.setFont(font);
			Box altPackageHeaderPanel = new Box(BoxLayout.X_AXIS);
			altPackageHeaderPanel.add(Box.createHorizontalStrut(3));
			altPackageHeaderPanel.add(altPackageHeader);
			altPackageHeaderPanel.add(Box.createHorizontalGlue());
			altPackageHeaderPanel.setMaximumSize(new Dimension(5000, altPackageHeaderPanel.getPreferredSize().height));
			availPackagesPanel.add(Box.createVerticalStrut(2));			
			availPackagesPanel.add(altPackageHeaderPanel);		
			availPackagesPanel.add(Box.createVerticalStrut(2));			
			
				// One column is only a minimum; the width cap below lets the field fill the
				// column.
				final JTextField apTextField = new JTextField(1);
				apTextField.setFont(font);
				apTextField.setMaximumSize(new Dimension(5000, apTextField.getPreferredSize().height));
				
				final Box apTextFieldPanel = new Box(BoxLayout.X_AXIS);
				apTextFieldPanel.add(apTextField);				
				availPackagesPanel.add(apTextFieldPanel);

			final Box apButtonsPanel = new Box(BoxLayout.X_AXIS);
			final JButton installButton = new JButton("Install");
			installButton.setFont(font);
			installButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					try {
						final String selectedName = (String)availPackageList.getSelectedValue();	
						// A list selection wins over the typed name. The text field is used only
						// when nothing is selected, and the document listener below arranges that
						// by clearing the selection on every edit.
						final String packageName = (selectedName == null) ? apTextField.getText() : selectedName;
						if ("".equals(packageName))
							panelMessage.setText("No package selected");
						else {
							// The user must confirm before any work starts. Any answer other than
							// OK, including closing the dialog, abandons the install.
							int selected = JOptionPane.showConfirmDialog(propsDialog, "Package '" + packageName + "' will be installed. Continue with installation?", "Confirm Package Installation", JOptionPane.OK_CANCEL_OPTION);
							if (selected != JOptionPane.OK_OPTION)
								return;
							panelMessage.setText("Installing package '" + packageName + "'....");
							runAsync(new Action() {
								protected void action() {
									// installNewPackage returns null on success, a message on
									// failure or cancel, and an empty string after a server error
									// it has already reported. The debug line drops the colon
									// suffix in that last case.
									final String errorMsg = installNewPackage(packageName, panelMessage, instPackageList, instStatusList, availPackageList);
									if (errorMsg == null)
										log.debug("Package " + packageName + " installed successfully");
									else
										log.debug("Error installing package " + packageName + ("".equals(errorMsg) ? "" : ": " + errorMsg));
									invokeUI(new ActionUI() {
										protected void action() {
											if (errorMsg == null) {
												panelMessage.setText("Package '" + packageName + "' has been installed.");
												// The field is cleared only when it supplied the
												// name, so an install driven by the list leaves the
												// field's text alone.
												if (selectedName == null)
													apTextField.setText("");
											}
											else
												panelMessage.setText(errorMsg);
										}
									});
								}
							});
						}
					}
					catch (Throwable t) {
						reportFatalExceptionUI(t);
					}
				}					
			});
			
			apButtonsPanel.add(Box.createHorizontalGlue());
			apButtonsPanel.add(installButton);
			apButtonsPanel.add(Box.createHorizontalGlue());
			
			// Disable the button, and add a listener to enable it when available packages are selected
			installButton.setEnabled(false);
			// Install stays disabled until a list selection or typed text enables it.
			availPackageList.addListSelectionListener(new AvailPackageSelectionListener(availPackageList, installButton, apTextField));
			
			availPackagesPanel.add(Box.createVerticalStrut(5));			
			availPackagesPanel.add(apButtonsPanel);		
			// End availPackages panel
			
			// Add a listener to the text field, to disable the availPackageList selection when there's
			// something in the textfield, and to enable the install button as appropriate
			DocumentListener documentListener = new DocumentListener() {
				public void changedUpdate(DocumentEvent de) {
					availPackageList.clearSelection();
					installButton.setEnabled(!"".equals(apTextField.getText()));
				}
				public void insertUpdate(DocumentEvent de) {
					availPackageList.clearSelection();
					installButton.setEnabled(!"".equals(apTextField.getText()));
				}
				public void removeUpdate(DocumentEvent de) {
					availPackageList.clearSelection();
					installButton.setEnabled(!"".equals(apTextField.getText()));
				}
			};
			apTextField.getDocument().addDocumentListener(documentListener);
			
			// The leading vertical glue pushes the instruction rows to the bottom of their box
			// when it has spare height.
			availInstructions.add(Box.createVerticalGlue());
			final JLabel availInstruction1 = new JLabel("<html>" + "To install an available package, select the package and click Install. " +
																"To install a package that isn't in the list, enter its name in the 'Other package' " +
																"field and click Install." + "</html>");
			availInstruction1.setFont(font);
			final Box availInstruction1Panel = new Box(BoxLayout.X_AXIS);
			availInstruction1Panel.add(Box.createHorizontalStrut(10));
			availInstruction1Panel.add(availInstruction1);
			availInstruction1Panel.add(Box.createHorizontalGlue());
			availInstruction1Panel.add(Box.createHorizontalStrut(10));

			availInstructions.add(Box.createVerticalStrut(5));			
			availInstructions.add(availInstruction1Panel);
			
			final JLabel instInstruction1 = new JLabel("<html>" + "To remove an installed package, select the package and click Remove. " +
																"Packages from the original installation are prefixed with * and " +
																"can't be removed." + "</html>");
			instInstruction1.setFont(font);
			final Box instInstruction1Panel = new Box(BoxLayout.X_AXIS);
			instInstruction1Panel.add(Box.createHorizontalStrut(10));
			instInstruction1Panel.add(instInstruction1);
			instInstruction1Panel.add(Box.createHorizontalGlue());
			instInstruction1Panel.add(Box.createHorizontalStrut(10));
			
			availInstructions.add(Box.createVerticalStrut(10));			
			availInstructions.add(instInstruction1Panel);
			
			final JLabel instInstruction2 = new JLabel("<html>" + "Changes will be applied when the runtime is relaunched. " +
																"Pending additions are prefixed with '+' and pending removals are prefixed with '-'. " +
																"To undo a pending change, select it and click Undo." + "</html>");
			instInstruction2.setFont(font);
			final Box instInstruction2Panel = new Box(BoxLayout.X_AXIS);
			instInstruction2Panel.add(Box.createHorizontalStrut(10));
			instInstruction2Panel.add(instInstruction2);
			instInstruction2Panel.add(Box.createHorizontalGlue());
			instInstruction2Panel.add(Box.createHorizontalStrut(10));
			
			availInstructions.add(Box.createVerticalStrut(10));			
			availInstructions.add(instInstruction2Panel);
			
			final JLabel instInstruction3 = new JLabel("<html>" + "To relaunch the runtime and process all pending changes, click Relaunch." + "</html>");
			instInstruction3.setFont(font);
			final Box instInstruction3Panel = new Box(BoxLayout.X_AXIS);
			instInstruction3Panel.add(Box.createHorizontalStrut(10));
			instInstruction3Panel.add(instInstruction3);
			instInstruction3Panel.add(Box.createHorizontalGlue());
			instInstruction3Panel.add(Box.createHorizontalStrut(10));
			
			availInstructions.add(Box.createVerticalStrut(10));			
			availInstructions.add(instInstruction3Panel);
			
			multiBox1 = availInstruction1Panel;
			multiBox2 = instInstruction1Panel;
			multiBox3 = instInstruction2Panel;
			
			JButton closeButton = new JButton("Close");
			closeButton.setFont(font);
			closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {				
					// Action(false) marks this work as not async, and it goes through runAction
					// rather than runAsync. It is not an ActionUI, so run() still calls checkUI
					// with false.
					runAction(new Action(false) {
						public void action() {
							disposePropertiesDialog();
						}
					});
				}
			});
			
			JButton relaunchButton = new JButton("Relaunch");
			relaunchButton.setFont(font);
			relaunchButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {				
					runAsync(new Action() {
						public void action() {
							try {
								// Relaunch goes through runAsync like the other runtime calls.
								// Only server errors are caught, and they are passed to
								// reportServerError.
								control.getRuntime().relaunchRuntime();
							}
							catch (RuntimeErrorException e) {
								reportServerError(e);
							}
						}
					});
				}
			});
						
			buttonsPanel.add(Box.createHorizontalGlue());
			
			// The button order depends on the platform: Close then Relaunch on Windows, Relaunch
			// then Close elsewhere. The glue at both ends centres the pair.
			if (isWindows()) {
				buttonsPanel.add(closeButton);
				buttonsPanel.add(Box.createHorizontalStrut(10));
				buttonsPanel.add(relaunchButton);				
			}
			else {
				buttonsPanel.add(relaunchButton);
				buttonsPanel.add(Box.createHorizontalStrut(10));
				buttonsPanel.add(closeButton);
			}
			
			buttonsPanel.add(Box.createHorizontalGlue());
			
			refreshPackagesPanel = new RefreshPackagesPanel(panelMessage, availPackageList, instPackageList, instStatusList);
		}
		
		/**
		 * Installs a package and asks the user before removing a conflicting one. It calls checkUI
		 * with false, so it shows its dialog through invokeUI. It returns null on success, after
		 * refreshing both lists. Otherwise it returns the license or runtime message, "Install
		 * operation cancelled" when the user declines, or an empty string after a server error.
		 */
		private String installNewPackage(final String packageName, JLabel panelMessage, JList packageList, final ArrayList<String> statusList, JList availPackageList) {
			checkUI(false, "installNewPackage");

			// The license check runs before anything touches the runtime; a non-null result is
			// returned unchanged as the error.
			String licenseCheckErrorMsg = control.checkPackageLicense(packageName);
			if (licenseCheckErrorMsg != null)
				return licenseCheckErrorMsg;
			
			String errorMsg = null;
			String existingPackageName = null;

			try {   // Try installing first, to see whether an existing package will be removed
				log.debug("installNewPackage: calling installPackage for " + packageName);
				control.installPackage(packageName, trayObserver != null);
			}
			catch (RuntimeActionException e) {
				// An exception with code 844 and a present first format value is taken as naming
				// an existing package that must go first. errorMsg then stays null, so the confirm
				// step below runs instead of failing. Any other code, or 844 with no format value,
				// is logged and returned as the error.
				if (e.getCode() == 844)
					existingPackageName = e.getFormatValue(0);
				
				if (existingPackageName == null) {
					errorMsg = e.getMessage();
					log.reportError(errorMsg);
				}
			}
			catch (RuntimeErrorException e) {
				reportServerError(e);
				return "";
			}
			
			final String existingPackageFinal = existingPackageName;
			if (existingPackageFinal != null) {
				// A one-element array lets the UI action store its result. It starts at -1, so
				// unless the dialog stores OK_OPTION the install counts as cancelled. Clicking OK
				// stores 0, Cancel stores 1 and closing stores -1.
				final int[] confirm = new int[] {-1};
				invokeUI(new ActionUI() {
					protected void action() {
						confirm[0] = JOptionPane.showOptionDialog(propsDialog, "Installing package '" + packageName + "' will remove package '" + existingPackageFinal + "'. Do you want to do this?", 
								"Confirm removal of existing package", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, OK_CANCEL, OK_CANCEL[0]);
					}
				});
				if (confirm[0] == JOptionPane.OK_OPTION) {
					// The retry order matters: the existing package is removed first, then the
					// install is repeated with the same observer flag.
					errorMsg = null;
					try {
						log.debug("installNewPackage: calling removePackage for " + existingPackageName);
						control.getRuntime().removePackage(existingPackageName);
						log.debug("installNewPackage: calling installPackage for " + packageName);
						control.installPackage(packageName, trayObserver != null);
					}
					catch (RuntimeActionException e) {
						errorMsg = e.getMessage();
						log.reportError(errorMsg);
					}
					catch (RuntimeErrorException e) {
						reportServerError(e);
						return "";
					}
				}
				else 
					errorMsg = "Install operation cancelled";
			}			
			
			// The lists are refreshed only on success; after an error or a cancel they keep their
			// current contents.
			if (errorMsg == null) {
				log.debug("installNewPackage: calling refreshPackageList for " + packageName);
				refreshPackageList(packageList, statusList, panelMessage);
				log.debug("installNewPackage: calling refreshAvailPackageList for " + packageName);
				refreshAvailPackageList(availPackageList, panelMessage);
			}
			
			return errorMsg;
		}


		/**
		 * Reloads the available-package list. getAvailablePackages fills the local list and
		 * returns error text, with null meaning success. On success the model is replaced and the
		 * selection cleared on the UI side. An action error goes to the label, and a server error
		 * is reported with nothing shown.
		 */
		private void refreshAvailPackageList(final JList packageList, final JLabel panelMessage) {
				
			final ArrayList<String> available = new ArrayList<String>();
			String errorMsg = null;

			try {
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
			
			final String errorMsgFinal = errorMsg;
			if (errorMsgFinal == null)
				invokeUI(new ActionUI() {
					protected void action() {
						DefaultListModel model = (DefaultListModel)packageList.getModel();
						model.clear();
						for (int i = 0; i < available.size(); i++)
							model.addElement(available.get(i));
						// Clearing the selection means no stale selection refers to a row of the
						// new contents.
						packageList.clearSelection();
					}
				});
			else
				invokeUI(new ActionUI() {
					protected void action() {
						panelMessage.setText(errorMsgFinal);
					}
				});
		}
	
	}
}

/*
 * Drives the server tray's Swing windows: a log window that can be saved to a file, and a
 * properties dialog whose tabs list packages and modules reported by the runtime. Work is split
 * into Action objects that run off the UI thread and ActionUI objects that touch Swing. Background
 * methods query the runtime through control, then pass parsing and widget updates to invokeUI. The
 * synchronized create, show and dispose methods share the TrayView monitor, and textAreaLock keeps
 * log saving and log clearing from overlapping. initModulesPanelUI must run before
 * refreshModulesPanel exists.
 */
package com.lansalor.lib;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import org.jminim.Component;
import org.jminim.Context;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;

/** The server tray managing control.
 */
public class TrayControl {
	
	/**
	 * Saved log files are always encoded as UTF-8, whatever the platform default charset is.
	 */
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	/**
	 * Button labels for the file-replace prompt; index 1 ("No") is passed as the default choice.
	 */
	private static final String YES_NO_CANCEL[] = { "Yes", "No", "Cancel" }; 
	private static final String OK_CANCEL[] = { "OK", "Cancel" };
	
	private Log log;
	private Context context;
	private Component comp;
	private RuntimeActions runtime;
	private Font font;
	private String programName;
	
	
	/**
	 * Base runnable for tray work; subclasses put their body in action(), and run() checks the
	 * thread kind before calling it.
	 */
	private abstract class Action implements Runnable {
		
		/**
		 * Defaults to true; ActionUI and Action(false) callers set it false.
		 */
		private boolean runAsync;
		
		public Action() {
			runAsync = true;
		}
		
		public Action(boolean async) {
			runAsync = async;
		}
		
		public boolean isRunAsync() {
			return runAsync;
		}
		
		/**
		 * Passes true to checkUI for ActionUI instances and false for every other Action, so one
		 * final run() covers both kinds.
		 */
		@Override
		public final void run() {
			if (this instanceof ActionUI)  {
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
	 * Marks work that builds or updates Swing components; it is always constructed with runAsync
	 * false.
	 */
	private abstract class ActionUI extends Action {
		
		public ActionUI() {
			super(false);
		}
	}

	
	/**
	 * Owns the log window and the properties dialog; methods that query the runtime run as plain
	 * Actions and hand their results to ActionUI blocks.
	 */
	private class TrayView implements ServerView {
		
		private ServerControl control;
		private JDialog logFrame;
		private JTextArea logTextArea;
		/**
		 * Guards logTextArea between writeLogFile, which reads it in chunks, and disposeLogFrame,
		 * which clears it and sets it to null.
		 */
		private Object textAreaLock = new Object();
		/**
		 * These three counters are reset together under logDataLock whenever the log frame is
		 * disposed.
		 */
		private int logDataScheduled;
		private int logDataNotified;
		private int logDataDisplayed;
		private Object logDataLock = new Object();
		
		
		/**
		 * Volatile because these fields are set by UI-thread code and read or set to null by
		 * background methods.
		 */
		private volatile JDialog propsDialog;
		private volatile Box multiBox1;
		private volatile Box multiBox2;
		private volatile Box multiBox3;
		private volatile Box multiBox4;
		private volatile JPanel packagesTabPanel;
		private volatile JPanel modulesTabPanel;
		private volatile PropertiesPanelInfo[] panelInfo;
		private volatile RefreshModulesPanel refreshModulesPanel;
		
        
        /**
         * Async action that reloads the modules tab, bound to that tab's message label and text
         * area.
         */
        private class RefreshModulesPanel extends Action {
        	
        	private JLabel panelMessage;
        	private JTextArea moduleList;
        	
        	public RefreshModulesPanel(JLabel panelMessage,
        			JTextArea moduleList) {
        		super();
        		
        		this.panelMessage = panelMessage;
        		this.moduleList = moduleList;
        	}

        	@Override
			protected void action() {
				refreshModuleList(moduleList, panelMessage);
        	}
        }
        
        
		/**
		 * Fetches the package status string off the UI thread, then rebuilds list and statusList
		 * on the UI thread so index i of statusList holds the status of model entry i.
		 */
		private void refreshPackageList(final JList list,
				final ArrayList<String> statusList, final JLabel panelMessage) {
			checkUI(false, "refreshPackageList");
			log.debug("TrayView: refreshing package list");
			
			String allPackageStatus = null;
			
			String errorMsg = null;
			
			// An action exception is shown in panelMessage and leaves the list unchanged; a server
			// error goes to reportServerError and ends the refresh.
			try {
				allPackageStatus = control.getRuntime().getAllPackageStatus();
			}
			catch(RuntimeActionException rae) {
				errorMsg = rae.getMessage();
				log.reportError(errorMsg);
			}
			catch(RuntimeErrorException ree) {
				reportServerError(ree);
				return;
			}
			
			if (errorMsg != null) {
				final String msg = errorMsg;
				invokeUI(new ActionUI() {

					@Override
					protected void action() {
						panelMessage.setText(msg);
					}
					
				});
				return;
			}
			
			log.debug("TrayView: allPackageStatus=" + allPackageStatus);

			final String status = allPackageStatus;
			
			invokeUI(new ActionUI() {

				@Override
				protected void action() {
					// Requires list to have been built with a DefaultListModel, otherwise this
					// cast throws.
					DefaultListModel model = (DefaultListModel)list.getModel();
					model.clear();
					statusList.clear();
					
					int offset = 0;
					
					// Reads triples of name, skipped field, status; for "a,1,OK,b,2,Bad" it adds
					// "a" with "OK" and then "b" with "Bad" (the last field runs to the string
					// end), and a trailing group with fewer than three fields is dropped.
					while (true) {
						int commaIndex = status.indexOf(',', offset);
						
						if (commaIndex == -1) {
							break;
						}
						
						int nextComma = status.indexOf(',', commaIndex + 1);
						
						if (nextComma == -1) {
							break;
						}
						
						int endPkg = status.indexOf(',', nextComma + 1);
						
						if (endPkg == -1) {
							endPkg = status.length();
						}
						
						String name = status.substring(offset, commaIndex);
						String statusString = status.substring(nextComma + 1, endPkg);
						statusList.add(statusString);
						
						model.addElement(name);
						
						offset = endPkg + 1;
					}
                        		
					// The rebuilt model has new indices, so any old selection is cleared.
					list.clearSelection();
				}
				
			});
		}
		
		
		/**
		 * Undoes a package through the runtime, first asking the user when the runtime says a
		 * second package must be undone too, then refreshes both package lists if everything
		 * succeeded.
		 */
		private void undoInstalledPackage(String pkgName,
				final JLabel panelMessage, final JList packageList,
				final ArrayList<String> statusList, final JList availPackageList) {
			checkUI(false, "undoInstalledPackage");
			
			String errorMessage = null;
			
			String removalPackage = null;
			
			try {
				log.debug("undoInstalledPackage: calling undoPackage for " + pkgName);
				control.getRuntime().undoPackage(pkgName);
			}
    		catch(RuntimeActionException rae) {
    			// Only code 844 with a first format value triggers the follow-up prompt; any other
    			// action exception becomes the message shown in panelMessage.
    			if (rae.getCode() == 844) {
    				removalPackage = rae.getFormatValue(0);
    			}
    			
    			if (removalPackage == null) {
    				errorMessage = rae.getMessage();
    				log.reportError(errorMessage);
    			}
    		}
    		catch(RuntimeErrorException ree) {
    			reportServerError(ree);
    			return;
    		}
			 
			
			if (removalPackage != null) {
    			// prompt user to confirm undo of removal package
    			
    			final String removalPackageFinal = removalPackage; 
    			// A one-element array lets the anonymous ActionUI write the choice back; it starts
    			// as CLOSED_OPTION so a dismissed dialog counts as cancel.
    			final int[] result = new int[] {JOptionPane.CLOSED_OPTION};
    			
    			invokeUI(new ActionUI() {

					@Override
					protected void action() {
						result[0] = JOptionPane.showOptionDialog(
								propsDialog,
								"Undoing the change to package '" + pkgName
										+ "' will also undo the change"
										+ " to package '" + removalPackageFinal
										+ "'. Do you want to do this?",
								"Confirm undo of additional package",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE, null,
								OK_CANCEL, OK_CANCEL[0]);
					}
    				
    			});
    			
    			// result is read as soon as invokeUI returns, so this test relies on the dialog
    			// having finished by then; any choice but OK sets the "Undo operation cancelled"
    			// message.
    			if (result[0] == JOptionPane.OK_OPTION) {
    				// yes - undo both packages
    				errorMessage = null;
    				
    				// The other package is undone before pkgName is tried again; if the first call
    				// throws, the second is skipped.
    				try {
    					log.debug("undoInstalledPackage: calling undoPackage for " +
                            	removalPackage);
    					control.getRuntime().undoPackage(removalPackage);
    					log.debug("undoInstalledPackage: calling undoPackage for " +
                            	pkgName);
    					control.getRuntime().undoPackage(pkgName);
    				}
    				catch(RuntimeActionException rae) {
    					errorMessage = rae.getMessage();
        				log.reportError(errorMessage);
    				}
		    		catch(RuntimeErrorException ree) {
		    			reportServerError(ree);
		    			return;
		    		}
    			}
    			else {
    				// no - no further processing
    				errorMessage = "Undo operation cancelled";
    			}
    		}
			 
			log.debug("undoInstalledPackage: completed undoing package " + pkgName);
			
			if (errorMessage != null) {
				final String msg = errorMessage;
				
				invokeUI(new ActionUI() {

					@Override
					protected void action() {
						panelMessage.setText(msg);
					}
					
				});
			}
			else {
				invokeUI(new ActionUI() {

					@Override
					protected void action() {
						// A single space, the same placeholder the modules message label starts
						// with, replaces any earlier error text.
						panelMessage.setText(" ");		
					}
					
				});
				
				log.debug("undoInstalledPackage: calling refreshPackageList for " + pkgName);
				
    			// Both lists are reloaded after an undo, and each reload does its own runtime call
    			// and UI update.
    			refreshPackageList(packageList, statusList, panelMessage);
    			
    			log.debug("undoInstalledPackage: calling refreshAvailPackageList for " + pkgName);

    			refreshAvailPackageList(availPackageList, panelMessage);
			}
			
		}
		
        /**
         * Builds the modules tab on the UI thread: a heading, a read-only module text area, help
         * text about the markers, a red message label and a Close button.
         */
        private void initModulesPanelUI(JPanel panel, String serverName) {
        	checkUI(true, "initModulesPanelUI");
        	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        	
        	JLabel label1 = new JLabel("<html>The installed packages contain the" +
        			" following modules:</html>");
        	label1.setFont(font);
        	
        	Box box1 = new Box(BoxLayout.X_AXIS);
        	box1.add(Box.createHorizontalStrut(10));
        	box1.add(label1);
        	box1.add(Box.createHorizontalGlue());
        	box1.add(Box.createHorizontalStrut(10));
        	
        	panel.add(Box.createVerticalStrut(5));
        	panel.add(box1);

        	JTextArea moduleList = new JTextArea(8, 25);
        	moduleList.setFont(font);
        	moduleList.setEditable(false);
        	
        	Box box2 = new Box(BoxLayout.X_AXIS);
        	box2.add(Box.createHorizontalStrut(10));
        	box2.add(Box.createHorizontalGlue());
        	// Red message label; refreshModuleList writes runtime error text here.
        	JLabel label2 = new JLabel(" ");
        	label2.setFont(font);
        	label2.setForeground(Color.RED);
        	box2.add(label2);
        	box2.add(Box.createHorizontalGlue());
        	box2.add(Box.createHorizontalStrut(10));

        	JScrollPane sp = new JScrollPane(moduleList);
        	
        	Box box3 = new Box(BoxLayout.X_AXIS);
        	box3.add(Box.createHorizontalGlue());
        	box3.add(Box.createHorizontalStrut(20));
        	box3.add(sp);
        	box3.add(Box.createHorizontalStrut(20));
        	box3.add(Box.createHorizontalGlue());
        	
        	panel.add(Box.createVerticalStrut(10));
        	panel.add(box3);
        	
        	JLabel label3 = new JLabel("<html>Modules from the original" +
        			" installation are prefixed with *.</html>");
        	label3.setFont(font);
        	
        	Box box4 = new Box(BoxLayout.X_AXIS);
        	box4.add(Box.createHorizontalStrut(10));
        	box4.add(label3);
        	box4.add(Box.createHorizontalGlue());
        	box4.add(Box.createHorizontalStrut(10));
        	
        	panel.add(Box.createVerticalStrut(5));
        	panel.add(box4);
        	
        	JLabel label4 = new JLabel("<html>If multiple versions of the same" +
        			" module are installed by different packages, only the" +
        			" latest version is active. Inactive modules are enclosed" +
        			" in brackets [ ].</html>");
        	label4.setFont(font);
        	
        	Box box5 = new Box(BoxLayout.X_AXIS);
        	box5.add(Box.createHorizontalStrut(10));
        	box5.add(label4);
        	box5.add(Box.createHorizontalGlue());
        	box5.add(Box.createHorizontalStrut(10));
        	
        	panel.add(Box.createVerticalStrut(5));
        	panel.add(box5);
        	
        	JLabel label5 = new JLabel("<html>Pending changes since the most" +
        			" recent launch are prefixed with '+' for additions and '-'" +
        			" for removals.<html>");
        	label5.setFont(font);
        	
        	Box box6 = new Box(BoxLayout.X_AXIS);
        	box6.add(Box.createHorizontalStrut(10));
        	box6.add(label5);
        	box6.add(Box.createHorizontalGlue());
        	box6.add(Box.createHorizontalStrut(10));
        	
        	panel.add(Box.createVerticalStrut(5));
        	panel.add(box6);
        	
        	JLabel label6 = new JLabel("<html>Use the Packages tab to view the"
        			+ " installed packages and make any changes.</html>");
        	label6.setFont(font);
        	
        	Box box7 = new Box(BoxLayout.X_AXIS);
        	box7.add(Box.createHorizontalStrut(10));
        	box7.add(label6);
        	box7.add(Box.createHorizontalGlue());
        	box7.add(Box.createHorizontalStrut(10));
        	
        	panel.add(Box.createVerticalStrut(5));
        	panel.add(box7);

        	// The long label about inactive versions is kept in multiBox4 so
        	// packPropertiesDialogUI can give it a temporary size.
        	multiBox4 = box5;

        	panel.add(Box.createVerticalStrut(10));
        	panel.add(box2);
        	
        	Box box8 = new Box(BoxLayout.X_AXIS);
        	box8.add(Box.createHorizontalGlue());
        	
        	JButton closeButton = new JButton("Close");
        	closeButton.setFont(font);
    		closeButton.addActionListener(new ActionListener() {

    			@Override
    			public void actionPerformed(ActionEvent e) {
					// Close runs as a non-UI Action because disposePropertiesDialog checks that it
					// is off the UI thread.
					runAction(new Action(false) {

						@Override
						public void action() {
							disposePropertiesDialog();
						}
					});
    			}
        		
        	});
    		
    		box8.add(closeButton);
    		
    		box8.add(Box.createHorizontalGlue());
    		
    		panel.add(Box.createVerticalStrut(10));
    		panel.add(box8);
    		
    		panel.add(Box.createVerticalStrut(5));
    		
    		// Created last, and only here, so a modules refresh is possible only after this panel
    		// has been built.
    		refreshModulesPanel =
    				new RefreshModulesPanel(label2, moduleList); 
        }
		
		/**
		 * Fetches module status off the UI thread and rewrites the text area with one marked line
		 * per module; on an action error only the message label changes.
		 */
		private void refreshModuleList(JTextArea moduleList, JLabel modMessage) {
			checkUI(false, "refreshModuleList");
			log.debug("TrayView: refreshing module list");
			
			String allModuleStatus = null;
			
			try {
				allModuleStatus = control.getRuntime().getAllModuleStatus();
			}
			catch(RuntimeActionException rae) {
				final String msg = rae.getMessage();
				invokeUI(new ActionUI() {

					@Override
					protected void action() {
						modMessage.setText(msg);
					}
					
				});
				return;
			}
			catch(RuntimeErrorException ree) {
				reportServerError(ree);
				return;
			}
			
			log.debug("TrayView: allModuleStatus=" + allModuleStatus);

			final String allModuleStatusFinal = allModuleStatus;
			
			invokeUI(new ActionUI() {

				@Override
				protected void action() {
					// The text area is emptied first so repeated refreshes do not pile up lines.
					moduleList.setText("");

					int offset = 0;
					
					// Reads name,status pairs: "m1,Original,m2,Installed Inactive" yields "* m1"
					// and then "[+ m2]"; the last status runs to the end of the string.
					while (true) {
						int commaIndex = allModuleStatusFinal.indexOf(',', offset);
						
						if (commaIndex == -1) {
							break;
						}
						
						int nextComma = allModuleStatusFinal.indexOf(',', commaIndex + 1);
						
						if (nextComma == -1) {
							nextComma = allModuleStatusFinal.length();
						}
						
						String name = allModuleStatusFinal.substring(offset, commaIndex);
						String statusString = allModuleStatusFinal.substring(commaIndex + 1, nextComma);
						
						// Only one prefix is applied, checked as Installed, then Removed, then
						// Original; Inactive is checked on its own and wraps the line in brackets.
						if (statusString.contains("Installed")) {
							name = "+ " + name;
						}
						else if (statusString.contains("Removed")) {
							name = "- " + name;
						}
						else if (statusString.contains("Original")) {
							name = "* " + name;
						}
						
						if (statusString.contains("Inactive")) {
							name = "[" + name + "]";
						}
						
						// A newline goes before every entry except the first, so the text has no
						// trailing blank line.
						if (moduleList.getDocument().getLength() > 0) {
							name = "\n" + name;
						}
						
						moduleList.append(name);
						
						offset = nextComma + 1;
					}
				}
				
			});
		}
		
		
		/**
		 * Shows a save dialog that starts in the last used log directory; it returns the chosen
		 * file, or null when the dialog is cancelled.
		 */
		public File getSaveLogFile() {
			checkUI(true, "getSaveLogFile");
			String lastDir = context.getProperty("lastLogDirectory", comp);
			
			// approveSelection is overridden so that picking an existing file asks before the
			// chooser closes.
			JFileChooser fileChooser = new JFileChooser(lastDir) {

				@Override
				public void approveSelection() {
					File f = getSelectedFile();
					
					if (f.isFile()) {
						int result = JOptionPane.showOptionDialog(this,
								"File \"" + f.getName() +
								"\" already exists. Do you want to replace this file?",
								"Confirm replacement of existing file",
								JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE, null, YES_NO_CANCEL, YES_NO_CANCEL[1]);
						
						// Yes accepts, Cancel closes the chooser, and No or closing the prompt
						// returns to the chooser so another name can be picked.
						switch(result) {
						case JOptionPane.YES_OPTION:
						{
							super.approveSelection();
							break;
						}
						case JOptionPane.NO_OPTION:
						{
							return;
						}
						case JOptionPane.CANCEL_OPTION:
						{
							cancelSelection();
							break;
						}
						case JOptionPane.CLOSED_OPTION:
						{
							return;
						}
						}
				
					}
					else {
							super.approveSelection();
					}
							
				}
				
			};
				
			fileChooser.setDialogTitle(programName + ": Save log as file");
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

			int returnVal = fileChooser.showSaveDialog(logFrame);
			
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				
				File saveFile = fileChooser.getSelectedFile();
				
				// The chosen file's folder is saved so the next save dialog starts there.
				context.saveLocalProperty("lastLogDirectory",
						saveFile.getParent(), comp);
				
				return saveFile;				
			}
			
			return null;

		}
		
		/**
		 * Writes the log text area to saveFile and returns "" on success, or a short error message
		 * naming the step that failed.
		 */
		public String writeLogFile(File saveFile) {
			checkUI(false, "writeLogFile");
			BufferedWriter writer = null;

			try {
				log.debug("Opening saved log file " + saveFile);
				FileOutputStream outputStream = new FileOutputStream(saveFile);
				writer = new BufferedWriter(new OutputStreamWriter(
						outputStream, UTF8_CHARSET));
			}
			catch (IOException ioe) {
				log.warning("Error creating saved log file " + saveFile + ": " + ioe);
				return "Error creating file " + saveFile;
			}

			try {
				// Holding textAreaLock stops disposeLogFrame from clearing or setting logTextArea
				// to null during the copy; if it is already null the file is left empty.
				synchronized (textAreaLock) {
					if (logTextArea != null) {
						int logLength = logTextArea.getDocument().getLength();
	
						int offset = 0;
						// The text is read in chunks of at most MAX_LOG_CHUNK characters; if the
						// runtime shuts down the loop stops, the file is closed and "" is still
						// returned.
						while (!runtime.isShutdown() &&
								offset < logLength) {
							int amountToRead = Math.min(logLength - offset,
									 MAX_LOG_CHUNK);
							try {
								String logSubstring = logTextArea.getText(
										offset, amountToRead);
	
								// When Log.nl is not "\n", each '\n' becomes writer.newLine(),
								// which writes the line.separator system property; "a\nb" is
								// written as "a", a separator, then "b".
								if (!"\n".equals(Log.nl)) {
									// replace \n with line separator
									int charsWritten = 0;
									
									while (charsWritten < logSubstring.length()) {
										int charsToWrite = logSubstring.indexOf('\n',
												charsWritten);
										if (charsToWrite < 0) {
											writer.write(logSubstring, charsWritten,
													logSubstring.length() -
													charsWritten);
											break;
										}
										writer.write(logSubstring, charsWritten,
												charsToWrite - charsWritten);
										writer.newLine();
										charsWritten = charsToWrite + 1;
									}
									
								}
								else {
									writer.write(logSubstring);
								}
								
							}
							catch (BadLocationException ble) {
								log.warning("Error reading log data: " + ble);
								try {
									writer.close();
								}
								catch (IOException e) {
									// ignore
								}
								return "Error reading log data";
							}
							offset += amountToRead;
						}
					}
				}
			}
			catch (IOException ioe) {
				try {
					writer.close();
				}
				catch (IOException e) {
					// ignore
				}
				log.warning("Error writing saved log file " + saveFile + ": " + ioe);
				return "Error writing file " + saveFile;
			}

			// Closing flushes the buffered writer, so a failure here is reported as its own error.
			try {
				writer.close();
				return "";
			}
			catch (IOException ioe) {
				log.warning("Error closing saved log file " + saveFile + ": " + ioe);
				return "Error closing file " + saveFile;
			}
			
		}
        
	
        /**
         * Brings an existing log window to the front and returns true; false means the caller
         * still has to create it.
         */
        private synchronized boolean showLogFrame() {
        	checkUI(false, "showLogFrame");
        	if (logFrame != null) {
				invokeUI(new ActionUI() {
			
					@Override
					protected void action() {
						bringToFront(logFrame);
					}
					
				});
				
        		return true;
        	}
        	return false;
        }

        /**
         * Disposes the log window, empties and drops the text area on the UI thread, and resets
         * the three log counters.
         */
        private synchronized void disposeLogFrame() {
        	checkUI(false, "disposeLogFrame");
        	if (logFrame != null) {
        		log.debug("disposing log frame");

				invokeUI(new ActionUI() {
					
					@Override
					protected void action() {
						logFrame.dispose();
					}
				});
        	
        		logFrame = null;
        	}

			// The text area is cleared under textAreaLock, the lock writeLogFile holds while it
			// reads.
			invokeUI(new ActionUI() {

				@Override
				protected void action() {
					synchronized (textAreaLock) {
						if (logTextArea != null) {
							logTextArea.setText("");
							logTextArea = null;
						}
					}					
				}
				
			});
			
			
			// Counters are reset under logDataLock so no other holder of that lock sees a partial
			// reset.
			synchronized (logDataLock) {
            	logDataScheduled = 0;
            	logDataNotified = 0;
            	logDataDisplayed = 0;
			}
        }

        /**
         * Disposes any existing log window first, so at most one is kept, then builds the new one
         * on the UI thread.
         */
        private synchronized void createLogFrame(final String logTitle) {
        	checkUI(false, "createLogFrame");
        	disposeLogFrame();
			invokeUI(new ActionUI() {

				@Override
				protected void action() {
					createLogFrameUI(logTitle);
				}
				
			});
        }
        
        /**
         * Creates the ownerless log dialog and wires its close button to the background dispose
         * path.
         */
        private void createLogFrameUI(String logTitle) {
        	checkUI(true, "createLogFrameUI");
			logFrame = new JDialog((Frame)null, logTitle);
			
			WindowAdapter windowAdapter = new WindowAdapter() {

				@Override
				public void windowClosed(WindowEvent e) {
					e.getWindow().removeWindowListener(this);
				}

				@Override
				public void windowClosing(WindowEvent e) {
					// Closing the window disposes it through the normal path and also calls
					// control.setLogUpdates(false).
					runAction(new Action(false) {

						@Override
						protected void action() {
							disposeLogFrame();
							control.setLogUpdates(false);
						}
						
					});
				}
				
			};
			
			logFrame.addWindowListener(windowAdapter);
			// DO_NOTHING_ON_CLOSE leaves all closing to windowClosing above, so the fields and
			// counters are reset as well.
			logFrame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			
        }
        
        /**
         * Brings an existing properties dialog to the front and returns true; false means it must
         * be created.
         */
        private synchronized boolean showPropertiesDialog() {
        	checkUI(false, "showPropertiesDialog");
        	if (propsDialog != null) {
				invokeUI(new ActionUI() {
					
					@Override
					protected void action() {
						bringToFront(propsDialog);
					}
					
				});
        		return true;
        	}
        	return false;
        }
        
        /**
         * Disposes the properties dialog on the UI thread and nulls every field tied to it.
         */
        private synchronized void disposePropertiesDialog() {
        	checkUI(false, "disposePropertiesDialog");
        	
        	if (propsDialog != null) {
        		log.debug("disposing properties dialog");
        		invokeUI(new ActionUI() {
					
					@Override
					protected void action() {
						propsDialog.dispose();
		        		propsDialog.removeNotify();
					}
					
				});
        		// These fields are nulled at once so that packPropertiesDialogUI finds no dialog
        		// and the next create starts clean.
        		propsDialog = null;
        		panelInfo = null;

        		multiBox1 = null;
        		multiBox2 = null;
        		multiBox3 = null;
        		multiBox4 = null;
        		
        		packagesTabPanel = null;
        		modulesTabPanel = null;
        	}
        }
        
        /**
         * Packs the properties dialog in one of three ways depending on whether it is visible and
         * which fields are set.
         */
        private void packPropertiesDialogUI() {
        	checkUI(true, "packPropertiesDialogUI");
        	if (propsDialog != null) {
        		
        		// Before first display the four multi-line boxes get a temporary size, 100 wide
        		// and twice multiBox1's preferred height (40 gives 100x80), then return to their
        		// natural size; multiBox2 to multiBox4 must be set whenever multiBox1 is.
        		if (!propsDialog.isVisible()) {
        			// pack with a temporary preferred size on the multi-line boxes
        			if (multiBox1 != null) {
        				Dimension newDim = new Dimension(100,
            					multiBox1.getPreferredSize().height * 2);
        	            multiBox1.setPreferredSize(newDim);
        	            multiBox2.setPreferredSize(newDim);
        	            multiBox3.setPreferredSize(newDim);
        	            multiBox4.setPreferredSize(newDim);
            			propsDialog.pack();
                        multiBox1.setPreferredSize(null);
                        multiBox2.setPreferredSize(null);
                        multiBox3.setPreferredSize(null);
                        multiBox4.setPreferredSize(null);   				
        			}
        			else {
        				propsDialog.pack();
        			}
        		}
        		else if (packagesTabPanel != null && modulesTabPanel != null) {
        			// keep the current size of these panels while repacking
        			Dimension size = packagesTabPanel.getSize();
        			// While visible, both tab panels are pinned at their current size during the
        			// pack and then released, so the repack does not resize them.
        			packagesTabPanel.setPreferredSize(size);
        			size = modulesTabPanel.getSize();
        			modulesTabPanel.setPreferredSize(size);
        			propsDialog.pack();
    				packagesTabPanel.setPreferredSize(null);
    				modulesTabPanel.setPreferredSize(null);
        		}
        		else {
        			propsDialog.pack();
        		}
        	}
        }

        /**
         * Replaces any open properties dialog with a new one built on the UI thread for
         * serverName.
         */
        private synchronized void createPropertiesDialog(
        		final String serverName) {
        	checkUI(false, "createPropertiesDialog");
    		disposePropertiesDialog();

			invokeUI(new ActionUI() {

				@Override
				protected void action() {
					createPropertiesDialogUI(serverName);
				}
				
			});
        }
		
    }

}

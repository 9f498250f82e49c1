package com.lansalor.lib;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.peer.ComponentPeer;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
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

public class TrayControl 
{
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	/**
	 * The dialog results are compared with YES_OPTION (0), NO_OPTION (1), CANCEL_OPTION (2) and
	 * OK_OPTION (0), so each label must sit at the index equal to its option value.
	 */
	private static final String YES_NO_CANCEL[] = {"Yes", "No", "Cancel"};
	private static final String OK_CANCEL[] = {"OK", "Cancel"};

	private Log log;
	private Context context;
	private Component comp;
	private RuntimeActions runtime;
	private Font font;
	private String programName;

	
	/**
	 * Work item that checks on run which thread it is on. ActionUI subclasses must run on the UI
	 * thread and all others off it; the check comes before any work is done.
	 */
	private abstract class Action implements Runnable {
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
		
		public final
		void run() {
			if(this instanceof ActionUI) {
				checkUI(true, "ActionUI.run");
				action();
			}
			else {
				checkUI(false, "Action.run");
				action();
			}
		}
		
		protected abstract void action();
	}
	
	/**
	 * UI work is always created with runAsync false.
	 */
	private abstract class ActionUI extends Action {
		public ActionUI() {
			super(false);
		}
	}
	
	
	private class TrayView implements ServerView {
		private ServerControl control;
		private JDialog logFrame;
		private JTextArea logTextArea;
		private Object textAreaLock = new Object();
		private int logDataDisplayed;
		private Object logDataLockSD = new Object();
		private int logDataScheduled;
		private int logDataNotified;
		private Object logDataLock = new Object();
		/**
		 * The volatile fields are written on worker threads and read in UI actions, and the other
		 * way round.
		 */
		private volatile JDialog propsDialog;
		private volatile Box multiBox1,multiBox2,multiBox3,multiBox4;
		private volatile JPanel panel4,panel5;
		private volatile PropertiesPanelInfo[] panelInfo;
		private volatile RefreshModulesPanel refreshModulesPanel;
		
		
		/**
		 * Must be called off the UI thread. The status string is read here, and the list model is
		 * rebuilt later inside a UI action.
		 */
		private void refreshPackageList(final JList<Object> packageList, final ArrayList<String> statusList, final JLabel panelMessage) {
			checkUI(false, "refreshPackageList");
			log.debug("TrayView: refreshing package list");
			String errorMsgFinal = null;
			String allPackageStatusFinal = null;
			try {
				allPackageStatusFinal = control.getRuntime().getAllPackageStatus();
			}
			catch(RuntimeActionException e) {
				errorMsgFinal = e.getMessage();
				log.reportError(errorMsgFinal);
			}
			catch(RuntimeErrorException e) {
				reportServerError(e);
				return;
			}
			if(errorMsgFinal != null) {
				final String errorMsgText = errorMsgFinal;
				invokeUI(
				new ActionUI() {
					protected void action() {
						panelMessage.setText(errorMsgText);
					}
				});
			}
			else {
				log.debug("TrayView: allPackageStatus="+allPackageStatusFinal);
				final String allPackageStatusText = allPackageStatusFinal;
				invokeUI(
				new ActionUI() {
					protected void action() {
						// update the package list
						DefaultListModel model = (DefaultListModel) packageList.getModel();
						model.clear();
						statusList.clear();
						String name, status;
						int pos = 0,cpos,spos,tpos;
						while(true) {
							cpos = allPackageStatusText.indexOf(',', pos);
							if(cpos == -1) {break;}
							spos = allPackageStatusText.indexOf(',', cpos+1);
							if(spos == -1) {break;}
							tpos = allPackageStatusText.indexOf(',', spos+1);
							if(tpos == -1) {tpos = allPackageStatusText.length();}
							name = allPackageStatusText.substring(pos, cpos);
							status = allPackageStatusText.substring(spos+1, tpos);
							statusList.add(status);
							model.addElement(name);
							pos = (tpos + 1);
						}
						// The old selection index could point at a different package after the
						// rebuild.
						packageList.clearSelection();
					}
				});
			}
		}
		
		private void undoInstalledPackage(final String packageName, final JLabel panelMessage, final JList<Object> packageList, final ArrayList<String> packageStatusList, final JList<Object> availPackageList) {
			checkUI(false, "undoInstalledPackage");
			String removalPackageFinal = null;
			String errorMsgFinal = null;
			String resultMsgFinal = null;
			try {
				log.debug("undoInstalledPackage: calling undoPackage for "+packageName);
				control.getRuntime().undoPackage(packageName);
			}
			catch(RuntimeActionException e) {
				// Only code 844 with a non-null first format value takes the confirmation path.
				// Any other action failure is shown as an error.
				if(e.getCode() == 844) {
					removalPackageFinal = e.getFormatValue(0);
				}
				if(removalPackageFinal == null) {
					errorMsgFinal = e.getMessage();
					log.reportError(errorMsgFinal);
				}
			}
			catch(RuntimeErrorException e) {
				reportServerError(e);
				return;
			}
			if(removalPackageFinal != null) {
				// undoing this package also requires undoing another package,
				// so ask the user to confirm
				final String removalText = removalPackageFinal;
				// The UI action hands back the choice through this array. The array is read right
				// after invokeUI, so it relies on the ActionUI having finished by then. It starts
				// as CLOSED_OPTION, so a dialog that never sets it counts as cancelled.
				final int[] result = new int[1];
				result[0] = JOptionPane.CLOSED_OPTION;
				invokeUI(
				new ActionUI() {
					protected void action() {
						result[0] = showOptionDialog(propsDialog,
							"Undoing the change to package '"+packageName+"' will also undo the change"
							+" to package '"+removalText+"'. Do you want to do this?",
							"Confirm undo of additional package",
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							OK_CANCEL,OK_CANCEL[0]
						);
					}
				});
				if(result[0] == JOptionPane.OK_OPTION) {
					// undo both packages
					errorMsgFinal = null;
					try {
						// The other package is undone first, then the requested one is retried,
						// because the first attempt on the requested package was refused.
						log.debug("undoInstalledPackage: calling undoPackage for "+removalPackageFinal);
						control.getRuntime().undoPackage(removalPackageFinal);
						log.debug("undoInstalledPackage: calling undoPackage for "+packageName);
						control.getRuntime().undoPackage(packageName);
					}
					catch(RuntimeActionException e) {
						errorMsgFinal = e.getMessage();
						log.reportError(errorMsgFinal);
					}
					catch(RuntimeErrorException e) {
						reportServerError(e);
						return;
					}
				}
				else { // cancelled
					resultMsgFinal = "Undo operation cancelled";
				}
			}
			log.debug("undoInstalledPackage: completed undoing package "+packageName);
			if(errorMsgFinal != null) {
				// error, report it
				final String errorMsgText = errorMsgFinal;
				invokeUI(
				new ActionUI() {
					protected void action() {
						panelMessage.setText(errorMsgText);
					}
				});
			}
			else if(resultMsgFinal != null) {
				final String resultMsgText = resultMsgFinal;
				invokeUI(
				new ActionUI() {
					protected void action() {
						panelMessage.setText(resultMsgText);
					}
				});
			}
			else {
				// success, clear message
				invokeUI(
				new ActionUI() {
					protected void action() {
						// A single space rather than "" keeps the label's height, so the layout
						// does not shift.
						panelMessage.setText(" ");
					}
				});
				// update the list of all package modules
				log.debug("undoInstalledPackage: calling refreshPackageList for "+packageName);
				// Both lists are refreshed only on success, and on this worker thread.
				refreshPackageList(packageList, packageStatusList, panelMessage);
				log.debug("undoInstalledPackage: calling refreshAvailPackageList for "+packageName);
				refreshAvailPackageList(availPackageList, panelMessage);
			}
		}
		
		private void initModulesPanelUI(JPanel panel, String restartReason) {
			checkUI(true, "initModulesPanelUI");
			JLabel label;
			Box box, box2;
			JButton button;
			
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

			// top label
			label = new JLabel("<html>The installed packages contain the"
				+" following modules:</html>");
			label.setFont(font);
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(10));
			box.add(label);
			box.add(Box.createHorizontalGlue());
			box.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(5));
			panel.add(box);
			
			// module list box
			JTextArea moduleList = new JTextArea(8,25);
			moduleList.setFont(font);
			moduleList.setEditable(false);
			
			// message box
			Box messageBox = new Box(BoxLayout.X_AXIS);
			messageBox.add(Box.createHorizontalStrut(10));
			messageBox.add(Box.createHorizontalGlue());
			JLabel panelMessage = new JLabel(" ");
			panelMessage.setFont(font);
			panelMessage.setForeground(Color.RED);
			messageBox.add(panelMessage);
			messageBox.add(Box.createHorizontalGlue());
			messageBox.add(Box.createHorizontalStrut(10));
			
			Box moduleBox = new Box(BoxLayout.X_AXIS);
			moduleBox.add(Box.createHorizontalGlue());
			moduleBox.add(Box.createHorizontalStrut(20));
			moduleBox.add(new JScrollPane(moduleList));
			moduleBox.add(Box.createHorizontalStrut(20));
			moduleBox.add(Box.createHorizontalGlue());
			panel.add(Box.createVerticalStrut(10));
			panel.add(moduleBox);
			
			// "Modules from the original installation are prefixed with *"
			JLabel label2Text = new JLabel("<html>Modules from the original"
				+" installation are prefixed with *.</html>");
			label2Text.setFont(font);
			box2 = new Box(BoxLayout.X_AXIS);
			box2.add(Box.createHorizontalStrut(10));
			box2.add(label2Text);
			box2.add(Box.createHorizontalGlue());
			box2.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(5));
			panel.add(box2);
			
			// "Inactive modules are enclosed in brackets [ ]"
			JLabel label3Text = new JLabel("<html>If multiple versions of the same"
				+" module are installed by different packages, only the latest version is active."
				+" Inactive modules are enclosed in brackets [ ].</html>");
			label3Text.setFont(font);
			Box box4 = new Box(BoxLayout.X_AXIS);
			box4.add(Box.createHorizontalStrut(10));
			box4.add(label3Text);
			box4.add(Box.createHorizontalGlue());
			box4.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(5));
			panel.add(box4);
			
			JLabel label4Text = new JLabel("<html>Pending changes since the" +
				" most recent launch are prefixed with '+' for additions and '-' for removals.<html>");
			label4Text.setFont(font);
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(10));
			box.add(label4Text);
			box.add(Box.createHorizontalGlue());
			box.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(5));
			panel.add(box);
			
			JLabel label5 = new JLabel("<html>Use the Packages tab to view the"
				+" installed packages and make any changes.</html>");
			label5.setFont(font);
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(10));
			box.add(label5);
			box.add(Box.createHorizontalGlue());
			box.add(Box.createHorizontalStrut(10));
			panel.add(Box.createVerticalStrut(5));
			panel.add(box);
			// Kept so it can be reached after construction. disposePropertiesDialog clears it.
			multiBox4 = box4;
			
			// message line
			panel.add(Box.createVerticalStrut(10));
			panel.add(messageBox);
			
			// close button
			box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalGlue());
			button = new JButton("Close");
			button.setFont(font);
			button.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The listener fires on the UI thread, but disposePropertiesDialog must run
					// off it, so it is wrapped in a plain Action.
					runAction(
					new Action(false) {
						public void action() {
							disposePropertiesDialog();
						}
					});
				}
			});
			box.add(button);
			box.add(Box.createHorizontalGlue());
			panel.add(Box.createVerticalStrut(10));
			panel.add(box);
			panel.add(Box.createVerticalStrut(5));
			
			// save action which can be invoked for panel
			refreshModulesPanel = new RefreshModulesPanel(panelMessage,moduleList);
		}
		
		/**
		 * Asynchronous Action, kept so the module list can be reloaded off the UI thread whenever
		 * the panel needs it.
		 */
		private class RefreshModulesPanel extends Action {
			private JLabel panelMessage;
			private JTextArea moduleList;
			
			public RefreshModulesPanel(JLabel panelMessage, JTextArea moduleList) {
				super();
				this.panelMessage = panelMessage;
				this.moduleList = moduleList;
			}
			
			protected void action() {
				refreshModuleList(moduleList, panelMessage);
			}
		}
	
		private void refreshModuleList(final JTextArea moduleList, final JLabel modMessage) {
			checkUI(false, "refreshModuleList");
			log.debug("TrayView: refreshing module list");
			String allModuleStatusResult;
			try {
				allModuleStatusResult = control.getRuntime().getAllModuleStatus();
			}
			catch(RuntimeActionException e) {
				invokeUI(
				new ActionUI() {
					protected void action() {
						modMessage.setText(e.getMessage());
					}
				});
				return;
			}
			catch(RuntimeErrorException e) {
				reportServerError(e);
				return;
			}
			// update the module list text field
			log.debug("TrayView: allModuleStatus="+allModuleStatusResult);
			final String allModuleStatus = allModuleStatusResult;
			invokeUI(
			new ActionUI() {
				protected void action() {
					moduleList.setText("");
					// parse out the components from allModuleStatus
					String name2, status2;
					int pos2 = 0,cpos2,spos2;
					// Records are name,status pairs. "a,Installed,b,Original Inactive" becomes "+
					// a" and "[* b]" on separate lines. Installed wins over Removed, which wins
					// over Original. The brackets enclose any prefix. A trailing name with no
					// comma is dropped.
					while(true) {
						cpos2 = allModuleStatus.indexOf(',', pos2);
						if(cpos2 == -1) {break;}
						spos2 = allModuleStatus.indexOf(',', cpos2+1);
						if(spos2 == -1) {spos2 = allModuleStatus.length();}
						name2 = allModuleStatus.substring(pos2, cpos2);
						status2 = allModuleStatus.substring(cpos2+1, spos2);
						if(status2.contains("Installed")) {
							name2 = "+ "+name2;
						}
						else if(status2.contains("Removed")) {
							name2 = "- "+name2;
						}
						else if(status2.contains("Original")) {
							name2 = "* "+name2;
						}
						if(status2.contains("Inactive")) {
							// module not in use
							name2 = "["+name2+"]";
						}
						// Newlines go only between entries, so the text never ends with one.
						if(moduleList.getDocument().getLength() > 0) {
							name2 = "\n"+name2;
						}
						moduleList.append(name2);
						pos2 = spos2 + 1;
					}
				}
			});
		}
		
		public File getSaveLogFile() {
			checkUI(true, "getSaveLogFile");
			String initialDir = context.getProperty("lastLogDirectory", comp);
			// show a file save as dialog
			JFileChooser chooser = new JFileChooser(initialDir) {
				public void approveSelection() {
					File f = getSelectedFile();
					// "No" and closing the confirmation leave the chooser open for another name.
					// Only Yes saves and only Cancel closes it. The default button is No.
					if(f.isFile()) {
						// ask for confirmation of overwrite
						int result = showOptionDialog(this,
						"File \""+f.getName()
						+"\" already exists. Do you want to replace this file?",
						"Confirm replacement of existing file",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE, null,
						YES_NO_CANCEL,YES_NO_CANCEL[1]);
						switch(result) {
						case JOptionPane.CANCEL_OPTION:
							cancelSelection();
							break;
						case JOptionPane.YES_OPTION:
							super.approveSelection();
							break;
						}
					} else {
						super.approveSelection();
					}
				}
			};
			chooser.setDialogTitle(programName+": Save log as file");
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// note: parent param is for default frame for dialog
			if(chooser.showSaveDialog(logFrame) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				// The chosen directory is remembered as the start point for the next save.
				context.saveLocalProperty("lastLogDirectory", file.getParent(), comp);
				return file;
			} else {
				return null;
			}
		}
		
		/**
		 * Returns "" on success, otherwise a message for the user. If logTextArea is null, or the
		 * runtime is shut down before the first chunk, an empty or partial file still yields "".
		 */
		public String writeLogFile(File file) {
			checkUI(false, "writeLogFile");
			BufferedWriter bufWriter = null;
			String resultString;
			try {
				log.debug("Opening saved log file "+file);
				OutputStream outStream = new FileOutputStream(file);
				// Written as UTF-8 whatever the platform default is.
				Writer outWriter = new OutputStreamWriter(outStream, UTF8_CHARSET);
				bufWriter = new BufferedWriter(outWriter);
			}
			catch(IOException e) {
				log.warning("Error creating saved log file "+file+": "+e);
				resultString = "Error creating file "+file;
				if(bufWriter != null) { try { bufWriter.close(); } catch(IOException e2) {/* forget it */} }
				return resultString;
			}
			try {
				// Holding textAreaLock stops disposeLogFrame's UI action from clearing or nulling
				// the text area in the middle of the copy.
				synchronized(textAreaLock) {
					if(logTextArea != null) {
						int docLen = logTextArea.getDocument().getLength();
						int fetchPos, chunkLen;
						for(fetchPos = 0; !runtime.isShutdown() && fetchPos < docLen; fetchPos += chunkLen) {
							// try fetching 30K chars at a time
							chunkLen = Math.min((docLen - fetchPos), 30000);
							try {
								String text = logTextArea.getText(fetchPos, chunkLen);
								// convert newlines in log entry
								if("\n".equals(Log.nl)) {
									// nothing to do
									bufWriter.write(text);
								} else {
									int pos = 0;
									while(pos < text.length()) {
										int newLinePos = text.indexOf('\n', pos);
										if(newLinePos < 0) {
											// no more newlines
											bufWriter.write(text, pos, text.length() - pos);
											pos = text.length();
										} else {
											bufWriter.write(text, pos, newLinePos - pos);
											// write newline
											bufWriter.newLine();
											pos = newLinePos + 1;
										}
									}
								}
							}
							catch(BadLocationException e) {
								log.warning("Error reading log data: "+e);
								resultString = "Error reading log data";
								try {
									bufWriter.close();
								}
								catch(IOException e1) {
									// forget it
								}
								return resultString;
							}
						}
					}
				}
			}
			catch(IOException e) {
				log.warning("Error writing saved log file "+file+": "+e);
				resultString = "Error writing file "+file;
				try {
					bufWriter.close();
				}
				catch(IOException e1) {
					// forget it
				}
				return resultString;
			}
			try {
				bufWriter.close();
			}
			catch(IOException e) {
				log.warning("Error closing saved log file "+file+": "+e);
				return "Error closing file "+file;
			}
			return "";
		}
		
		private synchronized boolean showLogFrame() {
			checkUI(false, "showLogFrame");
			// Returns false when there is no frame, so the caller knows it has to create one.
			if(logFrame == null) {return false;}
			if(isMacOSX()) {
				activateMacOSX();
			}
			invokeUI(
			new ActionUI() {
				protected void action() {
					logFrame.toFront();
				}
			});
			return true;
		}
		
		private synchronized void disposeLogFrame() {
			checkUI(false, "disposeLogFrame");
			if(logFrame != null) {
				log.debug("disposing log frame");
				invokeUI(
				new ActionUI() {
					protected void action() {
						// The peer is taken before dispose so it can still be released afterwards.
						ComponentPeer peer = logFrame.getPeer();
						logFrame.dispose();
						disposePeer(peer);
					}
				});
				// The UI action above dereferences logFrame, so this relies on it having run
				// before the field is cleared.
				logFrame = null;
			}
			// clear the display
			invokeUI(
			new ActionUI() {
				protected void action() {
					synchronized(textAreaLock) {
						if(logTextArea != null) {
							logTextArea.setText("");
							logTextArea = null;
						}
					}
				}
			});
			// logDataLockSD is always taken before logDataLock. Nesting them the other way
			// elsewhere could deadlock.
			synchronized(logDataLockSD) {
				synchronized(logDataLock) {
					logDataScheduled = logDataNotified = logDataDisplayed = 0;
				}
			}
		}
		
		private synchronized void createLogFrame(String logTitle) {
			checkUI(false, "createLogFrame");
			// Any existing frame is disposed and the counters are reset first, so at most one log
			// frame exists.
			disposeLogFrame();
			final String logTitleFinal = logTitle;
			invokeUI(
			new ActionUI() {
				protected void action() {
					createLogFrameUI(logTitleFinal);
				}
			});
		}
			
		private void createLogFrameUI(String logTitle) {
			checkUI(true, "createLogFrameUI");
			// recreate the frame
			logFrame = new JDialog((Frame)null, logTitle);
			WindowAdapter logFrameListener = 
			new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					runAction(
					new Action(false) {
						protected void action() {
							disposeLogFrame();
							control.setLogUpdates(false);
						}
					});
				}
				
				public void windowClosed(WindowEvent e) {
					// The listener is removed so the disposed dialog no longer holds it.
					e.getWindow().removeWindowListener(this);
				}
			};
			logFrame.addWindowListener(logFrameListener);
			// Closing is routed through windowClosing, which disposes the frame off the UI thread
			// and turns log updates off.
			logFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		}
		
		private synchronized boolean showPropertiesDialog() {
			checkUI(false, "showPropertiesDialog");
			// Returns false when there is no dialog, so the caller knows it has to build one.
			if(propsDialog == null) {return false;}
			if(isMacOSX()) {
				activateMacOSX();
			}
			invokeUI(
			new ActionUI() {
				protected void action() {
					propsDialog.toFront();
				}
			});
			return true;
		}
		
		private synchronized void disposePropertiesDialog() {
			checkUI(false, "disposePropertiesDialog");
			if(propsDialog != null) {
				log.debug("disposing properties dialog");
				invokeUI(
				new ActionUI() {
					protected void action() {
						ComponentPeer peer = propsDialog.getPeer();
						propsDialog.dispose();
						disposePeer(peer);
					}
				});
				// The cached panels and boxes are cleared so the next dialog is rebuilt from
				// scratch.
				propsDialog = null;
				panelInfo = null;
				multiBox1 = multiBox2 = multiBox3 = multiBox4 = null;
				panel4 = panel5 = null;
			}
		}
		
	}
		
}

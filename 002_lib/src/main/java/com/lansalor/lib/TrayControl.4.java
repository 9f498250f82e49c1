package com.lansalor.lib;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.PlainDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import org.jminim.Log;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;

public class TrayControl {
	private Log log;
	private RuntimeActions runtime;
	private Font font;
	
	// Restores the document's initial "i18n" property whenever inserted text changes it.
	private class PlainDocumentNoBidi extends PlainDocument {
		private Object defaultI18NProperty;

		public PlainDocumentNoBidi() {
			defaultI18NProperty = getProperty("i18n");
		}
		
		protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr) {
			// The reset happens before the superclass update, so the insert is processed under the
			// initial setting rather than one changed by the inserted text.
			if (!defaultI18NProperty.equals(getProperty("i18n"))) {
				putProperty("i18n", defaultI18NProperty);
			}
			super.insertUpdate(chng, attr);
		}
	}
	
	/**
	 * Base for work scheduled by TrayControl. Plain actions default to running asynchronously and
	 * must not run on the UI thread.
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
		
		/**
		 * Enforces the threading rule for each kind: an ActionUI must run on the UI thread, and
		 * any other Action must run off it.
		 */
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
		
		protected abstract void action();
	}
	
	/**
	 * UI actions are never marked async. Their run() requires the UI thread.
	 */
	private abstract class ActionUI extends Action {
		public ActionUI() {
			super(false);
		}
	}
	
	/**
	 * Holds the widgets of one properties tab. An entry is stored in panelInfo under that tab's
	 * index.
	 */
	private class PropertiesPanelInfo {
		private String[] propertyNames;
		private PropertyValue[] propertyValues;
		private JLabel propsMessage;
		private int[] propsErrorIndex;
		
		public PropertiesPanelInfo(String[] propertyNames, PropertyValue[] propertyValues, JLabel propsMessage, int[] propsErrorIndex) {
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
	
	private class TrayView implements ServerView {
		private ServerControl control;
		private UpdatesDialog updatesDialog;
		
		private JDialog logFrame;
		private JTextArea logTextArea;
		private Object textAreaLock = new Object();
		private int logDataStart;
		private int logDataDisplayed;
		private Object logDataLockSD = new Object();
		private int logDataScheduled;
		private int logDataNotified;
		private Object logDataLock = new Object();
		private int logLevelIndex;
		
		private int propsTabIndex;
		private int serverTabIndex;
		private int advancedTabIndex;
		private int systemTabIndex;
		private int packagesTabIndex;
		private int modulesTabIndex;
		
		private volatile JDialog propsDialog; 
		private volatile JPanel panel4;
		private volatile JPanel panel5;
		private volatile PropertiesPanelInfo[] panelInfo;
		private volatile RefreshPackagesPanel refreshPackagesPanel;
		private volatile RefreshModulesPanel refreshModulesPanel;
		
		private class EnableLogButtons extends ActionUI {
			private JButton clearButton;
			private JButton saveButton;
			
			public EnableLogButtons(JButton clearButton, JButton saveButton) {
				super();
				this.clearButton = clearButton;
				this.saveButton = saveButton;
			}
			
			protected void action() {
				clearButton.setEnabled(true);
				saveButton.setEnabled(true);
			}
		}

		/**
		 * Runs off the UI thread. Each name is resolved to a section and a key. ".logLevel" gives
		 * (null, "logLevel"), "net.port" gives ("net", "port") since only the first dot splits,
		 * and "port" gives (sn, "port"). A missing value becomes "", and every value is trimmed.
		 */
		private String[] getPropertyValues(String[] names, String sn) throws RuntimeErrorException {
			checkUI(false, "getPropertyValues");
			
			String[] values = new String[names.length];
			for (int i = 0; i < names.length; i++) {
				String s = sn;
				String n = names[i];
				if (n.charAt(0) == '.') {
					s = null;
					n = n.substring(1);
				}
				else {
					int k = n.indexOf('.');
					if (k > 0) {
						s = n.substring(0, k);
						n = n.substring(k + 1);
					}
				}
				if (s != null || true) {
					String v = control.getRuntime().getProperty(s, n);
					if (v == null) {
						v = "";
					}
					values[i] = v.trim();
				}
			}
			return values;
		}
		
		private void doShowPropertiesUI(final String serverName, final String sectionName, final int tabCount, final String[] names,
				final String[] advancedNames, final String[] systemNames, final String[] propsLabels, final String[] advancedLabels,
				final String[] systemLabels) {
			checkUI(true, "doShowPropertiesUI");
			
			JTabbedPane tabbedPane = new JTabbedPane() {
				// A tab switch only takes effect once confirmPropertiesTabCloseUI runs the
				// callback. Until then the selection is unchanged.
				public void setSelectedIndex(final int index) {
					if (index != getSelectedIndex()) {
						confirmPropertiesTabCloseUI(new ActionUI() {
							protected void action() {
								// The anonymous action cannot call JTabbedPane's super method
								// directly, so it calls this bridge, which skips the confirmation
								// check.
								superSetSelectedIndex(index);
								
								String suffix;
								if (index == propsTabIndex) {        
									suffix = " Properties";
								}
								else if (index == serverTabIndex) {        
									suffix = " Server Properties";
								}
								else if (index == advancedTabIndex) {        
									suffix = " Advanced Properties";
								}
								else if (index == systemTabIndex) {        
									suffix = " System Properties";
								}
								else if (index == packagesTabIndex) {        
									suffix = " Packages";
								}
								else if (index == modulesTabIndex) {        
									suffix = " Modules";
								}
								else {      
									suffix = "";
								}
								propsDialog.setTitle(serverName + suffix);
								
								if (index == packagesTabIndex) {
									// The status text is set before the async refresh starts, so
									// it is already shown while the refresh runs.
									if (refreshPackagesPanel != null) {
										refreshPackagesPanel.setStatus("Updating list of available packages....");										
										runAsync(refreshPackagesPanel);
									}
								}
								else if (index == modulesTabIndex) {
									if (refreshModulesPanel != null) {
										runAsync(refreshModulesPanel);
									}
								}
							}
						});
					}
				}

				public void superSetSelectedIndex(int i) {
					super.setSelectedIndex(i);
				}
			};
			propsDialog.add(tabbedPane);
			
			// The array is sized by tabCount and indexed by tab position. The Packages and Modules
			// tabs get no entry.
			panelInfo = new PropertiesPanelInfo[tabCount];
			// Tabs are added in this fixed order. Each *TabIndex must equal the position its tab
			// actually receives, because setTabComponentAt and the title switch rely on it. A
			// negative index omits the tab.
			if (propsTabIndex >= 0) {
				JPanel panel0 = new JPanel(false);
				panelInfo[propsTabIndex] = initPropsPanelUI(panel0, sectionName, names, propsLabels);
				tabbedPane.addTab("Properties", panel0);
				JLabel label0 = new JLabel("Properties ");
				label0.setFont(font);
				tabbedPane.setTabComponentAt(propsTabIndex, label0);
			}
			if (serverTabIndex >= 0) {
				JPanel panel1 = new JPanel(false);
				// The Server tab is built from the same names and labels as the Properties tab.
				panelInfo[serverTabIndex] = initPropsPanelUI(panel1, sectionName, names, propsLabels);
				tabbedPane.addTab("Server", panel1);
				JLabel label1 = new JLabel(" Server ");
				label1.setFont(font);
				tabbedPane.setTabComponentAt(serverTabIndex, label1);
			}
			if (advancedTabIndex >= 0) {
				JPanel panel2 = new JPanel(false);
				panelInfo[advancedTabIndex] = initPropsPanelUI(panel2, sectionName, advancedNames, advancedLabels);
				tabbedPane.addTab("Advanced", panel2);
				JLabel label2 = new JLabel("Advanced ");
				label2.setFont(font);
				tabbedPane.setTabComponentAt(advancedTabIndex, label2);
			}
			if (systemTabIndex >= 0) {
				JPanel panel3 = new JPanel(false);
				panelInfo[systemTabIndex] = initPropsPanelUI(panel3, sectionName, systemNames, systemLabels);
				tabbedPane.addTab("System", panel3);
				JLabel label3 = new JLabel(" System ");
				label3.setFont(font);
				tabbedPane.setTabComponentAt(systemTabIndex, label3);
			}
			if (packagesTabIndex >= 0) {
				panel4 = new JPanel(false);
				initPackagesPanelUI(panel4, serverName);
				tabbedPane.addTab("Packages", panel4);
				JLabel label4 = new JLabel("Packages ");
				label4.setFont(font);
				tabbedPane.setTabComponentAt(packagesTabIndex, label4);
			}
			if (modulesTabIndex >= 0) {
				panel5 = new JPanel(false);
				initModulesPanelUI(panel5, serverName);
				tabbedPane.addTab("Modules", panel5);
				JLabel label5 = new JLabel("Modules ");
				label5.setFont(font);
				tabbedPane.setTabComponentAt(modulesTabIndex, label5);
			}
			packPropertiesDialogUI();
			propsDialog.setLocationRelativeTo(null);
			propsDialog.setVisible(true);
			propsDialog.toFront();
			
			log.debug("TrayView: returning from doShowPropertiesUI method");
		}
		
		/**
		 * Runs off the UI thread. It returns early on shutdown or when the server license is
		 * declined. A RuntimeErrorException while asking about the license is ignored, and the log
		 * still opens.
		 */
		public void showLog(final String serverName, final int logDataAvailable) {
			checkUI(false, "showLog");
			
			final String[] logLevels = { "Info", "Verbose", "Debug", "Trace" };

			if (runtime.isShutdown()) {
				return;
			}

			if (!control.checkServerLicense()) {
				try {
					if (approveServerLicense()) {
						control.setServerLicenseAccepted();
					}
					else {
						return;
					}
				} catch (RuntimeErrorException e1) {}
			}
			
			// When showLogFrame() returns true, no new log frame is built.
			if (showLogFrame()) {
				return;
			}
			
			String logLevelProperty = null;
			try {
				logLevelProperty = control.getRuntime().getProperty(null, "logLevel");
			} catch (RuntimeErrorException e) {
				reportServerError(e);
				return;
			}
			// The property is compared against the lowercased level names. An unmatched value,
			// including null, falls back to Info (index 0) and is reported in red below the log.
			int i = 0;
			for (; i < logLevels.length; i++) {
				if (logLevels[i].toLowerCase().equals(logLevelProperty)) {
					break;
				}
			}
			
			log.debug("Remote runtime log level: " + logLevelProperty);
			
			String message = null;
			if (i == logLevels.length) {
				message = "Unexpected logLevel property value: " + logLevelProperty;
				i = 0;
			}
			logLevelIndex = i;
			
			createLogFrame(serverName + " Log");
			 
			if (isMacOSX()) {
				activateMacOSX();
			}
			 
			final String[] logLevels0 = logLevels;
			final String message0 = message;
			// One-element arrays carry the button enabler and the text area out of the UI action.
			// They are read right after invokeUI returns.
			ActionUI[] enableButtons = new ActionUI[1];
			JTextArea[] initialTextArea = new JTextArea[1];
			invokeUI(new ActionUI() {
				protected void action() {
					doShowLogUI(logLevels0, enableButtons, initialTextArea, message0);
				}
			});
			ActionUI enableButton = enableButtons[0];
			JTextArea textArea0 = initialTextArea[0];
			
			int logStart = control.getRuntime().getLogStart();
			// Locks are always taken in this order, logDataLockSD then logDataLock. Any code
			// nesting them must keep the same order.
			synchronized (logDataLockSD) {
				synchronized (logDataLock) {
					logTextArea = textArea0;
					// The runtime's start only moves logDataStart forward, never back.
					if (logStart > logDataStart) {
						logDataStart = logStart;
					}
					logDataScheduled = logDataStart;
					logDataNotified = logDataStart;
					logDataDisplayed = logDataStart;
				}
			}
			
			// The log buttons stay disabled until the initial log content has been requested. Live
			// updates are turned on last.
			updateLog(logDataAvailable);
			invokeUI(enableButton);
			control.setLogUpdates(true);
			
			log.debug("TrayView: returning from doShowLog method");
		}
		
		/**
		 * Builds the log window on the UI thread. It hands back an action that enables Clear and
		 * Save, plus the text area that will receive log data.
		 */
		private void doShowLogUI(final String[] logLevels, ActionUI[] enableButtons, JTextArea[] initialTextArea, final String message) {
			checkUI(true, "doShowLogUI");
			
			JPanel panel0;
			int LOG_TEXT_AREA_ROWS = 25;
			int LOG_TEXT_AREA_COLUMNS = 50;
			
			logFrame.setLayout(new BorderLayout());
	        
	        panel0 = new JPanel(new GridLayout(0, 1));
	        logFrame.add(panel0, BorderLayout.CENTER);
	        
	        // Create the text area for the status log and configure it.
	        JTextArea logArea = new JTextArea(new PlainDocumentNoBidi(), null, LOG_TEXT_AREA_ROWS, LOG_TEXT_AREA_COLUMNS);
	        logArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
	        logArea.setEditable(false);
	        
	        // Add the text area to the content pane.
	        panel0.add(new JScrollPane(logArea));
	        
	        JPanel panel1 = new JPanel(new BorderLayout());
			panel1.setBorder(new EmptyBorder(5, 5, 5, 5));
			logFrame.add(panel1, BorderLayout.SOUTH);
			
			final JLabel logMessage = new JLabel("", SwingConstants.CENTER);
			logMessage.setFont(font);
			logMessage.setForeground(Color.RED);
			if (message != null) {
				logMessage.setText(message);
			}
			panel1.add(logMessage, BorderLayout.CENTER);
			
			JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
			panel1.add(panel2, BorderLayout.WEST);
			
			JLabel label1 = new JLabel("Logging level:");
			label1.setFont(font);
			panel2.add(label1);
			
			final JComboBox levelSelection = new JComboBox(logLevels);
			levelSelection.setFont(font);
			levelSelection.setSelectedIndex(logLevelIndex);
			levelSelection.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						logMessage.setText("");
						// The save runs off the UI thread. An empty error string means success,
						// and only then is logLevelIndex updated.
						final int newLogLevelIndex = levelSelection.getSelectedIndex();
						final String newLogLevel = logLevels[newLogLevelIndex].toLowerCase();
						log.debug("User changed log level: " + newLogLevel);
						TrayControl.this.runAsync(new Action() {
							protected void action() {
								String errorMsg = null;
								try {
									errorMsg = control.getRuntime().saveProperty(null, "logLevel", newLogLevel);
								} catch (RuntimeErrorException e1) {
									reportServerError(e1);
									return;
								}
								if ("".equals(errorMsg)) {
									logLevelIndex = newLogLevelIndex;
								}
								else {
									// On failure the error is shown and the combo box is set back
									// to the last level that was saved successfully.
									final String errorMsg0 = errorMsg;
									TrayControl.this.invokeUI(new ActionUI() {
										protected void action() {
											logMessage.setText(errorMsg0);
											levelSelection.setSelectedIndex(logLevelIndex);
										}
									});
								}
							}
						});
					} catch (Throwable e1) {
						reportFatalExceptionUI(e1);
					}
				}
			});
			panel2.add(levelSelection);
			
			JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 0));
			panel1.add(panel3, BorderLayout.EAST);

			JButton clearButton = new JButton("Clear");
			clearButton.setEnabled(false);
			clearButton.setFont(font);
			clearButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Clearing only acts if text is displayed past the current start. The
						// start advances to what has been displayed, and the runtime is told
						// asynchronously so it stops resending that text.
						synchronized(logDataLockSD) {
							if (logDataStart < logDataDisplayed) {
								logDataStart = logDataDisplayed;
								synchronized (textAreaLock) {
									if (logTextArea != null) {
										logTextArea.setText("");
									}
								}
								TrayControl.this.runAsync(new Action() {
									protected void action() {
										control.getRuntime().setLogStart(logDataStart);
									}
								});
							}	
						}
					} catch (Throwable e1) {
						reportFatalExceptionUI(e1);
					}
				}
			});
			panel3.add(clearButton);

			JButton saveButton = new JButton("Save as...");
			saveButton.setEnabled(false);
			saveButton.setFont(font);
			saveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						logMessage.setText("");
						// A null file means the user cancelled, so nothing is written. Any
						// non-empty result from writeLogFile is shown as an error.
						final File logFile = getSaveLogFile();
						if (logFile == null) {
							return;
						}
						TrayControl.this.runAsync(new Action() {
							protected void action() {
								final String errorMsg = writeLogFile(logFile);
								if (!"".equals(errorMsg)) {
									TrayControl.this.invokeUI(new ActionUI() {
										protected void action() {
											logMessage.setText(errorMsg);
										}
									});
								}
							}
						});
					} catch (Throwable e1) {
						reportFatalExceptionUI(e1);
					}
				}
			});
			panel3.add(saveButton);
			
			// Finish initializing the log frame.
			logFrame.pack();
			logFrame.setLocationRelativeTo(null);
			logFrame.setVisible(true);
			logFrame.toFront();
			
			enableButtons[0] = new EnableLogButtons(clearButton, saveButton);
			initialTextArea[0] = logArea;
		}
			
		/**
		 * Runs off the UI thread and returns false during shutdown. Accept is option 0, which
		 * equals YES_OPTION. Decline, the default choice, or any other result counts as not
		 * approved.
		 */
		public boolean approvePackageLicense(final String packageName, final String licenseText) {
			checkUI(false, "approvePackageLicense");
			
			if (runtime.isShutdown()) {
				return false;
			}
			
			int[] result = new int[1];
			invokeUI(new ActionUI() {
				protected void action() {
					approvePackageLicenseUI(packageName, licenseText, result);
				}
			});
			return result[0] == JOptionPane.YES_OPTION;
		}
		
		private void approvePackageLicenseUI(String packageName, String licenseText, int[] results) {
			checkUI(true, "approvePackageLicenseUI");
			
			JPanel dialogPanel = new JPanel(false);
			dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));
			
			Box labelBox = leftLabelBoxUI("Please review the license terms and click Accept or Decline:", 5, 5);
			dialogPanel.add(labelBox);

			dialogPanel.add(Box.createVerticalStrut(5));

			JTextArea textArea = new JTextArea(22, 44);
			textArea.setFont(font);
			textArea.setEditable(false);
			textArea.setWrapStyleWord(true);
			textArea.setLineWrap(true);
			JScrollPane jScrollPane = new JScrollPane(textArea);
			Box labelBox2 = new Box(BoxLayout.X_AXIS);
	        labelBox2.add(Box.createHorizontalStrut(5));
	        labelBox2.add(jScrollPane);
	        labelBox2.add(Box.createHorizontalStrut(5));
			dialogPanel.add(labelBox2);

			dialogPanel.add(Box.createVerticalStrut(5));

			textArea.setText(licenseText);
			// This keeps the view scrolled to the start of the license.
			textArea.setCaretPosition(0);
			
			String[] options = new String[] { "Accept" , "Decline" };
			results[0] = showOptionDialog(
					null, 
			    	dialogPanel, 
			    	"Approve " + packageName + " License", 
			    	JOptionPane.DEFAULT_OPTION, 
			    	JOptionPane.PLAIN_MESSAGE,
			    	null, 
			    	options, 
			    	options[1]);
		}
		
		/**
		 * Runs off the UI thread. The license HTML is fetched here, before switching to the UI
		 * thread. Any value other than YES_OPTION, including a shutdown, means not accepted.
		 */
		public boolean approveServerLicense() throws RuntimeErrorException {
			checkUI(false, "approveServerLicense");
			
			if (runtime.isShutdown()) {
				return false;
			}
			
			final String licenseHTML = control.getProperty("licenseHTML");
			int[] result = new int[1];
			invokeUI(new ActionUI() {
				protected void action() {
					approveServerLicenseUI(licenseHTML, result);
				}
			});
			return result[0] == JOptionPane.YES_OPTION;
		}
		
		private void approveServerLicenseUI(String licenseHTML, int[] results) {
			checkUI(true, "approveServerLicenseUI");
			
			JPanel dialogPanel = new JPanel(false);
			dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));
			
            Box labelBox = leftLabelBoxUI("Please review the license terms and click Accept or Decline:", 5, 5);
            dialogPanel.add(labelBox);

            dialogPanel.add(Box.createVerticalStrut(10));

			JEditorPane textPane = new JEditorPane();
			textPane.setEditorKit(new HTMLEditorKit());
			textPane.setEditable(false);
			JScrollPane jScrollPane = new JScrollPane(textPane);

			// Makes the HTML body use the same font family and size as the rest of the dialog.
			String cssRule = "body { font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; }";
			StyleSheet styleSheet = ((HTMLDocument) textPane.getDocument()).getStyleSheet();
			styleSheet.addRule(cssRule);
			styleSheet.addRule("a { text-decoration: none; color: blue }");
			styleSheet.addRule("p { margin-top: 6px; margin-bottom: 0px }");
			styleSheet.addRule("ol { padding-left: 6px; margin-left: 6px; margin-top: 0px }");
			styleSheet.addRule("li { margin-top: 6px }");

			textPane.addHyperlinkListener(new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent hle) {
					// Activated links open in the system browser when Desktop is supported. A
					// failure to open one is silently ignored.
					if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType()) && Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(hle.getURL().toURI());
						} catch (Exception e1) {}
					}
				}
			});

			int prefWidth = 501;
			int prefHeight = 304;
			textPane.setPreferredSize(new Dimension(prefWidth, prefHeight));
			
			Box labelBox2 = new Box(BoxLayout.X_AXIS);
	        labelBox2.add(Box.createHorizontalStrut(5));
	        labelBox2.add(jScrollPane);
	        labelBox2.add(Box.createHorizontalStrut(5));
			dialogPanel.add(labelBox2);

			dialogPanel.add(Box.createVerticalStrut(5));

			textPane.setText(licenseHTML);
			textPane.setCaretPosition(0);
			
			String[] options = new String[] { "Accept" , "Decline" };
			results[0] = showOptionDialog(
					null, 
			    	dialogPanel, 
			    	control.getServerDisplayName() + " License", 
			    	JOptionPane.DEFAULT_OPTION, 
			    	JOptionPane.PLAIN_MESSAGE,
			    	null, 
			    	options, 
			    	options[1]);
		}

		public void showUpdates(String title, ArrayList<String> updates) {
			checkUI(false, "showUpdates");
			
			if (runtime.isShutdown()) {
				return;
			}
			
			updatesDialog.show(title, updates, null);
			
			log.debug("TrayView: returning from showUpdates method");
		}
		
		public void showUpdatesAvailable(String version) {
			checkUI(false, "showUpdatesAvailable");
			
			showUpdatesAvailableMessage();
		}
	}
}

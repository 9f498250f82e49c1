/*
 * Builds and drives the Swing side of a server control tray: a tabbed properties dialog, a log
 * window with level, clear and save controls, a license approval prompt, chained update-offer
 * dialogs and tray balloon notices. Each unit of work is an Action whose final run() calls checkUI
 * before action(), with ActionUI marking the units that invokeUI hands to the UI thread. Methods
 * such as showLog and approvePackageLicense gather data on a non-UI thread, build widgets through
 * an ActionUI, then read results back from one-element arrays. The log counters are guarded by
 * logDataLock, and the head of the offer chain by the TrayView monitor.
 */
package com.lansalor.lib;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import org.jminim.Log;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

public class TrayControl {
	
	private Log log;
	private RuntimeActions runtime;
	/**
	 * When non-null and the default tray is showing the notice, this selects the watch title
	 * instead of the server title in showUpdatesAvailableMessage.
	 */
	private Observer trayObserver;
	/**
	 * Compared with TrayView.this to decide whether a view uses its own trayIcon or the first icon
	 * found in the system tray.
	 */
	private TrayView defaultTray;
	private Font font;

	/**
	 * Base of every background or UI work unit here. runAsync is true by default; ActionUI and the
	 * delayed reminder action pass false.
	 */
	private abstract class Action implements Runnable {
		
		private boolean runAsync;
		
		public Action() {
			this.runAsync = true;
		}

		public Action(boolean runAsync) {
			this.runAsync = runAsync;
		}

		public boolean isRunAsync() {
			return runAsync;
		}

		/**
		 * Final, so no subclass can skip the checkUI call; the flag passed is true only when the
		 * object is an ActionUI.
		 */
		@Override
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
	 * Marker subclass: the instanceof test in Action.run picks the UI-side check for it, and it
	 * always sets runAsync to false.
	 */
	private abstract class ActionUI extends Action {

		public ActionUI() {
			super(false);
		}
		
	}

	private class TrayView implements ServerView {

		private ServerControl control;
		private TrayIcon trayIcon;
		private SystemTray tray;
        private UpdatesDialog updatesDialog;
        private OfferDialog offerDialog;
		private JDialog logFrame;
		private JTextArea logTextArea;
		private Object textAreaLock = new Object();
		/**
		 * Log positions. Clear advances logDataStart to logDataDisplayed, and showLog resets
		 * scheduled, notified and displayed to logDataStart; in the shown code these are changed
		 * only while holding logDataLock.
		 */
		private int logDataStart;
		private int logDataScheduled;
		private int logDataNotified;
		private int logDataDisplayed;
		private Object logDataLock = new Object();
		/**
		 * Index into the logLevels array built in showLog. It is set when the log opens and after
		 * a successful save, and the combo box is reset to it when a save fails.
		 */
		private int logLevelIndex;
		
		/**
		 * Each tab index is compared with the selected index to build the dialog title. A negative
		 * value means the tab is not added.
		 */
		private int propsTabIndex;
		private int serverTabIndex;
		private int advancedTabIndex;
		private int systemTabIndex;
		private int packagesTabIndex;
		private int modulesTabIndex;
		private volatile JDialog propsDialog;
		private volatile JPanel packagesTabPanel;
		private volatile JPanel modulesTabPanel;
		/**
		 * Indexed by the same tab indexes; filled by doShowPropertiesUI for the four property
		 * tabs.
		 */
		private volatile PropertiesPanelInfo[] panelInfo;
		private volatile RefreshPackagesPanel refreshPackagesPanel;
		private volatile RefreshModulesPanel refreshModulesPanel;
		/**
		 * Head of the currently scheduled offer chain; read and replaced only inside synchronized
		 * (this) in offerUpdates.
		 */
		private Action currentUpdateOfferAction;
		
        /**
         * Built at the end of doShowLogUI but run by showLog only after the log counters and text
         * area are installed, so Clear and Save stay disabled until that state exists.
         */
        private class EnableLogButtons extends ActionUI {

        	private JButton clearButton;
        	private JButton saveButton;
        	
			public EnableLogButtons(JButton clearButton, JButton saveButton) {
				super();
				this.clearButton = clearButton;
				this.saveButton = saveButton;
			}

			@Override
			protected void action() {
				clearButton.setEnabled(true);
				saveButton.setEnabled(true);
			}
        }
		
		/**
		 * Returns one trimmed value per name, in the same order; a missing property becomes "". A
		 * name that is the empty string makes charAt(0) throw.
		 */
		private String[] getPropertyValues(String[] props, String section) throws RuntimeErrorException {
			checkUI(false, "getPropertyValues");
			String[] values = new String[props.length];
            for (int v = 0; v < props.length; v++) {
				String section1 = section;
				String name = props[v];
				// a leading '.' means no section; "section.name" names its own section
				if (name.charAt(0)=='.') {
					section1 = null;
					name = name.substring(1);
				} else {
					int p = name.indexOf('.');
					if (p > 0) {
						section1 = name.substring(0,p);
						name = name.substring(p+1);
					}					
				}
				String value = control.getRuntime().getProperty(section1, name);
				if (value == null) {
					value = "";
				}
	            values[v] = value.trim();
			}
			return values;
		}

		/**
		 * Requires propsDialog and panelInfo to exist already. setTabComponentAt uses each stored
		 * index right after addTab, so the present tabs' indexes must be 0, 1, 2… in the order
		 * they are added below.
		 */
		private void doShowPropertiesUI(
				final String serverName, 
				final String section,
				final String[] propsNames, 
				final String[] advancedNames,
				final String[] systemNames, 
				final String[] propsValues,
				final String[] advancedValues,
				final String[] systemValues
		) {
			checkUI(true, "doShowPropertiesUI");
	        // Tab changes are routed through confirmPropertiesTabCloseUI. The real switch happens
	        // only inside the ActionUI it is given, and choosing the tab already selected does
	        // nothing.
	        JTabbedPane tabbedPane = new JTabbedPane() {
	        	
				@Override
				public void setSelectedIndex(final int index) {
					if (index != getSelectedIndex()) {
						confirmPropertiesTabCloseUI(new ActionUI() {
							@Override
							protected void action() {
								superSetSelectedIndex(index);
								String context = "";
								if (index == propsTabIndex) {
									context = " Properties";
								} else if (index == serverTabIndex) {
									context = " Server Properties";
								} else if (index == advancedTabIndex) {
									context = " Advanced Properties";
								} else if (index == systemTabIndex) {
									context = " System Properties";
								} else if (index == packagesTabIndex) {
									context = " Packages";
								} else if (index == modulesTabIndex) {
									context = " Modules";
								}
					            propsDialog.setTitle(serverName+context);
								// Selecting Packages or Modules starts a background refresh of
								// that panel; the Packages refresh first shows a status line.
								if (index == packagesTabIndex) {
									if (refreshPackagesPanel != null) {
										refreshPackagesPanel.setStatus("Updating list of available packages....");
										runAsync(refreshPackagesPanel);
									}
								} else if (index == modulesTabIndex) {
									if (refreshModulesPanel != null) {
										runAsync(refreshModulesPanel);
									}
								}
							}
				        });
					}
				}
				
				// Lets the anonymous ActionUI reach JTabbedPane's own setSelectedIndex, which the
				// override would otherwise intercept again.
				public void superSetSelectedIndex(int index) {
					super.setSelectedIndex(index);
				}
			};
			propsDialog.add(tabbedPane);
			if (propsTabIndex >= 0) {
	            JPanel p = new JPanel(false);
	            panelInfo[propsTabIndex] = initPropsPanelUI(p, section, propsNames, propsValues);
	            tabbedPane.addTab("Properties", p);
	            JLabel label = new JLabel("Properties ");
	            label.setFont(font);
	            tabbedPane.setTabComponentAt(propsTabIndex, label);
			}
			if (serverTabIndex >= 0) {
	            JPanel p = new JPanel(false);
	            // The Server tab is built from the same names and values as the Properties tab.
	            panelInfo[serverTabIndex] = initPropsPanelUI(p, section, propsNames, propsValues);
	            tabbedPane.addTab("Server", p);
	            JLabel label = new JLabel(" Server ");
	            label.setFont(font);
	            tabbedPane.setTabComponentAt(serverTabIndex, label);
			}
			if (advancedTabIndex >= 0) {
	            JPanel p = new JPanel(false);
	            panelInfo[advancedTabIndex] = initPropsPanelUI(p, section, advancedNames, advancedValues);
	            tabbedPane.addTab("Advanced", p);
	            JLabel label = new JLabel("Advanced ");
	            label.setFont(font);
	            tabbedPane.setTabComponentAt(advancedTabIndex, label);
			}
			if (systemTabIndex >= 0) {
	            JPanel p = new JPanel(false);
	            panelInfo[systemTabIndex] = initPropsPanelUI(p, section, systemNames, systemValues);
	            tabbedPane.addTab("System", p);
	            JLabel label = new JLabel(" System ");
	            label.setFont(font);
	            tabbedPane.setTabComponentAt(systemTabIndex, label);
			}
			if (packagesTabIndex >= 0) {
				this.packagesTabPanel = new JPanel(false);
				initPackagesPanelUI(packagesTabPanel, serverName);
				tabbedPane.addTab("Packages", packagesTabPanel);
	            JLabel label = new JLabel("Packages ");
	            label.setFont(font);
	            tabbedPane.setTabComponentAt(packagesTabIndex, label);
			}
			if (modulesTabIndex >= 0) {
				this.modulesTabPanel = new JPanel(false);
				initModulesPanelUI(modulesTabPanel, serverName);
				tabbedPane.addTab("Modules", modulesTabPanel);
	            JLabel label = new JLabel("Modules ");
	            label.setFont(font);
	            tabbedPane.setTabComponentAt(modulesTabIndex, label);
			}
			// Packed before centering, so setLocationRelativeTo(null) centers the final size.
			packPropertiesDialogUI();
			propsDialog.setLocationRelativeTo(null);
			propsDialog.setVisible(true);
			bringToFront(propsDialog);
			log.debug("TrayView: returning from doShowPropertiesUI method");
		}

		/**
		 * Runs off the UI thread. It returns early on shutdown, or when showLogFrame() returns
		 * true; otherwise it builds a new log frame.
		 */
		@Override
		public void showLog(final String serverName, int dataAvailable) {
			checkUI(false, "showLog");
			final String[] logLevels = new String[] {"Info", "Verbose", "Debug", "Trace"}; 
			if (runtime.isShutdown()) {
				return;
			}
			if (showLogFrame()) {
		    	return;
		    }
            String logLevel = null;
            final String message;
            try {
                logLevel = control.getRuntime().getProperty(null, "logLevel");
            } catch (RuntimeErrorException e) {
                reportServerError(e);
                return;
            }
            int li = 0;
            // Case-sensitive match against the lowercased names, so only a lowercase, untrimmed
            // value matches. Example: "debug" gives li=2. "warn", or a null value, leaves li=4,
            // which selects the warning message and falls back to index 0 (Info).
            while (li < logLevels.length && !logLevels[li].toLowerCase().equals(logLevel)) {
                li++;
            }
            log.debug("Remote runtime log level: " + logLevel);
            if (li == logLevels.length) {
                message = "Unexpected logLevel property value: " + logLevel;
                li = 0;
            } else {
                message = null;
            }
            this.logLevelIndex = li;
			createLogFrame(serverName + " Log");
			// One-element arrays carry the button enabler and text area out of the anonymous UI
			// action.
			final ActionUI[] enableButtons = new ActionUI[1];
			final JTextArea[] initialTextArea = new JTextArea[1];
            invokeUI(new ActionUI() {
	            
	            @Override
				protected void action() {
	    			doShowLogUI(logLevels, enableButtons, initialTextArea, message); 
	            }
			});
            // Relies on invokeUI having finished the action before returning; otherwise both slots
            // would still be null.
            ActionUI i = enableButtons[0];
            JTextArea t = initialTextArea[0];
            int logStart = control.getRuntime().getLogStart();
            // Installs the text area and moves the start up to the runtime's log start if that is
            // higher. The other counters are rebased onto it before updateLog processes
            // dataAvailable, so the first batch is measured from a consistent position.
            synchronized (logDataLock) {
            	logTextArea = t;
            	if (logStart > logDataStart) {
            		logDataStart = logStart;
            	}
            	logDataScheduled = logDataStart;
            	logDataNotified = logDataStart;
            	logDataDisplayed = logDataStart;
            	updateLog(dataAvailable);
            }
            // The buttons are enabled and remote log updates switched on only after the counters
            // are set.
            invokeUI(i);
            control.setLogUpdates(true);
            log.debug("TrayView: returning from doShowLog method");
		}
        
        /**
         * Builds the log window on the UI thread. Clear and Save start disabled and are returned
         * to showLog through enableButtons rather than enabled here.
         */
        private void doShowLogUI(
        		final String[] logLevels, 
        		final ActionUI[] enableButtons, 
        		final JTextArea[] initialTextArea,
        		final String message) {
        	checkUI(true, "doShowLogUI");
        	logFrame.setLayout(new BorderLayout());
            final JPanel logPanel = new JPanel(new GridLayout(0, 1));
            logFrame.add(logPanel, BorderLayout.CENTER);
            final JTextArea textArea = new JTextArea(25, 50);
            textArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
            textArea.setEditable(false);
            logPanel.add(new JScrollPane(textArea));
            JPanel bottomPanel = new JPanel(new BorderLayout());
            bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            logFrame.add(bottomPanel, BorderLayout.SOUTH);
            JLabel logMessage = new JLabel("", JLabel.CENTER);
            logMessage.setFont(font);
            logMessage.setForeground(Color.RED);
            if (message != null) {
                logMessage.setText(message);
            }
            bottomPanel.add(logMessage, BorderLayout.CENTER);
            JPanel logLevelPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
            bottomPanel.add(logLevelPanel, BorderLayout.WEST);
            JLabel logLabel = new JLabel("Logging level:");
            logLabel.setFont(font);
            logLevelPanel.add(logLabel);
            final JComboBox levelSelection = new JComboBox(logLevels);
            levelSelection.setFont(font);
            levelSelection.setSelectedIndex(logLevelIndex);	
            // Saves the chosen level in the background. An empty result from saveProperty means
            // success and updates logLevelIndex; any other text reverts the selection on the UI
            // thread and shows that text in red.
            levelSelection.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                	try {
                        logMessage.setText("");
                        final int newLogLevelIndex = levelSelection.getSelectedIndex();
                        final String newLogLevel = logLevels[newLogLevelIndex].toLowerCase();
                        log.debug("User changed log level: " + newLogLevel);
                        runAsync(new Action() {

						@Override
						protected void action() {
	                        final String errorMsg;
	                        try {
	                            errorMsg = control.getRuntime().saveProperty(null, "logLevel", newLogLevel);
	                        } catch (RuntimeErrorException serverError) {
	                            reportServerError(serverError);
	                            return;
	                        }
	                        if ("".equals(errorMsg)) {
	                            logLevelIndex = newLogLevelIndex;
	                        } else {
	                            invokeUI(new ActionUI() {

							@Override
							protected void action() {	                            	
	                                    // The reset fires the listener again, which clears the
	                                    // message, so the message is set after it.
	                                    levelSelection.setSelectedIndex(logLevelIndex);
	                                    logMessage.setText(errorMsg);
	                                }
		                        });
	                        }
						}						
                        });
	                } catch (Throwable t) {
	                	reportFatalExceptionUI(t);
			}
                }
            });
            logLevelPanel.add(levelSelection);
            JPanel logPanelButtons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 0));
            bottomPanel.add(logPanelButtons, BorderLayout.EAST);
            final JButton clearButton = new JButton("Clear");
            clearButton.setEnabled(false);
            clearButton.setFont(font);
            clearButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                	try {	
                        // Acts only if text was shown past the current start. Example: start 0 and
                        // displayed 500 give start 500, and a second click with nothing new
                        // displayed does nothing. The locks are taken in the order logDataLock,
                        // then textAreaLock.
                        synchronized (logDataLock) {
                        	if (logDataStart < logDataDisplayed) {
                        		logDataStart = logDataDisplayed;
                        		synchronized (textAreaLock) {
                        			if (logTextArea != null) {
			                            logTextArea.setText("");
                        			}
                        		}
                        		// Sends the new start to the runtime so a later showLog, which
                        		// takes the higher of the two starts, does not reshow cleared
                        		// text.
                        		runAsync(new Action() {

								@Override
								protected void action() {
	                        				control.getRuntime().setLogStart(logDataStart); 	                        	
								}
                        		});
                        	}
                        }
	            	} catch (Throwable t) {
	                	reportFatalExceptionUI(t);
	                }
                }
            });
            logPanelButtons.add(clearButton);
            JButton saveButton = new JButton("Save as...");
            saveButton.setEnabled(false);
            saveButton.setFont(font);
            saveButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                	try {
                        logMessage.setText("");
                        final File logFile = getSaveLogFile();
                        // A null file from getSaveLogFile means no file was chosen, so nothing is
                        // written.
                        if (logFile != null) {
                            runAsync(new Action() {

    							@Override
    							protected void action() {
	                                    // writeLogFile returns "" on success; any other text is
	                                    // shown in red on the UI thread.
	                                    final String errorMsg = writeLogFile(logFile);
	                                    if (!"".equals(errorMsg)) {
	                                        invokeUI(new ActionUI() {

									@Override
									protected void action() {	                                        	
	                                                logMessage.setText(errorMsg);
	                                            }
	                                        });
	                                    }
    							}
                            });
                        }
	                } catch (Throwable t) {
	                	reportFatalExceptionUI(t);
		            }
                }
            });
            logPanelButtons.add(saveButton);
            logFrame.pack();
            logFrame.setLocationRelativeTo(null);
            logFrame.setVisible(true);
    		bringToFront(logFrame);
            // Results handed back through the arrays showLog reads after invokeUI.
            enableButtons[0] = new EnableLogButtons(clearButton, saveButton);
            initialTextArea[0] = textArea;
        }


		@Override
		public boolean approvePackageLicense(final String name,	final String txt) {
			checkUI(false, "approvePackageLicense");
			if (runtime.isShutdown()) {
				return false;
			}
			final int[] option = new int[1];
            invokeUI(new ActionUI() {
	            
	            @Override
				protected void action() {
					approvePackageLicenseUI(name, txt, option); 
	            }
			});
			return option[0] == 0;
		}

		/**
		 * The answer index is written to option[0], and Decline is the initially selected button.
		 */
		public void approvePackageLicenseUI(
				final String name, 
				final String txt, 
				final int[] option) {
			checkUI(true, "approvePackageLicenseUI");
			JPanel panel = new JPanel(false);
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(leftLabelBoxUI("Please review the license and click Accept or Decline:", 5, 5));
            panel.add(Box.createVerticalStrut(5));
            JTextArea textArea = new JTextArea(22, 44);
            textArea.setFont(font);
            textArea.setEditable(false);
            textArea.setWrapStyleWord(true);
            textArea.setLineWrap(true);
    		JScrollPane scrollPane = new JScrollPane(textArea);
    		Box box = new Box(BoxLayout.X_AXIS);
    		box.add(Box.createHorizontalStrut(5));
    		box.add(scrollPane);
    		box.add(Box.createHorizontalStrut(5));
            panel.add(box);
            panel.add(Box.createVerticalStrut(5));
            textArea.setText(txt);
            // Moves the caret back to the start after setText so the license opens scrolled to the
            // top.
            textArea.setCaretPosition(0);
            String[] options = new String[] {"Accept", "Decline"};
            option[0] = JOptionPane.showOptionDialog(
            		null, 
            		panel, 
            		"Approve "+name+" License",
            		JOptionPane.DEFAULT_OPTION, 
            		JOptionPane.PLAIN_MESSAGE, 
            		null, 
            		options, 
            		options[1]);
		}
        
		@Override
		public void showUpdates(final String serverName, final ArrayList<String> updates) {
			checkUI(false, "showUpdates");
			if (runtime.isShutdown()) {
				return;
			}
            // No shutdown check beyond the one above; the third argument passed to the dialog is
            // null.
            updatesDialog.show(serverName, updates, null);
            log.debug("TrayView: returning from showUpdates method");
		}

		@Override
		public void showUpdatesAvailable(String serverName) {
			checkUI(false, "showUpdatesAvailable");
			showUpdatesAvailableMessage();
		}

		@Override
		public void offerUpdates(final ArrayList<UpdateOffer> offers) {
			checkUI(false, "offerUpdate");
			if (runtime.isShutdown()) {
				return;
			}
	        int size = offers.size();
	        final Action[] offerViewedActions = new Action[size];
	        final Action[] offerDialogActions = new Action[size+1];
	        Action[] currentActionFinalSnapshot = null;
	        // With offers, the terminal step rechecks offers. With none, the head is itself the
	        // terminal step: it removes itself and schedules a reminder check.
	        if (size > 0) {
	        	offerDialogActions[size] = new Action() {

					@Override
					protected void action() {
						log.debug("calling control.checkUpdateReminder");
						try {
							control.checkUpdateOffers();
						} catch (RuntimeErrorException e) {
							// no action required
						}
					}
	        	};
	        } else {
	        	// The zero-offer action needs a reference to itself, which can only be stored
	        	// after creation, so it reads it from this array; the slot is filled under the
	        	// lock before beginUpdateOfferAction runs.
	        	currentActionFinalSnapshot = new Action[1];
	        	final Action[] currentActionFinal = currentActionFinalSnapshot;
	        	offerDialogActions[size] = new Action() {

					@Override
					protected void action() {
						log.debug("TrayView.offerUpdates "+control.getServerDisplayName()+": calling removeUpdateOfferAction currentActionFinal[0]="+currentActionFinal[0]);
						removeUpdateOfferAction(currentActionFinal[0]);
						// Created with runAsync false; it runs at the scheduled time and then
						// sends the actual reminder check to runtime.runAsync.
						final Action delayedAction = new Action(false) {

							@Override
							protected void action() {
								log.debug("running delayedAction");
						        runtime.runAsync(new Action() {

									@Override
									protected void action() {
										log.debug("calling control.checkUpdateReminder");
										try {
											control.checkUpdateReminder();
										} catch (RuntimeErrorException e) {
											// no action required
										}
									}
						        });
							}
						};
						// delay of 30 to 90 seconds
						int interval = 10*(int)(3L+System.currentTimeMillis()%7L);
						runtime.runAction(
								delayedAction, 
						    	System.currentTimeMillis()+interval*1000);
					}
	        	};
	       }
	       // Walks backwards because each dialog action captures the action at i+1, which must
	       // already exist.
	       for (int i = size-1; i >= 0; i--) {
	    	   final UpdateOffer offer = offers.get(i);
	    	   final String serverName = offer.getServerName();
	    	   final Properties packageProps = offer.getPackageProps();
	    	   final Properties updatePackageProps = offer.getUpdatePackageProps();
	    	   offerViewedActions[i] = new Action() {

	    		   @Override
	    		   protected void action() {
	    			   try {
	                       offer.writeOfferViewed();
	    			   } catch (RuntimeErrorException e) {
	    				   reportServerError(e);
	    			   }
	    		   }
	    	   };
	    	   // Copied into finals so the anonymous action captures these exact objects.
	    	   final Action offerViewedAction = offerViewedActions[i];
	    	   final Action offerDialogAction = offerDialogActions[i+1];
	    	   offerDialogActions[i] = new Action() {

					@Override
					protected void action() {
				    	offerDialog.show(
								serverName, 
								packageProps, 
								updatePackageProps, 								
								offerViewedAction,
								offerDialogAction);
					}
	    	   };
	       }
	       // Replaces any previous chain: the old head is removed before the new head is stored
	       // and begun, all under the view's monitor.
	       synchronized (this) {
	    	   if (currentUpdateOfferAction != null) {
	   			log.debug("TrayView.offerUpdates "+control.getServerDisplayName()+": calling removeUpdateOfferAction currentUpdateOfferAction="+currentUpdateOfferAction);
	    		   removeUpdateOfferAction(currentUpdateOfferAction);
	    	   }
	    	   currentUpdateOfferAction = offerDialogActions[0];
	    	   if (currentActionFinalSnapshot != null) {
	    		   currentActionFinalSnapshot[0] = currentUpdateOfferAction; 
	    	   }
  			log.debug("TrayView.offerUpdates "+control.getServerDisplayName()+": calling beginUpdateOfferAction currentUpdateOfferAction="+currentUpdateOfferAction);
	    	   beginUpdateOfferAction(currentUpdateOfferAction);
		   }
	       log.debug("TrayView: returning from offerUpdates method");
		}

		/**
		 * Chooses an icon: a non-default view uses its own trayIcon, while the default view uses
		 * the system tray's first icon if there is one. With no icon, nothing is shown.
		 */
		private void showUpdatesAvailableMessage() {
			checkUI(false, "showUpdatesAvailableMessage");
			invokeUI(new ActionUI() {

				@Override
				protected void action() {
					TrayIcon icon = null;
					if (TrayView.this != defaultTray) {
						icon = trayIcon;
					} else if (tray != null) {
						TrayIcon[] icons = tray.getTrayIcons();
						if (icons.length > 0) {
							icon = icons[0];
						}
					}
					if (icon != null) {
						log.debug("TrayView: displaying tray icon updates available message");
						String msg = "Click here for details.";
						// Compares strings, not numbers. Example: a runtime version of "1.6.0_45"
						// sorts below "1.7", so on macOS the body text is dropped and only the
						// title shows.
						if (isMacOSX() && "1.7".compareTo(getJavaProperty("java.runtime.version")) > 0) {
							msg = null;
						}
						String title;
						if (TrayView.this == defaultTray && trayObserver != null) {
							title = WATCH_UPDATES_AVAILABLE;
						} else {
							title = SERVER_UPDATES_AVAILABLE;
						}
						// On macOS the title is registered through addToolkitWindowListener.
						// Elsewhere a flag records whether the server or watch notice is pending
						// before the balloon is displayed.
						if (isMacOSX()) {
							addToolkitWindowListener(title);
						} else {
							if (SERVER_UPDATES_AVAILABLE.equals(title)) {
								setServerUpdatesAvailableMessage(true);
							}	else {
								setWatchUpdatesAvailableMessage(true);
							}
						}
						icon.displayMessage(title, msg, TrayIcon.MessageType.NONE);
					}
				}
			});
		}
	}

}

/*
 * Connects the tray window to a running program: it streams the log into a text area, trims that
 * text when the log start moves, asks the user for a content directory, and builds and saves a
 * properties editing panel. Work is wrapped in Action objects and passed to runAction, runAsync or
 * invokeUI; ActionUI subclasses are checked with checkUI(true, ...) and plain Actions with
 * checkUI(false, ...). updateLog and updateLogStart share a set of log offsets guarded by
 * logDataLock. initPropsPanelUI builds the rows and buttons, and its Apply and OK buttons call
 * propertiesApply, which uses invokeUI every time it reads or writes a component.
 */
package com.lansalor.lib;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import org.jminim.Log;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

public class TrayControl {
	
    /**
     * Minimum gap in milliseconds between two immediate log updates. It is compared with
     * System.currentTimeMillis() in updateLog.
     */
    private static int LOG_UPDATE_INTERVAL = 30;
    private Log log;
    private RuntimeActions runtime;
    private Observer trayObserver;
    private Font font;
    private String programName;
    
    private abstract class Action implements Runnable {
    	private boolean runAsync = true;
    	
    	public Action() { }
    	
    	public Action(boolean runAsync) {
    		this.runAsync = runAsync;
    	}
    	
    	public boolean isRunAsync() { return runAsync; }
    	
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
     * Always built with runAsync false, so a UI action never reports itself as asynchronous.
     */
    private abstract class ActionUI extends Action {
    	public ActionUI() {
    		super(false);
    	}
    }
    
    /**
     * Holds what the panel builder and propertiesApply share; propsErrorIndex is a one-element
     * array so both sides can change the highlighted row, with -1 meaning none.
     */
    private class PropertiesPanelInfo {
    	
    	private String propertyNames[];
    	private PropertyValue propertyValues[];
    	private JLabel propsMessage;
    	private int propsErrorIndex[];
    	
    	public PropertiesPanelInfo(String propertyNames[], PropertyValue propertyValues[], JLabel propsMessage, int propsErrorIndex[]) {
    		this.propertyNames = propertyNames;
    		this.propertyValues = propertyValues;
    		this.propsMessage = propsMessage;
    		this.propsErrorIndex = propsErrorIndex;
    	}
    	
    	public String[] getPropertyNames() { return propertyNames; }
    	
    	public PropertyValue[] getPropertyValues() { return propertyValues; }
    	
    	public JLabel getPropertiesMessage() { return propsMessage; }
    	
    	public int[] getPropertiesErrorIndex() { return propsErrorIndex; }
    }
    
    /**
     * getMaxIndex caps the part index that propertiesApply may parse from an error message and
     * pass to setHighlight.
     */
    private interface PropertyValue {
    	public void setHighlight(int index);
    	public void clearHighlight();
    	public String getValue();
    	public void setValue(String value);
    	public String getInitialValue();
    	public void setInitialValue(String value);
    	public int getMaxIndex();
    }
    
    private class TrayView implements ServerView {
		private ServerControl control;
		private JTextArea logTextArea;
		private Object textAreaLock = new Object();
		/**
		 * Offsets into the log data: logDataNotified is the end of data already fetched and
		 * dispatched, and logDataScheduled is the highest end covered by a dispatched or deferred
		 * update.
		 */
		private int logDataStart;
		private int logDataAvailable;
		private int logDataScheduled;
		private int logDataNotified;
		private int logDataDisplayed;
		/**
		 * A nonzero value marks a deferred update as pending; this class sets it but never clears
		 * it.
		 */
		private long nextLogTextAreaUpdate;
		private long lastLogTextAreaUpdate;
		private Object logDataLock = new Object();
		
		@Override
		public void updateLog(int logDataAvailable) {
			synchronized (logDataLock) {
				this.logDataAvailable = logDataAvailable;
				// A call dispatches at most one chunk unless the clock has passed the interval.
				// The first pass sets lastLogTextAreaUpdate to now, so a second pass usually takes
				// the deferred branch, which sets logDataScheduled to the available count and ends
				// the loop.
				while (!runtime.isShutdown() && logTextArea != null && logDataScheduled < this.logDataAvailable) {
					long logUpdateTime = System.currentTimeMillis();
					// While a deferred update is pending, all available data counts as scheduled
					// and nothing is fetched here.
					if (nextLogTextAreaUpdate > 0)
						logDataScheduled = this.logDataAvailable; // an update is already scheduled
					else if (logUpdateTime >= lastLogTextAreaUpdate + LOG_UPDATE_INTERVAL) {
						// Example: with 100 notified and 250 available, the chunk is 150
						// characters and ends at 250, unless MAX_LOG_CHUNK is smaller.
						int length = Math.min(this.logDataAvailable - logDataNotified, MAX_LOG_CHUNK);
						final int endChunk = logDataNotified + length;
						// Only raises logDataScheduled, because an earlier deferred branch may
						// already have set it past this chunk.
						if (endChunk > logDataScheduled)
							logDataScheduled = endChunk;
						// The text is fetched while the lock is held, so the dispatched update
						// carries a fixed slice and its end offset.
						final String newLogData = control.getRuntime().getLogData(logDataNotified, length);
						runAction(new Action(false) {
							@Override
							protected void action() {
								invokeUI(new UpdateTextArea(newLogData, endChunk));
							}
						});
						logDataNotified = endChunk;
						lastLogTextAreaUpdate = logUpdateTime;
					} else {
						// Example: last update at 1000 ms and now 1010 ms gives a deferred update
						// due at 1030 ms.
						nextLogTextAreaUpdate = lastLogTextAreaUpdate + LOG_UPDATE_INTERVAL;
						logDataScheduled = this.logDataAvailable; // an update is now scheduled
						runAction(new ScheduledUpdateTextArea(), nextLogTextAreaUpdate);
					}
				}
			}
		}
		
		@Override
		public void updateLogStart(final int newLogStart) {
			checkUI(false, "updateLogStart");
			invokeUI(new ActionUI() {
				@Override
				protected void action() {
					// Locks are taken as logDataLock, then textAreaLock; other code must nest them
					// in the same order.
					synchronized (logDataLock) {
						// The start only moves forward; an older or equal start is ignored.
						if (newLogStart > logDataStart) {
							logDataStart = newLogStart;
							synchronized (textAreaLock) {
								Document document = logTextArea.getDocument();
					   			// The document holds the characters from logDataDisplayed minus
					   			// its length up to logDataDisplayed. Example: 1000 displayed,
					   			// length 300, new start 750 gives 750+300-1000, so the first 50
					   			// characters are removed. If the start passes everything
					   			// displayed, the removal is clamped to the whole document.
					   			if (logDataStart > logDataDisplayed - document.getLength()) {
					   				int length = ((logDataStart + document.getLength()) - logDataDisplayed);
					   				if (length > document.getLength())
				   						length = document.getLength();
					   				if (length > 0)
					   					try { document.remove(0, length); } catch (BadLocationException e) { }
				   				}
							}
						}
					}
				}
			});
		}
		
		@Override
		public File getContentDir() {
			checkUI(false, "getContentDir");
			// A one-element array lets the inner action hand back its result. It stays null if the
			// dialog is cancelled or closed.
			final File contentDir[] = new File[1];
			invokeUI(new ActionUI() {
				@Override
				protected void action() {
    				final JFileChooser chooser = new JFileChooser();
    				chooser.setDialogTitle("LansaLor: Select Content Directory");
    				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    				chooser.setApproveButtonText("Select");
    				int option = chooser.showOpenDialog(null);
    				if (option == JFileChooser.APPROVE_OPTION)
    					contentDir[0] = chooser.getSelectedFile();
				}
			});
			// Read straight after invokeUI returns, so this relies on invokeUI having run the
			// action by then.
			return contentDir[0];
		}
		
		private PropertiesPanelInfo initPropsPanelUI(JPanel panel, String propertiesName, String propertyNames[], String propertyValues[]) {
			checkUI(true, "initPropsPanelUI");
		   	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        	JLabel propertyLabel = new JLabel("Enter updated values and click Apply or OK to save changes:");
        	propertyLabel.setFont(font);
        	Box propRow = new Box(BoxLayout.X_AXIS);
        	propRow.add(Box.createHorizontalStrut(10));
        	propRow.add(propertyLabel);
        	propRow.add(Box.createHorizontalGlue());
        	propRow.add(Box.createHorizontalStrut(10));
    		panel.add(Box.createVerticalStrut(10));
    		panel.add(propRow);
    		// After the strut and header row the count is 2, so the first name row is at index 3;
    		// the sizing loop below steps by two from here.
    		int propStart = panel.getComponentCount() + 1; // index of the first property row
        	int maxValueWidth = 0;
        	int maxValueHeight = 0;
        	PropertyValue propertyValuesInfo[] = new PropertyValue[propertyNames.length];
        	for (int i = 0; i < propertyNames.length; i++) {
            	if ("contentDir".equals(propertyNames[i]))
                	propertyValuesInfo[i] = new PropertyValueMultiple(propertyNames[i], propertyValues[i], panel);
                else
                	propertyValuesInfo[i] = new PropertyValueSingle(propertyNames[i], propertyValues[i], panel);
                // The starting value is saved as the initial value, so propertiesApply can tell
                // which fields were edited.
                propertyValuesInfo[i].setInitialValue(propertyValuesInfo[i].getValue());
            	// compute the label width
            	Dimension size = ((Box)panel.getComponent(panel.getComponentCount() - 1)).getComponent(1).getPreferredSize();
            	if ((int)size.getWidth() > maxValueWidth)
            		maxValueWidth = (int)size.getWidth();
            	if ((int)size.getHeight() > maxValueHeight)
            		maxValueHeight = (int)size.getHeight();
        	}
        	// make all name labels the same size
        	for (int i = propStart; i < panel.getComponentCount(); i += 2) {
        	    JLabel value = (JLabel)((Box)panel.getComponent(i)).getComponent(1);
        	    Dimension size = new Dimension(maxValueWidth, maxValueHeight);
	    		value.setPreferredSize(size);
        	    value.setMinimumSize(size);
        	    value.setMaximumSize(size);
        	}
        	propRow = new Box(BoxLayout.X_AXIS);
    		propRow.add(Box.createHorizontalStrut(10));
    		propRow.add(Box.createHorizontalGlue());
        	// A single space rather than empty text keeps the message row's height before any
        	// error is shown.
        	final JLabel propsMessage = new JLabel(" ");
        	propsMessage.setFont(font);
        	propsMessage.setForeground(Color.RED);
        	propRow.add(propsMessage);
    		propRow.add(Box.createHorizontalGlue());
    		propRow.add(Box.createHorizontalStrut(10));
    		panel.add(Box.createVerticalStrut(10));
    		panel.add(propRow);
        	final int propsErrorIndex[] = new int[1]; propsErrorIndex[0] = -1;
        	final PropertiesPanelInfo propsInfo = new PropertiesPanelInfo(propertyNames, propertyValuesInfo, propsMessage, propsErrorIndex);
        	JButton propsApplyButton = new JButton("Apply");
        	propsApplyButton.setFont(font);
        	propsApplyButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// propertiesApply is passed its own flag to checkUI and reaches components
					// only through invokeUI, so it is run through runAsync instead of directly in
					// the listener.
					runAsync(new Action() {
						@Override
						protected void action() {
							propertiesApply(propsInfo);
						}
					});
				}
			});
        	JButton propsCancelButton = new JButton("Cancel");
        	propsCancelButton.setFont(font);
        	propsCancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					runAction(new Action(false) {
						@Override
						protected void action() {
							disposePropertiesDialog();
						}
					});
				}
			});
        	JButton propsOkButton = new JButton("OK");
        	propsOkButton.setFont(font);
        	propsOkButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// OK closes the dialog only when propertiesApply reports that every changed
					// value was saved.
					runAsync(new Action() {
						@Override
						protected void action() {
							if (propertiesApply(propsInfo))
								disposePropertiesDialog();
						}
					});
				}
			});
    		propRow = new Box(BoxLayout.X_AXIS);
    		propRow.add(Box.createHorizontalGlue());
    		// Button order depends on the platform: OK first on Windows, Apply first elsewhere.
    		if (isWindows()) {
        		propRow.add(propsOkButton);
        		propRow.add(Box.createHorizontalStrut(10));
        		propRow.add(propsCancelButton);
        		propRow.add(Box.createHorizontalStrut(10));
        		propRow.add(propsApplyButton);
    		} else {
        		propRow.add(propsApplyButton);
        		propRow.add(Box.createHorizontalStrut(10));
        		propRow.add(propsCancelButton);
        		propRow.add(Box.createHorizontalStrut(10));
        		propRow.add(propsOkButton);
    		}
    		propRow.add(Box.createHorizontalGlue());
    		// Apply and OK take Cancel's preferred size so all three buttons match.
    		Dimension size = propsCancelButton.getPreferredSize();
    		propsApplyButton.setPreferredSize(size);
    		propsApplyButton.setMinimumSize(size);
    		propsApplyButton.setMaximumSize(size);
    		propsOkButton.setPreferredSize(size);
    		propsOkButton.setMinimumSize(size);
    		propsOkButton.setMaximumSize(size);
    		panel.add(Box.createVerticalStrut(10));
    		panel.add(propRow);
    		panel.add(Box.createVerticalStrut(5));
        	return propsInfo;
		}
		
		/**
		 * Saves each edited property in order and stops at the first failure. It returns true only
		 * if every changed value was saved or nothing changed.
		 */
		private boolean propertiesApply(PropertiesPanelInfo propsInfo) {
			checkUI(false, "propertiesApply");
			final String propertyNames[] = propsInfo.getPropertyNames();
	    	final PropertyValue propertyValues[] = propsInfo.getPropertyValues();
	    	final JLabel propsMessage = propsInfo.getPropertiesMessage();
	    	final int propsErrorIndex[] = propsInfo.getPropertiesErrorIndex();
    		// Clears the last error message and highlight before a new attempt.
    		invokeUI(new ActionUI() {
				@Override
				protected void action() {
		    		propsMessage.setText(" ");
		    		if (propsErrorIndex[0] != -1) {
					    propertyValues[propsErrorIndex[0]].clearHighlight();
			    		propsErrorIndex[0] = -1;
			    	}
				}
    		});
	    	for (int i = 0; i < propertyNames.length; i++) {
	    		if (propertyValues[i] == null)
	    			continue;
	    		final int propsIndex = i;
	    		// Both values are read inside a UI action; the current value is trimmed before it
	    		// is compared with the initial one.
	    		final String values[] = new String[2];
	    		invokeUI( new ActionUI() {
					@Override
					protected void action() {
	    				values[0] = propertyValues[propsIndex].getValue().trim();
	    				values[1] = propertyValues[propsIndex].getInitialValue();
					}
	    		});
	    		String propertyValue = values[0];
	    		if (values[1].equals(propertyValue))
	    			continue; // same
	    		int errorIndex = 0;
	    		String errMsg;
     			try {
     				// An empty error string means success. The stored value is then read back,
     				// written into the field if it differs, and becomes the new initial value.
     				errMsg = control.saveProperty(propertyNames[i], propertyValue);
		    		if ("".equals(errMsg)) {
		    			final String newValue = control.getProperty(propertyNames[i]).trim();
			    		invokeUI(new ActionUI() {
							@Override
							protected void action() {
								if (!newValue.equals(propertyValue))
									propertyValues[propsIndex].setValue(newValue);
								propertyValues[propsIndex].setInitialValue(newValue);
							}
						});
			    		continue;
		    		}	else if (errMsg.charAt(0) == '{') {
		    			int index = errMsg.indexOf('}', 1);
		    			if (index > 1) {
		    				int extractIndex = -1;
		    				try {
		    					extractIndex = new Integer(errMsg.substring(1, index));
		    				} catch (NumberFormatException e) {}
		    				if (extractIndex >= 0) {
			    		    	final int maxIndex[] = new int[1];
			    				invokeUI(new ActionUI() {
									@Override
									protected void action() {
					    				maxIndex[0] = propertyValues[propsIndex].getMaxIndex();
									}
			    				});
			    				if (extractIndex <= maxIndex[0]) {
		    		    			errorIndex = extractIndex;
		    							errMsg = errMsg.substring(index + 1);
			    		    	}
		    		    	}
		    			}
		    		}
     			}
	    		catch (RuntimeErrorException e) {
	    			// A runtime error is logged, reported to the user, the observer is refreshed
	    			// if one is set, and the save stops.
	    			log.reportError(e.getMessage());
	    			showMessage("Unable to save updated property: see " + programName + " log for details");
	    			if (trayObserver != null)
	    				trayObserver.refresh();
	    			return false;
	    		}
	    		final String errMsgFinal = errMsg;
	    		final int errorIndexFinal = errorIndex;
	    		invokeUI(new ActionUI() {
					@Override
					protected void action() {
	    	    		// Shows the message, highlights the failing part and records the row, so
	    	    		// the next apply can clear the highlight.
	    	    		propsMessage.setText(errMsgFinal + "; correct highlighted value and retry");
	    	    		propertyValues[propsIndex].setHighlight(errorIndexFinal);
	    	    		propsErrorIndex[0] = propsIndex;
					}
	    		});
	    		return false;
	    	}
	    	return true;
		}
		
    }
		
}

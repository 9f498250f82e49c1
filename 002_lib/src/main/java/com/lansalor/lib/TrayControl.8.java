package com.lansalor.lib;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.text.Document;
import javax.swing.text.Element;
import org.jminim.Log;
import org.jminim.RuntimeActionException;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;

// This file is an excerpt of the TrayControl class. It covers the tray view's properties dialog,
// its log text area updates, and the tray icon and update message mouse handling.
// Members used here that are declared elsewhere in the class:
//   private void reportFatalExceptionUI(Throwable e)
//   private void checkUI(boolean onUi, String caller)
//   private int showConfirmDialog(java.awt.Component component, Object message, String title, int optionType)
//   private void invokeUI(ActionUI ui)
//   private void runAction(Action action)
//   private void runAction(Action action, long delay)
//   private void runAsync(Action action)
//   private void checkUpdatesAvailableMessage()
//   private void updateMessageShowUpdates(String caption, JDialog dialog)
//   public void reportServerError(RuntimeErrorException e)
//   private boolean propertiesApply(PropertiesPanelInfo info)
//   private synchronized void disposePropertiesDialog()
public class TrayControl {
	/** The interval between log panel updates in milliseconds. */
	private static int LOG_UPDATE_INTERVAL = 30;

	private Log log;
	private RuntimeActions runtime;
	private Font font;

	/** A task that checks it runs on the expected thread. */
	private abstract class Action implements Runnable
	{
		private boolean runAsync;

		/** Run an action asynchronously in background thread. */
		public Action() { runAsync = true; }
		/** @param runAsync True to run in a background thread. */
		public Action(boolean runAsync) { this.runAsync = runAsync; }
		public boolean isRunAsync() { return runAsync; }

		/** Checks the calling thread and runs the action. */
		public final void run()
		{
			// ActionUI bodies must run on the UI thread and all other actions off it; checkUI is
			// told which side is expected.
			if (this instanceof ActionUI) {
				checkUI(true, "ActionUI.run");
				action();
			}
			else {
				checkUI(false, "Action.run");
				action();
			}
		}
		/** The body of the action. */
		protected abstract void action();
	}
	/** Implicitly run on UI thread. */
	private abstract class ActionUI extends Action
	{
		public ActionUI() { super(false); }
	}

	private class PropertiesPanelInfo
	{
		private String[] propertyNames;
		private PropertyValue[] propertyValues;
		private JLabel propsMessage;
		private int[] propsErrorIndex;

		public PropertiesPanelInfo(String[] propertyNames, PropertyValue[] propertyValues,
			JLabel propsMessage, int[] propsErrorIndex)
		{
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

	private interface PropertyValue
	{
		void setHighlight(int index);
		void clearHighlight();
		String getValue();
		void setValue(String value);
		String getInitialValue();
		void setInitialValue(String initialValue);
		int getMaxIndex();
	}

	private class TrayView implements ServerView
	{
		private ServerControl control;

		/** The last opened properties dialog. */
		private volatile JDialog propsDialog;
		/** Multipart properties tabs panels. */
		private volatile Box multiBox1, multiBox2, multiBox3, multiBox4;
		private volatile JPanel panel4, panel5;
		/** Panel info indexed by tab. */
		private volatile PropertiesPanelInfo[] panelInfo;

		private void packPropertiesDialogUI()
		{
			checkUI(true, "packPropertiesDialogUI");
			if (propsDialog != null) {
				if (!propsDialog.isVisible()) {
					// Assumes multiBox2 to multiBox4 are set whenever multiBox1 is.
					if (multiBox1 != null) {
						// Give the multipart boxes a preferred size while packing, then clear it.
						Dimension d = new Dimension(100, multiBox1.getPreferredSize().height * 2);
						multiBox1.setPreferredSize(d);
						multiBox2.setPreferredSize(d);
						multiBox3.setPreferredSize(d);
						multiBox4.setPreferredSize(d);
						propsDialog.pack();
						multiBox1.setPreferredSize(null);
						multiBox2.setPreferredSize(null);
						multiBox3.setPreferredSize(null);
						multiBox4.setPreferredSize(null);
					}
					else
						propsDialog.pack();
				}
				else if (panel4 != null && panel5 != null) {
					// While the dialog is showing, panel4 and panel5 are pinned to their current
					// size so repacking does not resize them.
					Dimension d4 = panel4.getSize();
					panel4.setPreferredSize(d4);
					Dimension d5 = panel5.getSize();
					panel5.setPreferredSize(d5);
					propsDialog.pack();
					panel4.setPreferredSize(null);
					panel5.setPreferredSize(null);
				}
				else
					propsDialog.pack();
			}
		}

		/** Disposes any current properties dialog and creates a new one on the UI thread. */
		private synchronized void createPropertiesDialog(final String serverName)
		{
			checkUI(false, "createPropertiesDialog");
			// Any earlier dialog is disposed before the new one is built on the UI thread.
			disposePropertiesDialog();
			invokeUI(new ActionUI() { protected void action() { createPropertiesDialogUI(serverName); } });
		}

		/** UI thread only version of createPropertiesDialog. */
		private void createPropertiesDialogUI(String serverName)
		{
			checkUI(true, "createPropertiesDialogUI");
			propsDialog = new JDialog((Frame)null, serverName + " Server Properties");
			WindowAdapter wl = new WindowAdapter() {
				public void windowClosing(WindowEvent we) {
					// Action(false) is neither an ActionUI nor async, so the dispose is handed to
					// runAction.
					confirmPropertiesTabCloseUI(new Action(false) { protected void action() { disposePropertiesDialog(); } } );
				}

				public void windowClosed(WindowEvent we) { we.getWindow().removeWindowListener(this); }
			};
			propsDialog.addWindowListener(wl);
			// Closing has to go through confirmPropertiesTabCloseUI so that unsaved changes are
			// offered for saving.
			propsDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}

		/** Called on tab dialog close or switch.
		 * @param closeAction The action to run once the changes are saved or discarded.
		 */
		private void confirmPropertiesTabCloseUI(Action closeAction) {
			checkUI(true, "confirmPropertiesTabCloseUI");
			// With no panel info or no matching tab, the close action runs without any prompt. An
			// ActionUI close action is run directly because this method is already on the UI
			// thread.
			if (panelInfo != null) {
				boolean discardAll = false;
				// Assumes the tabbed pane is the first component of the dialog's content pane.
				int tabIndex = ((JTabbedPane)propsDialog.getContentPane().getComponent(0)).getSelectedIndex();
				if (tabIndex >= 0 && tabIndex < panelInfo.length && panelInfo[tabIndex] != null) {
					final PropertiesPanelInfo propsInfo = panelInfo[tabIndex];
					// Found the tab for the current panel so find modified values and ask what to do with them.
					final String[] propertyNames = propsInfo.getPropertyNames();
					PropertyValue[] propertyValues = propsInfo.getPropertyValues();
					for (int index = 0; index < propertyNames.length; ++index)
						if (propertyValues[index] != null) {
							// Values are compared after trimming, so whitespace added or removed
							// at either end does not count as a change.
							String value = propertyValues[index].getValue().trim();
							final String prevValue = propertyValues[index].getInitialValue();
							if (!value.equals(prevValue)) {
								if (!discardAll) {
									int sel = showConfirmDialog(propsDialog, "The current properties tab has unsaved changes. Save all changes?",
										"Unsaved Property Changes", JOptionPane.YES_NO_CANCEL_OPTION);
									switch (sel) {
										// The close action runs only if the apply succeeds; a
										// failed apply leaves the dialog open. A close action that
										// is not an ActionUI runs directly on the background
										// thread.
										case JOptionPane.YES_OPTION:
											// Apply the changes in the background and close only if they were applied.
											runAsync(new Action() {
												protected void action() {
													if (propertiesApply(propsInfo)) {
														if (closeAction instanceof ActionUI)
															invokeUI((ActionUI)closeAction);
														else
															closeAction.run();
													}
												}
											});
											return;
										// Discards this value and every later modified value on
										// the tab without asking again.
										case JOptionPane.NO_OPTION:
											discardAll = true;
											break;
										// Cancel, or closing the confirm dialog, leaves the dialog
										// open with its edits intact.
										default:
											return;
									}
								}
								// Discard the modified value and continue the loop to try and reset the other modified values.
								propertyValues[index].setValue(prevValue);
							}
						}
				}
			}
			// Do the close action.
			if (closeAction instanceof ActionUI)
				closeAction.run();
			else if (closeAction.isRunAsync())
				runAsync(closeAction);
			else
				runAction(closeAction);
		}

		/** Tests whether any package status reports an installed package that needs a relaunch. */
		public boolean isRelaunchNeeded()
		{
			checkUI(false, "isRelaunchNeeded");
			// This is a string comparison: a runtime whose version string sorts before "0.6" is
			// never asked for package status.
			if ("0.6".compareTo(control.getRuntimeVersion()) > 0)
				return false;
			String allPackageStatus;
			try { allPackageStatus = control.getRuntime().getAllPackageStatus(); }
			catch (RuntimeActionException exc) { log.reportError(exc.getMessage()); return false; }
			catch (RuntimeErrorException exc) { reportServerError(exc); return false; }
			log.debug("isRelaunchNeeded: allPackageStatus=" + allPackageStatus);
			int startCategory = 0;
			while (true) {
				// The status is read as groups of three comma-separated fields, and only the third
				// field of each group is tested for "Installed". For "a,b,Installed" the commas
				// are at 1 and 3, so the tested text is "Installed" and the result is true.
				int endCategory = allPackageStatus.indexOf(',', startCategory);
				// When fewer than two further commas remain, there is no complete group left and
				// the result is false.
				if (endCategory == -1)
					break;
				startCategory = endCategory + 1;
				endCategory = allPackageStatus.indexOf(',', startCategory);
				if (endCategory == -1)
					break;
				int endModule = allPackageStatus.indexOf(',', endCategory + 1);
				if (endModule == -1)
					endModule = allPackageStatus.length();
				if (allPackageStatus.substring(endCategory + 1, endModule).contains("Installed"))
					return true;
				startCategory = endModule + 1;
			}
			return false;
		}

		/** Server log text area. */
		private JTextArea logTextArea;
		/** Lock for updating logTextArea. */
		private Object textAreaLock = new Object();

		/** Server log panel state. */
		private int logDataStart;
		private int logDataDisplayed;

		/** Lock held while applying text area updates. */
		private Object logDataLockSD = new Object();

		/** Server data available, scheduled and notified values. */
		private int logDataAvailable;
		private int logDataScheduled;
		private int logDataNotified;

		/** Times of the next scheduled and the last log text area update. */
		private long nextLogTextAreaUpdate, lastLogTextAreaUpdate;
		/** Lock for the log data counters and update times. */
		private Object logDataLock = new Object();

		/** Displays a single property using a text box. */
		private class PropertyValueSingle implements PropertyValue
		{
			private final int MIN_TEXT = 320, MAX_TEXT = 420;
			private JTextField text;
			private String initialValue;

			public PropertyValueSingle(String propertyName, String propertyValue, Container propsBox)
			{
				checkUI(true, "PropertyValueSingle");
				JLabel label = new JLabel(propertyName);
				label.setHorizontalAlignment(JLabel.TRAILING);
				label.setFont(font);
				text = new JTextField();
				text.setFont(font);
				// The value is set before measuring so the preferred width reflects its text.
				setValue(propertyValue);
				int prefWidth = text.getPreferredSize().width;
				int textWidth = prefWidth;
				// Field width is clamped to 320 to 420 pixels. A 600-pixel preferred width becomes
				// 420, and the caret moves to 0 so the start of the value shows.
				if (textWidth < MIN_TEXT)
					textWidth = MIN_TEXT;
				else if (textWidth > MAX_TEXT)
					textWidth = MAX_TEXT;
				if (textWidth != prefWidth)
					text.setPreferredSize(new Dimension(textWidth, text.getPreferredSize().height));
				// The large maximum width lets the field stretch with its row while its height
				// stays fixed.
				text.setMaximumSize(new Dimension(5000, text.getPreferredSize().height));
				if (textWidth < prefWidth)
					text.setCaretPosition(0);		// force left display
				Box propsLine = new Box(BoxLayout.X_AXIS);
				propsLine.add(Box.createHorizontalStrut(10));
				propsLine.add(label);
				propsLine.add(Box.createHorizontalStrut(10));
				propsLine.add(text);
				propsLine.add(Box.createHorizontalStrut(10));
				propsBox.add(Box.createVerticalStrut(10));
				propsBox.add(propsLine);
			}

			public void setHighlight(int index) {
				checkUI(true, "setHighlight");
				if (index != 0) log.println("LansaLor internal error: PropertyValueSingle.setHighlight index not zero");
				text.setForeground(Color.RED);
			}
			public void clearHighlight() {
				checkUI(true, "clearHighlight");
				text.setForeground(Color.BLACK);
			}
			public String getValue() {
				checkUI(true, "getValue");
				return text.getText();
			}
			public void setValue(String val) { checkUI(true, "setValue"); text.setText(val); }

			public String getInitialValue() { checkUI(true, "getInitialValue"); return initialValue; }
			public void setInitialValue(String initialValue) { checkUI(true, "setInitialValue"); this.initialValue = initialValue; }

			public int getMaxIndex() {
				checkUI(true, "getMaxIndex");
				return 0;
			}
		}

		/** Shows the updates available message when the tray icon is clicked. */
		private class TrayIconMouseListener implements MouseListener
		{
			public void mousePressed(MouseEvent me) { log.trace("Tray icon mouse pressed: " + me); }
			public void mouseReleased(MouseEvent me)
			{
				log.trace("Tray icon mouse released: " + me);
				try {
					// Only a single left click acts. Anything thrown is reported as fatal rather
					// than escaping into the event thread.
					if (me.getButton() == MouseEvent.BUTTON1 && me.getClickCount() == 1)
						checkUpdatesAvailableMessage();
				} catch (Throwable e) { reportFatalExceptionUI(e); }
			}
			public void mouseEntered(MouseEvent me) { log.trace("Tray icon mouse entered: " + me); }
			public void mouseExited(MouseEvent me) { log.trace("Tray icon mouse exited: " + me); }
			public void mouseClicked(MouseEvent me) { log.trace("Tray icon mouse clicked: " + me); }
		}

		/** Shows the updates when the update message is clicked. */
		private class UpdateMessageMouseListener implements MouseListener
		{
			private JDialog dialog;
			private String caption;

			public UpdateMessageMouseListener(JDialog updateMessage, String updateCaption)
			{
				dialog = updateMessage;
				caption = updateCaption;
			}

			public void mousePressed(MouseEvent me) { log.trace("Update message mouse pressed: " + me); }
			public void mouseReleased(MouseEvent me) { log.trace("Update message mouse released: " + me); }
			public void mouseEntered(MouseEvent me) { log.trace("Update message mouse entered: " + me); }
			public void mouseExited(MouseEvent me) { log.trace("Update message mouse exited: " + me); }

			public void mouseClicked(MouseEvent me)
			{
				log.trace("Update message mouse clicked: " + me);
				try {
					// Any left click acts, whatever the click count.
					if (me.getButton() == MouseEvent.BUTTON1)
						updateMessageShowUpdates(caption, dialog);
				} catch (Throwable e) { reportFatalExceptionUI(e); }
			}
		}

		/** Appends new log data to the log text area, trimming old text when it gets large. */
		private void updateTextArea(String newLogData, int displayMax)
		{
			// When displayMax is not past logDataStart, nothing is appended and logDataDisplayed
			// is left unchanged.
			if (displayMax > logDataStart) {
				// Only the last displayMax - logDataStart characters are kept. With logDataStart
				// 100 and displayMax 150, an 80-character chunk is cut to its last 50.
				if (newLogData.length() > displayMax - logDataStart)
					newLogData = newLogData.substring(newLogData.length() - (displayMax - logDataStart));
				synchronized(textAreaLock) {
					if (logTextArea != null) {
						Document doc = logTextArea.getDocument();
						// Past 500000 characters, leading text is removed up to the end of the
						// line containing offset newLogData.length(). About as much text is
						// dropped as is appended, rounded up to a whole line. Appending 1200
						// characters when that offset lies in a line ending at 1250 removes
						// characters 0 to 1250.
						if (doc.getLength() > 500000) {
							int start = newLogData.length();
							Element root = doc.getDefaultRootElement();
							int index = root.getElementIndex(start);
							if (index >= 0)
								start = root.getElement(index).getEndOffset();
							logTextArea.replaceRange("", 0, start);
						}
						logTextArea.append(newLogData);
					}
				}
				// This is set outside textAreaLock; it is reached from TextAreaUpdates.action,
				// which holds logDataLockSD.
				logDataDisplayed = displayMax;
			}
		}

		private class TextAreaUpdate
		{
			private String newLogData;
			private int endChunk;

			public TextAreaUpdate(String newLogData, int endChunk)
			{
				this.newLogData = newLogData;
				this.endChunk = endChunk;
			}

			public void doUpdate() { updateTextArea(newLogData, endChunk); }
		}

		/** Updates the logTextArea later on the UI thread. */
		private class TextAreaUpdates extends ActionUI
		{
			private String newLogData;
			private int endChunk;
			private ArrayList<TextAreaUpdate> updateList;

			public TextAreaUpdates(String newLogData, int endChunk)
			{
				this.newLogData = newLogData;
				this.endChunk = endChunk;
			}

			public synchronized void addUpdate(String newLogData, int endChunk)
			{
				if (updateList == null)
					updateList = new ArrayList<TextAreaUpdate>();
				updateList.add(new TextAreaUpdate(newLogData, endChunk));
			}

			/**
			 * Synchronized with addUpdate so no update can be added while the list is being
			 * applied. The first update goes before the queued ones, which run in the order they
			 * were added, all under logDataLockSD.
			 */
			protected synchronized void action()
			{
				synchronized(logDataLockSD) {
					if (updateList == null)
						updateTextArea(newLogData, endChunk);
					else {
						updateTextArea(newLogData, endChunk);
						for (int i = 0; i < updateList.size(); ++i)
							updateList.get(i).doUpdate();
					}
				}
			}
		}

		private class ScheduledUpdateTextArea extends Action
		{
			public ScheduledUpdateTextArea() { super(false); }

			protected void action()
			{
				TextAreaUpdates updateTask = null;
				synchronized (logDataLock) {
					// This is cleared at the start of each run and set again below only when
					// another run is scheduled.
					nextLogTextAreaUpdate = 0;
					if (!runtime.isShutdown() && logTextArea != null) {
						// Fetch at most 30000 characters; schedule another update if more data is available.
						int displayMax = Math.min(logDataAvailable - logDataNotified, 30000);
						int nextDisplayMax = logDataNotified + displayMax;
						if (nextDisplayMax > logDataScheduled)
							logDataScheduled = nextDisplayMax;
						long updateTime = System.currentTimeMillis();
						String newLogData = control.getRuntime().getLogData(logDataNotified, displayMax);
						// logDataNotified becomes the end offset of the fetched chunk, and the UI
						// update receives it as its displayMax.
						logDataNotified = displayMax + logDataNotified;
						lastLogTextAreaUpdate = updateTime;
						updateTask = new TextAreaUpdates(newLogData, logDataNotified);
						// Each run fetches at most 30000 characters. With 70000 available and none
						// notified, runs fetch 30000, 30000 and 10000. Each follow-up run is
						// scheduled LOG_UPDATE_INTERVAL / 2 after the previous fetch, which is 15
						// ms by integer division.
						if (logDataNotified < logDataAvailable) {
							nextLogTextAreaUpdate = updateTime + LOG_UPDATE_INTERVAL / 2;
							logDataScheduled = logDataAvailable;
							runAction(new ScheduledUpdateTextArea(), nextLogTextAreaUpdate);
						}
					}
				}
				// The update is posted to the UI thread only after logDataLock has been released.
				if (updateTask != null)
					invokeUI(updateTask);
			}
		}
	}
}

package com.lansalor.lib;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;
import org.jminim.Log;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

public class TrayControl {
	private Font font;
	private Observer trayObserver;

	/**
	 * Base for work handed to runAsync or invokeUI. The constructor flag defaults to true, and
	 * only ActionUI passes false.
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
		 * ActionUI bodies must run on the UI thread and all other actions off it; checkUI enforces
		 * the side before action() is called.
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
	} // Action

	/**
	 * An action that touches Swing components, so it is created with runAsync false.
	 */
	private abstract class ActionUI extends Action {
		public ActionUI() {
			super(false);
		}
	} // ActionUI

	/**
	 * One editable property in the properties panel. Indexes passed to setHighlight range from 0
	 * to getMaxIndex.
	 */
	private interface PropertyValue {
		void setHighlight(int index);
		void clearHighlight();
		String getValue();
		void setValue(String value);
		String getInitialValue();
		void setInitialValue(String initialValue);
		int getMaxIndex();
	} // interface PropertyValue

	private class TrayView implements ServerView {
		private volatile JDialog propsDialog;
		/**
		 * Holds one row per value, at most MAX_BOXES rows, and setValue always leaves at least
		 * one. Each row box holds strut, label, strut, hbox and strut, and the hbox holds text
		 * field, strut, minus, strut and plus. That is why the code uses getComponent(3) for the
		 * hbox and 0, 2 and 4 inside it.
		 */
		private class PropertyValueMultiple implements PropertyValue {
			private final int MAX_BOXES = 8;
			private final int MIN_TEXT = 220, MAX_TEXT = 300; // width

			private String propName;
			private Container tabPane;
			private int componentCount;
			private ArrayList<Box> boxes;
			private String initialValue;

			public PropertyValueMultiple(String propName, String value, Container tabPane) {
				checkUI(true, "PropertyValueMultiple");
				boxes = new ArrayList<>();
				this.propName = propName;
				this.tabPane = tabPane;
				// Rows are added after the components already in tabPane, and each row takes two
				// slots there: a vertical strut, then the row box.
				componentCount = tabPane.getComponentCount();
				setValue(value);
			}
			public void setHighlight(int i) {
				checkUI(true, "setHighlight");
				((JTextField) ((Box) boxes.get(i).getComponent(3)).getComponent(0)).setForeground(Color.RED);
			}
			public void clearHighlight() {
				checkUI(true, "clearHighlight");
				for (int i = 0; i < boxes.size(); i++)
					((JTextField) ((Box) boxes.get(i).getComponent(3)).getComponent(0)).setForeground(Color.BLACK);
			}
			/**
			 * Joins the row texts with '\n', the same separator setValue splits on.
			 */
			public String getValue() {
				checkUI(true, "getValue");
				Box box = (Box) boxes.get(0).getComponent(3);
				StringBuilder buf = new StringBuilder(((JTextField) box.getComponent(0)).getText());
				for (int i = 1; i < boxes.size(); i++) {
					buf.append('\n');
					buf.append(((JTextField) ((Box) boxes.get(i).getComponent(3)).getComponent(0)).getText());
				} // for
				return buf.toString();
			}
			public void setValue(String value) {
				checkUI(true, "setValue");
				// The first row's label is kept and moved into the new first row, so any sizing
				// already applied to it carries over.
				JLabel label = (boxes.size() > 0 ? (JLabel) boxes.get(0).getComponent(1) : null);
				while (boxes.size() > 0)
					removeBox(0);
				int start, end;
				// The start == 0 test makes an empty value still produce one empty row.
				for (start = 0; start == 0 || start < value.length(); start = end + 1) {
					if (boxes.size() == MAX_BOXES) {
						log.warning("can't have more than " + MAX_BOXES + " values for property '" + propName + "'");
						break;
					}
					end = value.indexOf('\n', start);
					if (end == -1)
						end = value.length();
					// Empty lines after the first are dropped, so "a\n\nb" gives rows "a" and "b",
					// while "\nb" gives "" and "b".
					if (start == end && start != 0)
						continue;
					addBox(value.substring(start, end), boxes.size(), (boxes.size() == 0 ? label : null));
				} // for
				checkButtons();
				if (propsDialog.isVisible())
					packPropertiesDialogUI();
			}
			private void removeBox(int i) {
				checkUI(true, "removeBox");
				boxes.remove(i);
				// The strut and the row box share this slot in turn, because removing the strut
				// shifts the box down into it.
				tabPane.remove(componentCount + i * 2); // strut
				tabPane.remove(componentCount + i * 2);
			}
			public String getInitialValue() {
				checkUI(true, "getInitialValue");
				return initialValue;
			}
			public void setInitialValue(String initialValue) {
				checkUI(true, "setInitialValue");
				this.initialValue = initialValue;
			}
			public int getMaxIndex() {
				checkUI(true, "getMaxIndex");
				// Returns -1 only while there are no rows.
				return boxes.size() - 1;
			}

			private void removeValue(final Box box) {
				checkUI(true, "removeValue"); // <- box
				// The row's position is looked up at click time, because earlier adds and removes
				// shift the indexes.
				int index = boxes.indexOf(box);
				removeBox(index);
				// The row that is now first had a blank label, so it takes over the property name.
				if (index == 0)
					((JLabel) boxes.get(0).getComponent(1)).setText(propName);
				checkButtons();
				packPropertiesDialogUI();
			}
			private void addValue(final Box box) {
				checkUI(true, "addValue"); // <- box
				int index = boxes.indexOf(box);
				// Inserts an empty row directly below the clicked row, then moves focus into it.
				addBox("", index + 1, null);
				checkButtons();
				((JTextField) ((Box) boxes.get(index + 1).getComponent(3)).getComponent(0)).requestFocusInWindow();
				packPropertiesDialogUI();
			}
			private void addBox(final String text, final int index, final JLabel label) {
				checkUI(true, "addBox"); // <- text, index, label
				final Box box = new Box(BoxLayout.X_AXIS);
				// add label, creating one unless it was passed in
				final JLabel jlabel = (label == null ? new JLabel(index == 0 ? propName : " ") : label);
				if (label == null) {
					jlabel.setHorizontalAlignment(SwingConstants.TRAILING);
					jlabel.setFont(font);
					// Rows after the first are fixed to the first label's size so that their text
					// fields line up under the first one.
					if (index > 0) {
						// set to same size as first label
						Dimension labelSize = ((JLabel) boxes.get(0).getComponent(1)).getPreferredSize();
						jlabel.setPreferredSize(labelSize);
						jlabel.setMinimumSize(labelSize);
						jlabel.setMaximumSize(labelSize);
					} // if
				} // if
				box.add(Box.createHorizontalStrut(10));
				box.add(jlabel);
				// adjust text field width to reasonable size
				final JTextField textField = new JTextField();
				textField.setFont(font);
				textField.setText(text);
				int width = textField.getPreferredSize().width;
				// Clamps the width to between MIN_TEXT and MAX_TEXT. A preferred width of 150
				// becomes 220, and one of 400 becomes 300.
				int newWidth = (width < MIN_TEXT ? MIN_TEXT : width > MAX_TEXT ? MAX_TEXT : width);
				if (newWidth != width)
					textField.setPreferredSize(new Dimension(newWidth, textField.getPreferredSize().height));
				textField.setMaximumSize(new Dimension(5000, textField.getPreferredSize().height)); // don't stretch vertically
				if (newWidth < width) // not all of text is shown
					textField.setCaretPosition(0); // make sure we start at the beginning of the text
				final Document doc = textField.getDocument();
				doc.addDocumentListener(new DocumentListener() {
					public void changedUpdate(DocumentEvent e) { }
					// Any insertion may turn an empty field into a non-empty one, which changes
					// which plus buttons are allowed.
					public void	insertUpdate(DocumentEvent e) {
						checkButtons();
					} // insertUpdate
					public void	removeUpdate(DocumentEvent e) {
						// A deletion changes button state only when the field becomes empty.
						if (doc.getLength() == 0)
							checkButtons(); // user deleted all text
					} // removeUpdate
				}); // addDocumentListener
				Box hbox = new Box(BoxLayout.X_AXIS);
				hbox.add(textField);
				final JButton bminus = new JButton("-");
				bminus.setFont(font);
				bminus.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						// Catches Throwable so that any failure in the handler, Errors included,
						// goes to reportFatalExceptionUI.
						try {
							removeValue(box);
						} catch (Throwable t) {
							reportFatalExceptionUI(t);
						}
					} // actionPerformed
				});
				hbox.add(Box.createHorizontalStrut(10));
				hbox.add(bminus);
				JButton bplus = new JButton("+");
				bplus.setFont(font);
				bplus.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						try {
							addValue(box);
						} catch (Throwable t) {
							reportFatalExceptionUI(t);
						}
					} // actionPerformed
				}); // bplus action listener
				hbox.add(Box.createHorizontalStrut(10));
				hbox.add(bplus);
				box.add(Box.createHorizontalStrut(10));
				box.add(hbox);
				box.add(Box.createHorizontalStrut(10));
				// The row list and the tabPane slots must stay in the same order, because
				// removeBox works out slots from the row index.
				boxes.add(index, box);
				tabPane.add(Box.createVerticalStrut(10), componentCount + index * 2); // strut above the row
				tabPane.add(box, componentCount + 1 + index * 2);
			} // addBox
			private void checkButtons() {
				checkUI(true, "checkButtons");
				// s carries the text of the current row into each pass, and t takes it before s
				// moves on to the next row. s is null after the last row.
				String s = ((JTextField) ((Box) boxes.get(0).getComponent(3)).getComponent(0)).getText(), t;
				for (int i = 0; i < boxes.size(); i++) {
					boolean b = (boxes.size() == 1);
					Box v = (Box) boxes.get(i).getComponent(3);
					JButton minus = (JButton) v.getComponent(2);
					// setEnabled is only called when the state actually changes.
					if (b == minus.isEnabled())
						minus.setEnabled(!b);
					t = s;
					s = (i + 1 < boxes.size() ? ((JTextField) ((Box) boxes.get(i + 1).getComponent(3)).getComponent(0)).getText() : null);
					// Plus is disabled at the row limit, or when this row or the next one is
					// empty, so two empty rows can never be next to each other.
					b = (boxes.size() == MAX_BOXES || "".equals(t) || "".equals(s));
					JButton plus = (JButton) v.getComponent(4);
					if (b == plus.isEnabled())
						plus.setEnabled(!b);
				} // for boxes
			} // checkButtons
		} // PropertyValueMultiple

		private class EnableLogButtons extends ActionUI {
			private JButton clearButton, saveButton;
			public EnableLogButtons(JButton clearButton, JButton saveButton) {
				this.clearButton = clearButton;
				this.saveButton = saveButton;
			}
			protected void action() {
				clearButton.setEnabled(true);
				saveButton.setEnabled(true);
			} // action
		} // EnableLogButtons

		private class RefreshPackagesPanel extends Action {
			private JLabel panelMessage;
			private JList<Object> apPackageList, ipPackageList;
			private ArrayList<String> ipStatusList;
			public RefreshPackagesPanel(JLabel panelMessage, JList<Object> apPackageList, JList<Object> ipPackageList, ArrayList<String> ipStatusList) {
				this.panelMessage = panelMessage;
				this.apPackageList = apPackageList;
				this.ipPackageList = ipPackageList;
				this.ipStatusList = ipStatusList;
			} // constructor
			protected void action() {
				refreshAvailPackageList(apPackageList, panelMessage);
				refreshPackageList(ipPackageList, ipStatusList, panelMessage);
				// The lists are refreshed off the UI thread, and then the message is cleared on
				// it. A single space keeps the label from shrinking to no height.
				TrayControl.this.invokeUI(new ActionUI() {
					protected void action() {
						panelMessage.setText(" ");
					} // action
				}); // invoke
			} // action
			public void setStatus(String status) {
				checkUI(true, "setStatus");
				panelMessage.setText(status);
			} // setStatus
		} // RefreshPackagesPanel

		private class RefreshModulesPanel extends Action {
			private JLabel panelMessage;
			private JTextArea moduleList;
			public RefreshModulesPanel(JLabel panelMessage, JTextArea moduleList) {
				this.panelMessage = panelMessage;
				this.moduleList = moduleList;
			} // constructor
			protected void action() {
				refreshModuleList(moduleList, panelMessage);
			} // action
		} // RefreshModulesPanel

	} // TrayView

	private static class InstPackageSelectionListener implements ListSelectionListener {
		private JList<Object> packageList;
		private ArrayList<String> statusList;
		private JButton removeButton, undoButton;
		public InstPackageSelectionListener(JList<Object> packageList, ArrayList<String> statusList,
		                                    JButton removeButton, JButton undoButton) {
			this.packageList = packageList;
			this.statusList = statusList;
			this.removeButton = removeButton;
			this.undoButton = undoButton;
		} // constructor
		public void valueChanged(ListSelectionEvent e) {
			// Adjusting events are skipped, so the buttons are refreshed once per finished
			// selection change.
			if (!e.getValueIsAdjusting()) {
				refreshPackageRemoveButton(packageList, statusList, removeButton);
				refreshPackageUndoButton(packageList, statusList, undoButton);
			} // if
		} // valueChanged
	} // InstPackageSelectionListener

	private static class AvailPackageSelectionListener implements ListSelectionListener {
		private JList<Object> packageList;
		private JButton installButton;
		private JTextField apTextField;
		/**
		 * This is a shared array, so changes made to the installing flag elsewhere are seen by
		 * this listener.
		 */
		private boolean[] installing;
		public AvailPackageSelectionListener(JList<Object> packageList, JButton installButton, JTextField apTextField, boolean[] installing) {
			this.packageList = packageList;
			this.installButton = installButton;
			this.apTextField = apTextField;
			this.installing = installing;
		} // constructor
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting())
				refreshPackageInstallButton(packageList, installButton, apTextField, installing);
		} // valueChanged
	} // AvailPackageSelectionListener

	private class PropertiesPanelInfo {
		private String[] propertyNames;
		private PropertyValue[] propertyValues;
		private JLabel propsMessage;
		private int[] propsErrorIndex;
		public PropertiesPanelInfo(String[] propertyNames, PropertyValue[] propertyValues,
		                           JLabel propsMessage, int[] propsErrorIndex) {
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
	} // PropertiesPanelInfo

	private class PropertiesListener implements ActionListener {
		private ServerControl control;
		private TrayView view;
		public PropertiesListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}
		public void actionPerformed(ActionEvent event) {
			log.debug("TrayView: properties action");
			runAsync(new Action() {
				protected void action() {
					control.showProperties();
				}
			}); // action
		}
	} // PropertiesListener

	private class ShowLogListener implements ActionListener {
		private ServerControl control;
		private TrayView view;
		public ShowLogListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}
		public void actionPerformed(ActionEvent event) {
			log.debug("TrayView: show log action");
			runAsync(new Action() {
				protected void action() {
					control.showLog();
				}
			}); // action
		}
	} // ShowLogListener

	private class StopListener implements ActionListener {
		private ServerControl control;
		private TrayView view;
		public StopListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}
		public void actionPerformed(ActionEvent event) {
			log.debug("TrayView: stop action");
			runAsync(new Action() {
				protected void action() {
					// A RuntimeErrorException from the server is shown through the view and not
					// passed on.
					try {
						control.stopServer();
					} catch (RuntimeErrorException e) {
						view.reportServerError(e);
					}
				}
			}); // action
		}
	} // StopListener

	private class RefreshListener implements ActionListener {
		private ServerControl control;
		private TrayView view;
		public RefreshListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}
		public void actionPerformed(ActionEvent event) {
			log.debug("TrayView: refresh action");
			// Nothing happens until trayObserver has been set.
			if (trayObserver != null) {
				runAsync(new Action() {
					protected void action() {
						trayObserver.refresh();
					}
				}); // action
			}
		}
	} // RefreshListener

	private class AboutListener implements ActionListener {
		private ServerControl control;
		private TrayView view;
		public AboutListener(ServerControl control, TrayView view) {
			this.control = control;
			this.view = view;
		}
		public void actionPerformed(ActionEvent event) {
			log.debug("TrayView: about action");
			runAsync(new Action() {
				protected void action() {
					try {
						control.showAboutInfo();
					} catch (RuntimeErrorException e) {
						view.reportServerError(e);
					}
				}
			}); // action
		}
	} // AboutListener
	
	private Log log;

} // TrayControl

package com.lansalor.lib;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import org.jminim.Log;
import org.jminim.RuntimeActions;
import org.jminim.RuntimeErrorException;
import org.jminim.lib.Observer;

/**
 * Tray icon front end for a server. The menu drives the server through its ServerControl. When a
 * tray observer is present, an Options submenu is added that drives the local control instead.
 */
public class TrayControl 
{
   /* System logger */
   private Log log;
   
   /* Runtime services */
   private RuntimeActions runtime;
   
   /* Tray observer */
   private Observer trayObserver;

   /* Server control for local instance */
   private ServerControl localControl;
   
   /* Program name */
   private String programName;
   
   /**
    * Action class for runnables.  The Swing event thread is used to perform
    * all UI get/set property operations.  Using this class also permits
    * actions to indicate whether they must be run from the Swing event
    * thread or not.
    */
   private abstract class Action implements Runnable
   {
      /*
       * Run this action asynchronously?
       */
      private boolean runAsync;

      /**
       * Constructor for a default action.  Default actions are run
       * asynchronously.
       */
      public Action() { runAsync = true; }
      
      /**
       * Constructor for specified action.
       * 
       * @param runAsync run action asynchronously?
       */
      public Action(boolean runAsync) { this.runAsync = runAsync; }
      
      /**
       * Is action run asynchronously?
       * 
       * @return true if action is run asynchronously
       */
      public boolean isRunAsync() { return runAsync; }

      /**
       * The thread is checked before every action. An ActionUI must run on the Swing event thread
       * and any other Action must run off it, so passing an action to the wrong runner fails in
       * checkUI rather than blocking or touching Swing from a worker.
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
      
      /**
       * Perform the action.
       */
      protected abstract void action();
   }
   
   /**
    * Action class for user interface.  Actions of this type are run
    * in the Swing event thread.
    */
   private abstract class ActionUI extends Action
   {
      /**
       * UI actions pass false because they are handed to the Swing event thread rather than run
       * asynchronously on a worker.
       */
      public ActionUI() {
         super(false);
      }
   }

   /**
    * Information retrieved to create properties panel.
    */
   private class PropertiesPanelInfo
   {
      /** Names of properties in this panel. */
      private String[] propertyNames;
      
      /** Values of properties in this panel. */
      private PropertyValue[] propertyValues;
      
      /** Label for message to display in this panel. */
      private JLabel propsMessage;
      
      /** Index of property whose value is invalid or null if none. */
      private int[] propsErrorIndex;
      
      /**
       * Construct information retrieved to create panel.
       * 
       * @param propertyNames property names
       * @param propertyValues property values
       * @param propsMessage message to display in panel
       * @param propsErrorIndex property index with error or null
       */
      public PropertiesPanelInfo(String[] propertyNames,
                                 PropertyValue[] propertyValues,
                                 JLabel propsMessage,
                                 int[] propsErrorIndex)
      {
         // The arrays and label are stored as given. The error index array is null when no
         // property value is invalid.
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
    * Action listener to show properties dialog.
    */
   private class PropertiesListener implements ActionListener
   {
      /**
       * The view is kept so failures from the control can be reported through that view's
       * reportServerError.
       */
      private ServerControl control;
      private TrayView view;
      
      public PropertiesListener(ServerControl control, TrayView view)
      {
         this.control = control;
         this.view = view;
      }
    
      public void actionPerformed(ActionEvent e) {
         log.debug("TrayView: properties action");
         
         /* Show properties in separate thread */
         runAsync(new Action() {
            @Override
            protected void action() {
               control.showProperties();
            }
         });
      }
   }
   
   /**
    * Action listener to show log file dialog.
    */
   private class ShowLogListener implements ActionListener
   {
      private ServerControl control;
      private TrayView view;
      
      public ShowLogListener(ServerControl control, TrayView view)
      {
         this.control = control;
         this.view = view;
      }
    
      public void actionPerformed(ActionEvent e) {
         log.debug("TrayView: show log action");
         
         /* Show log in separate thread */
         runAsync(new Action() {
            @Override
            protected void action() {
               control.showLog();
            }
         });
      }
   }
   
   /**
    * Action listener to stop.
    */
   private class StopListener implements ActionListener
   {
      private ServerControl control;
      private TrayView view;
      
      public StopListener(ServerControl control, TrayView view)
      {
         this.control = control;
         this.view = view;
      }
    
      public void actionPerformed(ActionEvent e) {
         log.debug("TrayView: stop action");
         
         /* Stop in separate thread */
         runAsync(new Action() {
            @Override
            protected void action() {
               // A failed stop is reported through the view rather than propagated, because this
               // runs on a worker thread with no caller to receive it.
               try {
                  control.stopServer();
               } catch (RuntimeErrorException ex) {
                  view.reportServerError(ex);
               }
            }
         });
      }
   }
   
   /**
    * Action listener to refresh the tray observer.
    */
   private class RefreshListener implements ActionListener
   {
      private ServerControl control;
      private TrayView view;
      
      public RefreshListener(ServerControl control, TrayView view)
      {
         this.control = control;
         this.view = view;
      }
    
      public void actionPerformed(ActionEvent e) {
         log.debug("TrayView: refresh action");
         
         /* Refresh in separate thread */
         if (trayObserver != null) {
            runAsync(new Action() {
               @Override
               protected void action() {
                  trayObserver.refresh();
               }
            });
         }
      }
   }
   
   /**
    * Action listener to show about dialog.
    */
   private class AboutListener implements ActionListener
   {
      private ServerControl control;
      private TrayView view;
      
      public AboutListener(ServerControl control, TrayView view)
      {
         this.control = control;
         this.view = view;
      }
    
      public void actionPerformed(ActionEvent e) {
         log.debug("TrayView: about action");
         
         /* Show about dialog in separate thread */
         runAsync(new Action() {
            @Override
            protected void action() {
               try {
                  control.showAboutInfo();
               } catch (RuntimeErrorException ex) {
                  view.reportServerError(ex);
               }
            }
         });
      }
   }
   
   /**
    * Tray view for Swing.
    */
   private class TrayView implements ServerView
   {
      private ServerControl control;
      
      /** The tray icon. */
      private TrayIcon trayIcon;
      
      /** Starting icon */
      private Image iconStarting;
      
      /** Running icon */
      private Image iconRunning;
      
      /** Error icon */
      private Image iconError;
      
      /** Stopped icon */
      private Image iconStopped;
      
      /** About dialog */
      private AboutDialog aboutDialog;
      
      /** Tab indexes within property panel. */
      private int propsTabIndex;
      /**
       * Each index is the tab's position in the properties dialog, or -1 when that tab is not
       * shown. They are reset on every showProperties call.
       */
      private int serverTabIndex;
      private int advancedTabIndex;
      private int systemTabIndex;
      private int packagesTabIndex;
      private int modulesTabIndex;
      
      /** Information for each properties panel. */
      private volatile PropertiesPanelInfo[] panelInfo;
      
      /** Refresh actions for packages and modules panels. */
      private volatile RefreshPackagesPanel refreshPackagesPanel;
      private volatile RefreshModulesPanel refreshModulesPanel;
      
      /**
       * Create the icon menu.  Note that this method must only be called
       * from the Swing event thread.
       */
      private PopupMenu createIconMenuUI() {
         // This must run on the Swing event thread because it builds AWT menu components.
         checkUI(true, "createIconMenuUI");
         
         /* Create the popup menu */
         final PopupMenu menu = new PopupMenu();
         
         /* Create rescan menu item */
         MenuItem rescanItem = new MenuItem("Rescan");
         rescanItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // Any Throwable raised while confirming on the event thread is reported as fatal
               // instead of being lost in the AWT dispatcher.
               try {
                  log.debug("TrayView: rescan action");
                
                  /* Confirm properties tab close before enqueuing action */
                  confirmPropertiesTabCloseUI(new Action() {
                     @Override
                     protected void action() {                     
                        try {
                           /* Rescan all folders */
                           if (!checkRelaunch()) {
                              // Rescan and Restart share this path and differ only in the
                              // restartScan value. The flag is set before restartServer so that
                              // the restart sees it.
                              control.setProperty("lansalor.restartScan", "true");
                              control.restartServer();
                           } else {
                              // When relaunching, the flag is written with saveProperty before
                              // relaunchRuntime replaces the runtime, rather than being set on the
                              // running server.
                              control.saveProperty("lansalor.relaunchScan", "true");
                              control.getRuntime().relaunchRuntime();
                           }
                        } catch (RuntimeErrorException ex) {
                           reportServerError(ex);
                        }
                     }
                  });
               } catch (Throwable ex) {
                  reportFatalExceptionUI(ex);
               }
            }
         });
         menu.add(rescanItem);
            
         /* Create properties menu item */
         MenuItem propsItem = new MenuItem("Properties");
         propsItem.addActionListener(new PropertiesListener(control, this));
         menu.add(propsItem);

         /* Create show log menu item */
         MenuItem showLogItem = new MenuItem("Show log");
         showLogItem.addActionListener(new ShowLogListener(control, this));
         menu.add(showLogItem);
         
         /* Create about menu item */
         MenuItem aboutItem = new MenuItem("About");
         aboutItem.addActionListener(new AboutListener(control, this));
         menu.add(aboutItem);

         /* Add separator between top and bottom half of menu */
         menu.addSeparator();
         
         /* Create stop menu item */
         MenuItem stopItem = new MenuItem("Stop");
         stopItem.addActionListener(new StopListener(control, this));
         menu.add(stopItem);
         
         /* Create restart menu item */
         MenuItem restartItem = new MenuItem("Restart");
         restartItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               try {
                  log.debug("TrayView: restart action");
               
                  /* Confirm properties tab close before enqueuing action */
                  confirmPropertiesTabCloseUI(new Action() {
                     @Override
                     protected void action() {                        
                        try {
                           if (!checkRelaunch()) {
                              control.setProperty("lansalor.restartScan", "false");
                              control.restartServer();
                           } else {
                              control.saveProperty("lansalor.relaunchScan", "false");
                              control.getRuntime().relaunchRuntime();
                           }
                        } catch (RuntimeErrorException ex) {
                           reportServerError(ex);
                        }
                     }
                  });
               } catch (Throwable ex) {
                  reportFatalExceptionUI(ex);
               }
            }
         });
         menu.add(restartItem);
            
         /* Close and options items exist only when there is a tray observer */
         MenuItem closeItem = null;
         // Close, the Options submenu and Refresh exist only with a tray observer, so closeItem
         // stays null otherwise.
         if (trayObserver != null) {
            /* Create close menu item */
            closeItem = new MenuItem("Close");
            closeItem.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  try {
                     log.debug("TrayView: close action");
                     
                     /* Confirm properties tab close before enqueuing action */
                     confirmPropertiesTabCloseUI(new Action() {
                        @Override
                        protected void action() {
                           try {
                              control.closeServer();
                           } catch (RuntimeErrorException ex) {
                              reportServerError(ex);
                           }
                        }
                     });
                  } catch (Throwable ex) {
                     reportFatalExceptionUI(ex);
                  }
               }
            });
            menu.add(closeItem);
            
            /* Add separator between top and bottom half of menu */
            menu.addSeparator();
            
            /* Create options menu for the local control */
            PopupMenu remoteMenu = new PopupMenu("Options");
            
            /* Create local properties menu item */
            MenuItem localPropsItem = new MenuItem("Properties (watch)");
            // The Options entries use localControl rather than this view's control, even when both
            // are the same object.
            localPropsItem.addActionListener(new PropertiesListener(localControl, this));
            remoteMenu.add(localPropsItem);
            
            /* Create local show log menu item */
            MenuItem localShowLogItem = new MenuItem("Show log (watch)");
            localShowLogItem.addActionListener(new ShowLogListener(localControl, this));
            remoteMenu.add(localShowLogItem);
            
            /* Create local about menu item */
            MenuItem localAboutItem = new MenuItem("About (watch)");
            localAboutItem.addActionListener(new AboutListener(localControl, this));
            remoteMenu.add(localAboutItem);
            
            /* Add options menu */
            menu.add(remoteMenu);
            
            /* Create refresh menu item */
            MenuItem refreshItem = new MenuItem("Refresh");
            refreshItem.addActionListener(new RefreshListener(localControl, this));
            menu.add(refreshItem);
         }
         
         /* Create exit menu item */
         MenuItem exitItem = new MenuItem("Exit");
         exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               try {
                  log.debug("TrayView: exit action");
                  
                  /* Confirm properties tab close and enqueue action */
                  confirmPropertiesTabCloseUI(new ActionUI() {
                     @Override
                     protected void action() {
                        /* Stop the runtime in a separate thread */
                        runAsync(new Action() {
                           @Override
                           protected void action() {
                              runtime.stopRuntime();
                           }
                        });
                     }
                  });
               } catch (Throwable ex) {
                  reportFatalExceptionUI(ex);                  
               }
            }
         });
         menu.add(exitItem);
         
         /* Server menu items are disabled when this view uses the local control */
         if (control == localControl) {
            rescanItem.setEnabled(false);
            propsItem.setEnabled(false);
            showLogItem.setEnabled(false);
            aboutItem.setEnabled(false);
            stopItem.setEnabled(false);
            restartItem.setEnabled(false);
            if (closeItem != null) 
               closeItem.setEnabled(false);
         }
            
         return menu;
      }
      
      /**
       * Check if relaunch required and user wants to relaunch.
       */
      private boolean checkRelaunch() {
         // This must run off the event thread because it waits on a dialog shown through invokeUI,
         // which would block the event thread if called from it.
         checkUI(false, "checkRelaunch");
            
         /* Check if new packages require relaunch */
         if (!isRelaunchNeeded()) {
            return false;
         }
         final String serverName = control.getServerDisplayName();
         // A one-element array lets the anonymous UI action hand back the dialog result. It is
         // read after invokeUI returns, and it stays -1, which is treated as not OK, if the dialog
         // never sets it.
         final int[] result = new int[] { -1 };
         invokeUI(new ActionUI() {
            @Override
            protected void action() {
               /* Ask user to confirm relaunch */
               result[0] = JOptionPane.showConfirmDialog(null /*parent*/, 
                                                         "New packages have been installed. " +
                                                         "Relaunch " + serverName + " now to activate these packages?",
                                                         "Confirm " + serverName + " Relaunch",
                                                         JOptionPane.OK_CANCEL_OPTION);
            }
         });
         return result[0] == JOptionPane.OK_OPTION;
      }

      @Override
      public void showStarting(final String message) {
         // Status callbacks arrive from server threads. The icon is swapped first, then the
         // message and tooltip are set on the event thread.
         checkUI(false, "showStarting");
         log.info(message);
         
         // Once the runtime is shut down, no tray updates are made.
         if (runtime.isShutdown()) return;
         
         showTrayIcon(iconStarting);
         invokeUI(new ActionUI() {
            @Override
            protected void action() {
               /* Don't show message on OSX */
               if (!isMacOSX()) {
                  log.debug("TrayView: displaying tray icon message: " + message);
                  trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
               }
               log.debug("TrayView: displaying tray icon tooltip: " + message);
               trayIcon.setToolTip(message);
            }
         });
      }
     
      @Override
      public void showRunning(final String message) {
         checkUI(false, "showRunning");
         log.info(message);
        
         if (runtime.isShutdown()) return;
         
         showTrayIcon(iconRunning);
         invokeUI(new ActionUI() {
            @Override
            protected void action() {
               /* Don't show message on OSX */
               if (!isMacOSX()) {
                  log.debug("TrayView: displaying tray icon message: " + message);
                  trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
               }
               log.debug("TrayView: displaying tray icon tooltip: " + message);
               trayIcon.setToolTip(message);
            }
         });
         
         /* Check for updates */
         runAsync(new Action() {
            @Override
            protected void action() {
               try {
                  control.checkUpdateOffers();
               } catch (RuntimeErrorException ex) {
                  /* Ignore */
               }
            }
         });

      }
      
      @Override
      public void showStopping(final String message) {
         checkUI(false, "showStopping");
         log.info(message);

         if (runtime.isShutdown()) return;
         
         // Stopping reuses the starting icon as the transitional state. Restarting, closing and
         // exiting below leave the icon unchanged.
         showTrayIcon(iconStarting);
         invokeUI(new ActionUI() {
            @Override
            protected void action() {

               /* Don't show message on OSX */
               if (!isMacOSX()) {
                  log.debug("TrayView: displaying tray icon message: " + message);
                  trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
               }
               log.debug("TrayView: displaying tray icon tooltip: " + message);
               trayIcon.setToolTip(message);
            }
         });

      }
      
      @Override
      public void showStopped(final String message) {
         checkUI(false, "showStopped");
         log.info(message);

         if (runtime.isShutdown()) return;
         
         showTrayIcon(iconStopped);
         invokeUI(new ActionUI() {
            @Override
            protected void action() {
               /* Don't show message on OSX */
               if (!isMacOSX()) {
                  log.debug("TrayView: displaying tray icon message: " + message);
                  trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
               }
               log.debug("TrayView: displaying tray icon tooltip: " + message);
               trayIcon.setToolTip(message);
            }
         });
      }
      
      @Override
      public void showRestarting(final String message) {
         checkUI(false, "showRestarting");
         log.info(message);

         if (runtime.isShutdown()) return;
         
         invokeUI(new ActionUI() {
            @Override
            protected void action() {
               /* Don't show message on OSX */
               if (!isMacOSX()) {
                  log.debug("TrayView: displaying tray icon message: " + message);
                  trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
               }
               log.debug("TrayView: displaying tray icon tooltip: " + message);
               trayIcon.setToolTip(message);
            }
         });
      }
      
      @Override
      public void showClosing(final String message) {
         checkUI(false, "showClosing");
         log.info(message);
         
         if (runtime.isShutdown()) return;
         
         invokeUI(new ActionUI() {
            @Override
            protected void action() {
               /* Don't show message on OSX */
               if (!isMacOSX()) {
                  log.debug("TrayView: displaying tray icon message: " + message);
                  trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
               }
               log.debug("TrayView: displaying tray icon tooltip: " + message);
               trayIcon.setToolTip(message);
            }
         });
      }
      
      @Override
      public void showExiting(final String message) {
         checkUI(false, "showExiting");
         log.info(message);

         if (runtime.isShutdown()) return;
         
         invokeUI(new ActionUI() {
            @Override
            protected void action() {
               /* Don't show message on OSX */
               if (!isMacOSX()) {
                  log.debug("TrayView: displaying tray icon message: " + message);
                  trayIcon.displayMessage(programName, message, TrayIcon.MessageType.NONE);
               }
               log.debug("TrayView: displaying tray icon tooltip: " + message);
               trayIcon.setToolTip(message);
            }
         });
      }
      
      @Override
      public void showError(final String message) {
         // Errors and failures are not logged here. Unlike the status messages, they show a
         // balloon on every platform, including OSX, with ERROR type.
         checkUI(false, "showError");

         if (runtime.isShutdown()) return;
         
         showTrayIcon(iconError);
         invokeUI(new ActionUI() {
            @Override
            protected void action() {
               log.debug("TrayView: displaying tray icon message: " + message);
               trayIcon.displayMessage(programName, message, TrayIcon.MessageType.ERROR);
               log.debug("TrayView: displaying tray icon tooltip: " + message);
               trayIcon.setToolTip(message);
            }
         });
      }
     
      @Override
      public void showFailure(final String message) {
         checkUI(false, "showFailure");

         if (runtime.isShutdown()) return;
         
         showTrayIcon(iconError);
         invokeUI(new ActionUI() {
            @Override
            protected void action() {
               log.debug("TrayView: displaying tray icon message: " + message);
               trayIcon.displayMessage(programName, message, TrayIcon.MessageType.ERROR);
               log.debug("TrayView: displaying tray icon tooltip: " + message);
               trayIcon.setToolTip(message);
            }
         });
      }
      
      @Override
      public void showAboutInformation(final String serverName, final ArrayList<String> aboutInfoList, final String hostAndPort) {
         checkUI(false, "showAboutInformation");

         if (runtime.isShutdown()) return;

         /* Display about dialog */
         aboutDialog.show(serverName, aboutInfoList, hostAndPort);
         log.debug("TrayView: returning from showAboutInformation method");
      }

      @Override
      public void showProperties(final String title, final String componentName) {
         // Property names and values are fetched here, off the event thread. Only the final dialog
         // build is passed to the event thread.
         checkUI(false, "showProperties");

         /* Default properties panel */
         final String[] defaultPropNames = new String[] {
            "albumSortTags",
            "alphaGroup",
            "contentDir",
            "displayName",
            "indexTags",
            "listViewAlbums",
            "tagOptions",
            "transcode"
         };
            
         /* Default advanced properties panel */
         final String[] defaultAdvancedPropNames = new String[] {
            "delayStart",
            "http.persistent",
            "http.port",
            ".logFile",
            "mergeFolderAlbums",
            "ohnet.port",
            "ohnet.subnet",
            "showExtras",
            "tagUpdates",
            "upnpComposer",
            "writeAllTags",
            "writeTagChanges"
         };
         
         /* Get property names to display in each panel */
         String propNamesText;
         String advancedPropNamesText;
         
         log.debug("TrayControl: getting property names for component " + componentName);
         try {
            // If the names cannot be read, the error is reported and no dialog is shown.
            propNamesText = control.getRuntime().getProperty(componentName, "propNames");
            advancedPropNamesText = control.getRuntime().getProperty(componentName, "advancedPropNames");
         } catch (RuntimeErrorException ex) {
            reportServerError(ex);
            return;
         }
         // An empty propNames result selects the built-in default list.
         final String[] propNames = "".equals(propNamesText) ? defaultPropNames : parseNameList(propNamesText);
         final String[] advancedParsedNames = "".equals(propNamesText) ? defaultAdvancedPropNames : parseNameList(advancedPropNamesText);
         final String[] advancedPropNames;
         final String[] systemPropNames;
         // Names are split by whether they contain a dot. For example, "delayStart" goes to the
         // advanced panel, while "http.port" and ".logFile" go to the system panel. ".logLevel" is
         // dropped from both.
         if (advancedParsedNames.length > 0) {
            ArrayList<String> advancedList = new ArrayList<String>();
            ArrayList<String> systemList = new ArrayList<String>();
            for (int i = 0; i < advancedParsedNames.length; i++) {
               String name = advancedParsedNames[i];
               
               /*
                * Names containing a dot are system properties.
                * .logLevel is not displayed in the system properties panel.
                */
               if (name.indexOf('.') == -1) {
                  advancedList.add(name);
               } else if (!".logLevel".equals(name)) {
                  systemList.add(name);
               }
            }
            advancedPropNames = advancedList.toArray(new String[advancedList.size()]);
            systemPropNames = systemList.toArray(new String[systemList.size()]);
         } else {
            advancedPropNames = new String[] { };
            systemPropNames = new String[] { };
         }

         /* Initialize tab indexes for current property tab set */
         if (advancedPropNames.length > 0) {
            propsTabIndex = -1;
            serverTabIndex = 0;
            advancedTabIndex = 1;
            systemTabIndex = 2;
            packagesTabIndex = 3;
            modulesTabIndex = 4;
         } else {
            propsTabIndex = 0;
            serverTabIndex = -1;
            advancedTabIndex = -1;
            systemTabIndex = -1;
            packagesTabIndex = 1;
            modulesTabIndex = 2;
         }
         // The count is captured before the version check may clear the indexes. It is the number
         // of property panels ahead of the packages tab: 3 with the advanced and system tabs,
         // otherwise 1. It sizes panelInfo.
         int packagesPanelCount = packagesTabIndex;
         // Versions are compared part by part as numbers. A runtime version before "0.6", for
         // example "0.5", hides the packages and modules tabs.
         if (control.compareVersion("0.6", control.getRuntimeVersion()) > 0) {
            packagesTabIndex = -1;
            modulesTabIndex = -1;
         }
         
         /* Return, the client is in the process of shutting down */
         if (runtime.isShutdown()) return;

         /* Show dialog if it already exists and return */
         if (showPropertiesDialog()) return;
         
         /* Initialize panel information array */
         panelInfo = new PropertiesPanelInfo[packagesPanelCount];
         
         /* Create properties dialog */
         createPropertiesDialog(title);
         
         /* Clear refresh panels */
         refreshPackagesPanel = null;
         // These are cleared on each new dialog so the packages and modules panels do not keep
         // refresh actions from an earlier dialog.
         refreshModulesPanel = null;

         /* Get property values for each panel */
         final String[] propValues;
         final String[] advancedPropValues;
         final String[] systemPropValues;
         // Values are fetched only for tabs that are present, and the rest stay null. Either
         // propsTabIndex or serverTabIndex is always 0, so propValues is always fetched.
         try {
            /* Get property values for server panel */
            if (propsTabIndex >= 0 || serverTabIndex >= 0)
               propValues = getPropertyValues(propNames, componentName);
            else
               propValues = null;
            
            /* Get property values for advanced panel */
            if (advancedTabIndex >= 0)
               advancedPropValues = getPropertyValues(advancedPropNames, componentName);
            else
               advancedPropValues = null;
            
            /* Get property values for system panel */
            if (systemTabIndex >= 0)
               systemPropValues = getPropertyValues(systemPropNames, componentName);
            else
               systemPropValues = null;
         } catch (RuntimeErrorException ex) {
            // If a value fetch fails, the error is reported and the new dialog created above is
            // not filled in by doShowPropertiesUI.
            reportServerError(ex);
            return;
         }
         
         /* Show properties dialog on UI thread */
         invokeUI(new ActionUI() {
            @Override
            protected void action() {
               // The dialog is built on the event thread from the names and values gathered above,
               // and the arrays are passed as they stand.
               doShowPropertiesUI(title, componentName,
                                  propNames,
                                  advancedPropNames,
                                  systemPropNames,
                                  propValues,
                                  advancedPropValues,
                                  systemPropValues);
            }
         });
         log.debug("TrayView: returning from doShowProperties method");
      }
   }
}

package com.lansalor.lib;

import java.io.File;
import java.util.ArrayList;

/**
 * Sets out the abstract methods necessary to allow pluggable view plugins.
 */
public interface ServerView
  {
  void showStarting (String info);

  void showRunning (String info);

  void showStopping (String info);

  void showStopped (String info);

  void showRestarting (String info);

  void showClosing (String info);

  void showExiting (String info);

  void showError (String errorMessage);

  void showFailure (String failureMessage);

  void showAboutInformation (String serverName, ArrayList<String> infoLines, String licence);

  void showProperties (String content, String error);

  void showLog (String evt, int lineNumber);

  /**
   * The returned value reports whether the licence was approved for the named action.
   */
  boolean approvePackageLicense (String licence, String action);

  void showUpdates (String serverName, ArrayList<String> servers);

  void showUpdatesAvailable (String serverName);

  /**
   * Each offer carries its own ServerControl, so the view can record that an offer was seen by
   * calling writeOfferViewed without further access to the server.
   */
  void offerUpdates (ArrayList<UpdateOffer> availableUpdates);

  void updateLog (int currentPosition);

  void updateLogStart (int currentPosition);

  /**
   * Obtains the File object representing the server content directory.
   * This needs to be implemented by each view.
   *
   * @return a File object that points to the server resources directory (content)
   */
  public File getContentDir();

  /**
   * Disposes any resources used
   */
  public void dispose();

  }

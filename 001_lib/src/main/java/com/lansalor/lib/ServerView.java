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

  void showAboutInformation (String serverName, ArrayList<String> aboutInfoList, String hostAndPort);

  void showProperties (String serverName, String serverCompName);

  void showLog (String serverName, int length);

  /**
   * The returned value reports whether the licence was approved for the named package.
   */
  boolean approvePackageLicense (String pkgName, String licenseText);

  void showUpdates (String serverName, ArrayList<String> updateNames);

  void showUpdatesAvailable (String serverName);

  /**
   * Each offer carries its own ServerControl, so the view can record that an offer was seen by
   * calling writeOfferViewed without further access to the server.
   */
  void offerUpdates (ArrayList<UpdateOffer> availableUpdates);

  void updateLog (int length);

  void updateLogStart (int start);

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

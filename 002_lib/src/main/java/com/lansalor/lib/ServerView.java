/*
 * Declares what a server display must supply: a status-string method for each lifecycle stage,
 * error and failure text, about, properties, log and update views, queries for a content directory
 * and interactivity, and a final dispose; implementations decide how each is presented.
 */
package com.lansalor.lib;

import java.io.File;
import java.util.ArrayList;

public interface ServerView {
    public void showStarting(String status);

    public void showRunning(String status);

    public void showStopping(String status);

    public void showStopped(String status);

    public void showRestarting(String status);

    public void showClosing(String status);

    public void showExiting(String status);

    public void showError(String text);

    public void showFailure(String text);

    public void showAboutInformation(String titleText, ArrayList<String> aboutInfoList, String hostAndPort);

    public void showProperties(String title, String serverCompName);

    public void showLog(String title, int length);

    /**
     * One of only two display methods returning a value, so each implementation must give a
     * yes-or-no answer for the named package and its license text.
     */
    public boolean approvePackageLicense(String pkgName, String licenseText);

    public void showUpdates(String title, ArrayList<String> updatesText);

    public void showUpdatesAvailable(String serverName);

    public void offerUpdates(ArrayList<UpdateOffer> updateOffers);

    public void updateLog(int length);

    public void updateLogStart(int start);

    public File getContentDir();

    public boolean isInteractive();

    public void dispose();
}

package com.lansalor.lib;

import java.util.Properties;

import org.jminim.Log;
import org.jminim.RuntimeErrorException;

/**
 * Class to allow interaction with ServerControl class and give access to package properties of current package and update package.
 *
 */
public class UpdateOffer
  {

  private String serverName;
  private Properties packageProps;
  private Properties updatePackageProps;
  private String updateFile;
  private ServerControl control;
  private Log log;

  /**
   * Holds all the information needed for an update.
   *
   * @param serverName the name of the server
   * @param packageProps the package properties of the server itself
   * @param updatePackageProps the package properties of the update package
   * @param updateFile the name of the update file to which the viewed offer is recorded
   * @param control the ServerControl object used to write the update information
   * @param log reference to the log object
   */
  public UpdateOffer(String serverName, Properties packageProps, Properties updatePackageProps, String updateFile, ServerControl control, Log log)
    {
    // The Properties objects are kept by reference, so the getters return the caller's own
    // instances and later changes to them show through.
    this.serverName = serverName;
    this.packageProps = packageProps;
    this.updatePackageProps = updatePackageProps;
    this.updateFile = updateFile;
    this.control = control;
    this.log = log;
    }

  public String getServerName()
    {
    return this.serverName;
    }

  public Properties getPackageProps()
    {
    return this.packageProps;
    }

  public Properties getUpdatePackageProps()
    {
    return this.updatePackageProps;
    }

  /**
   * Allows the view to record that the user has viewed this update, writing the package identifier and the current time.
   *
   * @throws RuntimeErrorException
   */
  public void writeOfferViewed() throws RuntimeErrorException
    {
    log.debug("UpdateOffer.writeOfferViewed called");
    // If the update properties lack a .package entry, getProperty gives null and the record starts
    // with the text "null".
    String packageIdentifier = updatePackageProps.getProperty(".package");
    long packageOfferTime = System.currentTimeMillis();
    // The record is the identifier and the time in milliseconds joined by a semicolon, so
    // identifier p at time 1234 gives "p;1234".
    control.writeCheckedUpdateInfo(updateFile, packageIdentifier + ";" + packageOfferTime);
    }
  }

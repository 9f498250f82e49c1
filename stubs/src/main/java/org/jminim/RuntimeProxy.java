// Stand-in for the component runtime's handle to a local or remote runtime.
package org.jminim;

public interface RuntimeProxy {
    void addEventListener(RuntimeEvents listener);
    void removeEventListener(RuntimeEvents listener);
    String getRuntimeVersion();
    boolean isShutdown();
    void startContext(String contextName) throws RuntimeErrorException;
    void stopContext(String contextName) throws RuntimeErrorException;
    void stopRuntime() throws RuntimeErrorException;
    void relaunchRuntime() throws RuntimeErrorException;
    String getErrorInfo() throws RuntimeErrorException;
    String getAboutInfo() throws RuntimeErrorException;
    String getHostAndPort() throws RuntimeErrorException;
    int getLogDataLength();
    String getLogData(int start, int length);
    int getLogStart();
    void setLogStart(int start);
    void setLogUpdates(boolean logUpdates);
    String getProperty(String comp, String name) throws RuntimeErrorException;
    String setProperty(String comp, String name, String value) throws RuntimeErrorException;
    String saveProperty(String comp, String name, String value) throws RuntimeErrorException;
    String getComponentStatus(String comp);
    String getAllPackageProperties(String propList) throws RuntimeErrorException;
    String getAllPackageStatus() throws RuntimeErrorException;
    String getAllModuleStatus() throws RuntimeErrorException;
    void installPackage(String pkgName, String pkgUrl, String libUrl) throws RuntimeErrorException;
    void removePackage(String pkg) throws RuntimeErrorException;
    void undoPackage(String pkg) throws RuntimeErrorException;
    void checkPackage(String name, String requires, String conflict) throws RuntimeErrorException;
}

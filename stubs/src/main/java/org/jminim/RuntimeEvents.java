// Stand-in for the component runtime's event listener interface.
package org.jminim;

public interface RuntimeEvents {
    void listenerAdded(RuntimeActions actions);
    void listenerAdded(RuntimeProxy runtime);
    void listenerRemoved();
    void startupComplete();
    void runtimeExit();
    void logUpdate(int length);
    void logUpdateStart(int start);
    void contextStarting(String contextName);
    void contextRunning(String contextName);
    void contextStopping(String contextName);
    void contextStopped(String contextName);
    void contextFailed(String contextName);
    void componentStarting(String compName, String compClass, String contextName);
    void componentRunning(String compName, String compClass, String contextName);
    void componentStopping(String compName, String compClass, String contextName);
    void componentStopped(String compName, String compClass, String contextName);
    void componentFailed(String compName, String compClass, String contextName);
    void componentError(String compName, String compClass, String contextName);
    void componentRemoved(String compName, String compClass, String contextName);
}

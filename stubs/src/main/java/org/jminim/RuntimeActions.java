// Stand-in for the component runtime's local runtime service.
package org.jminim;

public interface RuntimeActions {
    boolean isShutdown();
    void stopRuntime();
    void relaunchRuntime();
    void addEventListener(RuntimeEvents listener);
    void runAction(Runnable action);
    void runAction(Runnable action, long time);
    void runAsync(Runnable action);
    String getAboutInfo() throws RuntimeErrorException;
}

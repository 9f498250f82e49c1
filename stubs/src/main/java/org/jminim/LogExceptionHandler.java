// Stand-in for the component runtime's handler of reported exceptions.
package org.jminim;

public interface LogExceptionHandler {
    void displayException(Throwable e);
}

// Stand-in for the component runtime's unchecked error that has already been logged.
package org.jminim;

public class LogErrorException extends RuntimeException {
    public LogErrorException(String message) {
        super(message);
    }
}

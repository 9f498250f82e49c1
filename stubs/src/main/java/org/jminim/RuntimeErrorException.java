// Stand-in for the component runtime's error from a runtime call (the runtime itself is not served).
package org.jminim;

public class RuntimeErrorException extends Exception {
    public RuntimeErrorException(String message) {
        super(message);
    }
}

// Stand-in for the component runtime's unchecked wrapper of a failed action.
package org.jminim;

public class ActionException extends RuntimeException {
    public ActionException(Throwable cause) {
        super(cause);
    }
}

// Stand-in for the component runtime's package repository error.
package org.jminim;

public class RepositoryException extends Exception {
    public RepositoryException(String message) {
        super(message);
    }
}

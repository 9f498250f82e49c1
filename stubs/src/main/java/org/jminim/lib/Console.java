// Stand-in for the component runtime's console interface.
package org.jminim.lib;

public interface Console {
    void init(ConsoleService service);
    void setConsole(Console console);
    boolean isInteractive();
    void dispose();
}

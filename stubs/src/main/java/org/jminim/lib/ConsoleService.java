// Stand-in for the component runtime's console service.
package org.jminim.lib;

public interface ConsoleService {
    void replace(Console old, Console replacement);
}

// Stand-in for the component runtime's discovery callback.
package org.jminim.lib;

import org.jminim.RuntimeProxy;

public interface ObserverCallback {
    void monitorAdded(RuntimeProxy device);
    void monitorRemoved(RuntimeProxy device);
}

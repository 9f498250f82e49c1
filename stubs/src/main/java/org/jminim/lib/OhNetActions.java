// Stand-in for the network service: this machine's control point address.
package org.jminim.lib;

import java.net.InetAddress;

public class OhNetActions {
    public InetAddress getControlPointInetAddress() {
        return InetAddress.getLoopbackAddress();
    }
}

// Stand-in for the native network library's network adapter.
package org.openhome.net.core;

import java.net.Inet4Address;

public class NetworkAdapter {
    private final Inet4Address address;

    NetworkAdapter(Inet4Address address) {
        this.address = address;
    }

    public Inet4Address getAddress() {
        return address;
    }
}

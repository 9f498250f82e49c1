// Stand-in for the native network library's list of this machine's network adapters (IPv4 only).
package org.openhome.net.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This stub lists each IPv4 address of each Java NetworkInterface, where ohNet's SubnetList
 * queries its native library.
 */
public class SubnetList {
    private final List<NetworkAdapter> adapters = new ArrayList<>();

    public SubnetList() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address) {
                        adapters.add(new NetworkAdapter((Inet4Address) addr));
                    }
                }
            }
        } catch (SocketException e) {
            // no adapters
        }
    }

    public int size() {
        return adapters.size();
    }

    public NetworkAdapter getSubnet(int index) {
        return adapters.get(index);
    }

    public void destroy() {
        adapters.clear();
    }
}

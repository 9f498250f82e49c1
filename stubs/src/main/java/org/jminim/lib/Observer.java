// Stand-in for the runtime's discovery service: it reports the server runtimes that the host made,
// and their going when they shut down; refresh reports again what has changed.
package org.jminim.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jminim.RuntimeHost;

public class Observer {
    private final List<RuntimeHost> servers;
    private final Map<ObserverCallback, List<RuntimeHost>> callbacks = new LinkedHashMap<>();

    public Observer(List<RuntimeHost> servers) {
        this.servers = servers;
        for (RuntimeHost server : servers) {
            server.addShutdownListener(this::refresh);
        }
    }

    public void subscribe(ObserverCallback callback) {
        synchronized (this) {
            callbacks.put(callback, new ArrayList<>());
        }
        refresh();
    }

    public synchronized void unsubscribe(ObserverCallback callback) {
        callbacks.remove(callback);
    }

    public void refresh() {
        Map<ObserverCallback, List<RuntimeHost>> copy;
        synchronized (this) {
            copy = new LinkedHashMap<>(callbacks);
        }
        copy.forEach((callback, known) -> {
            for (RuntimeHost server : servers) {
                boolean live = !server.isShutdown();
                synchronized (known) {
                    if (live == known.contains(server)) {
                        continue;
                    }
                    if (live) {
                        known.add(server);
                    } else {
                        known.remove(server);
                    }
                }
                if (live) {
                    callback.monitorAdded(server);
                } else {
                    callback.monitorRemoved(server);
                }
            }
        });
    }
}

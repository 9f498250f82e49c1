// Stand-in for the component runtime's context of a component: system properties, services and the
// component's own properties, all held by its RuntimeHost.
package org.jminim;

public class Context {
    private final RuntimeHost host;

    Context(RuntimeHost host) {
        this.host = host;
    }

    public String getSystemProperty(String name) {
        return host.systemProperties.getProperty(name);
    }

    public <T> T getService(String name, Class<T> type) {
        return type.cast(host.getService(name));
    }

    public String getProperty(String name, Component comp) {
        return host.readProperty(comp.name, name);
    }

    public String saveProperty(String name, String value, Component comp) {
        return host.writeProperty(comp.name, name, value, true);
    }

    public void saveLocalProperty(String name, String value, Component comp) {
        host.writeProperty(comp.name, name, value, true);
    }

    public void reportComponentError(Component comp, Throwable e) {
        host.componentError(comp, e.toString());
    }
}
